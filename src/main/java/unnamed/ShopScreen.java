package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item and shop screen. State 42 lists the player's items of one kind (the game menu's 物品
 * tab), states 39 (an NPC shop, script opcode 16) and 40 (the game menu's 随身商店) list what the
 * shop of category `shopCategory` sells. `itemKind` is the kind of item shown: 0 consumables (lists[0]),
 * 1 materials (lists[1]), 2 equipment (a shop's goods, bought into lists[2]), 4 the equipment the
 * game menu gathered into lists[4]. The row cursor is gameState.cursor with the window at
 * scrollTop, as in the game menu.
 */
public final class ShopScreen extends BaseScreen {

    /** Kind of item shown: 0 consumables, 1 materials, 2 shop equipment, 4 lists[4]. */
    public byte itemKind;

    /** Shop category: 0 道具, 1 防具, 2 饰品, 3 材料. */
    public byte shopCategory;

    private static final int ROWS = 5;

    private static final String[] titles = { "道具", "防具", "饰品", "材料" };

    /** Item kind of each shop category, as the game menu passes it for state 40. */
    private static final byte[] shopItemKinds = { 0, 2, 2, 1 };

    /** Description of the row under the cursor. */
    private MessageBox tipBox;

    /** Set while the purchase question is open; the next fire buys. */
    private boolean confirmBuy;

    /** Row whose consumable went to the game menu's item use, restored by reset(). */
    private short usedRow;

    public ShopScreen(MainCanvas mainCanvas) {
        canvas = mainCanvas;
    }

    /**
     * Called by the game menu when its item use (mode 11) returns to state 42: back on the row
     * that was used, or the last row if the list got shorter.
     */
    public final void reset() {
        confirmBuy = false;
        canvas.gameState.cursor = (short) Math.max(0, Math.min(usedRow, rowCount() - 1));
        canvas.gameState.scrollTop = (short) Math.max(0, canvas.gameState.cursor - ROWS + 1);
        showTip();
    }

    public final void update() {
        // Runs once per entry and sets transitionPending, which unlocks paint and tick.
        if (canvas.currentScreen == this && !canvas.transitionPending) {
            switch (canvas.pendingState) {
                case 39:
                    // The script gives only the category, and the map has released the menu sheet.
                    itemKind = shopItemKinds[shopCategory];
                    canvas.gameState.menuImages = new Image[1];
                    canvas.gameState.menuImages[0] = Painter.imageLoader.loadImage("/img/ui/menu.kng");
                    canvas.gameState.loadImages(1);
                    // fall through
                case 40:
                case 42:
                    usedRow = 0;
                    reset();
                    canvas.transitionPending = true;
                    break;
                default:
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        if (!canvas.transitionPending) {
            return;
        }
        switch (canvas.pendingState) {
            case 39:
            case 40:
            case 42: {
                g.setColor(0x72F0FF);
                g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 0, 120, 160, 0);
                // The items page is named by the 物品 row the game menu left it from.
                if (canvas.pendingState == 42) {
                    Painter.drawText(g, titles[canvas.gameState.savedCursor], 120, 14, 8765, 0xFFFF00, 1);
                } else {
                    Painter.drawText(g, titles[shopCategory] + "商店", 120, 14, 8765, 0xFFFF00, 1);
                    g.setColor(0x20305B);
                    MessageBox.drawString(g, "银子: " + canvas.gameState.money, 120, 36, 17);
                }
                int count = rowCount();
                if (count == 0) {
                    g.setColor(0x20305B);
                    MessageBox.drawString(g, "没有任何物品", 120, 120, 17);
                }
                for (int row = canvas.gameState.scrollTop; row < canvas.gameState.scrollTop + ROWS && row < count; row++) {
                    int y = 75 + (row - canvas.gameState.scrollTop) * 30;
                    if (row == canvas.gameState.cursor) {
                        Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 12, 120, y, 0);
                        g.setColor(0xFFFF00);
                    } else {
                        Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 13, 120, y, 0);
                        g.setColor(0xC2D6F0);
                    }
                    MessageBox.drawString(g, names()[itemAt(row)], 97, y - 11, 17);
                    if (canvas.pendingState == 42) {
                        MessageBox.drawString(g, "x " + ((int[]) canvas.gameState.lists[itemKind].elementAt(row))[1], 190, y - 11, 24);
                    } else {
                        MessageBox.drawString(g, String.valueOf(Constants.shopPrices[shopCategory][row]), 190, y - 11, 24);
                    }
                }
                if (tipBox != null) {
                    tipBox.drawText(g);
                }
                if (confirmBuy) {
                    Painter.drawSprite(g, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 5, Constants.screenWidth / 2, Constants.screenHeight / 2, 0);
                    g.setColor(0xFFFFFF);
                    MessageBox.drawString(g, "购买" + names()[itemAt(canvas.gameState.cursor)] + "吗？", 120, 140, 17);
                    MessageBox.drawString(g, "价格: " + Constants.shopPrices[shopCategory][canvas.gameState.cursor], 120, 162, 17);
                }
                canvas.gameState.drawOverlay(g, 0);
                break;
            }
            default:
                break;
        }
    }

    public final void tick() {
        if (!canvas.transitionPending) {
            return;
        }
        switch (canvas.pendingState) {
            case 39:
            case 40:
            case 42:
                if (canvas.overlay.text != null) {
                    // A message is open: fire or clear closes it once it is fully shown.
                    if ((MainCanvas.isFireKey(keyState) || MainCanvas.isClearKey(keyState)) && Painter.popupReady) {
                        canvas.overlay.text = null;
                    }
                } else if (confirmBuy) {
                    if (MainCanvas.isFireKey(keyState)) {
                        confirmBuy = false;
                        buy();
                    } else if (MainCanvas.isClearKey(keyState)) {
                        confirmBuy = false;
                    }
                } else if (MainCanvas.isUpKey(keyState)) {
                    moveCursor(-1);
                } else if (MainCanvas.isDownKey(keyState)) {
                    moveCursor(1);
                } else if (MainCanvas.isClearKey(keyState)) {
                    leave();
                } else if (MainCanvas.isFireKey(keyState) && rowCount() > 0) {
                    if (canvas.pendingState != 42) {
                        confirmBuy = true;
                    } else if (itemKind == 0) {
                        // The game menu's item use: selectedChar is the item row, cursor the member.
                        usedRow = canvas.gameState.cursor;
                        canvas.changeState(8);
                        canvas.transitionPending = true;
                        canvas.gameState.menuMode = 11;
                        canvas.gameState.selectedChar = usedRow;
                        canvas.gameState.cursor = 0;
                        // A used-up mark from an earlier use is dropped (the menu keeps it when that
                        // use emptied the list).
                        canvas.gameMenuScreen.usedUpItem = -2;
                    }
                }
                clearKey();
                break;
            default:
                break;
        }
    }

    /**
     * Buys one of the item under the cursor if the money covers its price; otherwise nothing
     * changes. Either way a message says what happened.
     */
    private void buy() {
        int price = Constants.shopPrices[shopCategory][canvas.gameState.cursor];
        int id = itemAt(canvas.gameState.cursor);
        if (canvas.gameState.money < price) {
            canvas.overlay = new MessageBox(canvas, "对不起,银子不足", true);
        } else {
            canvas.gameState.money -= price;
            Painter.addItem(canvas.gameState.lists[itemKind], id, 1);
            canvas.overlay = new MessageBox(canvas, "您购买了<2" + names()[id] + ">", true);
        }
        canvas.overlay.autoClose = true;
    }

    /**
     * Clear: an NPC shop returns to the map, the others to the game menu page they came from (物品
     * or 随身商店, with its cursor).
     */
    private void leave() {
        tipBox = null;
        if (canvas.pendingState == 39) {
            canvas.changeState(11);
            canvas.transitionPending = true;
            canvas.gameState.reset();
        } else {
            canvas.changeState(8);
            canvas.transitionPending = true;
            GameMenuScreen.restoreSelection();
        }
    }

    /**
     * Up and down wrap around the list; the window of ROWS rows follows the cursor.
     */
    private void moveCursor(int step) {
        int count = rowCount();
        if (count == 0) {
            return;
        }
        canvas.gameState.cursor = (short) ((canvas.gameState.cursor + step + count) % count);
        if (canvas.gameState.cursor < canvas.gameState.scrollTop) {
            canvas.gameState.scrollTop = canvas.gameState.cursor;
        } else if (canvas.gameState.cursor >= canvas.gameState.scrollTop + ROWS) {
            canvas.gameState.scrollTop = (short) (canvas.gameState.cursor - ROWS + 1);
        }
        showTip();
    }

    /** The description of the row under the cursor; equipment adds the level it needs. */
    private void showTip() {
        if (rowCount() == 0) {
            tipBox = null;
            return;
        }
        int id = itemAt(canvas.gameState.cursor);
        String text = Constants.itemDescriptions[itemKind == 4 ? 2 : itemKind][id];
        if (itemKind >= 2) {
            text = text + ",需要<2" + Constants.equipLevelReq[id] + ">级";
        }
        tipBox = new MessageBox(canvas, text, true, 16, 232, 220, 0);
    }

    private int rowCount() {
        if (canvas.pendingState == 42) {
            return canvas.gameState.lists[itemKind].size();
        }
        return Constants.shopItems[shopCategory].length;
    }

    /** Item id of a row: from the player's list on the items page, from the goods in a shop. */
    private int itemAt(int row) {
        if (canvas.pendingState == 42) {
            return ((int[]) canvas.gameState.lists[itemKind].elementAt(row))[0];
        }
        return Constants.shopItems[shopCategory][row];
    }

    private String[] names() {
        return Constants.itemNames[itemKind == 4 ? 2 : itemKind];
    }
}
