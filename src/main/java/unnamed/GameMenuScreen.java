/*
 * Runs the in-game menu: party cards, quests and map, treasure skill trees, items and equipment,
 * system options and a portable shop, each picked by canvas.gameState.menuMode. frame calls tick
 * to act on the pending key, then update to load images when the screen becomes current, then
 * advances per-frame counters, while paint draws the current mode. Paint and tick do nothing until
 * update has set canvas.transitionPending, so the image loads always come first. Cursor,
 * selectedChar, the item lists and the saved selection all live in canvas.gameState, and the modes
 * hand them to each other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static helpers below reach the game through the static canvas field that the constructor
 * fills, so they work only after one instance has been built. The same gameState fields carry
 * different meanings per mode: cursor is a menu row, a party entry or a list row, and selectedChar
 * is a party member, a tree node or a bag row.
 */
public final class GameMenuScreen extends BaseScreen {
    /**
     * Tip box for modes 6, 7 and 10. showEquipTip, showEnhanceCompare and showSkillTip each
     * replace it with a new MessageBox. Paint calls drawText on it directly, so one of them must
     * run before any of those modes is painted; tick calls them on every entry into those modes.
     */
    public MessageBox tipBox;

    /**
     * update lowers this flag every time it loads a menu. frame runs the per-mode counters for
     * modes 4 and 11 only while the flag is false.
     */
    private boolean pendingInit = false;

    // vertical scroll offset of the skill tree view
    private static short treeScroll = 0;

    // background variant of the skill tree view
    private static byte backgroundVariant = 0;

    /**
     * Raised on the first fire press at a tree node once every requirement passes. The next fire
     * press spends the point and adds the rank, and a clear press cancels. While it is raised,
     * moveSkillNode ignores direction keys and paint draws the confirmation box over the tree.
     */
    private boolean confirmPending = false;

    /**
     * Pieces of the skill-tree backdrop: three for variant 0 and two for any other variant. They
     * are loaded when the tree opens and dropped when clear leaves it, so they use memory only
     * while the tree is shown.
     */
    private Image[] bgImages;

    /**
     * Decorative strip for the character panel. Paint draws it once at x 120 and once mirrored so
     * that the copy ends at x 220.
     */
    private Image imgBar;

    // treasure level needed to open each skill node
    private static final byte[][] treasureLevelReq = new byte[][]{{1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 9}, {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8}, {1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 9}, {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 9}};

    // highest level of each skill node
    private static final byte[][] maxLevels = new byte[][]{{15, 10, 15, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3}, {15, 10, 10, 10, 10, 10, 15, 15, 10, 10, 10, 4, 1, 10, 1}, {15, 10, 15, 10, 10, 5, 10, 15, 10, 10, 10, 4, 10, 4, 5}, {15, 10, 15, 10, 10, 5, 10, 15, 15, 10, 5, 10, 5, 5, 5}};

    // prerequisite nodes of each skill node
    private static final byte[][][] prereqIds = new byte[][][]{
            {{0}, {0}, {0}, {0}, {0}, {3, 4}, {4}, {2}, {7}, {7}, {5}, {9}, {8, 10}, {10}, {13}},
            {{0}, {0}, {0}, {0}, {2}, {3, 4}, {2}, {5, 6}, {6}, {3}, {0}, {9, 10}, {8}, {9}, {12}},
            {{0}, {0}, {0}, {2}, {2}, {3}, {4}, {4, 0}, {6}, {7}, {5}, {9}, {10, 8}, {12}, {10}},
            {{0}, {0}, {0}, {2}, {2}, {4}, {4}, {5}, {6}, {3}, {8}, {7, 9}, {10}, {9}, {13}}
    };

    // levels the prerequisite nodes must reach
    private static final byte[][][] prereqLevels = new byte[][][]{
            {{0}, {0}, {0}, {0}, {5}, {3, 1}, {1}, {1}, {1}, {3}, {3}, {1}, {1, 3}, {3}, {1}},
            {{0}, {0}, {0}, {0}, {1}, {3, 1}, {3}, {1, 3}, {1}, {5}, {0}, {1, 3}, {3}, {3}, {1}},
            {{0}, {0}, {0}, {1}, {1}, {3}, {1}, {1, 5}, {1}, {3}, {3}, {1}, {1, 3}, {3}, {6}},
            {{0}, {0}, {0}, {1}, {1}, {1}, {1}, {1}, {3}, {6}, {3}, {3, 1}, {1}, {5}, {3}}
    };

    /**
     * Equipment slot picked in mode 6: 0 clothes, 1 shoes, 2 accessory. It has to outlive mode 6
     * because mode 7 reuses cursor for rows of the candidate list. The slot lives at equipSlots[id
     * * 4 + selectedSlot + 1]; offset 0 of each group of four holds the treasure whose name mode 2
     * shows.
     */
    private static byte selectedSlot = 0;

    // animated hp gain per character: {shown so far, total}
    private short[][] hpFill;

    /**
     * Raised by the first fire press on the main-menu row of mode 4. While it is raised, tick
     * drops every key except fire and clear, and paint draws the question box. A second fire press
     * leaves the game, and a clear press only lowers the flag again.
     */
    public boolean confirmMainMenu;

    // id of an item whose last unit was used, -2 if none
    public byte usedUpItem = -2;

    // item use state: 0 idle, 1 hp filling up, 2 item just used
    public byte itemUseState = 0;

    /**
     * Frame counter of the fade box. drawFade adds one on each call that is not frozen, and fade
     * modes 1 and 2 scale the alpha by it.
     */
    public int shineState = 0;

    /**
     * Alpha step per counted frame for fade modes 1 and 2. With a step of 5, mode 2 reaches alpha
     * 100 after 20 frames.
     */
    public int shineValue = 5;

    /**
     * ARGB colour of the fade box, with an alpha byte of 0x88. Mode 0 draws it as it is, while
     * modes 1 and 2 keep only its RGB part and supply their own alpha.
     */
    public int shineColor = 0x88000000;

    /**
     * Pixel block that drawFade reuses between calls. It is reallocated only when its needed size
     * changes and refilled only when the colour changes. clearFadeBuffer drops it when the skill
     * tree closes.
     */
    public int[] fadeBuffer = null;

    /**
     * Number of strips drawFade stacks to build the box. Their combined height grows with this
     * count.
     */
    public int shineRows = 20;

    /**
     * With 1, drawFade wraps the buffer in an Image and draws it from the screen's top-left
     * corner. With 0, it draws the raw pixels at the requested spot and adds a white frame.
     */
    public int shineAsImage = 0;

    /**
     * Prebuilt accessory lines indexed by item id. Row 0 holds the gain text, including the level
     * needed, and row 1 the matching loss text without a level. Both already contain the same
     * <digit…> colour markup that the built tips append. Only ids 23 to 34 carry text.
     * showEquipTip reads row 0 for the worn accessory, and showEnhanceCompare reads row 1 for the
     * unequip row.
     */
    public String[][] accessoryTips = {{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "物防提升 <576>,需要 <618> 级", "物防提升 <5136>,需要 <633> 级", "物防提升 <5212>,需要 <655> 级", "法防提升 <576>,需要 <618> 级", "法防提升 <5136>,需要 <633> 级", "法防提升 <5212>,需要 <655> 级", "提升血量 <5456>,需要 <618> 级", "提升血量 <5816>,需要 <633> 级", "提升血量 <51272>,需要 <655> 级", "暴击提升<515%>,需要<618>级", "暴击提升<530%>,需要<633>级", "暴击提升<550%>,需要<61>级"}, {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "物防减少 <476>", "物防减少 <4136>", "物防减少 <4212>", "法防减少 <476>", "法防减少 <4136>", "法防减少 <4212>", "减少血量 <4456>", "减少血量 <4816>", "减少血量 <41272>", "暴击降低<415%>", "暴击降低<430%>", "暴击降低<450%>"}};

    /**
     * Only stores the canvas in the shared static field. Images are loaded by update once the
     * screen becomes current.
     */
    public GameMenuScreen(MainCanvas canvas) {
        GameMenuScreen.canvas = canvas;
    }

