package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionMap extends BaseScreen {
    private short[][] regionCoords;// 各分区坐标

    private byte[][] neighbors;// 各分区关联信息
    private String[] regionNames;// 各分区名字
    private byte currentRegion;// 当前所处区域
    private byte selectedRegion;// 选中区域
    private short offsetX;// 地图X轴偏移
    private short offsetY;// 地图Y轴偏移
    private short mapHeight;// 地图高度
    private int textColor;// 字体颜色
    private byte blinkCounter;// 闪烁刷新索引
    public byte targetRegion;// 直接跳转预设区域
    public byte mode;// 运行模式

    public RegionMap(final MainCanvas mainCanvas) {
        this.regionCoords = (short[][])null;
        this.neighbors = (byte[][])null;
        this.regionNames = null;
        this.currentRegion = -1;
        this.mapHeight = 296;
        this.textColor = 16711680;
        this.blinkCounter = 0;
        this.canvas = mainCanvas;
    }
    
    private void clearData() {
        this.regionCoords = (short[][])null;
        this.neighbors = (byte[][])null;
        this.regionNames = null;
    }
    
    /**
     * Painter reads sequentially from readPos, so it is reset first. The three tables must be
     * read in file order: coordinates, neighbor lists, names.
     */
    private void loadData() {
        final byte[] a = this.canvas.gameState.readResource("/date/minimap");
        Painter.readPos = 0;
        this.regionCoords = Painter.readShortTable(a, 0);
        this.neighbors = Painter.readByteTable(a);
        this.regionNames = Painter.readStringTable(a);
    }
    
    /**
     * Moves n toward n2 by at most n3 and lands exactly on n2 once within a step. From 0 to 50
     * with step 20 it gives 20, 40, 50.
     */
    private static int approach(int n, final int n2, final int n3) {
        if (n2 > n) {
            if (n2 - n < n3) {
                n = n2;
            }
            else {
                n += n3;
            }
        }
        else if (n2 < n) {
            if (n - n2 < n3) {
                n = n2;
            }
            else {
                n -= n3;
            }
        }
        return n;
    }
    
    private static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
    }
    
    private void drawMap(final Graphics graphics, final String[] array) {
        graphics.setColor(this.textColor);
        // No region holds targetRegion, so only the unknown-area notice is drawn.
        if (this.currentRegion == -1) {
            MessageBox.drawString(graphics, "未知区域", 120, 150, 17);
            return;
        }
        if (this.currentRegion != -1) {
            MessageBox.drawString(graphics, String.valueOf(String.valueOf(this.regionNames[this.currentRegion])) + " - " + array[this.selectedRegion], 120, 5, 17);
        }
        graphics.setClip(3, 31, Constants.screenWidth - 6, 264);
        // The map scale is 7 px per unit across and 5 px per unit down, matching drawRegion. The
        // offsets ease toward values that put the selected region at a fixed screen spot, 20 px
        // per frame across and 15 px per frame down.
        final short n = (short)(120 - this.regionCoords[this.selectedRegion][0] * 7 - 25);
        this.offsetX = (short)approach(this.offsetX, n, 20);
        this.offsetY = (short)approach(this.offsetY, (short)(this.mapHeight / 2 - this.regionCoords[this.selectedRegion][1] * 5 - 25), 15);
        // Neighbors of the current region are drawn first and the selection last, so the selected
        // box sits on top. Regions with no coordinates are skipped.
        for (byte b = 0; b < this.neighbors[this.currentRegion].length; ++b) {
            final byte b2 = this.neighbors[this.currentRegion][b];
            if (this.regionCoords[b2].length > 0) {
                this.drawRegion(graphics, false, (byte)7, (byte)5, (byte)5, b2, array);
            }
        }
        this.drawRegion(graphics, true, (byte)7, (byte)5, (byte)5, this.selectedRegion, array);
        resetClip(graphics);
    }
    
    /**
     * Fills one pixel beyond each edge, then outlines the box; the selected box uses its own pair
     * of colors.
     */
    private static void drawRegionBox(final Graphics graphics, final boolean b, final int n, final int n2, final int n3, final int n4) {
        if (b) {
            graphics.setColor(353375);
        }
        else {
            graphics.setColor(3303072);
        }
        graphics.fillRect(n - 1, n2 - 1, n3 + 2, n4 + 2);
        if (b) {
            graphics.setColor(56319);
        }
        else {
            graphics.setColor(10158077);
        }
        graphics.drawRect(n, n2, n3, n4);
    }
    
    private void drawRegion(final Graphics graphics, final boolean b, final byte b2, final byte b3, final byte b4, final int n, final String[] array) {
        int x = 0;
        int y = 0;
        drawRegionBox(graphics, b, this.regionCoords[n][0] * b2 - 1 + this.offsetX, this.regionCoords[n][1] * b3 - 1 + this.offsetY, 84, 30);
        // The length is cast to byte, so names must stay under 128 characters.
        final byte b6 = (byte)array[n].length();
        graphics.setColor(16776960);
        for (byte b5 = 0; b5 < b6; b5 += b4) {
            // At scale 7, 3 * 7 + 20 = 41 = 84 / 2 - 1, so each name row is centered in the 84 px
            // box. Names break every b4 characters, one row per 16 px.
            x = this.regionCoords[n][0] * b2 + 3 * b2 + this.offsetX + 20;
            y = this.regionCoords[n][1] * b3 + this.offsetY + 16 * b5 / b4 + 4;
            MessageBox.drawString(graphics, array[n].substring(b5, Math.min(b6, b5 + b4)), x, y, 17);
        }
        if (b) {
            ++this.blinkCounter;
            if (this.blinkCounter >= 10) {
                this.blinkCounter = 0;
            }
        }
    }
    
    /**
     * Key codes -1 to -4 pick coordinate entries 2 to 5, each holding the region reached in that
     * direction or -1 for none. A region with fewer than six entries cannot be left.
     */
    private void moveSelection(final int n) {
        final byte[] array = { -1, -2, -3, -4 };
        for (byte b = 0; b < array.length; ++b) {
            if (n == array[b]) {
                if (this.regionCoords[this.selectedRegion].length >= 6 && this.regionCoords[this.selectedRegion][b + 2] != -1) {
                    this.selectedRegion = (byte)this.regionCoords[this.selectedRegion][b + 2];
                    return;
                }
                break;
            }
        }
    }
    
    private void selectTarget() {
        this.currentRegion = -1;
        this.selectedRegion = 0;
        // The break leaves only the inner loop, so the last region whose neighbor list holds
        // targetRegion becomes currentRegion. With no match, currentRegion stays -1.
        for (byte b = 0; b < this.neighbors.length; ++b) {
            for (byte b2 = 0; b2 < this.neighbors[b].length; ++b2) {
                if (this.targetRegion == this.neighbors[b][b2]) {
                    this.currentRegion = b;
                    this.selectedRegion = this.targetRegion;
                    // These start offsets use a scale of 5 across, unlike the 7 in drawMap, so the
                    // first frames ease from here to the drawMap target.
                    this.offsetX = (short)(120 - this.regionCoords[this.selectedRegion][0] * 5 - 15);
                    this.offsetY = (short)(this.mapHeight - this.regionCoords[this.selectedRegion][1] * 5 - 15);
                    break;
                }
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (!this.canvas.transitionPending) {
            return;
        }
        graphics.setColor(7532799);
        graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
        Painter.drawFrame(graphics, this.canvas.gameState.menuImages[0], this.canvas.gameState.menuModules, this.canvas.gameState.menuFrames, 0, 120, 160, 0);
        this.drawMap(graphics, Game.placeNames);
        this.canvas.gameState.drawOverlay(graphics, 2);
    }
    
    public final void update() {
        // Runs once when this screen becomes current. The tables load before selectTarget reads
        // them, and setting transitionPending stops a repeat and lets paint and tick run.
        if (this.canvas.currentScreen == this && !this.canvas.transitionPending) {
            this.loadData();
            this.selectTarget();
            if (this.mode == 1) {
                this.canvas.gameState.menuImages = new Image[1];
                this.canvas.gameState.menuImages[0] = Painter.imageLoader.loadImage("/img/ui/menu.kng");
                this.canvas.gameState.loadImages(1);
            }
            this.canvas.transitionPending = true;
        }
    }
    
    public final void tick() {
        if (!this.canvas.transitionPending) {
            return;
        }
        if (MainCanvas.isUpKey(this.keyState) || MainCanvas.isDownKey(this.keyState) || MainCanvas.isLeftKey(this.keyState) || MainCanvas.isRightKey(this.keyState)) {
            this.moveSelection(this.keyState);
        }
        else if (MainCanvas.isClearKey(this.keyState)) {
            // Mode 0 returns to state 8 and restores its menu selection; mode 1 returns to state
            // 11 and restores the game menu. The tables are dropped in both cases.
            if (this.mode == 0) {
                this.clearData();
                this.canvas.changeState(8);
                this.canvas.transitionPending = true;
                GameMenuScreen.restoreSelection();
            }
            else {
                this.clearData();
                this.canvas.changeState(11);
                this.canvas.transitionPending = true;
                this.canvas.gameState.reset();
            }
        }
        this.clearKey();
    }
    
    public final void frame() {
        // tick runs before update, so the frame that loads the data handles no input.
        this.tick();
        this.update();
    }
}
