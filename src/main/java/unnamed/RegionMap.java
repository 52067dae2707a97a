/*
 * Shows a minimap of named regions: the region around a preset target and its neighbours are drawn
 * as labelled boxes, and the arrow keys move the selection between them. update loads the region
 * tables on the first frame this screen is current, then sets canvas.transitionPending, which
 * paint and tick require before they do anything. drawMap eases the view toward the selected
 * region on each paint. The clear key drops the tables and switches the canvas to state 8 or 11,
 * depending on mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionMap extends BaseScreen {
    /**
     * Per region: x and y in map units, then from index 2 on the region reached by each of the
     * four direction keys, or -1; an empty row has no position.
     */
    private short[][] regionCoords;// 各分区坐标

    /**
     * Per region, the region indices drawn around it; selectTarget also searches these lists for
     * targetRegion.
     */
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
        this.regionCoords = null;
        this.neighbors = null;
        this.regionNames = null;
        // -1 means no region was found, and drawMap then prints only the unknown-area text.
        this.currentRegion = -1;
        this.mapHeight = 296;
        this.textColor = 16711680;
        this.blinkCounter = 0;
        this.canvas = mainCanvas;
    }
    
    private void clearData() {
        this.regionCoords = null;
        this.neighbors = null;
        this.regionNames = null;
    }
    
    /**
     * Painter reads sequentially from readPos, so it is reset first. The three tables must be
     * read in file order: coordinates, neighbor lists, names.
     */
    private void loadData() {
        final byte[] data = this.canvas.gameState.readResource("/date/minimap");
        Painter.readPos = 0;
        this.regionCoords = Painter.readShortTable(data, 0);
        this.neighbors = Painter.readByteTable(data);
        this.regionNames = Painter.readStringTable(data);
    }
    
    /**
     * Moves value toward target by at most step and lands exactly on target once within a step.
     * From 0 to 50 with step 20 it gives 20, 40, 50.
     */
    private static int approach(int value, final int target, final int step) {
        if (target > value) {
            if (target - value < step) {
                value = target;
            }
            else {
                value += step;
            }
        }
        else if (target < value) {
            if (value - target < step) {
                value = target;
            }
            else {
                value -= step;
            }
        }
        return value;
    }
    
    private static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
    }
    
    private void drawMap(final Graphics graphics, final String[] names) {
        graphics.setColor(this.textColor);
        if (this.currentRegion == -1) {
            MessageBox.drawString(graphics, "未知区域", 120, 150, 17);
            return;
        }
        if (this.currentRegion != -1) {
            // The header pairs regionNames for the current region with the passed names for the
            // selection.
            MessageBox.drawString(graphics, this.regionNames[this.currentRegion] + " - " + names[this.selectedRegion], 120, 5, 17);
        }
        graphics.setClip(3, 31, Constants.screenWidth - 6, 264);
        // Eases the view so the selected box lands near the middle, at 7 px per map unit in x and
        // 5 px in y, minus 25, moving at most 20 and 15 px per paint.
        this.offsetX = (short)approach(this.offsetX, (short)(120 - this.regionCoords[this.selectedRegion][0] * 7 - 25), 20);
        this.offsetY = (short)approach(this.offsetY, (short)(this.mapHeight / 2 - this.regionCoords[this.selectedRegion][1] * 5 - 25), 15);
        // Neighbours with an empty coordinate row are skipped, and the selected region is drawn
        // last so it lies on top.
        for (byte i = 0; i < this.neighbors[this.currentRegion].length; ++i) {
            final byte neighbor = this.neighbors[this.currentRegion][i];
            if (this.regionCoords[neighbor].length > 0) {
                this.drawRegion(graphics, false, (byte)7, (byte)5, (byte)5, neighbor, names);
            }
        }
        this.drawRegion(graphics, true, (byte)7, (byte)5, (byte)5, this.selectedRegion, names);
        resetClip(graphics);
    }
    
    private static void drawRegionBox(final Graphics graphics, final boolean selected, final int x, final int y, final int width, final int height) {
        if (selected) {
            graphics.setColor(353375);
        }
        else {
            graphics.setColor(3303072);
        }
        // The fill is one pixel larger on each side than the outline drawn over it.
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        if (selected) {
            graphics.setColor(56319);
        }
        else {
            graphics.setColor(10158077);
        }
        graphics.drawRect(x, y, width, height);
    }
    
    private void drawRegion(final Graphics graphics, final boolean selected, final byte scaleX, final byte scaleY, final byte rowLength, final int region, final String[] names) {
        int x = 0;
        int y = 0;
        drawRegionBox(graphics, selected, this.regionCoords[region][0] * scaleX - 1 + this.offsetX, this.regionCoords[region][1] * scaleY - 1 + this.offsetY, 84, 30);
        final byte length = (byte)names[region].length();
        graphics.setColor(16776960);
        // The name is split into rows of rowLength characters, 16 px apart: 12 characters give
        // rows starting at 0, 5 and 10, at y + 4, y + 20 and y + 36.
        for (byte start = 0; start < length; start += rowLength) {
            x = this.regionCoords[region][0] * scaleX + 3 * scaleX + this.offsetX + 20;
            y = this.regionCoords[region][1] * scaleY + this.offsetY + 16 * start / rowLength + 4;
            MessageBox.drawString(graphics, names[region].substring(start, Math.min(length, start + rowLength)), x, y, 17);
        }
        if (selected) {
            // Cycles 0 to 9, one step for each draw of the selected region.
            ++this.blinkCounter;
            if (this.blinkCounter >= 10) {
                this.blinkCounter = 0;
            }
        }
    }
    
    /**
     * The key at position i in the list uses coordinate entry i + 2; rows shorter than 6 entries,
     * or a -1 entry, leave the selection where it is.
     */
    private void moveSelection(final int keyCode) {
        final byte[] keys = { -1, -2, -3, -4 };
        for (byte i = 0; i < keys.length; ++i) {
            if (keyCode == keys[i]) {
                if (this.regionCoords[this.selectedRegion].length >= 6 && this.regionCoords[this.selectedRegion][i + 2] != -1) {
                    this.selectedRegion = (byte)this.regionCoords[this.selectedRegion][i + 2];
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Finds the region whose neighbour list holds targetRegion; break leaves only the inner loop,
     * so the last match wins. The starting offsets use another formula than drawMap, so the first
     * paints ease: x 10 starts offsetX at 55, then it goes 35, 25.
     */
    private void selectTarget() {
        this.currentRegion = -1;
        this.selectedRegion = 0;
        for (byte region = 0; region < this.neighbors.length; ++region) {
            for (byte i = 0; i < this.neighbors[region].length; ++i) {
                if (this.targetRegion == this.neighbors[region][i]) {
                    this.currentRegion = region;
                    this.selectedRegion = this.targetRegion;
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
        Painter.drawSprite(graphics, this.canvas.gameState.menuImages[0], this.canvas.gameState.menuModules, this.canvas.gameState.menuFrames, 0, 120, 160, 0);
        this.drawMap(graphics, Game.mapNames);
        this.canvas.gameState.drawOverlay(graphics, 2);
    }
    
    public final void update() {
        if (this.canvas.currentScreen == this && !this.canvas.transitionPending) {
            // The tables must be loaded before selectTarget reads them.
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
            if (this.mode == 0) {
                this.clearData();
                // Mode 0 returns to state 8 and restores the game menu's selection; other modes go
                // to state 11 and reset gameState.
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
        // clearKey runs after every tick, whether or not a key matched.
        this.clearKey();
    }
    
    public final void frame() {
        this.tick();
        this.update();
    }
}