    /**
     * Draws only while pendingState is 8 and after update has raised transitionPending. Each
     * menuMode has its own layout, and drawOverlay is painted last so that message boxes cover the
     * menu.
     */
    public final void paint(Graphics g) {
        switch (canvas.pendingState) {
            case 8: {
                if (canvas.transitionPending) {
                    // Tab i is highlighted when it equals menuMode, so only modes 0 to 4 light a
                    // tab. The labels sit at x 19 + i * 42, that is 19, 61, 103, 145 and 187, with
                    // anchor 36 (BOTTOM | LEFT), 26 pixels above the bottom edge.
                    String[] tabs = new String[]{"人物", "任务", "法宝", "物品", "系统"};
                    g.setColor(0x72F0FF);
                    g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                    // Every sprite in this method comes from the menu sheet menuImages[0], with
                    // the frame number as the fifth argument. Most are placed at 120, 160, the
                    // centre of the layout. Frames 0 and 1 are the backdrop and tab bar shared by
                    // all tab modes.
                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 0, 120, 160, 0);
                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 1, 120, 160, 0);
                    for (int i = 0; i < tabs.length; i++) {
                        if (i == canvas.gameState.menuMode) {
                            g.setColor(0xFFFF00);
                        } else {
                            g.setColor(0xC2D6F0);
                        }
                        MessageBox.drawString(g, tabs[i], 19 + i * 42, Constants.screenHeight - 26, 36);
                    }

                    switch (canvas.gameState.menuMode) {
                        case 0: {
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 3, 120, 160, 0);
                            // One card per party entry, 60 pixels apart from y 35. drawPartyCard
                            // reads playScreen.actors[i] while the loop bound is lists[6], so both
                            // must hold the party in the same order and with the same count.
                            for (int i = 0; i < canvas.gameState.lists[6].size(); i++) {
                                drawPartyCard(g, 8, 35 + i * 60, i, i);
                            }
                            break;
                        }
                        case 1: {
                            // Cursor 0 is the quest page and 1 the map page. Highlight frame 17
                            // moves 40 pixels per row, matching the text rows at 106 + i * 40.
                            String[] pages = new String[]{"   任     务   ", "   地     图   "};
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 16, 120, 160, 0);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 17, 120, 114 + canvas.gameState.cursor * 40, 0);
                            for (int i = 0; i < pages.length; i++) {
                                if (i == canvas.gameState.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                MessageBox.drawString(g, pages[i], 120, 106 + i * 40, 17);
                            }
                            break;
                        }
                        case 2: {
                            // Frame 21 draws one slot per party member, 58 pixels apart, and frame
                            // 22 then marks the cursor row on top of those slots.
                            for (int i = 0; i < canvas.gameState.lists[6].size(); i++) {
                                Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 21, 120, 160 + i * 58, 0);
                            }
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 22, 120, 160 + canvas.gameState.cursor * 58, 0);
                            for (int i = 0; i < canvas.gameState.lists[6].size(); i++) {
                                // Pictures 1 + n to 2n (n = party size) are the mode-2 images that
                                // tick loads when the tab is entered. The label joins itemNames[2]
                                // of equipSlots[id * 4], the first entry of the member's group of
                                // four, with that actor's treasureLevel.
                                g.drawImage(canvas.gameState.menuImages[1 + canvas.gameState.lists[6].size() + i], Constants.screenWidth / 4 - 18, 42 + i * 58, 17);
                                if (i == canvas.gameState.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                MessageBox.drawString(g,
                                        new StringBuffer()
                                                .append(Constants.itemNames[2][canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6]
                                                        .elementAt(i))[0] * 4 + 0]])
                                                .append("  ")
                                                .append(canvas.playScreen.actors[i].treasureLevel)
                                                .append(" 级")
                                                .toString(), 152, 50 + i * 58, 17);
                            }
                            break;
                        }
                        case 3:
                        case 12: {
                            // Mode 3 (the item tab) and mode 12 (the shop opened from the system
                            // tab) share this four-row list. Only their fire handling in tick
                            // differs: mode 3 goes to state 42 and mode 12 to state 40.
                            String[] categories = new String[]{"   道     具   ", "   防     具   ", "   饰     品   ", "   材     料   "};
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 26, 120, 160, 0);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 27, 120, 160 + canvas.gameState.cursor * 36, 0);
                            for (int i = 0; i < categories.length; i++) {
                                if (i == canvas.gameState.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                MessageBox.drawString(g, categories[i], 120, 104 + i * 36, 17);
                            }
                            break;
                        }
                        case 4: {
                            // In tick, rows 0 to 4 act as shop, save, sound toggle, help and
                            // return to main menu.
                            String[] options = new String[]{"随身商店", "保存游戏", "游戏音乐", "游戏帮助", "回主菜单"};
                            // Frame 30 is drawn twice, 36 pixels apart, to make room for five
                            // rows. Frame 31 highlights the row at 124 + cursor * 36.
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 30, 120, 124, 0);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 30, 120, 160, 0);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 31, 120, 124 + canvas.gameState.cursor * 36, 0);
                            for (int i = 0; i < options.length; i++) {
                                if (i == canvas.gameState.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                // The sound row's wording is replaced only while the cursor rests
                                // on row 2. On any other row the initial label in options is
                                // drawn.
                                if (canvas.gameState.cursor == 2) {
                                    if (Constants.soundOn) {
                                        options[2] = "声音关闭";
                                    } else {
                                        options[2] = "声音打开";
                                    }
                                }
                                MessageBox.drawString(g, options[i], 120, 68 + i * 36, 17);
                            }
                            if (confirmMainMenu) {
                                // The question box from the UI sheet is drawn after the rows, so
                                // it covers them until fire or clear answers it.
                                Painter.drawSprite(g, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 5, Constants.screenWidth / 2, Constants.screenHeight / 2, 0);
                                MessageBox.drawString(g, "回主菜单吗？", 120, 150, 17);
                            }
                            break;
                        }
                        case 5: {
                            // Character panel for party member selectedChar. Cursor 0 shows stats,
                            // 1 the equipment and 2 the rest-or-fight row. Left and right in tick
                            // switch members with wrap-around.
                            String[] pages = new String[]{"属 性", "装 备"};
                            drawPanelBackground(g);
                            drawCharacterCard(g, canvas.gameState.selectedChar, canvas.gameState.selectedChar);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 10, 120, 160, 0);
                            // The large picture menuImages[1 + 2n + selectedChar] is loaded by
                            // tick when fire leaves mode 0.
                            g.drawImage(canvas.gameState.menuImages[1 + canvas.gameState.lists[6].size() * 2 + canvas.gameState.selectedChar], 170, 21, 17);
                            g.drawImage(imgBar, 120, 22, 20);
                            Painter.drawMirrored(g, imgBar, 220 - imgBar.getWidth(), 22, 20);

                            switch (canvas.gameState.cursor) {
                                case 0: {
                                    String[] statLabels = new String[]{"物理攻击", "物理防御", "法术攻击", "法术防御", "回合回怒"};
                                    // Stats come from playScreen.actors[selectedChar], while the
                                    // rest flag further down comes from lists[6] entry
                                    // selectedChar. Both arrays are indexed the same way.
                                    int[] statValues = new int[]{canvas.playScreen.actors[canvas.gameState.selectedChar].attack, canvas.playScreen.actors[canvas.gameState.selectedChar].defense, canvas.playScreen.actors[canvas.gameState.selectedChar].magicAttack, canvas.playScreen.actors[canvas.gameState.selectedChar].magicDefense, canvas.playScreen.actors[canvas.gameState.selectedChar].recovery};
                                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 6, 120, 160, 0);
                                    g.setColor(0xFFFF00);
                                    for (int i = 0; i < statLabels.length; i++) {
                                        MessageBox.drawString(g, statLabels[i], 92, 147 + i * 24, 36);
                                        Painter.drawNumber(g, ImageBank.fontImages[2], 2, String.valueOf(statValues[i]), 176, 130 + i * 24, 1);
                                    }
                                    break;
                                }
                                case 1: {
                                    String[] slotLabels = new String[]{"衣 服:", "鞋 子:", "饰 品:"};
                                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 7, 120, 160, 0);
                                    for (int i = 0; i < 3; i++) {
                                        Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 8, 150, 136 + i * 30, 0);
                                        g.setColor(0xC2D6F0);
                                        MessageBox.drawString(g, slotLabels[i], 93, 126 + i * 30, 20);
                                        // This row reads the slot through actors[selectedChar].id,
                                        // while mode 6 reads it through the id stored in lists[6].
                                        // The two views show the same slots only while those ids
                                        // agree.
                                        if (canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + i + 1] == 0) {
                                            MessageBox.drawString(g, "无 装 备", 174, 126 + i * 30, 17);
                                        } else {
                                            MessageBox.drawString(g, Constants.itemNames[2][canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + i + 1]], 174, 126 + i * 30, 17);
                                        }
                                    }
                                    break;
                                }
                                // Cursor 2 repeats the cursor-0 stats panel, with frames 10, 11
                                // and 10 laid over it to mark the third row as active.
                                case 2: {
                                    String[] statLabels = new String[]{"物理攻击", "物理防御", "法术攻击", "法术防御", "回合回怒"};
                                    int[] statValues = new int[]{canvas.playScreen.actors[canvas.gameState.selectedChar].attack, canvas.playScreen.actors[canvas.gameState.selectedChar].defense, canvas.playScreen.actors[canvas.gameState.selectedChar].magicAttack, canvas.playScreen.actors[canvas.gameState.selectedChar].magicDefense, canvas.playScreen.actors[canvas.gameState.selectedChar].recovery};
                                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 6, 120, 160, 0);
                                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 10, 120, 101, 0);
                                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 11, 120, 160, 0);
                                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 10, 120, 130, 0);
                                    g.setColor(0xFFFF00);
                                    for (int i = 0; i < statLabels.length; i++) {
                                        MessageBox.drawString(g, statLabels[i], 92, 147 + i * 24, 36);
                                        Painter.drawNumber(g, ImageBank.fontImages[2], 2, String.valueOf(statValues[i]), 176, 130 + i * 24, 1);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }

                            // The page under the cursor is drawn with Painter.drawText in yellow,
                            // and the other page as a plain blue-grey string. Cursor 2 lights
                            // neither page; the row below handles it.
                            for (int i = 0; i < pages.length; i++) {
                                if (i == canvas.gameState.cursor) {
                                    Painter.drawText(g, pages[i], 32, 145 + i * 30, 8765, 0xFFFF00, 0);
                                } else {
                                    g.setColor(0xC2D6F0);
                                    MessageBox.drawString(g, pages[i], 32, 145 + i * 30, 36);
                                }
                            }
                            // Field 1 of a lists[6] entry is 0 for a fighting member and 1 for a
                            // resting one, as tick counts them. The row therefore names the action
                            // fire would take: rest for a fighter and fight for a resting member.
                            if (canvas.gameState.cursor == 2) {
                                if (((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[1] == 0) {
                                    Painter.drawText(g, "休 战", 32, 205, 8765, 0xFFFF00, 0);
                                } else {
                                    Painter.drawText(g, "出 手", 32, 205, 8765, 0xFFFF00, 0);
                                }
                            } else {
                                g.setColor(0xC2D6F0);
                                if (((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[1] == 0) {
                                    MessageBox.drawString(g, "休 战", 32, 205, 36);
                                } else {
                                    MessageBox.drawString(g, "出 手", 32, 205, 36);
                                }
                            }
                            break;
                        }
                        case 6: {
                            // Mode 6 keeps the equipment page lit and uses cursor as the slot row
                            // (0 to 2). tick rebuilds the tip for that slot with showEquipTip
                            // whenever the cursor moves.
                            String[] slotLabels = new String[]{"衣 服:", "鞋 子:", "饰 品:"};
                            String[] pages = new String[]{"属 性", "装 备"};
                            drawPanelBackground(g);
                            drawCharacterCard(g, canvas.gameState.selectedChar, canvas.gameState.selectedChar);
                            g.drawImage(canvas.gameState.menuImages[1 + canvas.gameState.lists[6].size() * 2 + canvas.gameState.selectedChar], 174, 21, 17);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 7, 120, 160, 0);
                            for (int i = 0; i < 3; i++) {
                                Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 8, 150, 136 + i * 30, 0);
                                if (i == canvas.gameState.cursor) {
                                    g.setColor(0xFFFF00);
                                } else {
                                    g.setColor(0xC2D6F0);
                                }
                                MessageBox.drawString(g, slotLabels[i], 93, 126 + i * 30, 20);
                                // A slot value of 0 means nothing is worn. Any other value is an
                                // item id and is shown by its itemNames[2] entry.
                                if (canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + i
                                        + 1] == 0) {
                                    MessageBox.drawString(g, "无 装 备", 174, 126 + i * 30, 17);
                                } else {
                                    MessageBox.drawString(g, Constants.itemNames[2][canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6]
                                            .elementAt(canvas.gameState.selectedChar))[0] * 4 + i + 1]], 174, 126 + i * 30, 17);
                                }
                            }
                            for (int i = 0; i < pages.length; i++) {
                                g.setColor(0xC2D6F0);
                                MessageBox.drawString(g, pages[i], 32, 145 + i * 30, 36);
                            }
                            Painter.drawText(g, pages[1], 32, 175, 8765, 0xFFFF00, 0);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 15, 120, 160, 0);
                            this.tipBox.drawText(g);
                            break;
                        }
                        case 7: {
                            // Mode 7 lists the candidates from lists[4] three rows at a time.
                            // Three frame-13 slots sit at 140, 170 and 200, and drawItemList
                            // writes the rows starting from scrollTop.
                            drawPanelBackground(g);
                            drawCharacterCard(g, canvas.gameState.selectedChar, canvas.gameState.selectedChar);
                            g.drawImage(canvas.gameState.menuImages[1 + canvas.gameState.lists[6].size() * 2 + canvas.gameState.selectedChar], 170, 21, 17);
                            for (int row = 0; row < 3; row++) {
                                Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 13, 120, 140 + row * 30, 0);
                            }
                            // Text rows start at y 129, 11 pixels above the slot centres, with the
                            // name centred on x 117.
                            drawItemList(g, 117, 129);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 15, 120, 160, 0);
                            this.tipBox.drawText(g);
                            break;
                        }
                        case 10: {
                            // icon per skill node; values above 100 come from the tree's own sheet
                            byte[][] icons = new byte[][]{{101, 10, 102, 23, 17, 103, 8, 11, 20, 5, 21, 4, 104, 2, 15}, {101, 10, 102, 23, 1, 103, 18, 20, 5, 21, 13, 19, 104, 3, 16}, {101, 10, 102, 23, 7, 2, 12, 103, 20, 5, 21, 0, 104, 19, 3}, {101, 10, 102, 23, 6, 22, 103, 20, 5, 21, 9, 104, 14, 15, 3}};
                            // Node positions are in tree coordinates. y runs up to 417, below the
                            // screen, which is why the view scrolls by treeScroll.
                            short[][][] locations = new short[][][]{
                                    {{105, 45}, {33, 85}, {177, 85}, {33, 133}, {105, 133}, {33, 181}, {105, 181}, {177, 181}, {105, 229}, {177, 229}, {33, 277}, {177, 277}, {105, 325}, {33, 369}, {33, 417}},
                                    {{33, 45}, {33, 85}, {177, 85}, {33, 125}, {105, 125}, {105, 173}, {177, 173}, {105, 221}, {177, 221}, {33, 261}, {105, 261}, {105, 309}, {177, 309}, {33, 357}, {177, 357}},
                                    {{177, 45}, {33, 85}, {105, 85}, {33, 133}, {105, 133}, {33, 181}, {105, 181}, {177, 181}, {105, 229}, {177, 229}, {33, 277}, {177, 277}, {105, 325}, {105, 373}, {33, 417}},
                                    {{33, 45}, {33, 85}, {105, 85}, {33, 133}, {105, 133}, {105, 181}, {177, 181}, {105, 229}, {177, 229}, {33, 277}, {177, 277}, {105, 325}, {177, 325}, {33, 365}, {33, 413}}
                            };
                            // Layers are drawn back to front: backdrop, tree art, icons, lock
                            // marks, rank numbers, selection marker, then the top strip, so later
                            // layers cover nodes scrolled under the header.
                            drawBackground(g);
                            // Each party entry's id picks its own tree. Tree t uses skill slots
                            // t*15 to t*15+14, skillPoints[t], character level levels[t]
                            // and treasure level levels[8 + t].
                            int treeId = ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0];
                            // Frame 42 + treeId is the tree's line art. It moves up by treeScroll
                            // together with every node, so art and icons stay aligned.
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 42 + treeId, 120, 160 - treeScroll, 0);
                            // Every tree has 15 nodes, so locations[0].length serves as the node
                            // count for all four trees.
                            for (int node = 0; node < locations[0].length; node++) {
                                if (icons[treeId][node] > 100) {
                                    // Each icon is a 27-pixel column of its sheet. Icon 103 starts
                                    // at x 81 of the tree's own sheet and icon 23 at x 621 of the
                                    // shared sheet, and both are drawn 2 pixels inside the node
                                    // box.
                                    g.drawRegion(canvas.gameState.geniusImages[0], 27 * (icons[treeId][node] - 100), 0, 27, 27, 0,
                                            locations[treeId][node][0] + 2, locations[treeId][node][1] + 2 - treeScroll, 20);
                                } else {
                                    g.drawRegion(canvas.gameState.geniusImages[1], 27 * icons[treeId][node], 0, 27, 27, 0,
                                            locations[treeId][node][0] + 2, locations[treeId][node][1] + 2 - treeScroll, 20);
                                }
                                // locked marker while the treasure level or a prerequisite is missing
                                for (int k = 0; k < prereqIds[treeId][node].length; k++) {
                                    // Here a prerequisite counts as met at rank 1 or more. The
                                    // exact levels in prereqLevels are enforced in tick. The test
                                    // runs once per prerequisite entry.
                                    if (canvas.gameState.levels[8 + treeId] < treasureLevelReq[treeId][node]
                                            || canvas.gameState.skillLevels[treeId * 15 + prereqIds[treeId][node][k]] < 1) {
                                        g.drawImage(canvas.gameState.geniusImages[2], locations[treeId][node][0] + 2, locations[treeId][node][1] + 2 - treeScroll, 20);
                                    }
                                }
                                // Two-digit ranks start 6 pixels further left so they end near the
                                // same spot as one-digit ranks. A rank of 0 draws no number at
                                // all.
                                if (canvas.gameState.skillLevels[treeId * 15 + node] >= 10) {
                                    Painter.drawNumber(g, ImageBank.fontImages[1], 1, String.valueOf(canvas.gameState.skillLevels[treeId * 15 + node]),
                                            locations[treeId][node][0] + 28 - 6, locations[treeId][node][1] + 28 - treeScroll, 4);
                                } else if (canvas.gameState.skillLevels[treeId * 15 + node] > 0 && canvas.gameState.skillLevels[treeId * 15 + node] <= 9) {
                                    Painter.drawNumber(g, ImageBank.fontImages[1], 1, String.valueOf(canvas.gameState.skillLevels[treeId * 15 + node]),
                                            locations[treeId][node][0] + 28, locations[treeId][node][1] + 28 - treeScroll, 4);
                                }
                            }
                            // In mode 10, selectedChar holds the node index and cursor the party
                            // entry whose tree is shown. The last menu image is the marker for the
                            // selected node, drawn at the node's box corner.
                            g.drawImage(canvas.gameState.menuImages[canvas.gameState.menuImages.length - 1], locations[treeId][canvas.gameState.selectedChar][0], locations[treeId][canvas.gameState.selectedChar][1] - treeScroll, 20);
                            g.setColor(2119816);
                            // The opaque 34-pixel strip covers nodes scrolled under the top edge.
                            // The unspent points of this tree are written on it.
                            g.fillRect(0, 0, Constants.screenWidth, 34);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 41, 120, 160, 0);
                            g.setColor(0xFFFF00);
                            MessageBox.drawString(g, new StringBuffer().append("剩余 ")
                                    .append(canvas.gameState.skillPoints[treeId])
                                    .append(" 点").toString(), 120, 6, 17);
                            // subState reaches 5 only a few frames after the node cursor settles,
                            // because frame raises it one step per frame. The requirement panel
                            // therefore appears with a short delay and hides again when a message
                            // pushes the count past 5.
                            if (canvas.gameState.subState == 5) {
                                short tipY;
                                // Nodes whose on-screen top lies below 220 get the panel above
                                // them, and all others below. Example: node y 277 with no scroll
                                // gives 277 > 220, so the box is drawn at y 235 and the text at
                                // 237.
                                if (locations[treeId][canvas.gameState.selectedChar][1] - treeScroll > 220) {
                                    drawFade(g, (byte) 0, false, 16, locations[treeId][canvas.gameState.selectedChar][1] - treeScroll - 42);
                                    tipY = (short) (locations[treeId][canvas.gameState.selectedChar][1] - treeScroll - 40);
                                } else {
                                    drawFade(g, (byte) 0, false, 16, locations[treeId][canvas.gameState.selectedChar][1] - treeScroll + 34);
                                    tipY = (short) (locations[treeId][canvas.gameState.selectedChar][1] - treeScroll + 34);
                                }
                                // A node at its top rank shows only the green notice. Otherwise
                                // each requirement line is green when it is met and red when it is
                                // not, so the player sees which checks still fail.
                                if (canvas.gameState.skillLevels[treeId * 15 + canvas.gameState.selectedChar] == maxLevels[treeId][canvas.gameState.selectedChar]) {
                                    g.setColor(0xFF00);
                                    MessageBox.drawString(g, "已达到最高等级", 120, tipY + 9, 17);
                                } else {
                                    // The character level compared here is levels[treeId], the
                                    // same value tick checks against skillLevelReq before it
                                    // allows an upgrade.
                                    if (canvas.gameState.levels[treeId] >= canvas.gameState.skillLevelReq[treeId * 15 + canvas.gameState.selectedChar]) {
                                        g.setColor(0xFF00);
                                    } else {
                                        g.setColor(0xFF0000);
                                    }
                                    MessageBox.drawString(g, new StringBuffer().append("人物等级").append(canvas.gameState.skillLevelReq[treeId * 15 + canvas.gameState.selectedChar]).append("级").toString(), 18, tipY, 20);
                                    if (canvas.gameState.levels[8 + treeId] < treasureLevelReq[treeId][canvas.gameState.selectedChar]) {
                                        g.setColor(0xFF0000);
                                    } else {
                                        g.setColor(0xFF00);
                                    }
                                    MessageBox.drawString(g, new StringBuffer().append("法宝等级").append(treasureLevelReq[treeId][canvas.gameState.selectedChar]).append("级").toString(), Constants.screenWidth - 16 - 1, tipY, 24);
                                    // At most two prerequisites are shown. The first is
                                    // left-anchored at x 17 (TOP | LEFT, 20) and the second
                                    // right-anchored at x 223 (TOP | RIGHT, 24), so they sit at
                                    // opposite edges of one line.
                                    short[] prereqX = new short[]{17, 223};
                                    int[] prereqAnchor = new int[]{20, 24};
                                    for (int k = 0; k < prereqIds[treeId][canvas.gameState.selectedChar].length; k++) {
                                        // A required level of 0 marks a placeholder entry, such as
                                        // the {0} of root nodes, and prints nothing.
                                        if (prereqLevels[treeId][canvas.gameState.selectedChar][k] > 0) {
                                            if (canvas.gameState.skillLevels[treeId * 15 + prereqIds[treeId][canvas.gameState.selectedChar][k]] >= prereqLevels[treeId][canvas.gameState.selectedChar][k]) {
                                                g.setColor(0xFF00);
                                            } else {
                                                g.setColor(0xFF0000);
                                            }
                                            MessageBox.drawString(g, new StringBuffer().append(Constants.skillNames[treeId][prereqIds[treeId][canvas.gameState.selectedChar][k]]).append(" ").append(prereqLevels[treeId][canvas.gameState.selectedChar][k]).append("级").toString(), prereqX[k], tipY + 18, prereqAnchor[k]);
                                        }
                                    }
                                }
                            }
                            Painter.drawSprite(g, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 7, 120, Constants.screenHeight - 26, 0);
                            this.tipBox.drawText(g);
                            // The confirmation box is drawn last, so it covers the tip while
                            // confirmPending waits for fire or clear.
                            if (confirmPending) {
                                Painter.drawSprite(g, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 4, 120, 140, 0);
                                g.setColor(0);
                                MessageBox.drawString(g, "确定加此技能吗?", 120, 130, 17);
                            }
                            break;
                        }
                        case 11: {
                            // The hp fill animation runs inside paint. Each repaint adds a
                            // thirtieth of the total; a 300 hp item shows 10 more per frame and
                            // completes in 30 frames. When the shown amount reaches the total, the
                            // whole amount is credited at once to hp and to expAndHp[charIndex +
                            // 4]. Hp is then capped at maxHp, which marks that counter -1, and the
                            // pair and itemUseState return to idle.
                            if (hpFill[canvas.gameState.cursor][0] < hpFill[canvas.gameState.cursor][1]) {
                                hpFill[canvas.gameState.cursor][0] += hpFill[canvas.gameState.cursor][1] / 30;
                            } else {
                                canvas.playScreen.actors[canvas.gameState.cursor].hp += hpFill[canvas.gameState.cursor][1];
                                canvas.gameState.expAndHp[canvas.playScreen.actors[canvas.gameState.cursor].id + 4] += hpFill[canvas.gameState.cursor][1];
                                if (canvas.playScreen.actors[canvas.gameState.cursor].hp > canvas.playScreen.actors[canvas.gameState.cursor].maxHp) {
                                    canvas.playScreen.actors[canvas.gameState.cursor].hp = canvas.playScreen.actors[canvas.gameState.cursor].maxHp;
                                    canvas.gameState.expAndHp[canvas.playScreen.actors[canvas.gameState.cursor].id + 4] = -1;
                                }
                                hpFill[canvas.gameState.cursor][1] = 0;
                                hpFill[canvas.gameState.cursor][0] = 0;
                                itemUseState = 0;
                            }

                            // A second cap covers the animation itself. If hp plus the amount
                            // shown so far would pass maxHp, hp jumps straight to maxHp and the
                            // fill stops. Example: hp 950 of 1000 with 60 shown gives 1010, so hp
                            // becomes 1000 and the pair and state are reset.
                            if (canvas.playScreen.actors[canvas.gameState.cursor].hp + hpFill[canvas.gameState.cursor][0] > canvas.playScreen.actors[canvas.gameState.cursor].maxHp) {
                                canvas.playScreen.actors[canvas.gameState.cursor].hp = canvas.playScreen.actors[canvas.gameState.cursor].maxHp;
                                canvas.gameState.expAndHp[canvas.playScreen.actors[canvas.gameState.cursor].id + 4] = -1;
                                hpFill[canvas.gameState.cursor][1] = 0;
                                hpFill[canvas.gameState.cursor][0] = 0;
                                itemUseState = 0;
                            }

                            g.setColor(0x72F0FF);
                            g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 0, 120, 160, 0);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 3, 120, 160, 0);
                            Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 29, 120, 64 + canvas.gameState.cursor * 60, 0);
                            // These cards loop over playScreen.actors, and the hp bar adds
                            // hpFill[i][0] to hp, so the gain is seen growing before it is
                            // credited to the actor.
                            for (int i = 0; i < canvas.playScreen.actors.length; i++) {
                                g.drawImage(canvas.gameState.menuImages[1 + i], 12, 82 + i * 60, 36);
                                Painter.drawNumber(g, ImageBank.fontImages[0], 0, String.valueOf(canvas.playScreen.actors[i].level), 76, 63 + i * 60, 1);
                                Painter.drawBar(g, 140, 47 + i * 60, canvas.playScreen.actors[i].hp + hpFill[i][0], canvas.playScreen.actors[i].maxHp, 0, 81, 9);
                                // The experience bar's maximum is 2·L² + 40·L + 108 for level L.
                                // Level 5 gives 50 + 200 + 108 = 358, and the same formula is used
                                // by both card helpers.
                                Painter.drawBar(g, 140, 68 + i * 60, canvas.playScreen.actors[i].exp, 2 * canvas.playScreen.actors[i].level * canvas.playScreen.actors[i].level + 40 * canvas.playScreen.actors[i].level + 108, 2, 81, 9);
                                Painter.drawNumber(g, ImageBank.fontImages[1], 1, new StringBuffer().append(canvas.playScreen.actors[i].hp).append("/").append(canvas.playScreen.actors[i].maxHp).toString(), 168, 37 + i * 60, 1);
                                Painter.drawNumber(g, ImageBank.fontImages[1], 1, new StringBuffer().append(canvas.playScreen.actors[i].exp).append("/").append(2 * canvas.playScreen.actors[i].level * canvas.playScreen.actors[i].level + 40 * canvas.playScreen.actors[i].level + 108).toString(), 168, 58 + i * 60, 1);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Drawn after every mode so that message boxes appear over whichever layout
                    // was painted.
                    canvas.gameState.drawOverlay(g, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads images only while this screen is current and no transition is pending, and ends by
     * raising transitionPending, so each entry into the menu loads once. cursor and selectedChar
     * are cleared on every such call, whatever the pending state.
     */
    public final void update() {
        if (canvas.currentScreen == this && !canvas.transitionPending) {
            canvas.gameState.selectedChar = 0;
            canvas.gameState.cursor = 0;
            switch (canvas.pendingState) {
                case 8: {
                    pendingInit = false;
                    // Layout for n party members: slot 0 is the menu sheet and 1 to n the small
                    // pictures loaded here. n + 1 to 2n and 2n + 1 to 3n are filled later by tick,
                    // and the last slot holds the selection marker, making 3n + 2 slots. Example:
                    // n = 3 gives 11 slots, with the marker at 10.
                    canvas.gameState.menuImages = new Image[2 + canvas.gameState.lists[6].size() * 3];
                    canvas.gameState.menuImages[0] = Painter.imageLoader.loadImage("/img/ui/menu.kng");
                    canvas.gameState.menuImages[canvas.gameState.menuImages.length - 1] = Painter.imageLoader.loadImage("/img/gamemenu/select.kng");
                    imgBar = Painter.imageLoader.loadImage("/img/buy/02.kng");
                    canvas.gameState.loadImages(1);
                    byte count = (byte) canvas.gameState.lists[6].size();
                    for (byte i = 0; i < count; i++) {
                        // Picture files are named after the id in field 0 of each lists[6] entry.
                        canvas.gameState.menuImages[i + 1] = Painter.imageLoader.loadImage(new StringBuffer().append("/img/gamemenu/").append(((int[]) canvas.gameState.lists[6].elementAt(i))[0]).append(".kng").toString());
                    }
                    // This holds one {shown, total} pair per entry of lists[6]. Mode 11 indexes it
                    // by the character cursor, which ranges over playScreen.actors, so both
                    // must have the same count.
                    this.hpFill = new short[canvas.gameState.lists[6].size()][2];
                    // Every entry into the menu opens on the party tab.
                    canvas.gameState.menuMode = 0;
                    canvas.transitionPending = true;
                    return;
                }
                // pendingState 10 loads only the menu sheet. tick and paint act only on state 8,
                // so nothing here draws for it.
                case 10:
                    pendingInit = false;
                    canvas.gameState.menuImages = new Image[1];
                    canvas.gameState.menuImages[0] = Painter.imageLoader.loadImage("/img/ui/menu.kng");
                    canvas.gameState.loadImages(1);
                    canvas.transitionPending = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles at most one key per call. The chain tests left, right, up, down, clear and fire in
     * that order, and clearKey at the end consumes the key so the next call does not handle it
     * again.
     */
    public final void tick() {
        if (!canvas.transitionPending) {
            return;
        }
        switch (canvas.pendingState) {
            case 8:
                // While the main-menu question is open, only fire (confirm) and clear (cancel) get
                // through. Every other key returns here without reaching clearKey.
                if (confirmMainMenu && !MainCanvas.isFireKey(keyState) && !MainCanvas.isClearKey(keyState)) {
                    return;
                }
                if (MainCanvas.isLeftKey(keyState) && canvas.overlay.text == null) {
                    // Left in mode 5 steps to the previous party member with wrap-around. Modes 6,
                    // 7, 11 and 12 ignore it, mode 10 moves inside the tree, and the tab modes
                    // step to the previous tab.
                    switch (canvas.gameState.menuMode) {
                        case 5:
                            if (--canvas.gameState.selectedChar < 0) {
                                canvas.gameState.selectedChar = (byte) (canvas.gameState.lists[6].size() - 1);
                            }
                            break;
                        case 6:
                        case 7:
                        case 11:
                        case 12:
                            break;
                        case 10:
                            moveSkillNode(keyState);
                            showSkillTip();
                            break;
                        default:
                            // This is a post-decrement test: from tab 0, menuMode briefly becomes
                            // -1 and is then set to 4, so the tabs wrap around.
                            if (canvas.gameState.menuMode-- == 0) {
                                canvas.gameState.menuMode = 4;
                            }
                            canvas.gameState.cursor = 0;
                            // Entering tab 2 loads any missing mode-2 picture (the "_" files) into
                            // slots n + 1 to 2n. Pictures already loaded are kept, so switching
                            // tabs repeatedly does not reload them.
                            if (canvas.gameState.menuMode == 2) {
                                byte count = (byte) canvas.gameState.lists[6].size();
                                for (byte i = 0; i < count; i++) {
                                    if (canvas.gameState.menuImages[i + 1 + canvas.gameState.lists[6].size()] == null) {
                                        canvas.gameState.menuImages[i + 1 + canvas.gameState.lists[6].size()] = Painter.imageLoader.loadImage(new StringBuffer()
                                                .append("/img/gamemenu/_")
                                                .append(((int[]) canvas.gameState.lists[6].elementAt(i))[0])
                                                .append(".kng").toString());
                                    }
                                }
                            }
                            break;
                    }
                } else if (MainCanvas.isRightKey(keyState) && canvas.overlay.text == null) {
                    // Right mirrors left. Mode 5 wraps from the last member back to 0.
                    switch (canvas.gameState.menuMode) {
                        case 5:
                            if (++canvas.gameState.selectedChar > canvas.gameState.lists[6].size() - 1) {
                                canvas.gameState.selectedChar = 0;
                            }
                            break;
                        case 6:
                        case 7:
                        case 11:
                        case 12:
                            break;
                        case 10:
                            moveSkillNode(keyState);
                            showSkillTip();
                            break;
                        default:
                            // From tab 4 the post-increment leaves 5, which is replaced by 0, so
                            // the tabs wrap around.
                            if (canvas.gameState.menuMode++ == 4) {
                                canvas.gameState.menuMode = 0;
                            }
                            canvas.gameState.cursor = 0;
                            if (canvas.gameState.menuMode == 2) {
                                byte count = (byte) canvas.gameState.lists[6].size();
                                for (byte i = 0; i < count; i++) {
                                    if (canvas.gameState.menuImages[i + 1 + canvas.gameState.lists[6].size()] == null) {
                                        canvas.gameState.menuImages[i + 1 + canvas.gameState.lists[6].size()] = Painter.imageLoader.loadImage(new StringBuffer()
                                                .append("/img/gamemenu/_")
                                                .append(((int[]) canvas.gameState.lists[6].elementAt(i))[0])
                                                .append(".kng").toString());
                                    }
                                }
                            }
                            break;
                    }
                } else if (MainCanvas.isUpKey(keyState) && canvas.overlay.text == null) {
                    // Up and down move cursor with wrap-around over each mode's row count: 2 rows
                    // in mode 1, n in mode 2, 4 in modes 3 and 12, 5 in mode 4, and 3 in modes 5
                    // and 6.
                    switch (canvas.gameState.menuMode) {
                        case 1:
                            if (--canvas.gameState.cursor < 0) {
                                canvas.gameState.cursor = 1;
                            }
                            break;
                        case 2:
                            if (--canvas.gameState.cursor < 0) {
                                canvas.gameState.cursor = (byte) (canvas.gameState.lists[6].size() - 1);
                            }
                            break;
                        case 3:
                        case 12:
                            if (--canvas.gameState.cursor < 0) {
                                canvas.gameState.cursor = 3;
                            }
                            break;
                        case 4:
                            if (--canvas.gameState.cursor < 0) {
                                canvas.gameState.cursor = 4;
                            }
                            break;
                        case 5:
                            if (--canvas.gameState.cursor < 0) {
                                canvas.gameState.cursor = 2;
                            }
                            break;
                        case 6:
                            if (--canvas.gameState.cursor < 0) {
                                canvas.gameState.cursor = 2;
                            }
                            // The slot tip follows the cursor, so it always describes the
                            // highlighted slot.
                            showEquipTip();
                            break;
                        case 7:
                            // Mode 7 scrolls lists[4] in a three-row window and refreshes the
                            // comparison with the worn item.
                            moveCursorUp(4, 3);
                            showEnhanceCompare();
                            break;
                        case 10:
                            // In the tree the raw key code chooses the transition column, and the
                            // node tip is rebuilt for the new node.
                            moveSkillNode(keyState);
                            showSkillTip();
                            break;
                        case 11:
                            // The character cursor moves only while no fill runs (itemUseState 0). The
                            // post-decrement wraps 0 to the last character.
                            if (itemUseState == 0 && canvas.gameState.cursor-- == 0 && canvas.overlay.text == null) {
                                canvas.gameState.cursor = (byte) (canvas.playScreen.actors.length - 1);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (MainCanvas.isDownKey(keyState) && canvas.overlay.text == null) {
                    switch (canvas.gameState.menuMode) {
                        case 1:
                            if (++canvas.gameState.cursor > 1) {
                                canvas.gameState.cursor = 0;
                            }
                            break;
                        case 2:
                            if (++canvas.gameState.cursor > canvas.gameState.lists[6].size() - 1) {
                                canvas.gameState.cursor = 0;
                            }
                            break;
                        case 3:
                        case 12:
                            if (++canvas.gameState.cursor > 3) {
                                canvas.gameState.cursor = 0;
                            }
                            break;
                        case 4:
                            if (++canvas.gameState.cursor > 4) {
                                canvas.gameState.cursor = 0;
                            }
                            break;
                        case 5:
                            if (++canvas.gameState.cursor > 2) {
                                canvas.gameState.cursor = 0;
                            }
                            break;
                        case 6:
                            if (++canvas.gameState.cursor > 2) {
                                canvas.gameState.cursor = 0;
                            }
                            showEquipTip();
                            break;
                        case 7:
                            moveCursorDown(4, 3);
                            showEnhanceCompare();
                            break;
                        case 10:
                            moveSkillNode(keyState);
                            showSkillTip();
                            break;
                        case 11:
                            // Down in mode 11 wraps from the last character to 0 and follows the
                            // same idle rule as up.
                            if (itemUseState == 0 && canvas.gameState.cursor++ == canvas.playScreen.actors.length - 1 && canvas.overlay.text == null) {
                                canvas.gameState.cursor = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (MainCanvas.isClearKey(keyState) && canvas.overlay.text == null) {
                    // Clear backs out one level in the detail modes and leaves the menu from the
                    // tab modes. Like the other direction keys, it is ignored while a message is
                    // open.
                    switch (canvas.gameState.menuMode) {
                        // In mode 4 the first clear only cancels a pending question. Otherwise it
                        // leaves the menu for state 11 and calls gameState.reset.
                        case 4:
                            if (confirmMainMenu) {
                                confirmMainMenu = false;
                                break;
                            }
                            canvas.gameState.selectedChar = 0;
                            canvas.gameState.cursor = 0;
                            canvas.changeState(11);
                            canvas.gameState.reset();
                            break;
                        case 5:
                            canvas.gameState.menuMode = 0;
                            canvas.gameState.selectedChar = 0;
                            canvas.gameState.cursor = 0;
                            break;
                        // Goes back to the character panel with the cursor on the equipment row it
                        // came from.
                        case 6:
                            canvas.gameState.menuMode = 5;
                            canvas.gameState.cursor = 1;
                            break;
                        case 7:
                            // Returns to mode 6 with the slot row saved when fire opened the list,
                            // then rebuilds that slot's tip.
                            restoreSelection();
                            showEquipTip();
                            break;
                        case 10: {
                            // The first clear only cancels the pending confirmation and restarts
                            // the panel count, so the tree stays open.
                            if (confirmPending) {
                                confirmPending = false;
                                canvas.gameState.subState = 1;
                                break;
                            }
                            // Leaving the tree clears the scroll and restores mode 2 from the
                            // selection saved on entry. It then releases the tree images and the
                            // fade buffer and runs applySkills for slots 0 to 3, so the new ranks
                            // reach the characters. System.gc asks the VM to reclaim the released
                            // images.
                            treeScroll = 0;
                            restoreSelection();
                            canvas.gameState.geniusImages = null;
                            this.bgImages = null;
                            clearFadeBuffer();
                            for (int slot = 0; slot < 4; slot++) {
                                Game.applySkills(slot);
                            }
                            System.gc();
                            break;
                        }
                        case 11:
                            // Clear works only when no fill is running. It then switches to state
                            // 42 and resets the shop screen.
                            if (itemUseState == 0) {
                                canvas.changeState(42);
                                canvas.transitionPending = true;
                                canvas.gameState.selectedChar = 0;
                                canvas.shopScreen.reset();
                                // usedUpItem is cleared only while lists[0] still holds
                                // units.
                                if (canvas.gameState.lists[0].size() > 0) {
                                    usedUpItem = -2;
                                }
                            }
                            break;
                        case 12:
                            // Shop categories go back to the system tab with a fresh cursor.
                            canvas.gameState.menuMode = 4;
                            canvas.gameState.selectedChar = 0;
                            canvas.gameState.cursor = 0;
                            break;
                        default:
                            // Tabs 0 to 3 leave the menu the same way the system tab does.
                            canvas.gameState.selectedChar = 0;
                            canvas.gameState.cursor = 0;
                            canvas.changeState(11);
                            canvas.gameState.reset();
                            break;
                    }
                } else if (MainCanvas.isFireKey(keyState)) {
                    switch (canvas.gameState.menuMode) {
                        case 0: {
                            // Loads the large panel pictures (the "__" files) into slots 2n + 1 to
                            // 3n before opening mode 5. The panel always starts at the first party
                            // member, whichever card was shown.
                            byte count = (byte) canvas.gameState.lists[6].size();
                            for (byte i = 0; i < count; i++) {
                                if (canvas.gameState.menuImages[i + 1 + canvas.gameState.lists[6].size() * 2] == null) {
                                    canvas.gameState.menuImages[i + 1 + canvas.gameState.lists[6].size() * 2] = Painter.imageLoader.loadImage(new StringBuffer().append("/img/gamemenu/__").append(((int[]) canvas.gameState.lists[6].elementAt(i))[0]).append(".kng").toString());
                                }
                            }
                            saveSelection();
                            canvas.gameState.menuMode = 5;
                            canvas.gameState.cursor = 0;
                            canvas.gameState.selectedChar = 0;
                            break;
                        }
                        case 1:
                            // Row 1 opens the map (state 10) with targetRegion set to the current
                            // map, and row 0 opens the quest scene (state 43) at stage 0.
                            // saveSelection runs first in both cases so the tab can be restored
                            // later.
                            if (canvas.gameState.cursor == 1) {
                                saveSelection();
                                canvas.changeState(10);
                                canvas.regionMap.mode = 0;
                                canvas.regionMap.targetRegion = canvas.playScreen.currentMap;
                                break;
                            }
                            saveSelection();
                            canvas.changeState(43);
                            canvas.missionScene.stage = 0;
                            break;
                        case 2:
                            saveSelection();
                            // Opens the tree of the party entry under cursor, with selectedChar
                            // reused as the node index. The three sheets are the tree's own icons,
                            // the shared icons and the locked marker. The backdrop variant is
                            // drawn at random, and the fade starts over.
                            canvas.gameState.menuMode = 10;
                            canvas.gameState.geniusImages = new Image[3];
                            canvas.gameState.geniusImages[0] = Painter.imageLoader.loadImage(new StringBuffer().append("/img/genius/").append(((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]).append(".kng").toString());
                            canvas.gameState.geniusImages[1] = Painter.imageLoader.loadImage("/img/genius/genius.kng");
                            canvas.gameState.geniusImages[2] = Painter.imageLoader.loadImage("/img/genius/nocanuse.kng");
                            backgroundVariant = (byte) Painter.random(0, 2);
                            loadBackgroundImages(backgroundVariant);
                            resetFade();
                            showSkillTip();
                            canvas.gameState.subState = 0;
                            canvas.gameState.selectedChar = 0;
                            break;
                        case 3:
                            saveSelection();
                            // Switches to state 42 and sets shopScreen.itemKind from the category
                            // row. For armour and accessories, lists[4] is rebuilt by collectItems
                            // before the switch takes effect.
                            canvas.changeState(42);
                            // Cursor 0 moves to item kind 0, 1 to kind 4 with armour types 2 and
                            // 3, 2 to kind 4 with accessory type 4, and 3 to kind 1.
                            if (canvas.gameState.cursor == 0) {
                                canvas.shopScreen.itemKind = 0;
                            } else if (canvas.gameState.cursor == 1) {
                                canvas.shopScreen.itemKind = 4;
                                collectItems(0);
                            } else if (canvas.gameState.cursor == 2) {
                                canvas.shopScreen.itemKind = 4;
                                collectItems(1);
                            } else if (canvas.gameState.cursor == 3) {
                                canvas.shopScreen.itemKind = 1;
                            }
                            break;
                        case 4:
                            switch (canvas.gameState.cursor) {
                                case 0:
                                    canvas.gameState.menuMode = 12;
                                    break;
                                case 1:
                                    // Saving is blocked while a message is open. frame closes the
                                    // notice that follows after about 50 frames.
                                    if (canvas.overlay.text == null) {
                                        canvas.playScreen.saveGame();
                                        canvas.overlay = new MessageBox(canvas, "游戏保存完毕!", true);
                                    }
                                    break;
                                case 2:
                                    // The sound row toggles the flag and either stops the music or
                                    // restarts the current map's track from Game.mapMusic.
                                    if (Constants.soundOn) {
                                        Constants.soundOn = false;
                                        canvas.sound.stopMusic();
                                        break;
                                    }
                                    Constants.soundOn = true;
                                    canvas.sound.play(Game.mapMusic[canvas.playScreen.currentMap]);
                                    break;
                                case 3:
                                    // Help wraps its text to the screen width minus 20 and rounds
                                    // the page count up. Example: 17 lines at 8 per page give 2 +
                                    // 1 = 3 pages. The menu then hands over by setting
                                    // pendingState to 3.
                                    canvas.setMode(0);
                                    canvas.menuScreen.helpLines = MenuScreen.wrapText("帮助#n凡人吕洞宾踏上了修炼成仙的搞笑旅程#n按键提示#n2468键或导航键控制移动#n0键查看小地图#n1、3键查看主线支线任务#n7键使用驾鹤飞行(需要条件)#n9键更换队长",
                                            Constants.screenWidth - 20);
                                    canvas.menuScreen.overlayColor = 5822194;
                                    canvas.menuScreen.pageCount = canvas.menuScreen.helpLines.length / canvas.menuScreen.linesPerPage
                                            + (canvas.menuScreen.helpLines.length % canvas.menuScreen.linesPerPage == 0 ? 0 : 1);
                                    canvas.pendingState = 3;
                                    break;
                                case 4:
                                    // Only a second press leaves the game: it clears all four
                                    // actor arrays and the sub-state, then switches to state 5.
                                    // The first press just raises the flag.
                                    if (confirmMainMenu) {
                                        canvas.playScreen.actors = null;
                                        canvas.playScreen.npcActors = null;
                                        canvas.playScreen.itemActors = null;
                                        canvas.playScreen.trapActors = null;
                                        canvas.gameState.subState = 0;
                                        canvas.changeState(5);
                                        canvas.gameState.reset();
                                        confirmMainMenu = false;
                                        break;
                                    }
                                    confirmMainMenu = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            // Cursor 1 opens equipment mode 6 with the tip for its first slot, and
                            // cursor 2 toggles rest or fight. Cursor 0 does nothing on fire.
                            if (canvas.gameState.cursor == 1) {
                                canvas.gameState.menuMode = 6;
                                canvas.gameState.cursor = 0;
                                showEquipTip();
                                break;
                            }
                            if (canvas.gameState.cursor == 2) {
                                // A fighter may rest only while fewer than n - 1 members already
                                // rest, so at least one always fights. Example: 4 members with 3
                                // resting gives 3 >= 3, so the request is refused with a message.
                                if (((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[1] == 0) {
                                    int resting = 0;
                                    for (int i = 0; i < canvas.gameState.lists[6].size(); i++) {
                                        if (((int[]) canvas.gameState.lists[6].elementAt(i))[1] == 1) {
                                            resting++;
                                        }
                                    }
                                    if (resting >= canvas.gameState.lists[6].size() - 1) {
                                        canvas.overlay = new MessageBox(canvas, "大家都休战，谁去砍怪啊？", true);
                                        canvas.overlay.autoClose = true;
                                        break;
                                    }
                                    ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[1] = 1;
                                    break;
                                }
                                // A resting member may rejoin only while fewer than 3 members
                                // fight.
                                int fighting = 0;
                                for (int i = 0; i < canvas.gameState.lists[6].size(); i++) {
                                    if (((int[]) canvas.gameState.lists[6].elementAt(i))[1] == 0) {
                                        fighting++;
                                    }
                                }
                                if (fighting >= 3) {
                                    canvas.overlay = new MessageBox(canvas, "同时只能3个人参战！", true);
                                    canvas.overlay.autoClose = true;
                                    break;
                                }
                                ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[1] = 0;
                            }
                            break;
                        case 6:
                            // Saves mode 6 and the slot row, then lists candidates of item type
                            // cursor + 2 (2, 3 or 4), with the unequip row first. The list opens
                            // at its top with the comparison for that row.
                            saveSelection();
                            filterItemsByType(canvas.gameState.cursor + 2);
                            selectedSlot = (byte) canvas.gameState.cursor;
                            canvas.gameState.menuMode = 7;
                            canvas.gameState.cursor = 0;
                            canvas.gameState.scrollTop = 0;
                            showEnhanceCompare();
                            break;
                        case 7:
                            // The first fire press only closes an open message and does not equip
                            // anything.
                            if (canvas.overlay.text != null) {
                                canvas.overlay.text = null;
                                break;
                            }
                            // Row id 0 is the unequip entry. The worn item goes back to lists[2]
                            // and the slot is cleared, while an empty slot gives a message
                            // instead.
                            if (((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0] == 0) {
                                if (canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + selectedSlot + 1] != 0) {
                                    Painter.addItem(canvas.gameState.lists[2], canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + selectedSlot + 1], 1);
                                    canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + selectedSlot + 1] = 0;
                                    restoreSelection();
                                    // applyEquipment recalculates the actor from statGrowth,
                                    // expAndHp and equipSlots, so it must follow every slot
                                    // change.
                                    canvas.playScreen.actors[canvas.gameState.selectedChar].applyEquipment(canvas.gameState.statGrowth, canvas.gameState.expAndHp, canvas.gameState.equipSlots);
                                    showEquipTip();
                                    break;
                                }
                                canvas.overlay = new MessageBox(canvas, "无装备可以卸载", true);
                                break;
                            }
                            // The candidate's level requirement comes from equipLevelReq of its
                            // id.
                            if (canvas.playScreen.actors[canvas.gameState.selectedChar].level
                                    >= Constants.equipLevelReq[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]]) {
                                if (canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + selectedSlot + 1] == 0) {
                                    canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + selectedSlot + 1] = (byte) ((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0];
                                    Painter.removeItem(canvas.gameState.lists[2], ((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0], 1);
                                    restoreSelection();
                                    canvas.playScreen.actors[canvas.gameState.selectedChar].applyEquipment(canvas.gameState.statGrowth, canvas.gameState.expAndHp, canvas.gameState.equipSlots);
                                    showEquipTip();
                                    break;
                                }
                                // Swap: the worn item is returned before the slot is overwritten,
                                // because its id is read from that slot. The new item is then
                                // taken out of lists[2].
                                Painter.addItem(canvas.gameState.lists[2], canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + selectedSlot + 1], 1);
                                Painter.removeItem(canvas.gameState.lists[2], ((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0], 1);
                                canvas.gameState.equipSlots[canvas.playScreen.actors[canvas.gameState.selectedChar].id * 4 + selectedSlot + 1] = (byte) ((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0];
                                restoreSelection();
                                canvas.playScreen.actors[canvas.gameState.selectedChar].applyEquipment(canvas.gameState.statGrowth, canvas.gameState.expAndHp, canvas.gameState.equipSlots);
                                showEquipTip();
                                break;
                            }
                            canvas.overlay = new MessageBox(canvas, "级别不够!无法装备", true);
                            break;
                        case 10: {
                            // Skill slot index is tree * 15 + node; for example tree 2, node 7
                            // gives 37.
                            int skillIndex = ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0] * 15 + canvas.gameState.selectedChar;
                            if (confirmPending) {
                                // The second press adds one rank, spends one point and recomputes
                                // the requirement for the next rank.
                                canvas.gameState.skillLevels[skillIndex]++;
                                canvas.gameState.skillPoints[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]]--;
                                // skillLevelReq is the character level the next rank needs, compared
                                // against levels[tree] both in paint and below. It is
                                // skillBaseLevels + rank × skillGrowth[node]; base 10, growth 3 and rank
                                // 2 give 16. The result is cast to byte, so it stays exact only up
                                // to 127.
                                canvas.gameState.skillLevelReq[skillIndex] = (byte) (ImageBank.skillBaseLevels[skillIndex] + canvas.gameState.skillLevels[skillIndex] * Constants.skillGrowth[canvas.gameState.selectedChar]);
                                confirmPending = false;
                                canvas.gameState.subState = 1;
                            } else {
                                canvas.gameState.skillLevelReq[skillIndex] = (byte) (ImageBank.skillBaseLevels[skillIndex] + canvas.gameState.skillLevels[skillIndex] * Constants.skillGrowth[canvas.gameState.selectedChar]);
                                // The checks run in this order: below max rank, treasure level
                                // levels[8 + tree] at least treasureLevelReq, every prerequisite
                                // rank, character level levels[tree] at least skillLevelReq,
                                // then at least one remaining point. The confirmation opens only
                                // when all of them pass. Each failure shows one overlay and falls
                                // through to subState 6.
                                if (canvas.gameState.skillLevels[skillIndex]
                                        < maxLevels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar]
                                        && canvas.overlay.text == null) {
                                    if (canvas.gameState.levels[8 + ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]]
                                            < treasureLevelReq[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar]
                                            && canvas.overlay.text == null) {
                                        canvas.overlay = new MessageBox(canvas,
                                                new StringBuffer()
                                                        .append("法宝等级提升到 <6")
                                                        .append(treasureLevelReq[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar])
                                                        .append("> 级,才能开启此项").toString(),
                                                true);
                                    } else {
                                        for (int k = 0; k < prereqIds[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar].length; k++) {
                                            if (canvas.gameState.skillLevels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0] * 15 + prereqIds[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][k]]
                                                    < prereqLevels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][k]) {
                                                if (prereqLevels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][k] > 0
                                                        && prereqIds[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar].length == 1) {
                                                    canvas.overlay = new MessageBox(canvas, new StringBuffer()
                                                            .append("<4")
                                                            .append(Constants.skillNames[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][prereqIds[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][0]])
                                                            .append(">需要<4")
                                                            .append(prereqLevels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][0])
                                                            .append(">级,才能开启此项").toString(), true);
                                                    return;
                                                }
                                                if (prereqLevels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][k] > 0
                                                        && prereqIds[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar].length == 2) {
                                                    canvas.overlay = new MessageBox(canvas, new StringBuffer()
                                                            .append("<4")
                                                            .append(Constants.skillNames[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][prereqIds[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][0]])
                                                            .append(">需要<4")
                                                            .append(prereqLevels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][0])
                                                            .append(">级,")
                                                            .append("<4")
                                                            .append(Constants.skillNames[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][prereqIds[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][1]])
                                                            .append(">需要<4")
                                                            .append(prereqLevels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][1])
                                                            .append("级>")
                                                            .append(",才能开启此项").toString(), true);
                                                    return;
                                                }
                                            }
                                        }
                                        if (canvas.gameState.levels[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]]
                                                >= canvas.gameState.skillLevelReq[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0] * 15 + canvas.gameState.selectedChar]) {
                                            if (canvas.gameState.skillPoints[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]] != 0) {
                                                confirmPending = true;
                                                break;
                                            }
                                            canvas.overlay = new MessageBox(canvas, "技能点数不足,请升级人物等级", true);
                                        } else {
                                            canvas.overlay = new MessageBox(canvas, "人物级别不足,请练级", true);
                                        }
                                    }
                                    // After a failure, subState 6 hides the panel. frame raises it
                                    // while the message is shown, and once it passes 13 with
                                    // popupReady the else branch lets the next fire press close
                                    // the message.
                                    canvas.gameState.subState = 6;
                                } else if (Painter.popupReady && canvas.gameState.subState > 13) {
                                    canvas.overlay.text = null;
                                    canvas.gameState.subState = 1;
                                }
                            }
                            // The tip is rebuilt after every fire press so it shows the new rank
                            // once an upgrade is confirmed.
                            showSkillTip();
                            break;
                        }
                        case 11:
                            // Fire does nothing while a fill is running, so one use cannot start
                            // on top of another.
                            if (itemUseState == 0) {
                                if (canvas.overlay.text != null) {
                                    canvas.overlay.text = null;
                                    break;
                                }
                                // usedUpItem of 0 or more means the last unit was used earlier. This
                                // press reports that and returns to state 42 without using
                                // anything.
                                if (usedUpItem > -1) {
                                    canvas.overlay = new MessageBox(canvas, "此道具已经吃光了", true);
                                    canvas.changeState(42);
                                    canvas.transitionPending = true;
                                    canvas.shopScreen.reset();
                                    if (canvas.gameState.lists[0].size() > 0) {
                                        usedUpItem = -2;
                                    }
                                    break;
                                }
                                // In mode 11, selectedChar is the row in lists[0] of the item
                                // being used, and cursor is the character receiving it. Ids below
                                // 7 other than 4 and 6 heal through the fill animation. Ids 4 and
                                // 6 are refused here, and ids 7 and above apply at once through
                                // applyItemEffect.
                                if (((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0] < 7) {
                                    if (((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0] != 4
                                            && ((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0] != 6) {
                                        // A character already at full hp is refused, and the item
                                        // is kept.
                                        if (canvas.playScreen.actors[canvas.gameState.cursor].hp == canvas.playScreen.actors[canvas.gameState.cursor].maxHp) {
                                            canvas.overlay = new MessageBox(canvas, "吃不了了,别喂了!", true);
                                            break;
                                        }
                                        hpFill[canvas.gameState.cursor][0] = 0;
                                        hpFill[canvas.gameState.cursor][1] = Constants.healAmounts[((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0]];
                                        itemUseState = 1;
                                        // A count of 1 means this press uses the last unit, so its
                                        // id is stored before removeItem drops the entry.
                                        if (((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[1] == 1) {
                                            usedUpItem = (byte) ((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0];
                                        }
                                        Painter.removeItem(canvas.gameState.lists[0], ((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0], 1);
                                        // Removing the last unit shrinks lists[0], so the row
                                        // index is pulled back to the new last row. Example: three
                                        // entries with row 2 selected, row 2's entry removed, size
                                        // 2, and the row becomes 1.
                                        if (canvas.gameState.selectedChar > canvas.gameState.lists[0].size() - 1) {
                                            canvas.gameState.selectedChar = (byte) (canvas.gameState.lists[0].size() - 1);
                                        }
                                        break;
                                    }
                                    canvas.overlay = new MessageBox(canvas, "只能在战斗中使用", true);
                                    break;
                                }
                                // Instant items take effect before removal, while the row still
                                // points at them.
                                applyItemEffect();
                                if (((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[1] == 1) {
                                    usedUpItem = (byte) ((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0];
                                }
                                Painter.removeItem(canvas.gameState.lists[0], ((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0], 1);
                                if (canvas.gameState.selectedChar > canvas.gameState.lists[0].size() - 1) {
                                    canvas.gameState.selectedChar = (byte) (canvas.gameState.lists[0].size() - 1);
                                }
                                // itemUseState 2 lasts only until the next frame, which sets it
                                // back to 0.
                                itemUseState = 2;
                                canvas.overlay = new MessageBox(canvas, "已使用此物品", true);
                            }
                            break;
                        case 12:
                            // Opens the shop screen (state 40) with the row as its category.
                            saveSelection();
                            canvas.changeState(40);
                            // The row is passed on as shopCategory. Cursor 0 moves to item kind 0,
                            // cursors 1 and 2 to kind 2, and cursor 3 to kind 1.
                            canvas.shopScreen.shopCategory = (byte) canvas.gameState.cursor;
                            if (canvas.gameState.cursor == 0) {
                                canvas.shopScreen.itemKind = 0;
                                break;
                            }
                            if (canvas.gameState.cursor != 1 && canvas.gameState.cursor != 2) {
                                if (canvas.gameState.cursor == 3) {
                                    canvas.shopScreen.itemKind = 1;
                                }
                                break;
                            }
                            canvas.shopScreen.itemKind = 2;
                            break;
                        default:
                            break;
                    }
                }
                clearKey();
                break;
            default:
                break;
        }
    }

    /**
     * One step per call: input first, then the one-time loading, then the counters. The counters
     * for modes 4 and 11 change under the canvas lock.
     */
    public final void frame() {
        tick();
        update();
        if (!pendingInit) {
            synchronized (canvas) {
                switch (canvas.pendingState) {
                    case 8:
                        switch (canvas.gameState.menuMode) {
                            case 4:
                                // After a save the notice closes by itself. subState counts frames
                                // while the save row stays selected and the message is up, and the
                                // post-increment first reaches 50 on the 51st counted frame.
                                if (canvas.gameState.cursor == 1 && canvas.overlay.text != null && Painter.popupReady && canvas.gameState.subState++ >= 50) {
                                    canvas.overlay.text = null;
                                    canvas.gameState.subState = 0;
                                }
                                break;
                            case 11:
                                // itemUseState 2 marks an instant item effect and lasts one frame.
                                if (itemUseState == 2) {
                                    itemUseState = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (canvas.transitionPending) {
            switch (canvas.pendingState) {
                case 8:
                    switch (canvas.gameState.menuMode) {
                        case 10:
                            // subState climbs by one per frame up to 5, where paint shows the
                            // requirement panel, and moveSkillNode sets it back to 1 on each real
                            // move. While a message is shown it rises one more step per frame,
                            // which hides the panel and lets fire close the message once it passes
                            // 13.
                            if (canvas.gameState.subState < 5) {
                                canvas.gameState.subState++;
                            }
                            if (canvas.overlay.text != null) {
                                canvas.gameState.subState++;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Party card at x, y: the picture at menuImages[imageIndex + 1], the level, and the hp and
     * experience bars with their numbers. Two-digit levels start 4 pixels further left.
     */
    private static void drawPartyCard(Graphics g, int x, int y, int charIndex, int imageIndex) {
        g.drawImage(canvas.gameState.menuImages[imageIndex + 1], x + 4, y + 47, 36);
        if (canvas.playScreen.actors[charIndex].level >= 10) {
            Painter.drawNumber(g, ImageBank.fontImages[0], 0, String.valueOf(canvas.playScreen.actors[charIndex].level), x + 68 - 4, y + 28, 1);
        } else {
            Painter.drawNumber(g, ImageBank.fontImages[0], 0, String.valueOf(canvas.playScreen.actors[charIndex].level), x + 68, y + 28, 1);
        }
        Painter.drawBar(g, x + 132, y + 12, canvas.playScreen.actors[charIndex].hp, canvas.playScreen.actors[charIndex].maxHp, 0, 81, 9);
        Painter.drawBar(g, x + 132, y + 33, canvas.playScreen.actors[charIndex].exp, 2 * canvas.playScreen.actors[charIndex].level * canvas.playScreen.actors[charIndex].level + 40 * canvas.playScreen.actors[charIndex].level + 108, 2, 81, 9);
        Painter.drawNumber(g, ImageBank.fontImages[1], 1, new StringBuffer().append(canvas.playScreen.actors[charIndex].hp).append("/").append(canvas.playScreen.actors[charIndex].maxHp).toString(), x + 160, y + 2, 1);
        Painter.drawNumber(g, ImageBank.fontImages[1], 1, new StringBuffer().append(canvas.playScreen.actors[charIndex].exp).append("/").append(2 * canvas.playScreen.actors[charIndex].level * canvas.playScreen.actors[charIndex].level + 40 * canvas.playScreen.actors[charIndex].level + 108).toString(), x + 160, y + 23, 1);
    }

    /**
     * Same content as the party card, but at fixed panel positions with 72-pixel bars.
     */
    private static void drawCharacterCard(Graphics g, int charIndex, int imageIndex) {
        g.drawImage(canvas.gameState.menuImages[imageIndex + 1], 42, 96, 36);
        if (canvas.playScreen.actors[charIndex].level >= 10) {
            Painter.drawNumber(g, ImageBank.fontImages[0], 0, String.valueOf(canvas.playScreen.actors[charIndex].level), 16, 84, 1);
        } else {
            Painter.drawNumber(g, ImageBank.fontImages[0], 0, String.valueOf(canvas.playScreen.actors[charIndex].level), 20, 84, 1);
        }
        Painter.drawBar(g, 143, 63, canvas.playScreen.actors[charIndex].hp, canvas.playScreen.actors[charIndex].maxHp, 0, 72, 9);
        Painter.drawBar(g, 143, 84, canvas.playScreen.actors[charIndex].exp, 2 * canvas.playScreen.actors[charIndex].level * canvas.playScreen.actors[charIndex].level + 40 * canvas.playScreen.actors[charIndex].level + 108, 2, 72, 9);
        Painter.drawNumber(g, ImageBank.fontImages[1], 1, new StringBuffer().append(canvas.playScreen.actors[charIndex].hp).append("/").append(canvas.playScreen.actors[charIndex].maxHp).toString(), 160, 54, 1);
        Painter.drawNumber(g, ImageBank.fontImages[1], 1, new StringBuffer().append(canvas.playScreen.actors[charIndex].exp).append("/").append(2 * canvas.playScreen.actors[charIndex].level * canvas.playScreen.actors[charIndex].level + 40 * canvas.playScreen.actors[charIndex].level + 108).toString(), 168, 74, 1);
    }

    /**
     * Shared backdrop for modes 5 to 7: a light fill, frames 0 and 4, a dark box 140 pixels tall
     * leaving 30 pixels at each side, then frame 5 over it.
     */
    private static void drawPanelBackground(Graphics g) {
        g.setColor(0x72F0FF);
        g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
        Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 0, 120, 160, 0);
        Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 4, 120, 160, 0);
        g.setColor(0x226A8F);
        g.fillRect(30, 126, Constants.screenWidth - 60, 140);
        Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 5, 120, 160, 0);
    }

    /**
     * There is only one saved slot: each call overwrites the previous save, so restoreSelection
     * always returns to the most recent one.
     */
    private static void saveSelection() {
        canvas.gameState.savedMode = canvas.gameState.menuMode;
        canvas.gameState.savedSelected = canvas.gameState.selectedChar;
        canvas.gameState.savedCursor = canvas.gameState.cursor;
    }

    /**
     * Inverse of saveSelection. Afterwards menuMode, selectedChar and cursor are back to the
     * values they had when the save ran.
     */
    public static void restoreSelection() {
        canvas.gameState.menuMode = canvas.gameState.savedMode;
        canvas.gameState.selectedChar = canvas.gameState.savedSelected;
        canvas.gameState.cursor = canvas.gameState.savedCursor;
    }

    /**
     * Files are /bj/<variant>_<index>.kng. Variant 0 has three pieces and the others two, matching
     * what drawBackground draws for each variant.
     */
    private void loadBackgroundImages(int variant) {
        if (variant == 0) {
            this.bgImages = new Image[3];
        } else {
            this.bgImages = new Image[2];
        }
        byte count = (byte) this.bgImages.length;
        for (byte i = 0; i < count; i++) {
            if (this.bgImages[i] == null) {
                this.bgImages[i] = Painter.imageLoader.loadImage(new StringBuffer().append("/bj/").append(variant).append("_").append(i).append(".kng").toString());
            }
        }
    }

    /**
     * Each variant fills a colour, then draws the top image at the top-left and the bottom images
     * against the bottom edge. Variant 0 adds a band 6 px above the bottom. Any other backgroundVariant
     * draws nothing.
     */
    private void drawBackground(Graphics g) {
        switch (backgroundVariant) {
            case 0:
                g.setColor(0xC19E88);
                g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                g.drawImage(this.bgImages[0], 0, 0, 20);
                g.drawImage(this.bgImages[1], 0, Constants.screenHeight - 6, 36);
                g.drawImage(this.bgImages[2], 0, Constants.screenHeight, 36);
                Painter.drawMirrored(g, this.bgImages[2], Constants.screenWidth, Constants.screenHeight, 40);
                return;
            case 1:
                g.setColor(0x485081);
                g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                g.drawImage(this.bgImages[0], 0, 0, 20);
                g.drawImage(this.bgImages[1], 0, Constants.screenHeight, 36);
                Painter.drawMirrored(g, this.bgImages[1], Constants.screenWidth, Constants.screenHeight, 40);
                return;
            case 2:
                g.setColor(0x79C40F);
                g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                g.drawImage(this.bgImages[0], 0, 0, 20);
                g.drawImage(this.bgImages[1], 0, Constants.screenHeight, 36);
                Painter.drawMirrored(g, this.bgImages[1], Constants.screenWidth, Constants.screenHeight, 40);
                break;
            default:
                break;
        }
    }

    /**
     * Restores the fade to its starting values: counter 0, step 5 and colour 0x88000000.
     */
    private void resetFade() {
        this.shineState = 0;
        this.shineValue = 5;
        this.shineColor = 0x88000000;
    }

    /**
     * Drops the cached pixels. drawFade recreates them at their needed size on its next call.
     */
    private void clearFadeBuffer() {
        this.fadeBuffer = null;
    }

    // translucent box behind the skill requirement text
    private void drawFade(Graphics g, byte mode, boolean frozen, int x, int y) {
        // mode chooses where the alpha comes from. Paint passes mode 0 with frozen false, so the
        // box keeps shineColor's own alpha while the counter still advances.
        int rgb = this.shineColor & 0xFFFFFF;
        if (mode == 0 || mode == 1 || mode == 2) {
            int color = 0;
            if (mode == 0) {
                color = this.shineColor;
            } else if (mode == 1) {
                // Mode 1 starts at alpha 255 and drops by shineValue per frame: with step 5, alpha
                // is 205 after 10 frames. The shift binds tighter than |, so the computed value
                // lands in the alpha byte.
                color = rgb | (255 - this.shineState * this.shineValue) << 24;
            } else if (mode == 2) {
                // Mode 2 starts at alpha 0 and grows by the same step each frame.
                color = rgb | (this.shineState * this.shineValue) << 24;
            }
            int rows = this.shineRows;
            // With 20 strips, each strip is 38 / 20 + 1 = 2 pixels tall, and the buffer holds 208
            // × 2 = 416 pixels.
            int segHeight = 38 / rows + 1;
            int needed = 208 * segHeight;
            if (this.fadeBuffer == null || this.fadeBuffer.length != needed) {
                this.fadeBuffer = new int[needed];
            }
            // Every pixel shares one colour, so checking the first pixel is enough to tell whether
            // a refill is needed.
            if (this.fadeBuffer[0] != color) {
                for (int i = 0; i < this.fadeBuffer.length; i++) {
                    this.fadeBuffer[i] = color;
                }
            }
            // The image path places its strips from the top-left corner of the screen and ignores
            // x and y.
            if (shineAsImage == 1) {
                Image image = Image.createRGBImage(this.fadeBuffer, 208, segHeight, true);
                for (int row = 0; row < rows; row++) {
                    g.drawImage(image, 0, row * segHeight, 20);
                }
            } else {
                for (int row = 0; row < rows; row++) {
                    g.drawRGB(this.fadeBuffer, 0, 208, x, row * segHeight + y, 208, segHeight, true);
                }
            }
            g.setColor(0xFFFFFF);
            if (shineAsImage == 0) {
                // The white frame is 210 by 40, one pixel outside the 208-pixel-wide strips on
                // each side.
                g.drawRoundRect(x - 1, y - 1, 210, 40, 2, 2);
            }
            // Passing frozen keeps the counter, so modes 1 and 2 hold their current alpha.
            if (!frozen) {
                shineState++;
            }
        }
    }

    /**
     * Moves the node cursor (selectedChar) within the tree of the party entry under cursor, and
     * scrolls the view when needed. While a confirmation is pending, keys are ignored.
     */
    private void moveSkillNode(int direction) {
        if (confirmPending) {
            return;
        }

        // next node for each direction key, per tree and node
        byte[][][] transitions = new byte[][][]{
                {{0, 1, 1, 2}, {0, 3, 1, 2}, {0, 7, 1, 2}, {1, 5, 3, 4}, {0, 6, 3, 2}, {3, 10, 5, 6}, {4, 8, 5, 7}, {2, 9, 6, 7}, {6, 12, 10, 7}, {7, 11, 8, 9}, {5, 13, 10, 11}, {9, 12, 10, 11}, {8, 13, 10, 11}, {10, 14, 13, 12}, {13, 14, 14, 14}},
                {{0, 1, 0, 2}, {0, 3, 1, 2}, {0, 6, 1, 2}, {1, 9, 3, 4}, {2, 5, 3, 2}, {4, 7, 3, 6}, {2, 8, 5, 6}, {5, 10, 9, 8}, {6, 12, 7, 8}, {3, 13, 9, 10}, {7, 11, 9, 8}, {10, 13, 8, 12}, {8, 14, 11, 12}, {9, 13, 13, 14}, {12, 14, 13, 14}},
                {{0, 7, 2, 0}, {0, 3, 1, 2}, {0, 4, 1, 0}, {1, 5, 3, 4}, {2, 6, 3, 7}, {3, 10, 5, 6}, {4, 8, 5, 7}, {0, 9, 6, 7}, {6, 12, 5, 9}, {7, 11, 8, 9}, {5, 14, 10, 11}, {9, 12, 10, 11}, {8, 13, 10, 11}, {12, 14, 14, 13}, {10, 14, 14, 13}},
                {{0, 2, 0, 2}, {0, 3, 1, 2}, {0, 4, 1, 2}, {1, 9, 3, 4}, {2, 5, 3, 6}, {4, 7, 3, 6}, {4, 8, 5, 6}, {5, 11, 3, 8}, {6, 10, 7, 8}, {3, 13, 9, 10}, {8, 12, 9, 10}, {7, 13, 9, 12}, {10, 12, 11, 12}, {9, 14, 13, 11}, {13, 14, 14, 14}}
        };

        // Key codes -1 to -4 map to columns 0 to 3. In tree 0, node 3 at (33, 133) goes to node 1
        // above in column 0, node 5 below in column 1 and node 4 to the right in column 3, so the
        // columns are up, down, left and right. Any other code falls outside the table.
        int index = direction * -1 - 1;

        // Only a real move sets subState to 1 and restarts the panel delay. Pressing toward an
        // edge that maps back to the same node leaves the panel shown.
        if (canvas.gameState.selectedChar != transitions[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][index]) {
            canvas.gameState.subState = 1;
        }

        canvas.gameState.selectedChar = transitions[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0]][canvas.gameState.selectedChar][index];

        // scroll the tree when the cursor moves into its lower or upper part
        if (((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0] == 0) {
            if ((canvas.gameState.selectedChar == 8 || canvas.gameState.selectedChar == 9 || canvas.gameState.selectedChar == 10 || canvas.gameState.selectedChar == 12) && treeScroll == 0) {
                // The scroll has only two positions, 0 and 184 pixels. At 184, the lowest node at
                // y 417 is drawn at 233, inside the screen.
                treeScroll = 32 + 152;
            } else if ((canvas.gameState.selectedChar == 7 || canvas.gameState.selectedChar == 6 || canvas.gameState.selectedChar == 5 || canvas.gameState.selectedChar == 8 || canvas.gameState.selectedChar == 9) && treeScroll == 32 + 152) {
                treeScroll = 0;
            }
        } else if (((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0] == 1) {
            if ((canvas.gameState.selectedChar == 12 || canvas.gameState.selectedChar == 9 || canvas.gameState.selectedChar == 10 || canvas.gameState.selectedChar == 8) && treeScroll == 0) {
                treeScroll = 32 + 152;
            } else if ((canvas.gameState.selectedChar == 3 || canvas.gameState.selectedChar == 7 || canvas.gameState.selectedChar == 8) && treeScroll == 32 + 152) {
                treeScroll = 0;
            }
        } else if (((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0] == 2) {
            if ((canvas.gameState.selectedChar == 14 || canvas.gameState.selectedChar == 11 || canvas.gameState.selectedChar == 12 || canvas.gameState.selectedChar == 10) && treeScroll == 0) {
                treeScroll = 32 + 152;
            } else if ((canvas.gameState.selectedChar == 8 || canvas.gameState.selectedChar == 5 || canvas.gameState.selectedChar == 9) && treeScroll == 32 + 152) {
                treeScroll = 0;
            }
        } else if (((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0] == 3) {
            if ((canvas.gameState.selectedChar == 13 || canvas.gameState.selectedChar == 11 || canvas.gameState.selectedChar == 10 || canvas.gameState.selectedChar == 9) && treeScroll == 0) {
                treeScroll = 32 + 152;
            } else if ((canvas.gameState.selectedChar == 5 || canvas.gameState.selectedChar == 3 || canvas.gameState.selectedChar == 6) && treeScroll == 32 + 152) {
                treeScroll = 0;
            }
        }
    }

    /**
     * Builds the tip for the selected node: name, effect value, the rage cost where the skill has
     * one, and, below the top rank, the next rank's line. It also refreshes skillLevelReq for the
     * node, which paint reads for the requirement panel.
     */
    private void showSkillTip() {
        int tree = ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0];
        short node = canvas.gameState.selectedChar;
        int costCount = BattleScreen.skillCosts[tree][node].length;
        // The value entry follows the rank. At the top rank it is the last entry, maxLevels - 1.
        // Otherwise rank 0 shows entry 0, and rank r shows entry r - 1 with the next rank from
        // entry r. Example: rank 3 of 10 shows entry 2 now and entry 3 next.
        int lastIndex = maxLevels[tree][node] - 1;
        byte level = canvas.gameState.skillLevels[tree * 15 + node];
        int skillIndex = ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.cursor))[0] * 15 + canvas.gameState.selectedChar;
        canvas.gameState.skillLevelReq[skillIndex] = (byte) (ImageBank.skillBaseLevels[skillIndex] + canvas.gameState.skillLevels[skillIndex] * Constants.skillGrowth[canvas.gameState.selectedChar]);
        // Each shown effect number is the skillValues entry multiplied by skillValueScale for the
        // node. A node with no cost entries shows no rage text.
        if (canvas.gameState.skillLevels[tree * 15 + node] == maxLevels[tree][node]) {
            this.tipBox = new MessageBox(canvas,
                    new StringBuffer().append("<6").append(Constants.skillNames[tree][node]).append(">: ").append(Constants.skillText[tree][node][0])
                            .append(Constants.skillValues[tree][node][lastIndex] * Constants.skillValueScale[tree * 15 + node]).append(Constants.skillText[tree][node][1])
                            .append(costCount == 0 ? ""
                                    : new StringBuffer().append("，消耗怒气<2").append(BattleScreen.skillCosts[tree][node][lastIndex])
                                    .append(">点").toString()).toString(), true, 6, 270, 220, 0);
        } else {
            this.tipBox = new MessageBox(canvas,
                    new StringBuffer().append("<6").append(Constants.skillNames[tree][node]).append(">: ").append(Constants.skillText[tree][node][0])
                            .append(Constants.skillValues[tree][node][level == 0 ? 0 : level - 1] * Constants.skillValueScale[tree * 15 + node]).append(Constants.skillText[tree][node][1])
                            .append(costCount == 0 ? ""
                                    : new StringBuffer().append("，消耗怒气<2")
                                    .append(BattleScreen.skillCosts[tree][node][level == 0 ? 0 : level - 1]).append(">点")
                                    .append(maxLevels[tree][node] == 1 ? ""
                                            : new StringBuffer().append("\n(下一级)").append(Constants.skillText[tree][node][0])
                                            .append(Constants.skillValues[tree][node][level] * Constants.skillValueScale[tree * 15 + node]).append(Constants.skillText[tree][node][1])
                                            .append(costCount == 0 ? ""
                                                    : new StringBuffer().append("，消耗怒气<2").append(BattleScreen.skillCosts[tree][node][level])
                                                    .append(">点").toString()).toString()).toString()).toString(), true, 6, 270, 220, 0);
        }
        // The tip shows two lines at a time.
        this.tipBox.setVisibleLines(2);
    }

    /**
     * Rebuilds lists[4] from the bag lists[2]: mode 0 keeps item types 2 and 3, and mode 1 keeps
     * type 4, each with its count. An empty bag leaves lists[4] empty.
     */
    private static void collectItems(int mode) {
        canvas.gameState.lists[4].removeAllElements();
        if (canvas.gameState.lists[2].size() > 0) {
            int size = canvas.gameState.lists[2].size();
            for (int i = 0; i < size; i++) {
                if (mode == 0 && (Constants.itemType[((int[]) canvas.gameState.lists[2].elementAt(i))[0]] == 2
                        || Constants.itemType[((int[]) canvas.gameState.lists[2].elementAt(i))[0]] == 3)) {
                    Painter.addItem(canvas.gameState.lists[4], ((int[]) canvas.gameState.lists[2].elementAt(i))[0],
                            ((int[]) canvas.gameState.lists[2].elementAt(i))[1]);
                } else if (mode == 1 && Constants.itemType[((int[]) canvas.gameState.lists[2].elementAt(i))[0]] == 4) {
                    Painter.addItem(canvas.gameState.lists[4], ((int[]) canvas.gameState.lists[2].elementAt(i))[0],
                            ((int[]) canvas.gameState.lists[2].elementAt(i))[1]);
                }
            }
        }
    }

    /**
     * Items 7–10 add 2 to columns 0–3 of statBonus for the character under the cursor. Item 11
     * adds one point each to skillPoints[charIndex] and [charIndex + 4]. Every character's
     * equipment is reapplied afterwards so derived stats pick up the change.
     */
    private static void applyItemEffect() {
        // The item id comes from row selectedChar of lists[0], and the receiver is actors[cursor].
        switch (((int[]) canvas.gameState.lists[0].elementAt(canvas.gameState.selectedChar))[0]) {
            case 7:
                Constants.statBonus[canvas.playScreen.actors[canvas.gameState.cursor].id][0] += 2;
                break;
            case 8:
                Constants.statBonus[canvas.playScreen.actors[canvas.gameState.cursor].id][1] += 2;
                break;
            case 9:
                Constants.statBonus[canvas.playScreen.actors[canvas.gameState.cursor].id][2] += 2;
                break;
            case 10:
                Constants.statBonus[canvas.playScreen.actors[canvas.gameState.cursor].id][3] += 2;
                break;
            case 11:
                canvas.gameState.skillPoints[canvas.playScreen.actors[canvas.gameState.cursor].id]++;
                canvas.gameState.skillPoints[canvas.playScreen.actors[canvas.gameState.cursor].id + 4]++;
                // keep the byte counter from wrapping around
                if (canvas.gameState.skillPoints[canvas.playScreen.actors[canvas.gameState.cursor].id] < 0) {
                    canvas.gameState.skillPoints[canvas.playScreen.actors[canvas.gameState.cursor].id] = 127;
                    canvas.gameState.skillPoints[canvas.playScreen.actors[canvas.gameState.cursor].id + 4] = 127;
                }
                break;
            default:
                break;
        }
        if (canvas.playScreen.actors != null) {
            for (int i = 0; i < canvas.playScreen.actors.length; i++) {
                canvas.playScreen.actors[i].applyEquipment(canvas.gameState.statGrowth, canvas.gameState.expAndHp, canvas.gameState.equipSlots);
            }
        }
    }

    /**
     * Builds the candidates for an equipment slot: a fixed row with id 0 and count 1 first, then
     * every bag item whose itemType equals type, with its count. Id and count pass through byte
     * casts.
     */
    private static void filterItemsByType(int type) {
        canvas.gameState.lists[4].removeAllElements();
        Painter.addItem(canvas.gameState.lists[4], 0, 1);
        if (canvas.gameState.lists[4].size() > 0) {
            int size = canvas.gameState.lists[2].size();
            for (int i = 0; i < size; i++) {
                if (Constants.itemType[(byte) ((int[]) canvas.gameState.lists[2].elementAt(i))[0]] == type) {
                    Painter.addItem(canvas.gameState.lists[4], (byte) ((int[]) canvas.gameState.lists[2].elementAt(i))[0],
                            (byte) ((int[]) canvas.gameState.lists[2].elementAt(i))[1]);
                }
            }
        }
    }

    /**
     * Draws up to three rows starting at scrollTop. Example: scrollTop 2 and cursor 3 draw rows 2,
     * 3 and 4 at y 129, 159 and 189 for a y of 129, with the highlight centred at 170.
     */
    private static void drawItemList(Graphics g, int x, int y) {
        if (canvas.gameState.lists[4].size() > 0) {
            for (byte row = (byte) canvas.gameState.scrollTop; row < canvas.gameState.scrollTop + 3 && row < canvas.gameState.lists[4].size(); row++) {
                if (row == canvas.gameState.cursor) {
                    Painter.drawSprite(g, canvas.gameState.menuImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 12, 120, 140 + (row - canvas.gameState.scrollTop) * 30, 0);
                    g.setColor(0xFFFF00);
                } else {
                    g.setColor(0xC2D6F0);
                }
                byte itemId;
                // Id 0, the unequip row, shows only its name, centred. Other rows shift the name
                // 20 pixels left and add the count right-anchored at x + 50.
                if ((itemId = (byte) ((int[]) canvas.gameState.lists[4].elementAt(row))[0]) == 0) {
                    MessageBox.drawString(g, Constants.itemNames[2][itemId], x, y + (row - canvas.gameState.scrollTop) * 30, 17);
                } else {
                    MessageBox.drawString(g, Constants.itemNames[2][itemId], x - 20, y + (row - canvas.gameState.scrollTop) * 30, 17);
                    MessageBox.drawString(g,
                            new StringBuffer().append("x ")
                                    .append(((int[]) canvas.gameState.lists[4].elementAt(row))[1]).toString(),
                            x + 50, y + (row - canvas.gameState.scrollTop) * 30, 24);
                }
            }
        }
    }

    /**
     * Wrapping from the top goes to the last row and scrolls so the window ends there. Example: 5
     * rows with 3 visible moves cursor 0 to 4 with scrollTop 2. Fewer rows than visible keep
     * scrollTop at 0.
     */
    private static void moveCursorUp(int listIndex, int visibleRows) {
        if (canvas.gameState.cursor != 0) {
            canvas.gameState.cursor--;
        } else {
            canvas.gameState.cursor = (byte) (canvas.gameState.lists[listIndex].size() - 1);
            canvas.gameState.scrollTop = (byte) (canvas.gameState.lists[listIndex].size() < visibleRows ? 0 : canvas.gameState.lists[listIndex].size() - visibleRows);
        }
        if (canvas.gameState.cursor < canvas.gameState.scrollTop) {
            canvas.gameState.scrollTop = canvas.gameState.cursor;
        }
    }

    /**
     * Wrapping from the bottom returns to row 0 with no scroll; otherwise the window follows the
     * cursor. Example: 5 rows with 3 visible, cursor 2 and scrollTop 0 become cursor 3 and
     * scrollTop 1.
     */
    private static void moveCursorDown(int listIndex, int visibleRows) {
        if (canvas.gameState.cursor != canvas.gameState.lists[listIndex].size() - 1) {
            canvas.gameState.cursor++;
        } else {
            canvas.gameState.cursor = 0;
            canvas.gameState.scrollTop = 0;
        }
        if (canvas.gameState.cursor >= visibleRows + canvas.gameState.scrollTop) {
            canvas.gameState.scrollTop = (short) (canvas.gameState.cursor - visibleRows + 1);
        }
    }

    /**
     * This shows the tip for the slot under the cursor. Clothes show equipStats column 2, shoes
     * column 3, both with the level requirement, and accessories use the prebuilt accessoryTips[0] line. An
     * empty slot gets a fixed line.
     */
    private final void showEquipTip() {
        // Each case reads equipSlots through the id of lists[6] entry selectedChar, with cursor +
        // 1 as the slot offset.
        switch (canvas.gameState.cursor) {
            case 0:
                if (canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + canvas.gameState.cursor + 1] == 0) {
                    this.tipBox = new MessageBox(canvas, "没穿衣服,有点惨", true, 50, 225, 220, 0);
                    return;
                }
                // The clothes tip shows equipStats column 2 of the worn id and that id's
                // equipLevelReq.
                this.tipBox = new MessageBox(canvas, new StringBuffer().append("物防提升 <5").append(Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + canvas.gameState.cursor + 1]][2]).append("> 点,等级 <6").append(Constants.equipLevelReq[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + canvas.gameState.cursor + 1]]).append("> 级").toString(), true, 16, 225, 220, 0);
                return;
            case 1:
                if (canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + canvas.gameState.cursor + 1] == 0) {
                    this.tipBox = new MessageBox(canvas, "没穿裤子,有点冷", true, 50, 225, 220, 0);
                    return;
                }
                this.tipBox = new MessageBox(canvas, new StringBuffer()
                        .append("法防提升 <5")
                        .append(Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + canvas.gameState.cursor + 1]][3])
                        .append("> 点,等级 <6")
                        .append(Constants.equipLevelReq[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + canvas.gameState.cursor + 1]])
                        .append("> 级").toString(), true, 16, 225, 220, 0);
                return;
            case 2:
                if (canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + canvas.gameState.cursor + 1] == 0) {
                    this.tipBox = new MessageBox(canvas, "没有饰品,有点穷", true, 50, 225, 220, 0);
                    return;
                }
                this.tipBox = new MessageBox(canvas, accessoryTips[0][canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + canvas.gameState.cursor + 1]], true, 16, 225, 220, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Compares the candidate under cursor with the item worn in selectedSlot: column 2 for clothes
     * and column 3 for shoes. An empty slot reads equipStats row 0. Example: a candidate value of
     * 12 against a worn 8 builds a gain of 4 with the candidate's level requirement.
     */
    private final void showEnhanceCompare() {
        switch (selectedSlot) {
            case 0:
                if (Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][2]
                        > Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][2]) {
                    this.tipBox = new MessageBox(canvas, new StringBuffer().append("物防提升 <5").append(Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][2] - Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][2]).append(">,需要 <6").append(Constants.equipLevelReq[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]]).append("> 级").toString(), true, 20, 225, 220, 0);
                } else if (Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][2]
                        == Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][2]) {
                    this.tipBox = new MessageBox(canvas, "没有任何变化", true, 60, 225, 220, 0);
                }
                if (Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][2]
                        < Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][2]) {
                    // The loss line leaves out the level when the candidate is the unequip row,
                    // because nothing is put on.
                    if (((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0] == 0) {
                        this.tipBox = new MessageBox(canvas, new StringBuffer().append("物防减少 <4").append(Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][2] - Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][2]).append(">").toString(), true, 40, 225, 200, 0);
                        return;
                    }
                    this.tipBox = new MessageBox(canvas, new StringBuffer().append("物防减少 <4").append(Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][2] - Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][2]).append(">,需要 <6").append(Constants.equipLevelReq[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]]).append("> 级").toString(), true, 20, 225, 220, 0);
                    return;
                }
                break;
            case 1:
                // Exactly one of the three comparisons holds in each case, so each move through
                // the list builds exactly one tip.
                if (Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][3]
                        > Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][3]) {
                    this.tipBox = new MessageBox(canvas, new StringBuffer().append("法防提升 <5").append(Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][3] - Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][3]).append(">,需要 <6").append(Constants.equipLevelReq[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]]).append("> 级").toString(), true, 20, 225, 220, 0);
                }
                if (Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][3]
                        == Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][3]) {
                    this.tipBox = new MessageBox(canvas, "没有任何变化", true, 60, 225, 220, 0);
                }
                if (Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][3]
                        < Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][3]) {
                    if (((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0] == 0) {
                        this.tipBox = new MessageBox(canvas, new StringBuffer().append("法防减少 <4").append(Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][3] - Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][3]).append(">").toString(), true, 40, 225, 200, 0);
                        return;
                    }
                    this.tipBox = new MessageBox(canvas, new StringBuffer().append("法防减少 <4").append(Constants.equipStats[canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]][3] - Constants.equipStats[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]][3]).append(">,需要 <6").append(Constants.equipLevelReq[((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]]).append("> 级").toString(), true, 20, 225, 220, 0);
                    return;
                }
                break;
            case 2:
                // The unequip row shows accessoryTips[1] for the worn accessory id. Other candidates show
                // accessoryTips[0] only above id 22, since entries 0–22 are empty strings.
                if (((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0] == 0) {
                    this.tipBox = new MessageBox(canvas, accessoryTips[1][canvas.gameState.equipSlots[((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.selectedChar))[0] * 4 + selectedSlot + 1]], true, 20, 225, 200, 0);
                    return;
                }
                if (((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0] > 22) {
                    this.tipBox = new MessageBox(canvas, accessoryTips[0][((int[]) canvas.gameState.lists[4].elementAt(canvas.gameState.cursor))[0]], true, 20, 225, 200, 0);
                }
                break;
            default:
                break;
        }
    }
}
