/*
 * Runs a turn-based battle on its own screen. frame() calls tick() to handle one key, then
 * update() to enter a state, then runs the timed step for canvas.pendingState, while paint() draws
 * by that same state. A battle moves through these states: 29 plays the blind transition while
 * initBattle loads resources one step per frame, and 31 finishes loading. In 21 each party unit
 * picks fight, item, shop or flee, with targets chosen in 32, 33 or 28. endTurn then queues the
 * enemies, and state 30 plays actionQueue through advanceQueue and applyPending. States 34, 36 and
 * 35 apply poison and rage and open a new round, and the battle ends through 38 and 26 on victory,
 * 27 on defeat, or 22, 23 and 24 on the way out. All steps share the units array (party indices
 * first, then enemies), actionQueue of {unitIndex} entries, floatingTexts, and the static
 * buyState, which serves both as the shop step and as a turn flag.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗屏幕 - 处理回合制战斗系统，包括单位选择、技能释放、回合计算等
 */
public final class BattleScreen extends BaseScreen {

	/**
	 * Stores the canvas in the shared canvas field, which the static helpers below also read.
	 * canAct starts true so advanceQueue may run, and both side-defeated flags start false until
	 * checkBattleEnd sets them.
	 */
	public BattleScreen(MainCanvas mainCanvas) {
		canAct = true;
		allEnemiesDead = false;
		allAlliesDead = false;
		canvas = mainCanvas;
	}

	/**
	 * Draws one frame for canvas.pendingState. Most states paint the background and units first
	 * and then their own layers. State 29 paints only the map sprite and the blinds.
	 * gameState.drawOverlay is called last in every case, so the current message sits on top.
	 */
	public final void paint(Graphics graphics) {
		switch (canvas.pendingState) {
		// Command selection. Menu frame 5 is drawn while the menu is open and frame 4 while it is
		// closed, then frame menuIndex (0 to 3) marks the active tab over it at the same anchor.
		case 21:
			drawBackground(graphics);
			drawUnits(graphics);
			if (menuOpen) {
				Painter.drawSprite(graphics, canvas.gameState.battleImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 5,
						Constants.screenWidth / 2, Constants.screenHeight / 2 - 14, 0);
			} else {
				Painter.drawSprite(graphics, canvas.gameState.battleImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 4,
						Constants.screenWidth / 2, Constants.screenHeight / 2 - 14, 0);
			}
			Painter.drawSprite(graphics, canvas.gameState.battleImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames,
					canvas.gameState.menuIndex, Constants.screenWidth / 2, Constants.screenHeight / 2 - 14, 0);
			switch (canvas.gameState.menuIndex) {
			case 0: { // 战斗
				// lists[3] holds the current unit's skill entries, each read back as {skill,
				// level} and rebuilt by refreshSkillList. Each icon is a 27 px column of that
				// unit's genius sheet at battleImages[1 + currentUnit], placed 32 px apart
				// starting at x 42.
				int size = canvas.gameState.lists[3].size();
				for (int k = 0; k < size; k++) {
					graphics.drawRegion(canvas.gameState.battleImages[1 + currentUnit],
							27 * skillIconColumns[units[currentUnit].id][((int[]) canvas.gameState.lists[3].elementAt(k))[0]],
							0, 27, 27, 0, 42 + k * 32, 96, 20);
					// Same affordability rule as in tick: rage - rage * silenced must reach the
					// cost for the entry's level. affordable 0 greys the icon while the menu is
					// open.
					if (units[currentUnit].rage - units[currentUnit].rage * units[currentUnit].silenced >= skillCosts[units[currentUnit].id][((int[]) canvas.gameState.lists[3]
							.elementAt(k))[0]][((int[]) canvas.gameState.lists[3].elementAt(k))[1] - 1]) {
						affordable = 1;
					} else {
						affordable = 0;
					}
					// The nocanuse sheet at battleImages[1 + n] is drawn over an icon to grey it.
					// Every icon is greyed while the menu is closed, and only the unaffordable
					// ones while it is open.
					if (!menuOpen || affordable == 0) {
						graphics.drawImage(canvas.gameState.battleImages[1 + canvas.gameState.combatants.size()], 42 + k * 32, 96,
								20);
					}
				}
				if (menuOpen) {
					popup.paint(graphics);
					// Entry 15 is the basic attack placeholder, so it gets a fixed caption instead
					// of a Constants.skillNames lookup; the break leaves the tab switch and skips
					// the named caption below.
					if (((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0] == 15) {
						Painter.drawText(graphics, "普通攻击", 120, 202, 2109531, 9888512, 4);
						break;
					}
					Painter.drawText(graphics,
							Constants.skillNames[units[currentUnit].id][((int[]) canvas.gameState.lists[3]
									.elementAt(canvas.gameState.battleCursor))[0]], 120, 202, 2109531, 9888512, 4);
				}
				break;
			}
			case 1: { // 道具
				// Item tab. itemSlots gives five item ids, each drawn as a 27 px column of the
				// item sheet at battleImages[3 + n], with the count held in lists[0] shown under
				// it.
				int length = itemSlots.length;
				for (int k = 0; k < length; k++) {
					graphics.drawRegion(canvas.gameState.battleImages[3 + canvas.gameState.combatants.size()], 27 * itemSlots[k], 0,
							27, 27, 0, 42 + k * 32, 96, 20);
					// Counts of 10 or more start 6 px further left than single digits. For slot 1,
					// 12 is drawn from x 93 while 7 is drawn from x 99.
					if (Painter.countItem(canvas.gameState.lists[0], itemSlots[k]) >= 10) {
						Painter.drawNumber(graphics, ImageBank.fontImages[1], 1,
								String.valueOf(Painter.countItem(canvas.gameState.lists[0], itemSlots[k])), 61 + k * 32, 122, 4);
					} else {
						Painter.drawNumber(graphics, ImageBank.fontImages[1], 1,
								String.valueOf(Painter.countItem(canvas.gameState.lists[0], itemSlots[k])), 67 + k * 32, 122, 4);
					}
					// An item is greyed when none are held, or when the menu is closed.
					if (Painter.countItem(canvas.gameState.lists[0], itemSlots[k]) <= 0 || !menuOpen) {
						graphics.drawImage(canvas.gameState.battleImages[1 + canvas.gameState.combatants.size()], 42 + k * 32, 96,
								20);
					}
				}
				if (menuOpen) {
					Painter.drawText(graphics, itemNames[canvas.gameState.battleCursor], 120, 202, 2109531, 9888512, 4);
					popup.paint(graphics);
				}
				break;
			}
			case 2: { // 商店
				// Shop tab. It shows the same five icons as the item tab but without counts, and
				// greys them only while the menu is closed.
				int length = itemSlots.length;
				for (int k = 0; k < length; k++) {
					graphics.drawRegion(canvas.gameState.battleImages[3 + canvas.gameState.combatants.size()], 27 * itemSlots[k], 0,
							27, 27, 0, 42 + k * 32, 96, 20);
					if (!menuOpen) {
						graphics.drawImage(canvas.gameState.battleImages[1 + canvas.gameState.combatants.size()], 42 + k * 32, 96,
								20);
					}
				}
				if (menuOpen) {
					popup.paint(graphics);
					Painter.drawText(graphics, itemNames[canvas.gameState.battleCursor], 120, 202, 2109531, 9888512, 4);
				}
				break;
			}
			// Flee tab. It shows the single run icon loaded into battleImages[4 + n] by
			// loadMenuIcons, greyed while the menu is closed.
			case 3: // 逃跑
				graphics.drawImage(canvas.gameState.battleImages[4 + canvas.gameState.combatants.size()], 42, 96, 20);
				if (!menuOpen) {
					graphics.drawImage(canvas.gameState.battleImages[1 + canvas.gameState.combatants.size()], 42, 96, 20);
				}
				break;
			default:
				break;
			}
			// The select frame at battleImages[2 + n] is drawn 2 px above and left of the icon
			// under battleCursor. tick loads it the first time the menu opens.
			if (menuOpen) {
				graphics.drawImage(canvas.gameState.battleImages[2 + canvas.gameState.combatants.size()],
						40 + canvas.gameState.battleCursor * 32, 94, 20);
			}
			// buyState 1 is the quantity picker. The total drawn is itemPrices[cursor] *
			// buyQuantity, so 3 of the slot-1 item shows 2400, and confirmBuy adds the yes/no
			// prompt on top.
			if (buyState == 1) {
				drawBuyDialog(graphics);
				Painter.drawNumber(graphics, ImageBank.fontImages[0], 0,
						String.valueOf(itemPrices[canvas.gameState.battleCursor] * canvas.gameState.buyQuantity), 128, 112, 1);
				if (confirmBuy) {
					Painter.drawSprite(graphics, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 3,
							Constants.screenWidth / 2, Constants.screenHeight / 2 - 20, 0);
					graphics.setColor(16777215);
					MessageBox.drawString(graphics, "确定购买吗?", Constants.screenWidth >> 1, Constants.screenHeight / 2 - 30, 17);
				}
			}
			// The bottom panel shows the hp and rage of the unit currently choosing.
			drawUnitPanel(graphics, currentUnit);
			break;
		// These states draw only the scene: 22 leaves the battle, 23 waits on the victory money
		// message and 24 on the flee message.
		case 22:
		case 23:
		case 24:
			drawBackground(graphics);
			drawUnits(graphics);
			break;
		case 26: { // 胜利结算
			drawBackground(graphics);
			drawUnits(graphics);
			// Draws partyCount cards 70 px apart, starting at y 50. drawUnitCard also advances the
			// experience bars on every paint, so the summary animates only while it is drawn.
			byte count = canvas.playScreen.partyCount;
			for (int k = 0; k < count; k++) {
				drawUnitCard(graphics, 30, 50 + k * 70, k);
			}
			break;
		}
		// Defeat state. Only the scene and the damage floats are drawn, and the two-choice box
		// comes from the overlay.
		case 27:
			drawBackground(graphics);
			drawUnits(graphics);
			drawFloats(graphics);
			break;
		// Item target pick. The mirrored finger points at targetUnit, a party index, and the panel
		// shows that unit's hp and rage so the player can judge the item.
		case 28:
			drawBackground(graphics);
			drawUnits(graphics);
			drawAnimFrame(graphics, targetUnit, 1, units[targetUnit].posX - 14, units[targetUnit].posY - 60);
			drawUnitPanel(graphics, targetUnit);
			break;
		case 29: {
			// The map sprite is drawn in three poses by gameState.stepCounter: -1, 0, and anything
			// else.
			if (Game.faceImage != null) {
				if (canvas.gameState.stepCounter == -1) {
					Painter.drawSprite(graphics, Game.faceImage, Game.faceTiles, Game.faceSprites, 40,
							canvas.playScreen.viewOffsetX + canvas.playScreen.playerPositions[0][0] + 10,
							canvas.playScreen.viewOffsetY + canvas.playScreen.playerPositions[0][1] + 20 - 1 - 46, 0);
				} else if (canvas.gameState.stepCounter == 0) {
					Painter.drawSprite(graphics, Game.faceImage, Game.faceTiles, Game.faceSprites, 41,
							canvas.playScreen.viewOffsetX + canvas.playScreen.playerPositions[0][0] + 10,
							canvas.playScreen.viewOffsetY + canvas.playScreen.playerPositions[0][1] + 20 - 1 - 46, 0);
				} else {
					Painter.drawSprite(graphics, Game.faceImage, Game.faceTiles, Game.faceSprites, 0,
							canvas.playScreen.viewOffsetX + canvas.playScreen.playerPositions[0][0] + 10,
							canvas.playScreen.viewOffsetY + canvas.playScreen.playerPositions[0][1] + 20 - 1 - 46, 0);
				}
			}
			// 进入战斗的百叶窗过场
			graphics.setColor(0);
			// Each loop pass covers 12 rows of pixels. A 6 px band is drawn from the left at y,
			// and another from the right at y + 6. The left band runs from -screenWidth to
			// 25 * stepCounter + 8 * row - screenWidth. For example, with stepCounter = 4 and row = 2 it
			// ends 116 px left of the right edge's width.
			int y = 0;
			int row = 0;
			while (y < Constants.screenHeight) {
				graphics.fillRect(-Constants.screenWidth, y, canvas.gameState.stepCounter * 25 + row * 8, 6);
				graphics.fillRect(Constants.screenWidth + row * 8 - canvas.gameState.stepCounter * 25, y + 6, Constants.screenWidth, 6);
				y += 12;
				row++;
			}
			break;
		}
		// Action playback. It shows a caption for party skills and attacks, the party's magic
		// effect while it plays, enemy spells on the party, and the floats.
		case 30:
			drawBackground(graphics);
			drawUnits(graphics);
			// The caption only names party actions. command 1 and command 3 show the skill name, or
			// the basic attack text for entries 15 and up.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount) {
				// kind is the actor's id. It selects both the role name and the row in
				// Constants.skillNames.
				int kind = units[((int[]) actionQueue.elementAt(queueIndex))[0]].id;
				if (units.length > kind && (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1
						|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3)) {
					String str = "";
					if (kind >= 0 && kind < Constants.roleNames.length
							&& ((int[]) actionQueue.elementAt(queueIndex))[0] < units.length
							&& ((int[]) actionQueue.elementAt(queueIndex))[0] < Constants.skillNames.length) {
						str = Constants.roleNames[kind]
								+ " 使用了 "
								+ (units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillId >= 15 ? "普通攻击"
										: Constants.skillNames[kind][units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillId]);
					}
					graphics.drawImage(canvas.gameState.battleImages[6 + canvas.gameState.combatants.size()], 120, 2, 17);
					Painter.drawText(graphics, str, 120, 2, 8256626, 3481714, 1);
				}
			}
			// A party skill effect is drawn only while the actor's magicPlaying is set.
			// advanceQueue sets that flag and advanceFrame clears it at the end of the sequence.
			if (queueIndex < actionQueue.size()
					&& ((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicPlaying) {
				drawMagicEffect(graphics);
			}
			// An enemy with currentAction 4 and targetType 1 draws its effect over every party unit
			// with fallen 0.
			if (queueIndex < actionQueue.size()
					&& ((int[]) actionQueue.elementAt(queueIndex))[0] >= canvas.playScreen.partyCount
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].currentAction == 4
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType == 1) {
				byte count = canvas.playScreen.partyCount;
				for (int k = 0; k < count; k++) {
					if (units[k].fallen == 0) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].drawSpell(graphics, units[k].posX, units[k].posY);
					}
				}
			}
			drawFloats(graphics);
			break;
		// States 31, 34, 35, 36 and 38 show the scene with floats and nothing else: loading, round
		// end, new round, poison and the result message.
		case 31:
		case 34:
		case 35:
		case 36:
		case 38:
			drawBackground(graphics);
			drawUnits(graphics);
			drawFloats(graphics);
			break;
		// Enemy target selection. The status bar at the top describes targetIndex even when a
		// type-1 skill points at every enemy.
		case 32:
			drawBackground(graphics);
			drawUnits(graphics);
			// Type-1 skills show the pointer over every enemy with fallen 0; others point at the
			// single target.
			if (units[currentUnit].command == 3 && skillTypeOf() == 1) {
				int k = canvas.playScreen.partyCount;
				byte unitCount = canvas.playScreen.unitCount;
				for (; k < unitCount; k++) {
					if (units[k].fallen == 0) {
						drawAnimFrame(graphics, k, 0, units[k].posX + 10, units[k].posY - 40);
					}
				}
			} else {
				drawAnimFrame(graphics, targetIndex, 0, units[targetIndex].posX + 10, units[targetIndex].posY - 40);
			}
			drawUnitPanel(graphics, currentUnit);
			// Shows the targeted enemy's hp bar, name and level in the top strip.
			drawStatusBar(graphics, targetIndex);
			break;
		// Party-side skill target selection. Type 3 points the mirrored finger at every party unit
		// that has not fallen, and other types point it only at targetUnit.
		case 33:
			drawBackground(graphics);
			drawUnits(graphics);
			if (skillTypeOf() == 3) {
				byte count = canvas.playScreen.partyCount;
				for (int k = 0; k < count; k++) {
					if (units[k].fallen == 0) {
						drawAnimFrame(graphics, k, 1, units[k].posX - 14, units[k].posY - 60);
					}
				}
			} else {
				drawAnimFrame(graphics, targetUnit, 1, units[targetUnit].posX - 14, units[targetUnit].posY - 60);
			}
			drawUnitPanel(graphics, targetUnit);
			break;
		default:
			break;
		}
		canvas.gameState.drawOverlay(graphics, 0);
	}

	/**
	 * Runs only while this screen is current and no transition is pending, and resets battleCursor
	 * and selection each time. In state 29 it calls initBattle for one loading step and returns
	 * with transitionPending left false, so the next frame calls it again. In states 27 and 31 it
	 * sets transitionPending, which lets tick and frame act. Any other state returns without
	 * setting it.
	 */
	public final void update() {
		if (canvas.currentScreen == this && !canvas.transitionPending) {
			canvas.gameState.battleCursor = 0;
			canvas.gameState.selection = 0;
			switch (canvas.pendingState) {
			case 27:
				break;
			case 29:
				// requestTiles runs on every frame of state 29, alongside each initBattle step.
				canvas.playScreen.requestTiles(canvas.playScreen.currentMap);
				initBattle();
				return;
			case 31:
				// loadMagicImages reads units[k].id, so it depends on initBattle having built
				// units at step 0.
				loadMagicImages();
				// war/0 may already be loaded from initBattle step 23, so it is loaded here only
				// if missing.
				if (canvas.gameState.battleImages[0] == null) {
					canvas.gameState.battleImages[0] = Painter.imageLoader.loadImage("/war/0.kng");
				}
				canvas.gameState.loadImages(0);
				break;
			default:
				return;
			}
			// Once this is set, update does nothing more until something clears the flag again.
			canvas.transitionPending = true;
		}
	}

	/**
	 * Handles the key in keyState for the current state and clears it at the end, so each press
	 * acts once. Nothing happens until update has set transitionPending.
	 */
	public final void tick() {
		if (!canvas.transitionPending) {
			return;
		}
		switch (canvas.pendingState) {
		case 21:
			// Left key. With the menu closed it cycles the tab, where the post-decrement wraps 0
			// to 3. In the buy picker it lowers buyQuantity but not below 1. Otherwise it moves
			// the cursor through moveSkillLeft.
			if (MainCanvas.isLeftKey(keyState) && canvas.overlay.text == null) {
				if (!menuOpen) {
					if (canvas.gameState.menuIndex-- == 0) {
						canvas.gameState.menuIndex = 3;
					}
					// loadMenuIcons loads the item or run sheet the first time its tab is shown.
					loadMenuIcons();
					break;
				}
				if (buyState == 1) {
					if (canvas.gameState.buyQuantity != 1) {
						canvas.gameState.buyQuantity--;
					}
					break;
				}
				moveSkillLeft();
				break;
			}
			// Right key. It mirrors Left: the tab wraps 3 to 0, buyQuantity stops at 99, and the
			// cursor moves through moveSkillRight.
			if (MainCanvas.isRightKey(keyState) && canvas.overlay.text == null) {
				if (!menuOpen) {
					if (canvas.gameState.menuIndex++ == 3) {
						canvas.gameState.menuIndex = 0;
					}
					loadMenuIcons();
					break;
				}
				if (buyState == 1) {
					if (canvas.gameState.buyQuantity != 99) {
						canvas.gameState.buyQuantity++;
					}
					break;
				}
				moveSkillRight();
				break;
			}
			// Up closes the menu. On tab 1 it also releases labelImages.
			if (MainCanvas.isUpKey(keyState) && canvas.overlay.text == null) {
				menuOpen = false;
				if (canvas.gameState.menuIndex == 1) {
					canvas.gameState.labelImages = null;
				}
				break;
			}
			// Down opens the menu on the current tab. It resets the cursor, records the tab's last
			// index in maxMenuIndex and builds the info popup for entry 0.
			if (MainCanvas.isDownKey(keyState) && canvas.overlay.text == null) {
				if (!menuOpen) {
					menuOpen = true;
					canvas.gameState.battleCursor = 0;
					maxMenuIndex = lastMenuIndex();
					showSkillInfo();
					if (canvas.gameState.battleImages[2 + canvas.gameState.combatants.size()] == null) {
						canvas.gameState.battleImages[2 + canvas.gameState.combatants.size()] = Painter.imageLoader
								.loadImage("/img/gamemenu/select.kng");
					}
				}
				break;
			}
			if (MainCanvas.isFireKey(keyState)) {
				if (!menuOpen) {
					// With no message up and no turn flag set, Fire opens the menu exactly as Down
					// does.
					if (canvas.overlay.text == null && buyState == 0) {
						menuOpen = true;
						canvas.gameState.battleCursor = 0;
						maxMenuIndex = lastMenuIndex();
						showSkillInfo();
						if (canvas.gameState.battleImages[2 + canvas.gameState.combatants.size()] == null) {
							canvas.gameState.battleImages[2 + canvas.gameState.combatants.size()] = Painter.imageLoader
									.loadImage("/img/gamemenu/select.kng");
						}
						break;
					}
					// buyState doubles as a turn flag: 10 means the unit's turn is lost, and 20
					// means an automatic attack. Both are set in frame state 21 and act only once
					// Painter.popupReady allows.
					if (buyState == 10 && Painter.popupReady) { // 昏迷，跳过本回合
						skipToNextUnit();
						canvas.gameState.stepCounter = 0;
						canvas.overlay.text = null;
						buyState = 0;
						break;
					}
					if (buyState == 20 && Painter.popupReady) { // 混乱，自动攻击
						units[currentUnit].command = 1;
						units[currentUnit].target = canvas.playScreen.partyCount;
						// The forced attack goes to the first enemy with hp of at least 1, and its
						// cost is booked like any chosen action.
						while (units[units[currentUnit].target].hp < 1) {
							units[currentUnit].target++;
						}
						// The queue entry holds only the unit index; command and target live on
						// the unit itself. skillCostOf returns 0 for command 1, so these two lines
						// leave rage and rageSpent as they were.
						actionQueue.addElement(new int[] { currentUnit });
						units[currentUnit].rage -= skillCostOf();
						units[currentUnit].rageSpent += skillCostOf();
						skipToNextUnit();
						canvas.gameState.stepCounter = 0;
						canvas.overlay.text = null;
						buyState = 0;
					}
					break;
				}
				// With the menu open, Fire acts on the active tab.
				switch (canvas.gameState.menuIndex) {
				case 0: // 战斗
					if (canvas.overlay.text != null) {
						canvas.overlay.text = null;
						break;
					}
					// skillId keeps the chosen entry for the state-30 caption. Cursor index 0 is
					// always the basic slot, so it becomes command 1, and every other index
					// becomes a skill with command 3.
					units[currentUnit].skillId = ((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0];
					if (canvas.gameState.battleCursor == 0) {
						units[currentUnit].command = 1;
					} else {
						units[currentUnit].command = 3;
					}
					// When silenced is 1, the left side is rage - rage = 0, so only entries costing
					// 0 pass. Otherwise the test is simply rage >= cost.
					if (units[currentUnit].rage - units[currentUnit].rage * units[currentUnit].silenced >= skillCostOf()) {
						// Target types 2 and 3 aim at the party and go to state 33 with the
						// pointer on party index 0. Types 0 and 1 aim at enemies and go to state
						// 32.
						if (skillTypeOf() != 0 && skillTypeOf() != 1) {
							canvas.pendingState = 33;
							targetUnit = 0;
						} else {
							canvas.pendingState = 32;
							// Starts on the first enemy with hp of at least 1; at least one must
							// be alive.
							targetIndex = canvas.playScreen.partyCount;
							while (units[targetIndex].hp < 1) {
								targetIndex++;
							}
						}
						// The four finger frames load on first use and stay loaded until
						// gameState.fingerImages is nulled.
						int length = canvas.gameState.fingerImages.length;
						for (int k = 0; k < length; k++) {
							if (canvas.gameState.fingerImages[k] == null) {
								canvas.gameState.fingerImages[k] = Painter.imageLoader.loadImage("/war/finger/" + k + ".kng");
							}
						}
						break;
					}
					// The silence message shows only when silenced is 1. A plain shortage of rage
					// with silenced at 0 just leaves the menu as it is.
					if (units[currentUnit].rage - units[currentUnit].rage * units[currentUnit].silenced < skillCostOf()
							&& units[currentUnit].silenced == 1) {
						canvas.overlay = new MessageBox(canvas, "沉默了人家不让我用了", true);
					}
					break;
				case 1: // 道具
					if (canvas.overlay.text != null) {
						canvas.overlay.text = null;
						break;
					}
					// Painter.countItem(lists[0], slot) is the count for that item; use is refused at 0.
					if (Painter.countItem(canvas.gameState.lists[0], itemSlots[canvas.gameState.battleCursor]) > 0) {
						// Item use is command 4, and its target is chosen among the party in state
						// 28.
						units[currentUnit].command = 4;
						canvas.pendingState = 28;
						targetUnit = 0;
						int length = canvas.gameState.fingerImages.length;
						for (int k = 0; k < length; k++) {
							if (canvas.gameState.fingerImages[k] == null) {
								canvas.gameState.fingerImages[k] = Painter.imageLoader.loadImage("/war/finger/" + k + ".kng");
							}
						}
						break;
					}
					// The item has a count of 0, so a message is shown and no command is recorded.
					canvas.overlay = new MessageBox(canvas, "此道具已用完", true);
					break;
				case 2: // 商店
					// A purchase result can be dismissed only once Painter.popupReady is set.
					// Dismissing it also resets buyState and confirmBuy, which the successful path
					// leaves set.
					if (canvas.overlay.text != null && Painter.popupReady) {
						canvas.overlay.text = null;
						buyState = 0;
						confirmBuy = false;
						break;
					}
					// Shop flow: first fire opens the quantity picker (buyState 1), second asks
					// for confirmation, third buys if gameState.money covers price * quantity. For
					// example, 5000 * 3 = 15000.
					if (buyState == 0) {
						canvas.gameState.buyQuantity = 1;
						buyState = 1;
						// labelImages receives the three images of the buy dialog, which
						// drawBuyDialog draws while buyState is 1.
						canvas.gameState.labelImages = Painter.imageLoader.loadImages("/img/buy/", 3);
						break;
					}
					if (buyState == 1) {
						if (!confirmBuy) {
							confirmBuy = true;
						} else if (canvas.gameState.money >= itemPrices[canvas.gameState.battleCursor] * canvas.gameState.buyQuantity) {
							canvas.overlay = new MessageBox(canvas, "谢谢爷赏脸,您购买了<2" + canvas.gameState.buyQuantity + ">个<6"
									+ itemNames[canvas.gameState.battleCursor] + ">", true);
							// The bought quantity is added to the inventory list lists[0] under
							// itemSlots[cursor], and money drops by the same price × quantity
							// product that was checked.
							Painter.addItem(canvas.gameState.lists[0], itemSlots[canvas.gameState.battleCursor], canvas.gameState.buyQuantity);
							canvas.gameState.money -= itemPrices[canvas.gameState.battleCursor] * canvas.gameState.buyQuantity;
							buyState = 0;
						} else {
							canvas.overlay = new MessageBox(canvas, "钱不够快滚,起什么哄", true);
							buyState = 0;
						}
					}
					break;
				case 3: // 逃跑
					if (canvas.overlay.text != null) {
						canvas.overlay.text = null;
						break;
					}
					// Fleeing is only offered when playScreen.scriptedBattle is 0. The flee entry is queued
					// like any other action and resolves at the front of the queue.
					if (canvas.playScreen.scriptedBattle == 0) {
						// command 0 marks a flee. The entry is queued and the next unit chooses;
						// if this was the last party unit, endTurn runs at once.
						units[currentUnit].command = 0;
						actionQueue.addElement(new int[] { currentUnit });
						advanceToNextUnit();
						break;
					}
					canvas.overlay = new MessageBox(canvas, "还是打吧,能跑哪去", true);
					break;
				default:
					break;
				}
				break;
			}
			// Clear backs out one step at a time: first the confirm prompt, then the quantity
			// picker, then the open menu. With the menu closed, it returns to the previous living
			// unit and undoes that unit's choice.
			if (MainCanvas.isClearKey(keyState) && canvas.overlay.text == null) {
				if (menuOpen) {
					if (buyState == 1) {
						if (confirmBuy) {
							confirmBuy = false;
							break;
						}
						buyState = 0;
						break;
					}
					menuOpen = false;
					if (canvas.gameState.menuIndex == 1) {
						canvas.gameState.labelImages = null;
					}
					break;
				}
				if (currentUnit != 0) {
					// 退回上一个可行动的单位并撤销其已选的行动
					currentUnit--;
					refreshSkillList();
					while (units[currentUnit].hp <= 0 && currentUnit != 0) {
						currentUnit--;
						refreshSkillList();
					}
					// If no earlier unit has hp above 0, this climbs back to the first one that
					// does, so currentUnit never rests on a unit that cannot act.
					while (units[currentUnit].hp <= 0) {
						currentUnit++;
						refreshSkillList();
					}
					// Returns only the current unit's taken item to the inventory.
					returnItems(1);
					// Gives back the rage spent on the undone choice, with a cap of 100. For
					// example, rage 40 plus rageSpent 30 gives 70.
					units[currentUnit].rage += units[currentUnit].rageSpent;
					units[currentUnit].rageSpent = 0;
					if (units[currentUnit].rage > 100) {
						units[currentUnit].rage = 100;
					}
					// Removes every queue entry for this unit. The scan runs backward so that
					// removing an element does not shift entries that are still to be checked.
					for (int k = actionQueue.size() - 1; k > -1; k--) {
						if (((int[]) actionQueue.elementAt(k))[0] == currentUnit) {
							actionQueue.removeElementAt(k);
						}
					}
				}
			}
			break;
		case 26:
			// Victory summary. Fire is accepted only after drawUnitCard has set rewardDataDone,
			// and then the experience is committed to gameState.
			if (MainCanvas.isFireKey(keyState) && rewardDataDone) {
				byte count = canvas.playScreen.partyCount;
				for (int k = 0; k < count; k++) {
					// When gameState.levels for the unit is 99 or more, no experience is added.
					if (canvas.gameState.levels[units[k].id] >= 99) {
						canvas.gameState.expAndHp[units[k].id] += 0;
					} else {
						canvas.gameState.expAndHp[units[k].id] += units[k].exp;
					}
				}
				byte count2 = canvas.playScreen.partyCount;
				for (int k = 0; k < count2; k++) {
					// 经验足够时逐级升级
					while (0 < canvas.gameState.expAndHp[units[k].id]
							&& 2 * units[k].level * units[k].level + 40 * units[k].level + 108 <= canvas.gameState.expAndHp[units[k].id]) {
						// Before the first level gained, the unit's stats at its old level are
						// stored in the first free levelUpList slot (-1). Later levels find the unit
						// already listed and store nothing.
						for (int slot = 0; slot < canvas.playScreen.levelUpList.length; slot++) {
							int found = 0;
							for (int n = 0; n < canvas.playScreen.levelUpList.length; n++) {
								if (canvas.playScreen.levelUpList[n] == units[k].id) {
									found = 1;
									break;
								}
							}
							if (found == 0 && canvas.playScreen.levelUpList[slot] == -1) {
								canvas.playScreen.levelUpList[slot] = units[k].id;
								canvas.playScreen.oldStats[slot][0] = units[k].maxHpAt(units[k].level, canvas.gameState.equipSlots);
								canvas.playScreen.oldStats[slot][1] = units[k].attackAt(units[k].level);
								canvas.playScreen.oldStats[slot][2] = units[k].defenseAt(units[k].level, canvas.gameState.equipSlots);
								canvas.playScreen.oldStats[slot][3] = units[k].magicAttackAt(units[k].level);
								canvas.playScreen.oldStats[slot][4] = units[k].magicDefenseAt(units[k].level, canvas.gameState.equipSlots);
								canvas.playScreen.oldStats[slot][5] = units[k].level;
							}
						}
						// popupMode on the play screen is set to 10 whenever any level is gained
						// in this pass.
						canvas.playScreen.popupMode = 10;
						// levels[id] and levels[4 + id] rise together, and so do both halves of
						// skillPoints.
						canvas.gameState.levels[units[k].id]++;
						canvas.gameState.levels[4 + units[k].id]++;
						canvas.gameState.skillPoints[units[k].id]++;
						canvas.gameState.skillPoints[units[k].id + 4]++;
						// skillPoints is raised by ++ past 127 and turns negative, so a negative
						// value is pulled back to 127 on both halves of the table.
						if (canvas.gameState.skillPoints[units[k].id] < 0) {
							canvas.gameState.skillPoints[units[k].id] = 127;
							canvas.gameState.skillPoints[units[k].id + 4] = 127;
						}
						// Writes -1 into the unit's saved-hp slot. The code that later stores
						// fallen party units as 1 skips slots holding -1.
						canvas.gameState.expAndHp[units[k].id + 4] = -1;
						// gameState.levels has already been incremented, so levels - 1 is the level
						// just completed and its threshold is subtracted. At level 1 that is 2 + 40
						// + 108 = 150, so 200 experience leaves 50 at level 2.
						canvas.gameState.expAndHp[units[k].id] = (short) (canvas.gameState.expAndHp[units[k].id] - (2
								* (canvas.gameState.levels[units[k].id] - 1) * (canvas.gameState.levels[units[k].id] - 1) + 40
								* (canvas.gameState.levels[units[k].id] - 1) + 108));
						// units[k].exp and level are updated here because the while condition
						// reads units[k].level for the next threshold.
						units[k].exp = canvas.gameState.expAndHp[units[k].id];
						units[k].level = canvas.gameState.levels[units[k].id];
					}
				}
				// State 23 shows the money message next and rebuilds the field party.
				canvas.pendingState = 23;
				// In this state battleImages holds only the summary portraits, so it is released
				// here together with the labels and digit sheets.
				canvas.gameState.battleImages = null;
				canvas.gameState.labelImages = null;
				numberImages = null;
				Game.loadFaces();
				canvas.playScreen.resetFaces(canvas.playScreen.npcData);
				canvas.overlay = new MessageBox(canvas, "获得" + rewardMoney + "两银子", true);
				// Cleared so that the next battle's summary again waits for its bars to fill.
				rewardDataDone = false;
			}
			break;
		case 27:
			if (MainCanvas.isFireKey(keyState)) {
				// gameState.selection picks between the two options shown after a defeat. Both tear
				// down the battle the same way before changing state.
				// Without a save (record 2 reads -1) 继续游戏 does nothing, as on the title menu.
				if (buyState == 1 && canvas.overlay.text != null && canvas.gameState.selection == 0
						&& canvas.playScreen.recordStore.store(2, null, 1)[0] != -1) {
					buyState = 0;
					menuOpen = false;
					canvas.overlay.text = null;
					// Both branches tear down the same way: gameState is reset, stepCounter is set
					// to -1, units and images are dropped, and the queues are emptied. Then this
					// one changes to state 15 and the next one to state 5 with sound 0.
					canvas.gameState.reset();
					canvas.gameState.stepCounter = -1;
					units = null;
					canvas.gameState.fingerImages = null;
					bgImages = null;
					numberImages = null;
					canvas.gameState.combatants.removeAllElements();
					System.gc();
					actionQueue.removeAllElements();
					floatingTexts.removeAllElements();
					releaseBeds();
					canvas.changeState(15);
				} else if (buyState == 1 && canvas.overlay.text != null && canvas.gameState.selection == 1) {
					buyState = 0;
					menuOpen = false;
					canvas.overlay.text = null;
					canvas.gameState.reset();
					canvas.gameState.stepCounter = -1;
					units = null;
					canvas.gameState.fingerImages = null;
					bgImages = null;
					numberImages = null;
					canvas.gameState.combatants.removeAllElements();
					System.gc();
					actionQueue.removeAllElements();
					floatingTexts.removeAllElements();
					releaseBeds();
					canvas.changeState(5);
					if (Constants.soundOn) {
						canvas.sound.play(0);
					}
				}
			}
			// Post-decrement and increment wraps keep gameState.selection at 0 or 1.
			if (MainCanvas.isUpKey(keyState) && buyState == 1 && canvas.overlay.text != null
					&& canvas.gameState.selection-- == 0) {
				canvas.gameState.selection = 1;
			}
			if (MainCanvas.isDownKey(keyState) && buyState == 1 && canvas.overlay.text != null
					&& canvas.gameState.selection++ == 1) {
				canvas.gameState.selection = 0;
			}
			// The key is cleared here as well as at the end of tick.
			clearKey();
			break;
		// Item target pick, with the pointer over the party.
		case 28:
			if (MainCanvas.isFireKey(keyState)) {
				if (canvas.overlay.text != null) {
					canvas.overlay.text = null;
					break;
				}
				// 复活药只能用于倒下的人，其余道具只能用于活着的人
				if (itemSlots[canvas.gameState.battleCursor] == 6) {
					if (units[targetUnit].hp > 0) {
						canvas.overlay = new MessageBox(canvas, "不能给此人用这个道具", true);
						break;
					}
				} else if (units[targetUnit].hp <= 0) {
					canvas.overlay = new MessageBox(canvas, "不能给此人用这个道具", true);
					break;
				}
				units[currentUnit].target = targetUnit;
				actionQueue.addElement(new int[] { currentUnit });
				// itemTaken = 1 marks the item as taken, so returnItems can hand it back if the
				// choice is undone or the battle ends first.
				units[currentUnit].item = itemSlots[canvas.gameState.battleCursor];
				units[currentUnit].itemTaken = 1;
				// The item leaves the inventory as soon as it is chosen.
				Painter.removeItem(canvas.gameState.lists[0], itemSlots[canvas.gameState.battleCursor], 1);
				advanceToNextUnit();
				break;
			}
			// Clear returns to state 21 with menuOpen still true, so the item tab stays open.
			if (MainCanvas.isClearKey(keyState) && canvas.overlay.text == null) {
				canvas.pendingState = 21;
				break;
			}
			if (MainCanvas.isUpKey(keyState) && canvas.overlay.text == null) {
				// Post-decrement wrap over party indices: 0 goes to partyCount - 1.
				if (targetUnit-- == 0) {
					targetUnit = (byte) (canvas.playScreen.partyCount - 1);
				}
				break;
			}
			// Post-increment wrap over party indices: with three units, index 2 goes to 0.
			if (MainCanvas.isDownKey(keyState) && canvas.overlay.text == null
					&& targetUnit++ == canvas.playScreen.partyCount - 1) {
				targetUnit = 0;
			}
			break;
		case 32:
			if (MainCanvas.isUpKey(keyState)) {
				// Parsed as (type 0 and command 3) or command 1, so single-target skills and basic
				// attacks can change target, while type-1 skills cannot.
				if (skillTypeOf() == 0 && units[currentUnit].command == 3 || units[currentUnit].command == 1) {
					byte start = targetIndex;
					if (targetIndex >= 0) {
						// The do-while stops on the first enemy with hp above 0. After a full lap
						// it stops back at the start.
						prevTarget();
						do {
							if (units[targetIndex].hp > 0) {
								break;
							}
							prevTarget();
						} while (targetIndex != start);
					}
				}
				break;
			}
			if (MainCanvas.isDownKey(keyState)) {
				if (skillTypeOf() == 0 && units[currentUnit].command == 3 || units[currentUnit].command == 1) {
					byte start = targetIndex;
					if (targetIndex >= 0) {
						nextTarget();
						do {
							if (units[targetIndex].hp > 0) {
								break;
							}
							nextTarget();
						} while (targetIndex != start);
					}
				}
				break;
			}
			if (MainCanvas.isClearKey(keyState)) {
				canvas.pendingState = 21;
				break;
			}
			if (MainCanvas.isFireKey(keyState)) {
				// Commits the choice. The target is stored on the unit, the entry is queued, and
				// the cost moves from rage into rageSpent so that Clear in state 21 can refund it.
				units[currentUnit].target = targetIndex;
				actionQueue.addElement(new int[] { currentUnit });
				units[currentUnit].rage -= skillCostOf();
				units[currentUnit].rageSpent += skillCostOf();
				if (units[currentUnit].command == 3) {
					// magicIndex stores the skillSlots entry plus one. applyPending and the effect tables
					// subtract 1 again.
					units[currentUnit].magicIndex = Constants.skillSlots[units[currentUnit].id * 15
							+ ((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0]] + 1;
					units[currentUnit].targetType = skillTypeOf();
				}
				// Passes over party units with hp at or below 0. Going past the last one ends the
				// party's choices.
				do {
					currentUnit++;
				} while (currentUnit <= canvas.playScreen.partyCount - 1 && units[currentUnit].hp <= 0);
				if (currentUnit > canvas.playScreen.partyCount - 1) {
					endTurn();
				} else {
					canvas.pendingState = 21;
					refreshSkillList();
					menuOpen = false;
					canvas.gameState.menuIndex = 0;
					canvas.gameState.battleCursor = 0;
				}
			}
			break;
		case 33:
			if (MainCanvas.isFireKey(keyState)) {
				if (canvas.overlay.text != null) {
					canvas.overlay.text = null;
					break;
				}
				// The labelled block funnels valid choices into one commit followed by
				// advanceToNextUnit. A plain break inside it leaves the whole state switch after
				// showing a message, so the unit stays in state 33. break apply jumps to
				// advanceToNextUnit.
				apply: {
					if (skillTypeOf() != 3) {
						if (skillTypeOf() != 2) {
							break apply;
						}
						// For id 1, the skill whose skillSlots value is 3 needs a fallen target.
						// It commits with the same steps as the shared block below, and break
						// apply skips that block.
						if (units[currentUnit].id == 1
								&& Constants.skillSlots[units[currentUnit].id * 15
										+ ((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0]] == 3) {
							// 复活类法术只能用于倒下的人
							if (units[targetUnit].hp > 0) {
								canvas.overlay = new MessageBox(canvas, "不能给此人用这个法术", true);
								break;
							}
							units[currentUnit].target = targetUnit;
							actionQueue.addElement(new int[] { currentUnit });
							units[currentUnit].rage -= skillCostOf();
							units[currentUnit].rageSpent += skillCostOf();
							units[currentUnit].magicIndex = Constants.skillSlots[units[currentUnit].id * 15
									+ ((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0]] + 1;
							units[currentUnit].targetType = skillTypeOf();
							break apply;
						}
						// Any other type-2 skill needs a target with hp above 0.
						if (units[targetUnit].hp <= 0) {
							canvas.overlay = new MessageBox(canvas, "不能给此人用这个法术", true);
							break;
						}
					}
					units[currentUnit].target = targetUnit;
					actionQueue.addElement(new int[] { currentUnit });
					units[currentUnit].rage -= skillCostOf();
					units[currentUnit].rageSpent += skillCostOf();
					units[currentUnit].magicIndex = Constants.skillSlots[units[currentUnit].id * 15
							+ ((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0]] + 1;
					units[currentUnit].targetType = skillTypeOf();
				}
				advanceToNextUnit();
				break;
			}
			if (MainCanvas.isClearKey(keyState) && canvas.overlay.text == null) {
				canvas.pendingState = 21;
				break;
			}
			// Only type-2 skills let Up and Down move among party targets. Type 3 covers the whole
			// party, so the pointer stays where it is.
			if (MainCanvas.isUpKey(keyState) && skillTypeOf() == 2 && canvas.overlay.text == null) {
				if (targetUnit-- == 0) {
					targetUnit = (byte) (canvas.playScreen.partyCount - 1);
				}
				break;
			}
			if (MainCanvas.isDownKey(keyState) && skillTypeOf() == 2 && canvas.overlay.text == null
					&& targetUnit++ == canvas.playScreen.partyCount - 1) {
				targetUnit = 0;
			}
			break;
		default:
			break;
		}
		clearKey();
	}

	/**
	 * Per-frame driver. It runs input first, then state entry, then a one-time background load,
	 * and finally the timed logic of the current state once transitionPending is set.
	 */
	public final void frame() {
		tick();
		update();
		// inited is cleared when the battle is left through states 22 and 24, so the next battle
		// loads the background for its own map. The load happens inside a block synchronized on
		// canvas.
		if (!inited) {
			synchronized (canvas) {
				loadBackground();
				inited = true;
			}
		}
		if (canvas.transitionPending) {
			switch (canvas.pendingState) {
			case 21:
				// Checked only while no menu, message or purchase is active, so a flag is raised
				// once per unit turn. Units with hp at or below 0 are passed over.
				if (!menuOpen && canvas.overlay.text == null && buyState == 0) {
					if (units[currentUnit].hp <= 0) {
						skipToNextUnit();
					} else if (units[currentUnit].stunned == 1) {
						buyState = 10;
						canvas.overlay = new MessageBox(canvas, " <6" + Constants.roleNames[units[currentUnit].id]
								+ "> 不幸昏迷了,不能出手", true);
					} else if (units[currentUnit].confused == 1) {
						buyState = 20;
						canvas.overlay = new MessageBox(canvas, " <6" + Constants.roleNames[units[currentUnit].id]
								+ ">不幸混乱了,手脚不听使唤", true);
					}
				}
				// tickEffects runs on every frame of this state, so floats and timers keep
				// animating while the player chooses.
				tickEffects();
				return;
			// Battle exit. Faces are reloaded when enemyDamageBonus is above 0, the battle data is
			// released, the play screen's cooldown is set to 30, and the screen changes to state
			// 11 with the map's music.
			case 22:
				if (canvas.playScreen.enemyDamageBonus > 0) {
					Game.loadFaces();
					canvas.playScreen.resetFaces(canvas.playScreen.npcData);
				}
				canvas.gameState.stepCounter = 0;
				canvas.overlay.text = null;
				units = null;
				canvas.gameState.fingerImages = null;
				bgImages = null;
				numberImages = null;
				canvas.gameState.combatants.removeAllElements();
				canvas.playScreen.cooldown = 30;
				clearKey();
				System.gc();
				// Lets frame reload the background for the next battle.
				inited = false;
				actionQueue.removeAllElements();
				floatingTexts.removeAllElements();
				releaseBeds();
				canvas.changeState(11);
				canvas.playScreen.loadPendingTiles();
				if (Constants.soundOn) {
					canvas.sound.play(Game.mapMusic[canvas.playScreen.currentMap]);
					return;
				}
				break;
			// After the victory money message has been up for 21 ticks with Painter.popupReady
			// set, the field party actors are rebuilt from lists[6].
			case 23:
				if (Painter.popupReady && canvas.overlay.text != null && canvas.gameState.stepCounter++ >= 20) {
					byte npcCount = (byte) canvas.gameState.lists[6].size();
					for (byte k = 0; k < npcCount; k++) {
						canvas.gameState.loadSprite(((int[]) canvas.gameState.lists[6].elementAt(k))[0], "npc");
					}
					canvas.gameState.preparePartySprites(canvas.gameState.lists[6]);
					canvas.playScreen.actors = new Unit[canvas.gameState.lists[6].size()];
					byte npcCount2 = (byte) canvas.gameState.lists[6].size();
					for (byte k = 0; k < npcCount2; k++) {
						canvas.playScreen.actors[k] = canvas.gameState.createPartyUnit(k, canvas.gameState.lists[6]);
					}
					// At most three party units are checked here.
					byte limit = (byte) Math.min(3, units.length);
					for (byte k = 0; k < limit; k++) {
						// Party units left at hp 0 are stored as 1 in expAndHp[id + 4], unless that
						// entry is -1.
						if (units[k].hp == 0 && units[k].id + 4 < canvas.gameState.expAndHp.length
								&& canvas.gameState.expAndHp[units[k].id + 4] != -1) {
							canvas.gameState.expAndHp[units[k].id + 4] = 1;
						}
					}
					// The encounter's mob is removed from the map only when the battle is not
					// scripted.
					if (canvas.playScreen.scriptedBattle == 0) {
						canvas.playScreen.removeEncounterMob();
					}
					// The money reward is added only here, once, just before moving to state 22.
					canvas.gameState.money += rewardMoney;
					canvas.pendingState = 22;
					return;
				}
				break;
			// After the flee message has been up for 21 ticks, the battle is torn down and the
			// screen returns to state 11.
			case 24:
				if (Painter.popupReady && canvas.overlay.text != null && canvas.gameState.stepCounter++ >= 20) {
					canvas.gameState.stepCounter = 0;
					canvas.overlay.text = null;
					units = null;
					canvas.gameState.fingerImages = null;
					bgImages = null;
					numberImages = null;
					canvas.gameState.combatants.removeAllElements();
					canvas.playScreen.cooldown = 30;
					releaseBeds();
					clearKey();
					System.gc();
					inited = false;
					actionQueue.removeAllElements();
					floatingTexts.removeAllElements();
					canvas.changeState(11);
					canvas.playScreen.loadPendingTiles();
					if (Constants.soundOn) {
						canvas.sound.play(Game.mapMusic[canvas.playScreen.currentMap]);
						return;
					}
				}
				break;
			case 27:
				// stepCounter++ compares the old value, so, counting from 0, this fires on the 21st
				// tick with Painter.popupReady set and a message up.
				if (buyState == 0 && Painter.popupReady && canvas.overlay.text != null && canvas.gameState.stepCounter++ >= 20) {
					// When enemyDamageBonus is above 0, the field party is rebuilt, every party
					// member's saved-hp slot is marked -1, and the battle exits through state 22.
					// Otherwise this state is saved in returnState, the game changes to state 45,
					// and the shop menu's state is saved with fromMenu set to 0.
					if (canvas.playScreen.enemyDamageBonus > 0) {
						canvas.gameState.reset();
						releaseImages();
						canvas.gameState.fingerImages = null;
						canvas.gameState.stepCounter = 0;
						byte npcCount = (byte) canvas.gameState.lists[6].size();
						for (byte k = 0; k < npcCount; k++) {
							canvas.gameState.loadSprite(((int[]) canvas.gameState.lists[6].elementAt(k))[0], "npc");
						}
						canvas.gameState.preparePartySprites(canvas.gameState.lists[6]);
						canvas.playScreen.actors = new Unit[canvas.gameState.lists[6].size()];
						byte npcCount2 = (byte) canvas.gameState.lists[6].size();
						for (byte k = 0; k < npcCount2; k++) {
							canvas.playScreen.actors[k] = canvas.gameState.createPartyUnit(k, canvas.gameState.lists[6]);
						}
						byte npcCount3 = (byte) canvas.gameState.lists[6].size();
						for (byte k = 0; k < npcCount3; k++) {
							canvas.gameState.expAndHp[canvas.playScreen.actors[k].id + 4] = -1;
						}
						canvas.pendingState = 22;
					} else {
						canvas.overlay.text = null;
						canvas.gameState.stepCounter = 0;
						canvas.gameState.returnState = canvas.pendingState;
						canvas.changeState(45);
						canvas.shopMenu.saveState();
						canvas.shopMenu.fromMenu = 0;
						canvas.gameState.menuIndex = 2;
						buyState = 3;
					}
				} else if (buyState == 3) {
					canvas.gameState.reset();
					releaseImages();
					canvas.gameState.fingerImages = null;
					canvas.overlay.text = null;
					String[] options = { " 继续游戏 ", "退回菜单" };
					canvas.overlay = new MessageBox(canvas, options, 3);
					buyState = 1;
				}
				tickEffects();
				return;
			case 30:
				// The result is checked and the queue advanced only after the actor's actionDone is
				// set and effectsDone has come back true from tickEffects.
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionDone && effectsDone) {
					handleBattleResult();
					int actor = ((int[]) actionQueue.elementAt(queueIndex))[0];
					// For ids 28 to 32, a basic attack plays twice. The first finish clears
					// actionDone and counts one combo, and the second finish resets comboCount and
					// advances the queue.
					if (units[actor].command == 1
							&& (units[actor].id == 28 || units[actor].id == 29 || units[actor].id == 30
									|| units[actor].id == 31 || units[actor].id == 32)) {
						// 这些怪物普通攻击会连击一次
						if (comboCount <= 0) {
							units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionDone = false;
							comboCount++;
						} else {
							comboCount = 0;
							advanceQueue();
						}
					} else {
						advanceQueue();
					}
				}
				// hitPending is raised on the marker frames in advanceFrame. Damage is applied
				// once, and hitPending and effectsDone are cleared right after.
				if (queueIndex < actionQueue.size()
						&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitPending) {
					// checkUnitAction sets actionKind, which chooses the digit sheet, digit size
					// and path used by the floats from this hit.
					checkUnitAction();
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
						// An enemy's command 1 against a party target first rolls rollDodge on the
						// target's id. A dodge starts the dodgeTimer display and deals no damage.
						if (((int[]) actionQueue.elementAt(queueIndex))[0] >= canvas.playScreen.partyCount
								&& rollDodge(units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].id)) {
							dodgeTimer[units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].id] = 0;
						} else {
							// Switches the target to action 5, the same action that poison sets on
							// each unit it hurts, before the damage is applied.
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].currentAction = 5;
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].refreshFrame();
							applyPending(units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType);
						}
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
						// Statuses are rolled before the damage is applied.
						rollStatusEffects();
						if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType == 0) {
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].currentAction = 5;
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].refreshFrame();
							applyPending(units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType);
						} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType == 1) {
							// A type-1 skill from a party actor plays on every living enemy, and
							// one from an enemy plays on every living party unit.
							if (((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount) {
								int k = canvas.playScreen.partyCount;
								byte unitCount = canvas.playScreen.unitCount;
								for (; k < unitCount; k++) {
									if (units[k].hp > 0) {
										units[k].currentAction = 5;
										units[k].refreshFrame();
									}
								}
							} else {
								byte count = canvas.playScreen.partyCount;
								for (int k = 0; k < count; k++) {
									if (units[k].hp > 0) {
										units[k].currentAction = 5;
										units[k].refreshFrame();
									}
								}
							}
							applyPending(units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType);
						} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType == 2
								|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType == 3) {
							applyPending(units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType);
						}
						// bonusCarry gathered from an id 0 skill with magicIndex - 1 == 1 (a tenth
						// of each hit) is paid into gameState.money once the effects are applied.
						if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 0
								&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 1) {
							canvas.gameState.money += bonusCarry;
							bonusCarry = 0;
						}
					}
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitPending = false;
					effectsDone = false;
				}
				// Item effects wait for the message shown when the item turn began. Once
				// Painter.popupReady is set they run after 31 ticks, or at once if no message is up.
				if (queueIndex < actionQueue.size()
						&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 4
						&& (Painter.popupReady && canvas.overlay.text != null && canvas.gameState.stepCounter++ >= 30 || canvas.overlay.text == null)) {
					canvas.overlay.text = null;
					canvas.gameState.stepCounter = 0;
					// Entries item 0 to 3 add Constants.healAmounts[item] to hp, capped at maxHp. For
					// example, hp 80 + 150 with maxHp 200 gives 200.
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].item <= 3) { // 回血道具
						floatingTexts.addElement(new int[] { units[((int[]) actionQueue.elementAt(queueIndex))[0]].target,
								1, 0, Constants.healAmounts[units[((int[]) actionQueue.elementAt(queueIndex))[0]].item] });
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].hp += Constants.healAmounts[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].item];
						if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].hp > units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].maxHp) {
							units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].hp = units[units[((int[]) actionQueue
									.elementAt(queueIndex))[0]].target].maxHp;
						}
						// actionKind 1 selects numberImages[1] and its path for this heal float.
						actionKind = 1;
						effectsDone = false;
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].item == 4) { // 回怒道具
						floatingTexts.addElement(new int[] { units[((int[]) actionQueue.elementAt(queueIndex))[0]].target,
								1, 0, Constants.healAmounts[units[((int[]) actionQueue.elementAt(queueIndex))[0]].item] });
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].rage += Constants.healAmounts[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].item];
						// The target's rage always ends at 100; the healAmounts amount added just before
						// only feeds the float.
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].rage = 100;
						actionKind = 2;
						effectsDone = false;
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].item == 5) {
						// Item 5 shows no float, so effectsDone is set at once.
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatuses();
						effectsDone = true;
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].item == 6) { // 复活
						// The revive item sets action 8, clears fallen, restores full hp and
						// starting rage, clears statuses, and floats the maxHp value.
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].currentAction = 8;
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].fallen = 0;
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].hp = units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].maxHp;
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].rage = units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].startRage;
						units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatuses();
						floatingTexts.addElement(new int[] { units[((int[]) actionQueue.elementAt(queueIndex))[0]].target,
								1, 0, units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].maxHp });
						actionKind = 1;
						effectsDone = false;
					}
					// actionDone lets the first block of this state close the item turn on a later
					// frame.
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].actionDone = true;
				}
				tickEffects();
				break;
			case 31:
				loadGeniusImages();
				// After initBattle, stepCounter is 1, so the pre-increment reaches 5 on the fourth
				// frame (2, 3, 4, 5). loadGeniusImages runs on every one of those frames.
				if (++canvas.gameState.stepCounter == 5 && canvas.transitionPending) {
					canvas.pendingState = 21;
					return;
				}
				break;
			case 34:
				// Fires on the 17th tick, counting from 0. Any unit with poisonTurns above 0 takes
				// the state-36 damage step first, otherwise the round ends with regainRage.
				if (canvas.gameState.stepCounter++ > 15) {
					byte unitCount = canvas.playScreen.unitCount;
					for (int k = 0; k < unitCount; k++) {
						if (units[k].poisonTurns > 0) {
							canvas.pendingState = 36;
							applyPoison();
							canvas.gameState.stepCounter = 0;
							return;
						}
					}
					regainRage();
					canvas.pendingState = 35;
					canvas.gameState.stepCounter = 0;
				}
				tickEffects();
				return;
			case 35:
				canvas.gameState.stepCounter++;
				// stepCounter is incremented first, so the heal happens on the 15th tick and the new
				// round starts on the 30th.
				if (canvas.gameState.stepCounter == 15) {
					// When unit 0 has id 1 and leaderHeal above 0, every party unit with fallen 0
					// gains leaderHeal hp, capped at maxHp.
					if (units[0].id == 1 && units[0].leaderHeal > 0) {
						byte count = canvas.playScreen.partyCount;
						for (int k = 0; k < count; k++) {
							if (units[k].fallen == 0) {
								actionKind = 1;
								floatingTexts.addElement(new int[] { k, 1, 0, units[0].leaderHeal });
								units[k].hp += units[0].leaderHeal;
								if (units[k].hp > units[k].maxHp) {
									units[k].hp = units[k].maxHp;
								}
							}
						}
					}
				} else if (canvas.gameState.stepCounter >= 30) {
					actionQueue.removeAllElements();
					floatingTexts.removeAllElements();
					canvas.gameState.stepCounter = 0;
					queueIndex = 0;
					currentUnit = 0;
					// The new round starts at the first party unit with hp of at least 1.
					while (units[currentUnit].hp < 1) {
						currentUnit++;
					}
					canvas.pendingState = 21;
					refreshSkillList();
					menuOpen = false;
					canvas.gameState.menuIndex = 0;
					canvas.gameState.battleCursor = 0;
				}
				tickEffects();
				return;
			// After poison, the result is checked once 17 ticks have passed. If the battle
			// continues, rage is regained and state 35 follows; if it has ended,
			// handleBattleResult has already changed state and cleared canAct.
			case 36:
				if (canvas.gameState.stepCounter++ > 15) {
					handleBattleResult();
					if (canAct) {
						regainRage();
						canvas.pendingState = 35;
						canvas.gameState.stepCounter = 0;
					}
				}
				tickEffects();
				return;
			case 38:
				// command 0 at the front means flee. The current hp of each party unit is saved
				// into gameState.expAndHp before the NPC list is rebuilt.
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 0) { // 逃跑
					if (Painter.popupReady && canvas.overlay.text != null && canvas.gameState.stepCounter++ >= 20
							|| canvas.overlay.text == null) {
						Game.loadFaces();
						canvas.playScreen.resetFaces(canvas.playScreen.npcData);
						byte npcCount = (byte) canvas.gameState.lists[6].size();
						for (byte k = 0; k < npcCount; k++) {
							canvas.gameState.loadSprite(((int[]) canvas.gameState.lists[6].elementAt(k))[0], "npc");
						}
						canvas.gameState.preparePartySprites(canvas.gameState.lists[6]);
						canvas.playScreen.actors = new Unit[canvas.gameState.lists[6].size()];
						for (int k = 0; k < canvas.playScreen.partyCount; k++) {
							canvas.gameState.expAndHp[units[k].id + 4] = (short) units[k].hp;
						}
						byte npcCount2 = (byte) canvas.gameState.lists[6].size();
						for (byte k = 0; k < npcCount2; k++) {
							canvas.playScreen.actors[k] = canvas.gameState.createPartyUnit(k, canvas.gameState.lists[6]);
						}
						canvas.gameState.stepCounter = 0;
						canvas.overlay.text = null;
						canvas.pendingState = 24;
						canvas.overlay = new MessageBox(canvas, "逃跑成功", true);
					}
				} else {
					// Victory path. The summary labels load, and each party unit gets expBars
					// {shown 0, total exp} and levelGains 0 for drawUnitCard.
					canvas.gameState.labelImages = Painter.imageLoader.loadImages("/img/addexp/", 2);
					expBars = new short[canvas.playScreen.partyCount][2];
					levelGains = new byte[canvas.playScreen.partyCount];
					byte count = canvas.playScreen.partyCount;
					for (byte k = 0; k < count; k++) {
						// Party hp is saved into expAndHp[id + 4], and 0 is stored as 1.
						canvas.gameState.expAndHp[units[k].id + 4] = (short) units[k].hp;
						if (canvas.gameState.expAndHp[units[k].id + 4] == 0) {
							canvas.gameState.expAndHp[units[k].id + 4] = 1;
						}
					}
					byte count2 = canvas.playScreen.partyCount;
					for (int k = 0; k < count2; k++) {
						expBars[k][0] = 0;
						expBars[k][1] = 0;
						levelGains[k] = 0;
						expBars[k][1] += units[k].exp;
					}
					// Experience setup above runs on every tick of the wait; only the move to
					// state 26 waits for Painter.popupReady and 21 ticks.
					if (Painter.popupReady && canvas.overlay.text != null && canvas.gameState.stepCounter++ >= 20) {
						canvas.gameState.stepCounter = 0;
						canvas.overlay.text = null;
						canvas.pendingState = 26;
						// During the victory summary, battleImages is replaced by one portrait per party
						// unit. It is nulled again when leaving state 26.
						canvas.gameState.battleImages = new Image[canvas.playScreen.partyCount];
						byte count3 = canvas.playScreen.partyCount;
						for (int k = 0; k < count3; k++) {
							canvas.gameState.battleImages[k] = Painter.imageLoader.loadImage("/img/gamemenu/" + units[k].id + ".kng");
						}
					}
				}
				tickEffects();
				return;
			default:
				break;
			}
		}
	}

	/** 分帧加载战斗资源，每帧执行一步。 */
	private void initBattle() {
		// Clearing transitionPending keeps update calling this method once per frame until step 25
		// switches to state 31.
		canvas.transitionPending = false;
		canAct = true;
		// gameState.stepCounter counts the steps. It is incremented at the end of every call, so
		// each branch runs once, on the frame when stepCounter equals its value. Step 25 resets it to
		// 0, and the final increment leaves it at 1 for state 31.
		if (canvas.gameState.stepCounter == 0) {
			// Step 0 assigns positions into each combatant's fields [1] and [2], then builds units
			// from combatants in that order. Any unit that would start at 0 hp is raised to 1, so
			// no one begins the battle fallen.
			canvas.playScreen.actors = null;
			loadFighterSprites();
			rewardMoney = 0;
			assignPositions();
			units = null;
			units = new Unit[canvas.gameState.combatants.size()];
			byte count = (byte) canvas.gameState.combatants.size();
			for (byte k = 0; k < count; k++) {
				units[k] = canvas.gameState.createBattleUnit(k, canvas.gameState.combatants);
				if (units[k].hp == 0) {
					units[k].hp = 1;
				}
			}
			canvas.gameState.refresh();
			canvas.playScreen.releaseFaces();
		} else if (canvas.gameState.stepCounter == 3) {
			// The bed tables are sized by the party list lists[6], one slot per member.
			bedModules = new short[canvas.gameState.lists[6].size()][][];
			bedFrames = new short[canvas.gameState.lists[6].size()][][][];
			bedSeqs = new short[canvas.gameState.lists[6].size()][][][];
		} else if (canvas.gameState.stepCounter == 5) {
			// The first combatant, always present, gets bed slot 0.
			loadBed(0, ((int[]) canvas.gameState.combatants.elementAt(0))[0]);
		} else if (canvas.gameState.stepCounter == 7) {
			canvas.gameState.menuIndex = 0;
			// The battleImages layout for the battle: [0] war/0, [1..n] genius icon sheets per unit, [1+n]
			// nocanuse, [2+n] select, [3+n] item sheet, [4+n] run, [5+n] war/1, [6+n] war/2, where
			// n = combatants.size().
			canvas.gameState.battleImages = new Image[7 + canvas.gameState.combatants.size()];
			canvas.gameState.battleImages[5 + canvas.gameState.combatants.size()] = Painter.imageLoader.loadImage("/war/1.kng");
		} else if (canvas.gameState.stepCounter == 9) {
			// Bed data slots 1 and 2 are loaded only when the party has that many members.
			// drawUnits skips slots whose data is null.
			if (canvas.playScreen.partyCount > 1) {
				loadBed(1, ((int[]) canvas.gameState.combatants.elementAt(1))[0]);
			}
		} else if (canvas.gameState.stepCounter == 10) {
			canvas.gameState.battleImages[6 + canvas.gameState.combatants.size()] = Painter.imageLoader.loadImage("/war/2.kng");
			// The four finger images are only allocated here. tick fills them on first use.
			canvas.gameState.fingerImages = new Image[4];
		} else if (canvas.gameState.stepCounter == 13) {
			// Five digit sheets: indices 0 to 3 are chosen by actionKind, and index 4 is the dodge
			// image.
			numberImages = new Image[5];
		} else if (canvas.gameState.stepCounter == 15) {
			numberImages[0] = Painter.imageLoader.loadImage("/war/num/0.kng");
		} else if (canvas.gameState.stepCounter == 17) {
			numberImages[1] = Painter.imageLoader.loadImage("/war/num/1.kng");
		} else if (canvas.gameState.stepCounter == 19) {
			numberImages[2] = Painter.imageLoader.loadImage("/war/num/2.kng");
		} else if (canvas.gameState.stepCounter == 21) {
			numberImages[3] = Painter.imageLoader.loadImage("/war/num/3.kng");
		} else if (canvas.gameState.stepCounter == 23) {
			numberImages[4] = Painter.imageLoader.loadImage("/war/num/4.kng");
			if (canvas.gameState.battleImages[0] == null) {
				canvas.gameState.battleImages[0] = Painter.imageLoader.loadImage("/war/0.kng");
			}
		} else if (canvas.gameState.stepCounter == 24) {
			System.out.println("aaaaaaaa");
			if (canvas.playScreen.partyCount > 2) {
				loadBed(2, ((int[]) canvas.gameState.combatants.elementAt(2))[0]);
				System.out.println("bbbbb   " + ((int[]) canvas.gameState.combatants.elementAt(2))[0]);
			}
		} else if (canvas.gameState.stepCounter == 25) {
			// computeRewards needs the units and levels built at step 0. It adds to rewardMoney,
			// which was zeroed at that step.
			computeRewards();
			canvas.gameState.stepCounter = 0;
			if (Constants.soundOn) {
				canvas.sound.play(4);
			}
			// Entering state 31 lets update load the magic sheets and set transitionPending.
			canvas.pendingState = 31;
			menuOpen = false;
		}
		canvas.gameState.stepCounter++;
	}

	/**
	 * Loads each combatant's "mon" sprite through sheetIds, which maps an id to a sheet number;
	 * ids 4 and 5, for example, share sheet 4. Party sprites are then prepared from the same
	 * combatants list.
	 */
	private static void loadFighterSprites() {
		byte count = (byte) canvas.gameState.combatants.size();
		for (byte k = 0; k < count; k++) {
			canvas.gameState.loadSprite(((int[]) canvas.gameState.combatants.elementAt(k))[0], "mon", sheetIds);
		}
		canvas.gameState.preparePartySprites(canvas.gameState.combatants);
	}

	/** 按双方人数为每个单位分配站位坐标。 */
	private static void assignPositions() {
		// Units [0, partyCount) are the party and [partyCount, unitCount) the enemies. slotCoords
		// holds positions for at most three per side.
		canvas.playScreen.unitCount = (byte) (canvas.playScreen.partyCount + canvas.playScreen.enemyCount);
		byte count = canvas.playScreen.partyCount;
		for (int k = 0; k < count; k++) {
			// Party layouts: one unit uses slot 0, two units use slots 1 and 2, and three units
			// use slots 3 to 5. Any other partyCount leaves the positions as they were.
			if (canvas.playScreen.partyCount == 1) {
				((int[]) canvas.gameState.combatants.elementAt(k))[1] = slotCoords[0][0];
				((int[]) canvas.gameState.combatants.elementAt(k))[2] = slotCoords[0][1];
			} else if (canvas.playScreen.partyCount == 2) {
				((int[]) canvas.gameState.combatants.elementAt(k))[1] = slotCoords[k + 1][0];
				((int[]) canvas.gameState.combatants.elementAt(k))[2] = slotCoords[k + 1][1];
			} else if (canvas.playScreen.partyCount == 3) {
				((int[]) canvas.gameState.combatants.elementAt(k))[1] = slotCoords[k + 3][0];
				((int[]) canvas.gameState.combatants.elementAt(k))[2] = slotCoords[k + 3][1];
			}
		}
		int k = canvas.playScreen.partyCount;
		int slot = 0;
		byte unitCount = canvas.playScreen.unitCount;
		for (; k < unitCount; k++) {
			// Enemy layouts: one enemy uses slot 6, two use slots 7 and 8, and any other count
			// uses slot 9 onward, that is 9, 10 and 11 for three.
			if (canvas.playScreen.enemyCount == 1) {
				((int[]) canvas.gameState.combatants.elementAt(k))[1] = slotCoords[6][0];
				((int[]) canvas.gameState.combatants.elementAt(k))[2] = slotCoords[6][1];
			} else if (canvas.playScreen.enemyCount == 2) {
				((int[]) canvas.gameState.combatants.elementAt(k))[1] = slotCoords[slot + 7][0];
				((int[]) canvas.gameState.combatants.elementAt(k))[2] = slotCoords[slot + 7][1];
				slot++;
			} else {
				((int[]) canvas.gameState.combatants.elementAt(k))[1] = slotCoords[slot + 9][0];
				((int[]) canvas.gameState.combatants.elementAt(k))[2] = slotCoords[slot + 9][1];
				slot++;
			}
		}
	}

	private void loadBackground() {
		// backgroundSet for this map picks the background set. Set 2 allocates five images and the
		// others four.
		if (backgroundSet[canvas.playScreen.currentMap] == 2) {
			bgImages = new Image[5];
		} else {
			bgImages = new Image[4];
		}
		byte count = (byte) bgImages.length;
		for (byte k = 0; k < count; k++) {
			if (bgImages[k] == null) {
				// Files are named by set and index. Map 5 has set 1, so it loads /bj/1_0 to
				// /bj/1_3.
				bgImages[k] = Painter.imageLoader.loadImage("/bj/" + backgroundSet[canvas.playScreen.currentMap] + "_" + k + ".kng");
			}
		}
	}

	/**
	 * Each set fills a base colour and draws the top image at the origin, then a bottom image
	 * anchored at the lower left together with its mirror at the lower right. Set 0 also draws a
	 * strip 6 px above the bottom and an extra piece anchored at (60, 100).
	 */
	private void drawBackground(Graphics graphics) {
		switch (backgroundSet[canvas.playScreen.currentMap]) {
		case 0:
			graphics.setColor(12689032);
			graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
			graphics.drawImage(bgImages[0], 0, 0, 20);
			graphics.drawImage(bgImages[1], 0, Constants.screenHeight - 6, 36);
			graphics.drawImage(bgImages[2], 0, Constants.screenHeight, 36);
			Painter.drawMirrored(graphics, bgImages[2], Constants.screenWidth, Constants.screenHeight, 40);
			graphics.drawImage(bgImages[3], 60, 100, 36);
			return;
		case 1:
			graphics.setColor(4739201);
			graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
			graphics.drawImage(bgImages[0], 0, 0, 20);
			graphics.drawImage(bgImages[1], 0, Constants.screenHeight, 36);
			Painter.drawMirrored(graphics, bgImages[1], Constants.screenWidth, Constants.screenHeight, 40);
			return;
		case 2:
			graphics.setColor(7980047);
			graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
			graphics.drawImage(bgImages[0], 0, 0, 20);
			graphics.drawImage(bgImages[1], 0, Constants.screenHeight, 36);
			Painter.drawMirrored(graphics, bgImages[1], Constants.screenWidth, Constants.screenHeight, 40);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads one magic sheet per party unit, by id, from war/magic. Each unit shares the per-id
	 * module, frame and sequence tables held in gameState. Each draw state {frame, ticks left,
	 * transform} is then reset against sequence 0 through ImageBank.reset.
	 */
	private void loadMagicImages() {
		magicImages = new Image[canvas.playScreen.partyCount];
		magicDrawState = new short[canvas.playScreen.partyCount][3];
		magicModules = new short[canvas.playScreen.partyCount][][];
		magicFrames = new short[canvas.playScreen.partyCount][][][];
		magicSeqs = new short[canvas.playScreen.partyCount][][][];
		byte count = (byte) magicImages.length;
		for (byte k = 0; k < count; k++) {
			magicImages[k] = Painter.imageLoader.loadImage("/war/magic/" + units[k].id + ".kng");
			magicModules[k] = canvas.gameState.magicModules[units[k].id];
			magicFrames[k] = canvas.gameState.magicFrames[units[k].id];
			magicSeqs[k] = canvas.gameState.magicSeqs[units[k].id];
		}
		for (int k = magicImages.length - 1; k >= 0; k--) {
			ImageBank.reset(magicDrawState[k], magicSeqs[k][0], 0);
		}
	}

	private void loadGeniusImages() {
		// Called on every frame of state 31: the sheets load and the leader passives apply once.
		if (canvas.gameState.stepCounter != 1) {
			return;
		}
		int size = canvas.gameState.lists[6].size();
		for (int k = 0; k < size; k++) {
			// Sheets go into battleImages[1 + k], so slot 0 keeps war/0, and only indices that are
			// also combatants are loaded.
			if (k < canvas.gameState.combatants.size()) {
				canvas.gameState.battleImages[1 + k] = Painter.imageLoader.loadImage("/img/genius/"
						+ ((int[]) canvas.gameState.combatants.elementAt(k))[0] + ".kng");
			}
		}
		canvas.gameState.battleImages[1 + canvas.gameState.combatants.size()] = Painter.imageLoader.loadImage("/img/genius/nocanuse.kng");
		// Party choice starts at unit 0, and its skill list is built before the first menu is
		// drawn.
		currentUnit = 0;
		refreshSkillList();
		// When unit 0 has id 0, every party member's attack rises by attack * leaderAttack / 100;
		// when it has id 3, every member's critChance rises by leaderCrit.
		if (units[0].id == 0) {
			byte count = canvas.playScreen.partyCount;
			for (int k = 0; k < count; k++) {
				// With leaderAttack 20, an attack of 150 gains 30 and becomes 180.
				units[k].attack += units[k].attack * units[0].leaderAttack / 100;
			}
			return;
		}
		if (units[0].id == 3) {
			byte count = canvas.playScreen.partyCount;
			for (int k = 0; k < count; k++) {
				units[k].critChance += units[0].leaderCrit;
			}
		}
	}

	/**
	 * Drops the per-party magic data. It is called whenever the battle leaves action playback for
	 * a result, a flee or a defeat screen.
	 */
	private void releaseImages() {
		magicImages = null;
		magicDrawState = null;
		magicModules = null;
		magicFrames = null;
		magicSeqs = null;
	}

	/**
	 * Each sheet is loaded at most once per battle: the item sheet for tabs 1 and 2, and the run
	 * sheet for tab 3.
	 */
	private static void loadMenuIcons() {
		if (canvas.gameState.battleImages[3 + canvas.gameState.combatants.size()] == null
				&& (canvas.gameState.menuIndex == 1 || canvas.gameState.menuIndex == 2)) {
			canvas.gameState.battleImages[3 + canvas.gameState.combatants.size()] = Painter.imageLoader.loadImage("/img/item/item.kng");
		}
		if (canvas.gameState.battleImages[4 + canvas.gameState.combatants.size()] == null && canvas.gameState.menuIndex == 3) {
			canvas.gameState.battleImages[4 + canvas.gameState.combatants.size()] = Painter.imageLoader.loadImage("/img/genius/run.kng");
		}
	}

	/** 重建当前单位可用的技能列表。 */
	private void refreshSkillList() {
		// When currentUnit is past the party, lists[3] is left unchanged.
		if (currentUnit < canvas.playScreen.partyCount) {
			canvas.gameState.lists[3].removeAllElements();
			Painter.addItem(canvas.gameState.lists[3], 15, 1);
			// The list always starts with one basic entry: 15 at level 1 by default, replaced by
			// skillSlots[id][0] if learned, then by skillSlots[id][1] if learned. Index 0 therefore
			// always maps to command = 1 in tick.
			if (canvas.gameState.skillLevels[units[currentUnit].id * 15 + skillSlots[units[currentUnit].id][0]] > 0) {
				canvas.gameState.lists[3].removeAllElements();
				Painter.addItem(canvas.gameState.lists[3], skillSlots[units[currentUnit].id][0],
						canvas.gameState.skillLevels[units[currentUnit].id * 15 + skillSlots[units[currentUnit].id][0]]);
			}
			if (canvas.gameState.skillLevels[units[currentUnit].id * 15 + skillSlots[units[currentUnit].id][1]] > 0) {
				canvas.gameState.lists[3].removeAllElements();
				Painter.addItem(canvas.gameState.lists[3], skillSlots[units[currentUnit].id][1],
						canvas.gameState.skillLevels[units[currentUnit].id * 15 + skillSlots[units[currentUnit].id][1]]);
			}
			// Slots from index 2 of skillSlots are added in table order when learned, each as
			// {slot, level}, after the single basic entry.
			for (int k = 2; k < skillSlots[units[currentUnit].id].length; k++) {
				if (canvas.gameState.skillLevels[units[currentUnit].id * 15 + skillSlots[units[currentUnit].id][k]] > 0) {
					Painter.addItem(canvas.gameState.lists[3], skillSlots[units[currentUnit].id][k],
							canvas.gameState.skillLevels[units[currentUnit].id * 15 + skillSlots[units[currentUnit].id][k]]);
				}
			}
		}
	}

	/**
	 * Last cursor index per tab: the skill count minus 1 for fight, 4 for the five item or shop
	 * slots, and 0 for flee.
	 */
	private static byte lastMenuIndex() {
		if (canvas.gameState.menuIndex == 0) {
			return (byte) (canvas.gameState.lists[3].size() - 1);
		}
		if (canvas.gameState.menuIndex != 1 && canvas.gameState.menuIndex != 2) {
			return 0;
		}
		return 4;
	}

	/**
	 * On the fight tab the cursor steps left, wrapping to maxMenuIndex, and keeps stepping past
	 * entries the unit cannot afford; after a full lap it stops at its start. Other tabs simply
	 * wrap between 0 and maxMenuIndex. showSkillInfo then rebuilds the popup for the new entry.
	 */
	private void moveSkillLeft() {
		if (canvas.gameState.menuIndex == 0) {
			byte start = (byte) canvas.gameState.battleCursor;
			if (canvas.gameState.battleCursor >= 0) {
				canvas.gameState.battleCursor--;
				if (canvas.gameState.battleCursor < 0) {
					canvas.gameState.battleCursor = maxMenuIndex;
				}
				// 跳过怒气不足的技能
				do {
					if (units[currentUnit].rage - units[currentUnit].rage * units[currentUnit].silenced >= skillCosts[units[currentUnit].id][((int[]) canvas.gameState.lists[3]
							.elementAt(canvas.gameState.battleCursor))[0]][((int[]) canvas.gameState.lists[3]
							.elementAt(canvas.gameState.battleCursor))[1] - 1]) {
						break;
					}
					canvas.gameState.battleCursor--;
					if (canvas.gameState.battleCursor < 0) {
						canvas.gameState.battleCursor = maxMenuIndex;
					}
				} while (canvas.gameState.battleCursor != start);
			}
		} else if (canvas.gameState.battleCursor-- == 0) {
			canvas.gameState.battleCursor = maxMenuIndex;
		}
		showSkillInfo();
	}

	/**
	 * Right movement also accepts index 0 without a cost check. In the shown skillCosts tables,
	 * the rows a basic entry can use (15, 3, 9 or 10) hold only zeros, so index 0 is affordable
	 * anyway.
	 */
	private void moveSkillRight() {
		if (canvas.gameState.menuIndex == 0) {
			byte start = (byte) canvas.gameState.battleCursor;
			if (canvas.gameState.battleCursor >= 0) {
				canvas.gameState.battleCursor++;
				if (canvas.gameState.battleCursor > maxMenuIndex) {
					canvas.gameState.battleCursor = 0;
				}
				// 跳过怒气不足的技能
				do {
					if (canvas.gameState.battleCursor <= 0
							|| units[currentUnit].rage - units[currentUnit].rage * units[currentUnit].silenced >= skillCosts[units[currentUnit].id][((int[]) canvas.gameState.lists[3]
									.elementAt(canvas.gameState.battleCursor))[0]][((int[]) canvas.gameState.lists[3]
									.elementAt(canvas.gameState.battleCursor))[1] - 1]) {
						break;
					}
					canvas.gameState.battleCursor++;
					if (canvas.gameState.battleCursor > maxMenuIndex) {
						canvas.gameState.battleCursor = 0;
					}
				} while (canvas.gameState.battleCursor != start);
			}
		} else if (canvas.gameState.battleCursor++ == maxMenuIndex) {
			canvas.gameState.battleCursor = 0;
		}
		showSkillInfo();
	}

	private void drawUnitPanel(Graphics graphics, int unitIndex) {
		// Indexed by id, so the panel handles only id 0 to 3. For id 1, the portrait comes from
		// ImageBank.portraitImages[4].
		byte[] portraitOffsets = { 16, 12, 0, 86 };
		// Bars are 68×9 at x 85: hp is measured against maxHp and rage against a fixed 100.
		graphics.drawImage(canvas.gameState.battleImages[5 + canvas.gameState.combatants.size()], 0, Constants.screenHeight, 36);
		Painter.drawBar(graphics, 85, 287, units[unitIndex].hp, units[unitIndex].maxHp, 0, 68, 9);
		Painter.drawBar(graphics, 85, 306, units[unitIndex].rage, 100, 1, 68, 9);
		Painter.drawNumber(graphics, ImageBank.fontImages[1], 1,
				units[unitIndex].hp + "/" + units[unitIndex].maxHp, 102, 278, 1);
		Painter.drawNumber(graphics, ImageBank.fontImages[1], 1, units[unitIndex].rage + "/" + 100, 102, 297, 1);
		if (units[unitIndex].id == 1) {
			graphics.drawImage(ImageBank.portraitImages[4], Constants.screenWidth + portraitOffsets[units[unitIndex].id], Constants.screenHeight,
					40);
			return;
		}
		graphics.drawImage(ImageBank.portraitImages[units[unitIndex].id], Constants.screenWidth + portraitOffsets[units[unitIndex].id],
				Constants.screenHeight, 40);
	}

	/**
	 * Top strip for the targeted enemy: an hp bar at x 148, the name from roleNames by id, and the
	 * level.
	 */
	private void drawStatusBar(Graphics graphics, int targetIndex) {
		graphics.drawImage(canvas.gameState.battleImages[6 + canvas.gameState.combatants.size()], 0, 0, 20);
		Painter.drawBar(graphics, 148, 9, units[targetIndex].hp, units[targetIndex].maxHp, 0, 68, 9);
		Painter.drawNumber(graphics, ImageBank.fontImages[1], 1,
				units[targetIndex].hp + "/" + units[targetIndex].maxHp, 165, 1, 1);
		graphics.setColor(0);
		MessageBox.drawString(graphics, Constants.roleNames[units[targetIndex].id], 12, 0, 20);
		Painter.drawNumber(graphics, ImageBank.fontImages[0], 0, String.valueOf(units[targetIndex].level), 133, 3, 3);
	}

	/**
	 * pointerStep goes back to 0 when it reaches 7, which is frames.length - 1, so it runs through
	 * 0 to 6. Each finger image holds for two calls except image 3, which shows for one. Mode 0
	 * draws plainly over enemies, and mode 1 draws mirrored over the party.
	 */
	private void drawAnimFrame(Graphics graphics, int unitIndex, int mode, int x, int y) {
		byte[] frames = { 0, 0, 1, 1, 2, 2, 3, 3 };
		if (++units[unitIndex].pointerStep == frames.length - 1) {
			units[unitIndex].pointerStep = 0;
		}
		switch (mode) {
		case 0:
			graphics.drawImage(canvas.gameState.fingerImages[frames[units[unitIndex].pointerStep]], x, y, 17);
			return;
		case 1:
			Painter.drawMirrored(graphics, canvas.gameState.fingerImages[frames[units[unitIndex].pointerStep]], x, y, 17);
			break;
		default:
			break;
		}
	}

	/**
	 * Only command == 3 has a cost, read as skillCosts[id][skill][level - 1]. For id = 0, skill 2
	 * at level 3, that is 17.
	 */
	private short skillCostOf() {
		if (units[currentUnit].command != 1 && units[currentUnit].command != 4) {
			if (units[currentUnit].command == 3) {
				return skillCosts[units[currentUnit].id][((int[]) canvas.gameState.lists[3]
						.elementAt(canvas.gameState.battleCursor))[0]][((int[]) canvas.gameState.lists[3]
						.elementAt(canvas.gameState.battleCursor))[1] - 1];
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Looks up the skill's target type through Constants.skillSlots[id * 15 + skill]. Types 0 and 1 aim at
	 * enemies (state 32), and 2 and 3 at the party (state 33). Any command other than 3 counts as
	 * type 0.
	 */
	private byte skillTypeOf() {
		if (units[currentUnit].command == 3) {
			return skillTargetTypes[units[currentUnit].id][Constants.skillSlots[units[currentUnit].id * 15
					+ ((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0]]];
		}
		return 0;
	}

	/**
	 * Cycles among enemy indices only. For example, with partyCount = 2 and unitCount = 5, index 2
	 * steps back to 4.
	 */
	private void prevTarget() {
		targetIndex--;
		if (targetIndex < canvas.playScreen.partyCount) {
			targetIndex = (byte) (canvas.playScreen.unitCount - 1);
		}
	}

	/**
	 * Wraps past the last enemy back to playScreen.partyCount.
	 */
	private void nextTarget() {
		targetIndex++;
		if (targetIndex > (byte) (canvas.playScreen.unitCount - 1)) {
			targetIndex = canvas.playScreen.partyCount;
		}
	}

	/**
	 * Ends the party's choice phase. The enemies are queued, phase 1 draws the party over the
	 * enemies, actionKind goes back to 0, and the first queued actor starts in state 30 once its
	 * approach point is set.
	 */
	private void endTurn() {
		assignTurnOrder();
		queueIndex = 0;
		phase = 1;
		actionKind = 0;
		canvas.pendingState = 30;
		// Party choices were queued in selection order and assignTurnOrder appended the enemies,
		// so the party always acts first. A command 0 entry at the front goes straight to the flee
		// state.
		if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 0) {
			canvas.pendingState = 38;
			canvas.gameState.reset();
			releaseImages();
			canvas.gameState.fingerImages = null;
			canvas.overlay = new MessageBox(canvas, "<6"
					+ Constants.roleNames[units[((int[]) actionQueue.elementAt(queueIndex))[0]].id] + ">大吼一声,然后试图逃跑",
					true);
		} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
			// The approach point is the target's position plus the actor's own offset:
			// attackOffsetX, attackOffsetY for command 1 and skillOffsetX, skillOffsetY for
			// command 3.
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachX = units[units[((int[]) actionQueue
					.elementAt(queueIndex))[0]].target].posX + units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetX;
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachY = units[units[((int[]) actionQueue
					.elementAt(queueIndex))[0]].target].posY + units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetY;
		} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachX = units[units[((int[]) actionQueue
					.elementAt(queueIndex))[0]].target].posX + units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetX;
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachY = units[units[((int[]) actionQueue
					.elementAt(queueIndex))[0]].target].posY + units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetY;
		} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 4) {
			// itemTaken is cleared now that the item turn has begun, so returnItems will no longer
			// hand the item back.
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemTaken = 0;
			canvas.overlay = new MessageBox(canvas, "爷开始磕药了", true);
			canvas.overlay.autoClose = true;
		}
		// Setting currentAction to the command number starts the matching animation through
		// refreshFrame.
		units[((int[]) actionQueue.elementAt(queueIndex))[0]].currentAction = units[((int[]) actionQueue
				.elementAt(queueIndex))[0]].command;
		units[((int[]) actionQueue.elementAt(queueIndex))[0]].refreshFrame();
	}

	/** 为每个敌方单位随机选择行动和目标并加入行动队列。 */
	private void assignTurnOrder() {
		int k = canvas.playScreen.partyCount;
		byte unitCount = canvas.playScreen.unitCount;
		for (; k < unitCount; k++) {
			byte target;
			// Redraws until it lands on a party unit with hp of at least 1. The draw happens even
			// for enemies that then skip their turn.
			for (target = (byte) Painter.random(0, canvas.playScreen.partyCount - 1); units[target].hp < 1; target = (byte) Painter
					.random(0, canvas.playScreen.partyCount - 1)) {
			}
			if (units[k].hp > 0) {
				// When playScreen.plainEnemyAttacks is set, every living enemy falls through to a plain
				// command 1 attack. Otherwise stunned == 1 enemies are not queued at all, and silenced or
				// confused forces command 1.
				if (!canvas.playScreen.plainEnemyAttacks) {
					if (units[k].stunned == 1) {
						continue;
					}
					if (units[k].silenced == 1 || units[k].confused == 1) {
						if (canvas.playScreen.scriptedBattle == 1) {
							actionQueue.addElement(new int[] { k });
							units[k].command = 1;
							units[k].target = target;
							continue;
						}
						actionQueue.addElement(new int[] { k });
						units[k].command = 1;
						units[k].target = target;
						continue;
					}
					// Rolls of 4 or below choose a skill. Monsters whose id is in the listed set
					// get targetType 1 (all party members), and the rest get targetType 0 (the
					// single target).
					if (Painter.random(1, 11) <= 4) {
						if (units[k].id != 4 && units[k].id != 5 && units[k].id != 14 && units[k].id != 15
								&& units[k].id != 22 && units[k].id != 23 && units[k].id != 32 && units[k].id != 28
								&& units[k].id != 20 && units[k].id != 21 && units[k].id != 30 && units[k].id != 16
								&& units[k].id != 17) {
							units[k].targetType = 0;
						} else {
							units[k].targetType = 1;
						}
						actionQueue.addElement(new int[] { k });
						units[k].command = 3;
						units[k].target = target;
						continue;
					}
					if (canvas.playScreen.scriptedBattle == 1) {
						actionQueue.addElement(new int[] { k });
						units[k].command = 1;
						units[k].target = target;
						continue;
					}
				}
				actionQueue.addElement(new int[] { k });
				units[k].command = 1;
				units[k].target = target;
			}
		}
	}

	/**
	 * Draws frame magicDrawState[0] of the actor's magic sequence. Types 0 and 2 draw it on the
	 * target, type 1 on every enemy not fallen, and type 3 on every party unit not fallen. The
	 * sheets are indexed by party position, so only party actors come here. The animation then
	 * advances by one tick.
	 */
	private void drawMagicEffect(Graphics graphics) {
		switch (units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType) {
		case 0:
		case 2:
			Painter.drawSprite(graphics, magicImages[((int[]) actionQueue.elementAt(queueIndex))[0]],
					magicModules[((int[]) actionQueue.elementAt(queueIndex))[0]],
					magicFrames[((int[]) actionQueue.elementAt(queueIndex))[0]],
					magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].magicIndex][magicDrawState[((int[]) actionQueue
							.elementAt(queueIndex))[0]][0]][0],
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posX,
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].posY,
					magicDrawState[((int[]) actionQueue.elementAt(queueIndex))[0]][2]);
			break;
		case 1: {
			int k = canvas.playScreen.partyCount;
			byte unitCount = canvas.playScreen.unitCount;
			for (; k < unitCount; k++) {
				if (units[k].fallen != 1) {
					Painter.drawSprite(graphics, magicImages[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicModules[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicFrames[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][units[((int[]) actionQueue
									.elementAt(queueIndex))[0]].magicIndex][magicDrawState[((int[]) actionQueue
									.elementAt(queueIndex))[0]][0]][0], units[k].posX, units[k].posY,
							magicDrawState[((int[]) actionQueue.elementAt(queueIndex))[0]][2]);
				}
			}
			break;
		}
		case 3: {
			byte count = canvas.playScreen.partyCount;
			for (int k = 0; k < count; k++) {
				if (units[k].fallen != 1) {
					Painter.drawSprite(graphics, magicImages[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicModules[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicFrames[((int[]) actionQueue.elementAt(queueIndex))[0]],
							magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][units[((int[]) actionQueue
									.elementAt(queueIndex))[0]].magicIndex][magicDrawState[((int[]) actionQueue
									.elementAt(queueIndex))[0]][0]][0], units[k].posX, units[k].posY,
							magicDrawState[((int[]) actionQueue.elementAt(queueIndex))[0]][2]);
				}
			}
			break;
		}
		default:
			break;
		}
		advanceFrame(magicDrawState[((int[]) actionQueue.elementAt(queueIndex))[0]],
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex);
	}

	/** 推进法术动画帧；帧标记 2 和 1 表示命中时刻。 */
	private void advanceFrame(short[] state, int magicIndex) {
		// state[1] counts the ticks left on the current frame. When it runs out the next frame is
		// taken, and each check below steps past one marker, so markers 4, 5, 6, 7 and 3 met in
		// that order are passed within one tick.
		if (state[1] <= 0) {
			state[0]++;
			if (state[0] < magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex].length
					&& magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][0] == 4) {
				state[0]++;
			}
			if (state[0] < magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex].length
					&& magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][0] == 5) {
				state[0]++;
			}
			if (state[0] < magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex].length
					&& magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][0] == 6) {
				state[0]++;
			}
			if (state[0] < magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex].length
					&& magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][0] == 7) {
				state[0]++;
			}
			if (state[0] < magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex].length
					&& magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][0] == 3) {
				state[0]++;
			}
			// Markers 2 and 1 raise hitPending and set hitType, which frame state 30 passes to
			// applyPending as damageType.
			if (state[0] < magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex].length
					&& magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][0] == 2) {
				state[0]++;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitPending = true;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType = 2;
			}
			if (state[0] < magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex].length
					&& magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][0] == 1) {
				state[0]++;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitPending = true;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hitType = 1;
			}
			// At the end, magicPlaying is cleared and the state rewinds to frame 0 with its
			// duration, so the effect stops drawing until advanceQueue sets magicPlaying again.
			if (state[0] >= magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex].length) {
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicPlaying = false;
				state[0] = 0;
				state[1] = magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][1];
				state[1]--;
				return;
			}
			// Loads the new frame's duration from its second value. The decrement below uses up
			// this tick.
			state[1] = magicSeqs[((int[]) actionQueue.elementAt(queueIndex))[0]][magicIndex][state[0]][1];
		}
		state[1]--;
	}

	/**
	 * Rewinds only the frame index of the current actor's effect and leaves the tick count as it
	 * was.
	 */
	private void resetFrame() {
		magicDrawState[((int[]) actionQueue.elementAt(queueIndex))[0]][0] = 0;
	}

	/**
	 * The party side counts as standing while any member has hp above 0 or reviveCharge above 0,
	 * since advanceQueue brings those back.
	 */
	private boolean checkBattleEnd() {
		int k = canvas.playScreen.partyCount;
		byte unitCount = canvas.playScreen.unitCount;
		// allEnemiesDead ends true only if the loop finds no enemy with hp above 0. With no
		// enemies at all, the flag keeps its previous value, and the party loop below works the
		// same way.
		for (; k < unitCount; k++) {
			allEnemiesDead = true;
			if (units[k].hp > 0) {
				allEnemiesDead = false;
				break;
			}
		}
		byte count = canvas.playScreen.partyCount;
		for (int n = 0; n < count; n++) {
			allAlliesDead = true;
			if (units[n].hp > 0) {
				allAlliesDead = false;
				break;
			}
			if (units[n].reviveCharge > 0) {
				allAlliesDead = false;
				break;
			}
		}
		// The caller reads both flags, so the order of these two checks only affects the return
		// value.
		if (allAlliesDead) {
			return true;
		}
		if (allEnemiesDead) {
			return true;
		}
		return false;
	}

	/**
	 * When the battle has ended, canAct becomes false so advanceQueue does nothing further. The
	 * acting unit is sent home idle, taken items are returned, and state 27 (defeat) or 38
	 * (victory) follows. If both sides are down, both blocks run, and the victory block, coming
	 * second, sets the final state and message.
	 */
	private void handleBattleResult() {
		if (checkBattleEnd()) {
			canAct = false;
			if (allAlliesDead) {
				if (queueIndex < actionQueue.size()
						&& ((int[]) actionQueue.elementAt(queueIndex))[0] < units.length) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].currentAction = 0;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].homeX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].homeY;
				}
				returnItems(0);
				canvas.pendingState = 27;
				buyState = 0;
				canvas.overlay = new MessageBox(canvas, "很遗憾!战斗失败!", true);
			}
			if (allEnemiesDead) {
				if (queueIndex < actionQueue.size()
						&& ((int[]) actionQueue.elementAt(queueIndex))[0] < units.length) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].currentAction = 0;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].homeX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].homeY;
				}
				returnItems(0);
				canvas.pendingState = 38;
				canvas.gameState.reset();
				releaseImages();
				canvas.gameState.fingerImages = null;
				canvas.overlay = new MessageBox(canvas, "恭喜!战斗胜利!", true);
			}
		}
	}

	/**
	 * Called when the queue runs out. The last actor, at queueIndex - 1, goes idle, items still
	 * marked as taken are returned, and state 34 begins the end-of-round steps.
	 */
	private void endRound() {
		units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].currentAction = 0;
		canvas.pendingState = 34;
		returnItems(0);
		byte unitCount = canvas.playScreen.unitCount;
		// After the last action, rageSpent, actionDone and countDownTurns() are reset on every
		// unit before state 34 runs end-of-round effects.
		for (int k = 0; k < unitCount; k++) {
			units[k].rageSpent = 0;
			units[k].actionDone = false;
			units[k].countDownTurns();
		}
	}

	/** 结束当前单位的行动并开始行动队列中的下一个。 */
	private void advanceQueue() {
		// Does nothing once handleBattleResult has cleared canAct.
		if (canAct) {
			// 为下一个行动者重新挑选仍然存活的目标
			if (queueIndex + 1 < actionQueue.size()) {
				if (((int[]) actionQueue.elementAt(queueIndex + 1))[0] < canvas.playScreen.partyCount) {
					// Item use (command 4) and party-side skills (targetType 2 or 3) keep their
					// chosen target. Any other party action whose target has hp below 1 is
					// redirected to a random enemy.
					if (units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].command != 4
							&& (units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].command != 3 || units[((int[]) actionQueue
									.elementAt(queueIndex + 1))[0]].targetType != 2)
							&& (units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].command != 3 || units[((int[]) actionQueue
									.elementAt(queueIndex + 1))[0]].targetType != 3)) {
						// Draws again until it hits a living enemy. handleBattleResult runs just
						// before this call in state 30, so at least one enemy is alive while
						// canAct is true.
						while (units[units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target].hp < 1) {
							units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target = (byte) Painter.random(
									canvas.playScreen.partyCount, canvas.playScreen.unitCount - 1);
						}
					}
				} else {
					// Enemy actors whose party target has fallen get a random party index. This
					// loops until one with hp of at least 1 is drawn.
					while (units[units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target].hp < 1) {
						units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target = (byte) Painter.random(0,
								canvas.playScreen.partyCount - 1);
					}
				}
			}
			// A basic attacker whose next queue entry is itself, and which is a party unit or one
			// of ids 28 to 32, moves straight to the approach point for the new target instead of
			// walking home. Otherwise it returns to homeX, homeY.
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
				if (queueIndex + 1 < actionQueue.size()
						&& ((int[]) actionQueue.elementAt(queueIndex + 1))[0] == ((int[]) actionQueue
								.elementAt(queueIndex))[0]
						&& (((int[]) actionQueue.elementAt(queueIndex + 1))[0] < canvas.playScreen.partyCount
								|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].id == 28
								|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].id == 29
								|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].id == 30
								|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].id == 31
								|| units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].id == 32)) {
					if (units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].command == units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].command
							&& units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].target != units[((int[]) actionQueue
									.elementAt(queueIndex))[0]].target) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachX = units[units[((int[]) actionQueue
								.elementAt(queueIndex + 1))[0]].target].posX
								+ units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].attackOffsetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachY = units[units[((int[]) actionQueue
								.elementAt(queueIndex + 1))[0]].target].posY
								+ units[((int[]) actionQueue.elementAt(queueIndex + 1))[0]].attackOffsetY;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].approachX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].approachY;
					}
				} else {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].homeX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].homeY;
				}
			} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id > 3
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 32
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 22
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 23
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 14
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 15
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 4
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 5
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 28
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 20
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 21
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 30
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 16
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].id != 17) {
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue
						.elementAt(queueIndex))[0]].homeX;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue
						.elementAt(queueIndex))[0]].homeY;
			}
			byte count = canvas.playScreen.partyCount;
			for (int k = 0; k < count; k++) {
				// A fallen party unit with reviveCharge above 0 comes back at full hp and its
				// starting rage, spending 100 reviveCharge. checkBattleEnd counts such a unit as
				// still standing.
				if (units[k].hp < 1 && units[k].reviveCharge > 0) {
					units[k].currentAction = 8;
					units[k].hp = units[k].maxHp;
					units[k].rage = units[k].startRage;
					units[k].reviveCharge -= 100;
				}
			}
			// The finished actor is placed at its home position before the index moves on.
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue
					.elementAt(queueIndex))[0]].homeX;
			units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue
					.elementAt(queueIndex))[0]].homeY;
			queueIndex++;
			while (queueIndex < actionQueue.size()
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].hp < 1) {
				// No increment here: removal shifts the next entry into queueIndex. Queued
				// actors with hp below 1 are dropped until a living one or the end is reached.
				actionQueue.removeElementAt(queueIndex);
			}
			if (queueIndex >= actionQueue.size()) {
				endRound();
				return;
			}
			// A flee entry reached partway through the queue goes to state 38, just as a flee at
			// the front does in endTurn.
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 0) {
				units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].currentAction = 0;
				canvas.pendingState = 38;
				canvas.gameState.reset();
				releaseImages();
				canvas.gameState.fingerImages = null;
				canvas.overlay = new MessageBox(canvas, "<6"
						+ Constants.roleNames[units[((int[]) actionQueue.elementAt(queueIndex))[0]].id]
						+ ">大吼一声,然后试图逃跑", true);
				return;
			}
			// Item turns show their message here too, and itemTaken is cleared so the item can no
			// longer be returned.
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 4) {
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].itemTaken = 0;
				canvas.overlay = new MessageBox(canvas, "爷开始磕药了", true);
				canvas.overlay.autoClose = true;
			}
			// When the same actor acts again: the same command and target replay as action command
			// + 1; the same command with a new target re-approaches (for command 1) and also uses
			// command + 1; anything else starts normally with the command as its action.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] == ((int[]) actionQueue
					.elementAt(queueIndex - 1))[0]) {
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == units[((int[]) actionQueue
						.elementAt(queueIndex - 1))[0]].command
						&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].target == units[((int[]) actionQueue
								.elementAt(queueIndex - 1))[0]].target) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].currentAction = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].command + 1;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].refreshFrame();
					// A party skill restarts its effect from frame 0 so it plays in full again.
					if (((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicPlaying = true;
						resetFrame();
					}
				} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == units[((int[]) actionQueue
						.elementAt(queueIndex - 1))[0]].command
						&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].target != units[((int[]) actionQueue
								.elementAt(queueIndex - 1))[0]].target) {
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachX = units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].posX
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachY = units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].posY
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetY;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].posX = units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].approachX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].posY = units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].approachY;
					}
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].currentAction = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].command + 1;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].refreshFrame();
					if (((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicPlaying = true;
						resetFrame();
					}
				} else {
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachX = units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].posX
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachY = units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].posY
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetY;
					} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachX = units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].posX
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetX;
						units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachY = units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].posY
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetY;
					}
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].currentAction = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].command;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].refreshFrame();
				}
			} else {
				// When a different actor takes over, the previous one goes idle and the new one
				// gets its approach point for command 1 or 3 before it starts.
				units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].currentAction = 0;
				units[((int[]) actionQueue.elementAt(queueIndex - 1))[0]].refreshFrame();
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachX = units[units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].target].posX
							+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachY = units[units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].target].posY
							+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackOffsetY;
				} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachX = units[units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].target].posX
							+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetX;
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].approachY = units[units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].target].posY
							+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].skillOffsetY;
				}
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].currentAction = units[((int[]) actionQueue
						.elementAt(queueIndex))[0]].command;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].refreshFrame();
			}
			// phase 0 draws the enemies over the party while an enemy acts.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] >= canvas.playScreen.partyCount) {
				phase = 0;
			}
		}
	}

	/** 绘制飘字数字：每项为 {单位, 类型, 帧, 数值}。 */
	private void drawFloats(Graphics graphics) {
		// Digit cell sizes by actionKind: kind 0 uses 12×17 digits and kinds 1 to 3 use 9×11.
		byte[][] digitSizes = { { 12, 17 }, { 9, 11 }, { 9, 11 }, { 9, 11 } };
		String[] texts = new String[floatingTexts.size()];
		int[] digits = new int[floatingTexts.size()];
		for (int k = 0; k < floatingTexts.size(); k++) {
			// Each value is drawn one digit at a time, stepping by the cell width, so 147 at kind
			// 0 spans 36 px. All floats use the current actionKind's sheet and path, whatever the
			// kind was when they were added.
			texts[k] = String.valueOf(((int[]) floatingTexts.elementAt(k))[3]);
			for (int n = 0; n < texts[k].length(); n++) {
				digits[k] = Integer.parseInt(texts[k].substring(n, n + 1));
				// Frame -1 marks a finished float, which is not drawn.
				if (((int[]) floatingTexts.elementAt(k))[2] >= 0) {
					// Type 1 is drawn at posX + offset for a party unit and posX - offset - 16 for
					// an enemy. Type 2 is drawn at posX - offset - 20 and posX + offset - 4. Both
					// take the y offset from the same floatOffsets frame.
					if (((int[]) floatingTexts.elementAt(k))[1] == 1) {
						if (((int[]) floatingTexts.elementAt(k))[0] < canvas.playScreen.partyCount) {
							graphics.drawRegion(numberImages[actionKind], digits[k] * digitSizes[actionKind][0], 0,
									digitSizes[actionKind][0], digitSizes[actionKind][1], 0,
									units[((int[]) floatingTexts.elementAt(k))[0]].posX
											+ floatOffsets[numberRowByKind[actionKind]][((int[]) floatingTexts.elementAt(k))[2]][0]
											+ n * digitSizes[actionKind][0],
									units[((int[]) floatingTexts.elementAt(k))[0]].posY
											+ floatOffsets[numberRowByKind[actionKind]][((int[]) floatingTexts.elementAt(k))[2]][1],
									20);
						} else {
							graphics.drawRegion(numberImages[actionKind], digits[k] * digitSizes[actionKind][0], 0,
									digitSizes[actionKind][0], digitSizes[actionKind][1], 0,
									units[((int[]) floatingTexts.elementAt(k))[0]].posX
											- floatOffsets[numberRowByKind[actionKind]][((int[]) floatingTexts.elementAt(k))[2]][0]
											- 4 - 12 + n * digitSizes[actionKind][0],
									units[((int[]) floatingTexts.elementAt(k))[0]].posY
											+ floatOffsets[numberRowByKind[actionKind]][((int[]) floatingTexts.elementAt(k))[2]][1],
									20);
						}
					} else if (((int[]) floatingTexts.elementAt(k))[1] == 2) {
						if (((int[]) floatingTexts.elementAt(k))[0] < canvas.playScreen.partyCount) {
							graphics.drawRegion(numberImages[actionKind], digits[k] * digitSizes[actionKind][0], 0,
									digitSizes[actionKind][0], digitSizes[actionKind][1], 0,
									units[((int[]) floatingTexts.elementAt(k))[0]].posX
											- floatOffsets[numberRowByKind[actionKind]][((int[]) floatingTexts.elementAt(k))[2]][0]
											- 8 - 12 + n * digitSizes[actionKind][0],
									units[((int[]) floatingTexts.elementAt(k))[0]].posY
											+ floatOffsets[numberRowByKind[actionKind]][((int[]) floatingTexts.elementAt(k))[2]][1],
									20);
						} else {
							graphics.drawRegion(numberImages[actionKind], digits[k] * digitSizes[actionKind][0], 0,
									digitSizes[actionKind][0], digitSizes[actionKind][1], 0,
									units[((int[]) floatingTexts.elementAt(k))[0]].posX
											+ floatOffsets[numberRowByKind[actionKind]][((int[]) floatingTexts.elementAt(k))[2]][0]
											- 4 + n * digitSizes[actionKind][0],
									units[((int[]) floatingTexts.elementAt(k))[0]].posY
											+ floatOffsets[numberRowByKind[actionKind]][((int[]) floatingTexts.elementAt(k))[2]][1],
									20);
						}
					}
				}
			}
		}
		byte count = canvas.playScreen.partyCount;
		for (int k = 0; k < count; k++) {
			// Shows numberImages[4] above a party unit while its dodgeTimer runs along
			// floatOffsets[0]. The timer is indexed by id.
			if (dodgeTimer[units[k].id] > -1) {
				graphics.drawImage(numberImages[4], units[k].posX + floatOffsets[0][dodgeTimer[units[k].id]][0],
						units[k].posY + floatOffsets[0][dodgeTimer[units[k].id]][1], 20);
			}
		}
		// Every party unit with a running lifestealTimer shows the same lifestealHeal value.
		String damageText = String.valueOf(lifestealHeal);
		byte count2 = canvas.playScreen.partyCount;
		for (int k = 0; k < count2; k++) {
			if (lifestealTimer[units[k].id] > -1) {
				for (int n = 0; n < damageText.length(); n++) {
					int digit = Integer.parseInt(damageText.substring(n, n + 1));
					graphics.drawRegion(numberImages[1], digit * digitSizes[1][0], 0, digitSizes[1][0],
							digitSizes[1][1], 0,
							units[k].posX + floatOffsets[numberRowByKind[1]][lifestealTimer[units[k].id]][0] + n
									* digitSizes[1][0],
							units[k].posY + floatOffsets[numberRowByKind[1]][lifestealTimer[units[k].id]][1], 20);
				}
			}
		}
	}

	/**
	 * Advances every timer by one frame: each party id's lifestealTimer along floatOffsets[1] (10
	 * frames) and dodgeTimer along floatOffsets[0] (11 frames), plus each float's frame along its
	 * path row. Each one stops at -1 after its last offset.
	 */
	private void tickEffects() {
		byte count = canvas.playScreen.partyCount;
		for (int k = 0; k < count; k++) {
			if (lifestealTimer[units[k].id] > -1
					&& lifestealTimer[units[k].id] != floatOffsets[1].length - 1) {
				lifestealTimer[units[k].id]++;
			} else {
				// An idle timer (-1) also lands here, not only one that reached its last offset.
				// So effectsDone is set on every tick in which any party unit's timer is idle;
				// it is not a one-shot signal.
				lifestealTimer[units[k].id] = -1;
				effectsDone = true;
			}
		}
		byte count2 = canvas.playScreen.partyCount;
		for (int k = 0; k < count2; k++) {
			if (dodgeTimer[units[k].id] > -1 && dodgeTimer[units[k].id] != floatOffsets[0].length - 1) {
				dodgeTimer[units[k].id]++;
			} else {
				dodgeTimer[units[k].id] = -1;
				// dodged for this id is cleared whenever its timer is idle or has finished.
				dodged[units[k].id] = false;
				effectsDone = true;
			}
		}
		for (int k = 0; k < floatingTexts.size(); k++) {
			if (((int[]) floatingTexts.elementAt(k))[2] >= 0
					&& ((int[]) floatingTexts.elementAt(k))[2] != floatOffsets[numberRowByKind[actionKind]].length - 1) {
				((int[]) floatingTexts.elementAt(k))[2]++;
			} else {
				((int[]) floatingTexts.elementAt(k))[2] = -1;
				// A float whose frame is already -1 comes here as well, so effectsDone stays
				// true as long as any finished entry remains in floatingTexts.
				effectsDone = true;
			}
		}
	}

	/** 结算当前行动者的攻击或法术效果。 */
	private void applyPending(int damageType) {
		// Basic attack damage. The actor's stats are read as attack + attackBuff against the
		// target's defense + defenseBuff, so a buff or debuff shifts the difference directly.
		if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 1) {
			int damage;
			// Party command 1 damage: ((atk - def) / damageDivisor * (50 + basicAttackBonus +
			// extraAttackBonus) / 100 + roll) * multiplier / 100 + 100, where atk = attack +
			// attackBuff and def = defense + defenseBuff. For example, 120 vs 40 with
			// damageDivisor 2, basicAttackBonus + extraAttackBonus 50, roll 7 and multiplier 100
			// gives 40 + 7 + 100 = 147. Dividing by damageDivisor first truncates: 81 / 2
			// gives 40.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount) {
				damage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].attack
						+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackBuff - (units[units[((int[]) actionQueue
						.elementAt(queueIndex))[0]].target].defense + units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].defenseBuff))
						/ units[((int[]) actionQueue.elementAt(queueIndex))[0]].damageDivisor
						* (50 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].basicAttackBonus + units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].extraAttackBonus) / 100 + Painter.random(5, 10))
						* damageMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100 + 100;
			} else {
				// Enemy command 1 damage: (atk - def + roll) * multiplier / 100 + playScreen.enemyDamageBonus.
				// For example, 60 - 20 + 8 = 48 at multiplier 150 gives 72 + enemyDamageBonus.
				damage = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].attack
						+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackBuff
						- (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].defense + units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].defenseBuff) + Painter.random(5, 10))
						* damageMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100
						+ canvas.playScreen.enemyDamageBonus;
			}
			// 反伤
			if (((int[]) actionQueue.elementAt(queueIndex))[0] >= canvas.playScreen.partyCount
					&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].reflect > 0) {
				// The reflected part is dealt to the attacker before the main hit. Each gets its
				// own float, and the attacker takes damage * reflect / 100: 200 at reflect 25
				// gives 50.
				addDamage(((int[]) actionQueue.elementAt(queueIndex))[0],
						damage * units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].reflect / 100, damageType);
			}
			// The main hit always goes to the stored target, after any reflected part.
			addDamage(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, damage, damageType);
			// 吸血
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 0
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].lifesteal > 0) {
				// Heals the actor by damage * lifesteal / 100 (147 at lifesteal 20 gives 29),
				// capped at maxHp. If that rounds to 0 or below, a Painter.random(10, 20) amount is used
				// instead.
				lifestealHeal = (short) (damage * units[((int[]) actionQueue.elementAt(queueIndex))[0]].lifesteal / 100);
				if (lifestealHeal <= 0) {
					lifestealHeal = (short) Painter.random(10, 20);
				}
				lifestealTimer[units[((int[]) actionQueue.elementAt(queueIndex))[0]].id] = 0;
				units[((int[]) actionQueue.elementAt(queueIndex))[0]].hp += lifestealHeal;
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].hp > units[((int[]) actionQueue
						.elementAt(queueIndex))[0]].maxHp) {
					units[((int[]) actionQueue.elementAt(queueIndex))[0]].hp = units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].maxHp;
					return;
				}
			}
		} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
			// Party skills. The value used comes from gameState.skillValues, with a row of 28 per
			// id.
			if (((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount) {
				// magicIndex was stored as the skillSlots entry plus one, so id * 28 + magicIndex - 1
				// indexes gameState.skillValues for this skill.
				int tableIndex = units[((int[]) actionQueue.elementAt(queueIndex))[0]].id * 28
						+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1;
				short power = canvas.gameState.skillValues[tableIndex];
				switch (units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType) {
				case 0: {
					int damage;
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 0) {
						// Skill damage: ((atk - def) * power / 100 + roll) * multiplier / 100
						// + 100. For example, 80 difference at power 150 gives 120 + roll + 100 at
						// multiplier 100.
						damage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].attack
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackBuff - (units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].defense + units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].defenseBuff))
								* power / 100 + Painter.random(0, 10))
								* damageMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100 + 100;
					} else {
						// Ids other than 0 use magicAttack + magicAttackBuff against magicDefense
						// + magicDefenseBuff, in the same formula shape.
						damage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff - (units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].magicDefense + units[units[((int[]) actionQueue
								.elementAt(queueIndex))[0]].target].magicDefenseBuff))
								* power / 100 + Painter.random(0, 10))
								* damageMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100 + 100;
					}
					addDamage(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, damage, damageType);
					return;
				}
				// Type 1 from id 0 hits every living enemy, but each hit is computed from the
				// stored target's defense and crit roll and then applied to enemy k. For the skill
				// with magicIndex - 1 == 1, a tenth of each hit, e.g. 23 of 230, goes into
				// bonusCarry.
				case 1: {
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 0) {
						int k = canvas.playScreen.partyCount;
						byte unitCount = canvas.playScreen.unitCount;
						for (; k < unitCount; k++) {
							if (units[k].hp >= 1) {
								int damage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].attack
										+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].attackBuff - (units[units[((int[]) actionQueue
										.elementAt(queueIndex))[0]].target].defense + units[units[((int[]) actionQueue
										.elementAt(queueIndex))[0]].target].defenseBuff))
										* power / 100 + Painter.random(0, 10))
										* damageMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target)
										/ 100 + 100;
								if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 0
										&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 1) {
									bonusCarry += damage / 10;
								}
								addDamage(k, damage, damageType);
							}
						}
						return;
					}
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 3
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 2) {
						// 降低敌方攻击或法攻
						int k = canvas.playScreen.partyCount;
						byte unitCount = canvas.playScreen.unitCount;
						for (; k < unitCount; k++) {
							if (units[k].hp >= 1) {
								// damageType is 1 or 2, set by the hit marker. It decides whether
								// attack or magic attack is lowered.
								if (damageType == 1) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].attack + units[((int[]) actionQueue
											.elementAt(queueIndex))[0]].attackBuff) * power / 100 + Painter.random(0, 10);
									floatingTexts.addElement(new int[] { k, damageType, 0, amount });
									// Applies to every living enemy. attackBuff and magicAttackBuff
									// are overwritten with the negated amount, not reduced, and
									// attackBuffTurns or magicAttackBuffTurns is set to 3 +
									// debuffTurnBonus.
									units[k].attackBuff = (short) (-1 * amount);
									units[k].attackBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].debuffTurnBonus);
								} else if (damageType == 2) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack + units[((int[]) actionQueue
											.elementAt(queueIndex))[0]].magicAttackBuff) * power / 100 + Painter.random(0, 10);
									floatingTexts.addElement(new int[] { k, damageType, 0, amount });
									units[k].magicAttackBuff = (short) (-1 * amount);
									units[k].magicAttackBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].debuffTurnBonus);
								}
							}
						}
						return;
					}
					// Other party type-1 skills use magic attack against the stored target's magic
					// defense for every living enemy, each applied through addDamage.
					int k = canvas.playScreen.partyCount;
					byte unitCount = canvas.playScreen.unitCount;
					for (; k < unitCount; k++) {
						if (units[k].hp >= 1) {
							int damage = ((units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
									+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff - (units[units[((int[]) actionQueue
									.elementAt(queueIndex))[0]].target].magicDefense + units[units[((int[]) actionQueue
									.elementAt(queueIndex))[0]].target].magicDefenseBuff))
									* power / 100 + Painter.random(0, 10))
									* damageMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100
									+ 100;
							if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 0
									&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 1) {
								bonusCarry += damage / 10;
							}
							addDamage(k, damage, damageType);
						}
					}
					return;
				}
				// Type 2 revives the stored target in full, and its float shows maxHp under
				// actionKind 1.
				case 2:
					reviveUnit(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target);
					floatingTexts.addElement(new int[] { units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, 1,
							0, units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].maxHp });
					actionKind = 1;
					return;
				case 3:
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 1
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 1) {
						// 群体治疗
						byte count = canvas.playScreen.partyCount;
						for (int k = 0; k < count; k++) {
							if (units[k].hp >= 1) {
								// Each living member is healed by the same formula plus the stored
								// target's healBonus. Magic 100 at power 120 with roll 6 and
								// healBonus 10 gives 136.
								int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack + units[((int[]) actionQueue
										.elementAt(queueIndex))[0]].magicAttackBuff)
										* power / 100 + Painter.random(5, 10)
										+ units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].healBonus;
								floatingTexts.addElement(new int[] { k, damageType, 0, amount });
								healUnit(k, amount);
							}
						}
						return;
					}
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 2
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 0) {
						// 提升我方攻击或法攻
						byte count = canvas.playScreen.partyCount;
						for (int k = 0; k < count; k++) {
							if (units[k].hp >= 1) {
								if (damageType == 1) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].attack + units[((int[]) actionQueue
											.elementAt(queueIndex))[0]].attackBuff) * power / 100 + Painter.random(0, 10);
									floatingTexts.addElement(new int[] { k, damageType, 0, amount });
									// Overwrites attackBuff or magicAttackBuff on each living party
									// unit, setting attackBuffTurns or magicAttackBuffTurns to 3 +
									// buffTurnBonus. A second cast replaces the earlier amount
									// rather than adding to it.
									units[k].attackBuff = (short) amount;
									units[k].attackBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].buffTurnBonus);
								} else if (damageType == 2) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack + units[((int[]) actionQueue
											.elementAt(queueIndex))[0]].magicAttackBuff) * power / 100 + Painter.random(0, 10);
									floatingTexts.addElement(new int[] { k, damageType, 0, amount });
									units[k].magicAttackBuff = (short) amount;
									units[k].magicAttackBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].buffTurnBonus);
								}
							}
						}
						return;
					}
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 2
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 2) {
						// 提升我方防御或法防
						byte count = canvas.playScreen.partyCount;
						for (int k = 0; k < count; k++) {
							if (units[k].hp >= 1) {
								if (damageType == 1) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].defense + units[((int[]) actionQueue
											.elementAt(queueIndex))[0]].defenseBuff) * power / 100 + Painter.random(0, 10);
									floatingTexts.addElement(new int[] { k, damageType, 0, amount });
									units[k].defenseBuff = (short) amount;
									units[k].defenseBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].buffTurnBonus);
								} else if (damageType == 2) {
									int amount = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicDefense + units[((int[]) actionQueue
											.elementAt(queueIndex))[0]].magicDefenseBuff) * power / 100 + Painter.random(0, 10);
									floatingTexts.addElement(new int[] { k, damageType, 0, amount });
									units[k].magicDefenseBuff = (short) amount;
									units[k].magicDefenseBuffTurns = (short) (3 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].buffTurnBonus);
								}
							}
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			// Enemy type-1 skills hit every living party unit with magic damage plus
			// enemyDamageBonus. Each hit gets its own crit roll from damageMultiplier(k).
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType == 1) {
				byte count = canvas.playScreen.partyCount;
				for (int k = 0; k < count; k++) {
					if (units[k].hp > 0) {
						addDamage(k, (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
								+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff - (units[k].magicDefense + units[k].magicDefenseBuff)
								+ Painter.random(5, 10))
								* damageMultiplier(k) / 100 + canvas.playScreen.enemyDamageBonus, damageType);
					}
				}
				return;
			}
			// Enemy single-target skill: magic attack against the target's magic defense, plus the
			// roll, times the crit percentage, plus enemyDamageBonus.
			int damage = (units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttack
					+ units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicAttackBuff
					- (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].magicDefense + units[units[((int[]) actionQueue
							.elementAt(queueIndex))[0]].target].magicDefenseBuff) + Painter.random(5, 10))
					* damageMultiplier(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target) / 100
					+ canvas.playScreen.enemyDamageBonus;
			addDamage(units[((int[]) actionQueue.elementAt(queueIndex))[0]].target, damage, damageType);
		}
	}

	private void addDamage(int unitIndex, int amount, int damageType) {
		// Any amount of 1 or less, including negative results of the formulas, becomes
		// Painter.random(10, 15), so a hit is never below that range. hp stops at 0.
		if (amount <= 1) {
			amount = Painter.random(10, 15);
		}
		// Each hit queues a float {unit, damageType, frame 0, amount} before hp changes.
		floatingTexts.addElement(new int[] { unitIndex, damageType, 0, amount });
		units[unitIndex].hp -= amount;
		if (units[unitIndex].hp < 0) {
			units[unitIndex].hp = 0;
		}
	}

	/**
	 * Full revive: action 8, fallen cleared, full hp, starting rage. Unlike the revive item, it
	 * also clears buffs as well as statuses.
	 */
	private void reviveUnit(int unitIndex) {
		units[unitIndex].currentAction = 8;
		units[unitIndex].fallen = 0;
		units[unitIndex].hp = units[unitIndex].maxHp;
		units[unitIndex].rage = units[unitIndex].startRage;
		units[unitIndex].clearBuffs();
		units[unitIndex].clearStatuses();
	}

	private void healUnit(int unitIndex, int amount) {
		// hp is capped at maxHp, so 180 + 50 with maxHp 200 gives 200.
		units[unitIndex].hp += amount;
		if (units[unitIndex].hp > units[unitIndex].maxHp) {
			units[unitIndex].hp = units[unitIndex].maxHp;
		}
	}

	/** The party unit of role id (party units stand in list order, not by role). */
	private Unit partyUnit(int id) {
		for (int k = 0; k < canvas.playScreen.partyCount; k++) {
			if (units[k].id == id) {
				return units[k];
			}
		}
		// When no party unit has that id, it falls back to units[id].
		return units[id];
	}

	/**
	 * Indexed by the target's id, not its position. dodged is written on every roll, and
	 * indices at or beyond either array's length just return false.
	 */
	private boolean rollDodge(int id) {
		if (id < units.length && id < dodged.length) {
			// A dodge happens when the 1 to 100 roll is at most dodgeChance, so dodgeChance 25
			// dodges on rolls of 25 or less.
			if (Painter.random(1, 100) <= partyUnit(id).dodgeChance) {
				dodged[id] = true;
				return true;
			}
			dodged[id] = false;
			return false;
		}
		return false;
	}

	private short damageMultiplier(int targetIndex) {
		short chance;
		// Returns a percentage that callers apply as * result / 100: 150 when Painter.random(1, 100) is
		// at or below chance, otherwise 100. Being two or more levels above the target adds
		// 20 to chance.
		if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].level - units[targetIndex].level >= 2) {
			// A level 12 actor with critChance 5 against a level 10 target gets chance 25.
			chance = (short) (20 + units[((int[]) actionQueue.elementAt(queueIndex))[0]].critChance);
		} else {
			chance = (short) units[((int[]) actionQueue.elementAt(queueIndex))[0]].critChance;
		}
		if (Painter.random(1, 100) <= chance) {
			return 150;
		}
		return 100;
	}

	private void applyPoison() {
		byte unitCount = canvas.playScreen.unitCount;
		for (int k = 0; k < unitCount; k++) {
			if (units[k].poisonTurns > 0 && units[k].hp > 0) {
				// Each unit with poisonTurns above 0 and hp above 0 loses a tenth of maxHp, so
				// maxHp 350 loses 35. hp can go below 0 here because addDamage is not used.
				floatingTexts.addElement(new int[] { k, 1, 0, units[k].maxHp / 10 });
				units[k].currentAction = 5;
				units[k].hp -= units[k].maxHp / 10;
			}
		}
		// Poison floats use the kind-0 digit sheet and path.
		actionKind = 0;
	}

	/** 回合结束时为我方存活单位恢复怒气。 */
	private void regainRage() {
		// bonusTable[0][level - 1] is 10 + level, so level 3 of the first learned slot gives 13. A
		// unit with neither slot learned gets 10, and only units whose command was 1 get any bonus.
		byte[][] bonusTable = { { 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 },
				{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 } };
		int hasBonus = 0;
		// hasBonus is 0 or 1 and multiplies leaderRage, so the leader's bonus is added only when
		// unit 0 qualifies.
		if (units[0].id == 2 && units[0].leaderRage > 0) {
			hasBonus = 1;
		}
		byte bonus = 0;
		byte count = canvas.playScreen.partyCount;
		for (int k = 0; k < count; k++) {
			if (units[k].hp > 0) {
				if (units[k].command == 1) {
					if (canvas.gameState.skillLevels[units[k].id * 15 + skillSlots[units[k].id][0]] == 0
							&& canvas.gameState.skillLevels[units[k].id * 15 + skillSlots[units[k].id][1]] == 0) {
						bonus = 10;
					} else if (canvas.gameState.skillLevels[units[k].id * 15 + skillSlots[units[k].id][0]] > 0) {
						bonus = bonusTable[0][canvas.gameState.skillLevels[units[k].id * 15 + skillSlots[units[k].id][0]] - 1];
					} else if (canvas.gameState.skillLevels[units[k].id * 15 + skillSlots[units[k].id][1]] > 0) {
						bonus = bonusTable[1][canvas.gameState.skillLevels[units[k].id * 15 + skillSlots[units[k].id][1]] - 1];
					}
				} else {
					bonus = 0;
				}
				// Gain = Constants.petGrowth entry [3] for the unit's level + bonus + rageBonus, plus
				// unit 0's leaderRage when unit 0 has id 2 and leaderRage above 0. rage is capped
				// at 100.
				floatingTexts.addElement(new int[] {
						k,
						1,
						0,
						Constants.petGrowth[units[k].id][canvas.gameState.levels[8 + units[k].id] - 1][3] + bonus + units[k].rageBonus
								+ units[0].leaderRage * hasBonus });
				units[k].rage += Constants.petGrowth[units[k].id][canvas.gameState.levels[8 + units[k].id] - 1][3] + bonus
						+ units[k].rageBonus + units[0].leaderRage * hasBonus;
				if (units[k].rage > 100) {
					units[k].rage = 100;
				}
			}
			// command is cleared for every party unit, fallen ones included, so no choice carries
			// into the next round.
			units[k].command = 0;
		}
		actionKind = 2;
	}

	/**
	 * Chooses actionKind for a party skill hit. Id 1 with magicIndex - 1 of 1 or 3 uses 1. Id 2
	 * with 0 or 2 and id 3 with 2 use 3. Other party-side skills and every enemy-side skill use 0.
	 * Party basic attacks and all enemy actions also use 0, while a party item (command 4) leaves
	 * actionKind as it was.
	 */
	private void checkUnitAction() {
		if (((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount
				&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].command != 1) {
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].command == 3) {
				if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType != 0
						&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].targetType != 1) {
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 1
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 1
							|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 1
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 3) {
						actionKind = 1;
						return;
					}
					if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 2
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 0
							|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 2
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 2
							|| units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 3
							&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 2) {
						actionKind = 3;
						return;
					}
					actionKind = 0;
					return;
				}
				actionKind = 0;
				return;
			}
		} else {
			actionKind = 0;
		}
	}

	/**
	 * Moves to the next party unit with hp above 0 and resets the menu to fighting at index 0.
	 * Past the last one, the enemies are queued and the round starts.
	 */
	private void advanceToNextUnit() {
		do {
			currentUnit++;
		} while (currentUnit <= canvas.playScreen.partyCount - 1 && units[currentUnit].hp <= 0);
		// Past the last party unit, endTurn runs instead of resetting the menu.
		if (currentUnit > canvas.playScreen.partyCount - 1) {
			endTurn();
			return;
		}
		canvas.pendingState = 21;
		refreshSkillList();
		menuOpen = false;
		canvas.gameState.menuIndex = 0;
		canvas.gameState.battleCursor = 0;
	}

	/** 退还已选择但未使用的道具：0 为全体，1 为当前单位。 */
	private void returnItems(int scope) {
		// Scope 0 returns every pending item and scope 1 only the current unit's. itemTaken is
		// cleared so an item is never returned twice.
		if (scope == 0) {
			byte count = canvas.playScreen.partyCount;
			for (int k = 0; k < count; k++) {
				if (units[k].itemTaken != 0) {
					Painter.addItem(canvas.gameState.lists[0], units[k].item, 1);
					units[k].itemTaken = 0;
				}
			}
			return;
		}
		if (scope == 1 && units[currentUnit].itemTaken != 0) {
			Painter.addItem(canvas.gameState.lists[0], units[currentUnit].item, 1);
			units[currentUnit].itemTaken = 0;
		}
	}

	/** 结算法术附带的异常状态（混乱、中毒、昏迷、沉默）。 */
	private void rollStatusEffects() {
		if (((int[]) actionQueue.elementAt(queueIndex))[0] < canvas.playScreen.partyCount) {
			// Party casters. Id 2 confuses each enemy with magicIndex - 1 == 1 and poisons each
			// with 3, on a passing roll. Id 3 stuns its target with 0, except ids 28 to 32, and
			// silences every enemy outside that set with 1.
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 2
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 1) {
				int k = canvas.playScreen.partyCount;
				byte unitCount = canvas.playScreen.unitCount;
				for (; k < unitCount; k++) {
					// The sum of two Painter.random(0, 50) draws must be below 50 for each enemy to be
					// affected.
					if (Painter.random(0, 50) + Painter.random(0, 50) < 50) {
						// clearStatuses runs first, so a unit holds only its newest status.
						units[k].clearStatuses();
						units[k].confused = 1;
						units[k].confusionTurns = 2;
					}
				}
				return;
			}
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 2
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 3) {
				int k = canvas.playScreen.partyCount;
				byte unitCount = canvas.playScreen.unitCount;
				for (; k < unitCount; k++) {
					if (Painter.random(0, 50) + Painter.random(0, 50) < 50) {
						units[k].clearStatuses();
						units[k].poisonTurns = 2;
					}
				}
				return;
			}
			if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 3
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 0) {
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].id != 28
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].id != 29
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].id != 30
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].id != 31
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].id != 32
						&& Painter.random(0, 50) + Painter.random(0, 50) < 50) {
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatuses();
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].stunned = 1;
					units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].stunTurns = 2;
					return;
				}
			} else if (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id == 3
					&& units[((int[]) actionQueue.elementAt(queueIndex))[0]].magicIndex - 1 == 1) {
				int k = canvas.playScreen.partyCount;
				byte unitCount = canvas.playScreen.unitCount;
				for (; k < unitCount; k++) {
					if (units[k].id != 28 && units[k].id != 29 && units[k].id != 30 && units[k].id != 31
							&& units[k].id != 32 && Painter.random(0, 50) + Painter.random(0, 50) < 50) {
						units[k].clearStatuses();
						units[k].silenced = 1;
						units[k].silenceTurns = 2;
					}
				}
				return;
			}
		} else {
			// Enemy casters, chosen by the caster's id.
			switch (units[((int[]) actionQueue.elementAt(queueIndex))[0]].id) {
			case 7:
			case 9:
			case 26:
			case 27:
			case 29:
				// The status lands only when the target's statusesTaken is 0 or 2 and
				// Painter.random(1, 100) is above statusResist. statusesTaken then goes up by one, so a
				// unit can be hit at most twice this way.
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken != 0
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken != 2
						|| Painter.random(1, 100) <= units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusResist) {
					break;
				}
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatuses();
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].stunned = 1;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].stunTurns = 2;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken++;
				return;
			case 10:
			case 11:
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken != 0
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken != 2
						|| Painter.random(1, 100) <= units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusResist) {
					break;
				}
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatuses();
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].silenced = 1;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].silenceTurns = 2;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken++;
				return;
			case 15:
			case 28: {
				byte count = canvas.playScreen.partyCount;
				for (int k = 0; k < count; k++) {
					// In this group-poison case the status lands when the roll is at or below
					// statusResist, the opposite of the single-target tests.
					if ((units[k].statusesTaken == 0 || units[k].statusesTaken == 2) && Painter.random(1, 100) <= units[k].statusResist) {
						units[k].clearStatuses();
						units[k].poisonTurns = 2;
						units[k].statusesTaken++;
					}
				}
				break;
			}
			case 16:
			case 17: {
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken != 0
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken != 2
						|| Painter.random(1, 100) <= units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusResist) {
					break;
				}
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatuses();
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].poisonTurns = 2;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken++;
				return;
			}
			case 18:
			case 19:
			case 24:
			case 25:
				if (units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken != 0
						&& units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken != 2
						|| Painter.random(1, 100) <= units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusResist) {
					break;
				}
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].clearStatuses();
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].confused = 1;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].confusionTurns = 2;
				units[units[((int[]) actionQueue.elementAt(queueIndex))[0]].target].statusesTaken++;
				return;
			case 30: {
				byte count = canvas.playScreen.partyCount;
				for (int k = 0; k < count; k++) {
					if ((units[k].statusesTaken == 0 || units[k].statusesTaken == 2) && Painter.random(1, 100) <= units[k].statusResist) {
						units[k].clearStatuses();
						units[k].confused = 1;
						units[k].confusionTurns = 2;
						units[k].statusesTaken++;
					}
				}
				// Both loops use the same statusesTaken rule. A unit affected by the first loop has
				// statusesTaken raised, so it can be hit by the second only if statusesTaken went
				// from 2 to 3 (no) or from 0 to 1 (no). The second loop therefore reaches only
				// units the first one missed.
				byte count2 = canvas.playScreen.partyCount;
				for (int k = 0; k < count2; k++) {
					if ((units[k].statusesTaken == 0 || units[k].statusesTaken == 2) && Painter.random(1, 100) <= units[k].statusResist) {
						units[k].clearStatuses();
						units[k].silenced = 1;
						units[k].silenceTurns = 2;
						units[k].statusesTaken++;
					}
				}
				return;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Draws the three label images of the quantity dialog, with the third repeated mirrored at x
	 * 160, and the quantity text at (120, 130).
	 */
	private static void drawBuyDialog(Graphics graphics) {
		graphics.drawImage(canvas.gameState.labelImages[0], 120, Constants.screenHeight / 4, 17);
		graphics.drawImage(canvas.gameState.labelImages[1], 90, Constants.screenHeight / 4 + 32, 17);
		graphics.drawImage(canvas.gameState.labelImages[2], 72, Constants.screenHeight / 4 + 54, 17);
		Painter.drawMirrored(graphics, canvas.gameState.labelImages[2], 160, Constants.screenHeight / 4 + 54, 17);
		graphics.setColor(1464732);
		MessageBox.drawString(graphics, canvas.gameState.buyQuantity + " 个", 120, 130, 17);
	}

	/** 绘制胜利结算时单位的经验条，并逐帧增长经验。 */
	private void drawUnitCard(Graphics graphics, int x, int y, int index) {
		// Four nested rounded rectangles, each 1 to 4 px further in, form the card's border and
		// fill.
		graphics.setColor(926566);
		graphics.fillRoundRect(x, y, Constants.screenWidth - x * 2, 50, 8, 8);
		graphics.setColor(7532799);
		graphics.fillRoundRect(x + 1, y + 1, Constants.screenWidth - (x + 1) * 2, 48, 8, 8);
		graphics.setColor(926566);
		graphics.fillRoundRect(x + 3, y + 3, Constants.screenWidth - (x + 3) * 2, 44, 8, 8);
		graphics.setColor(2781331);
		graphics.fillRoundRect(x + 4, y + 4, Constants.screenWidth - (x + 4) * 2, 42, 8, 8);
		graphics.drawImage(canvas.gameState.labelImages[0], x, y, 20);
		graphics.drawImage(canvas.gameState.labelImages[1], x + 88, y + 10, 20);
		graphics.drawImage(canvas.gameState.battleImages[index], x + 4, y + 47, 36);
		// Levels of two digits start 4 px further left.
		if (units[index].level + levelGains[index] >= 10) {
			Painter.drawNumber(graphics, ImageBank.fontImages[0], 0, String.valueOf(units[index].level + levelGains[index]),
					x + 68 - 4, y + 28, 1);
		} else {
			Painter.drawNumber(graphics, ImageBank.fontImages[0], 0, String.valueOf(units[index].level + levelGains[index]),
					x + 68, y + 28, 1);
		}
		// The shown part climbs toward the total by a tenth of the total per paint, or by 1 when
		// the total is below 10; a total of 150 grows 15 a frame. rewardDataDone is set as soon as
		// any card is full.
		if (expBars[index][0] < expBars[index][1]) {
			expBars[index][0] += expBars[index][1] < 10 ? 1 : expBars[index][1] / 10;
		} else {
			rewardDataDone = true;
		}
		// The first level-up check adds the experience already stored in expAndHp. Later checks
		// count only the bar, because the first level used up the stored part.
		if (levelGains[index] == 0) {
			if (canvas.gameState.expAndHp[units[index].id] + expBars[index][0] >= 2
					* (units[index].level + levelGains[index]) * (units[index].level + levelGains[index]) + 40
					* (units[index].level + levelGains[index]) + 108) {
				levelGains[index]++;
				// The remaining total shrinks by what was shown, and the bar restarts at 0 for the
				// next level.
				expBars[index][1] -= expBars[index][0];
				expBars[index][0] = 0;
			}
		} else if (levelGains[index] > 0
				&& expBars[index][0] >= 2 * (units[index].level + levelGains[index])
						* (units[index].level + levelGains[index]) + 40 * (units[index].level + levelGains[index]) + 108) {
			levelGains[index]++;
			expBars[index][1] -= expBars[index][0];
			expBars[index][0] = 0;
		}
		// The bar's maximum is the threshold for the level currently shown.
		if (levelGains[index] == 0) {
			Painter.drawBar(graphics, x + 88, y + 34, canvas.gameState.expAndHp[units[index].id] + expBars[index][0], 2
					* units[index].level * units[index].level + 40 * units[index].level + 108, 2, 80, 9);
			return;
		}
		if (levelGains[index] > 0) {
			Painter.drawBar(graphics, x + 88, y + 34, expBars[index][0], 2 * (units[index].level + levelGains[index])
					* (units[index].level + levelGains[index]) + 40 * (units[index].level + levelGains[index]) + 108, 2,
					80, 9);
		}
	}

	/** 按敌我等级差计算本场战斗的经验和银两奖励。 */
	private void computeRewards() {
		short expGain = 0;
		short partyLevels = 0;
		short enemyLevels = 0;
		int k = canvas.playScreen.partyCount;
		byte unitCount = canvas.playScreen.unitCount;
		for (; k < unitCount; k++) {
			// Each enemy adds 6L + 84 experience and 15L + 10 money, so a level 5 enemy gives 114
			// and 85.
			expGain += 6 * units[k].level + 84;
			rewardMoney += 15 * units[k].level + 10;
			enemyLevels += units[k].level;
		}
		// A scriptedBattle == 1 battle multiplies both by 4 before money is halved.
		if (canvas.playScreen.scriptedBattle == 1) {
			expGain *= 4;
			rewardMoney *= 4;
		}
		byte count = canvas.playScreen.partyCount;
		for (int n = 0; n < count; n++) {
			// The experience is added to any exp the unit already holds, so the level penalty below
			// applies to the whole of exp.
			units[n].exp += expGain;
			partyLevels += units[n].level;
		}
		// Money is halved after the scripted multiplier: two level 5 enemies give 170, halved to
		// 85.
		rewardMoney /= 2;
		// playScreen.partyCount and playScreen.enemyCount must both be above 0, or these divisions throw.
		short partyAverage = (short) (partyLevels / canvas.playScreen.partyCount);
		short enemyAverage = (short) (enemyLevels / canvas.playScreen.enemyCount);
		byte count2 = canvas.playScreen.partyCount;
		for (int n = 0; n < count2; n++) {
			// Experience penalty by the unit's own level above the enemy average: 1 to 2 levels
			// cut 10%, 3 to 4 cut 30%, and 5 or more cut 70%. 228 exp at 3 levels over loses 68
			// and leaves 160.
			if (units[n].level - enemyAverage >= 1 && units[n].level - enemyAverage <= 2) {
				units[n].exp -= units[n].exp * 10 / 100;
			} else if (units[n].level - enemyAverage >= 3 && units[n].level - enemyAverage <= 4) {
				units[n].exp -= units[n].exp * 30 / 100;
			} else if (units[n].level - enemyAverage >= 5) {
				units[n].exp -= units[n].exp * 70 / 100;
			}
		}
		// Money takes the same cuts, judged by the party's average level rather than each unit's.
		if (partyAverage - enemyAverage >= 1 && partyAverage - enemyAverage <= 2) {
			rewardMoney -= rewardMoney * 10 / 100;
		} else if (partyAverage - enemyAverage >= 3 && partyAverage - enemyAverage <= 4) {
			rewardMoney -= rewardMoney * 30 / 100;
		} else if (partyAverage - enemyAverage >= 5) {
			rewardMoney -= rewardMoney * 70 / 100;
		}
		byte count3 = canvas.playScreen.partyCount;
		for (int n = 0; n < count3; n++) {
			// Each party unit's moneyBonus compounds on the running total: 100 with two units at 10
			// gives 110, then 121.
			rewardMoney += rewardMoney * units[n].moneyBonus / 100;
			// expBonus scales each unit's own experience after the level penalty.
			units[n].exp += units[n].exp * units[n].expBonus / 100;
		}
	}

	/**
	 * Reads the monster data file for id into a bed slot. Painter.readPos is reset to 0 so the
	 * three reads start at the head of the file and take modules, frames and sequences in that
	 * order. The shared bed image is loaded only once.
	 */
	private static void loadBed(int slot, int id) {
		byte[] data = canvas.gameState.readResource("/mon/_" + id + ".data");
		Painter.readPos = 0;
		bedModules[slot] = Painter.readShorts2D(data);
		bedFrames[slot] = Painter.readShorts3D(data);
		bedSeqs[slot] = Painter.readShorts3D(data);
		if (bedImage == null) {
			bedImage = Painter.imageLoader.loadImage("/mon/bed.kng");
		}
	}

	/**
	 * Clears the static bed tables and image, which otherwise keep their values from one battle to
	 * the next.
	 */
	private static void releaseBeds() {
		bedModules = null;
		bedFrames = null;
		bedSeqs = null;
		bedImage = null;
	}

	/** 按阶段决定敌我双方的绘制先后。 */
	private void drawUnits(Graphics graphics) {
		if (phase == 1) {
			byte k = canvas.playScreen.partyCount;
			byte unitCount = canvas.playScreen.unitCount;
			for (; k < unitCount; k++) {
				if (units.length > k && units[k] != null) {
					units[k].drawInBattle(graphics);
				}
			}
		}
		byte count = canvas.playScreen.partyCount;
		for (byte k = 0; k < count; k++) {
			// A party unit's bed is drawn beneath it only when its slot was loaded during
			// initBattle.
			if (bedModules[k] != null && bedFrames[k] != null) {
				units[k].drawBed(graphics, bedImage, bedModules, bedFrames, bedSeqs, k);
			}
			if (units.length > k && units[k] != null) {
				units[k].drawInBattle(graphics);
			}
		}
		if (phase == 0) {
			byte k = canvas.playScreen.partyCount;
			byte unitCount = canvas.playScreen.unitCount;
			for (; k < unitCount; k++) {
				if (units.length > k && units[k] != null) {
					units[k].drawInBattle(graphics);
				}
			}
		}
	}

	/** 生成当前选中技能或道具的说明弹窗。 */
	private void showSkillInfo() {
		if (canvas.gameState.menuIndex == 0) {
			// A negative cursor is clamped to 0 before lists[3] is indexed.
			if (canvas.gameState.battleCursor < 0) {
				canvas.gameState.battleCursor = 0;
			}
			// The basic attack (entry 15 at index 0) uses a fixed text; other entries build theirs
			// from the Constants tables and skillCosts.
			if (((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0] == 15 && canvas.gameState.battleCursor == 0) {
				popup = new MessageBox(canvas, "造成<250%>物理伤害，消耗怒气<30>点", true, 40, 121, Constants.screenWidth - 88, 0);
			} else {
				// The text is built as skillText[id][skill][0], then the value for the learned
				// level times skillValueScale, then skillText[id][skill][1], then the rage cost
				// for the entry's level.
				popup = new MessageBox(canvas,
						Constants.skillText[units[currentUnit].id][((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0]][0]
								+ Constants.skillValues[units[currentUnit].id][((int[]) canvas.gameState.lists[3]
										.elementAt(canvas.gameState.battleCursor))[0]][canvas.gameState.skillLevels[units[currentUnit].id * 15
										+ ((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0]] - 1]
								* Constants.skillValueScale[units[currentUnit].id * 15
										+ ((int[]) canvas.gameState.lists[3].elementAt(canvas.gameState.battleCursor))[0]]
								+ Constants.skillText[units[currentUnit].id][((int[]) canvas.gameState.lists[3]
										.elementAt(canvas.gameState.battleCursor))[0]][1]
								+ "消耗<3"
								+ skillCosts[units[currentUnit].id][((int[]) canvas.gameState.lists[3]
										.elementAt(canvas.gameState.battleCursor))[0]][((int[]) canvas.gameState.lists[3]
										.elementAt(canvas.gameState.battleCursor))[1] - 1] + ">点怒气", true, 40, 121,
						Constants.screenWidth - 88, 0);
			}
		}
		// Item and shop tabs both describe the slot's item from itemDescriptions[0].
		if (canvas.gameState.menuIndex == 1 || canvas.gameState.menuIndex == 2) {
			popup = new MessageBox(canvas, Constants.itemDescriptions[0][itemSlots[canvas.gameState.battleCursor]], true, 40, 121,
					Constants.screenWidth - 88, 0);
		}
	}

	/**
	 * Like advanceToNextUnit, but it rebuilds the skill list at each step and leaves menuIndex and
	 * the cursor as they are. It is used for fallen units and for stunned and confused turns.
	 */
	private void skipToNextUnit() {
		do {
			currentUnit++;
			refreshSkillList();
		} while (currentUnit <= canvas.playScreen.partyCount - 1 && units[currentUnit].hp <= 0);
		if (currentUnit > canvas.playScreen.partyCount - 1) {
			endTurn();
		}
	}

	/**
	 * Info box for the current skill or item, rebuilt by showSkillInfo and painted while the menu
	 * is open.
	 */
	public MessageBox popup;
	/**
	 * Party units come first in combatants order, followed by the enemies. The array is nulled
	 * whenever the battle is left.
	 */
	public Unit[] units;
	public boolean inited = false;
	/**
	 * Position in actionQueue of the entry now acting.
	 */
	public byte queueIndex = 0;
	/**
	 * Party index now choosing. It stays -1 until loadGeniusImages sets it to 0.
	 */
	public byte currentUnit = -1;
	/**
	 * Enemy index under the pointer in state 32.
	 */
	public byte targetIndex = 0;
	/**
	 * Party index under the pointer in states 28 and 33.
	 */
	public byte targetUnit = 0;
	/**
	 * Set for each icon during paint, 1 when affordable, and read straight back.
	 */
	public byte affordable = 0;
	/**
	 * 0 before a combo unit's first strike and 1 after it.
	 */
	public byte comboCount;

	/**
	 * Maps a combatant id to the monster sprite sheet number passed to loadSprite.
	 */
	private static final byte[] sheetIds = { 0, 1, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12,
			13, 13, 14, 14, 15, 15, 16, 17, 18, 19, 20 };

	/**
	 * Background set (0, 1 or 2) for each map index in playScreen.currentMap.
	 */
	private static final byte[] backgroundSet = { 2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0,
			0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Magic sheets and draw states per party index, filled by loadMagicImages and dropped by
	 * releaseImages.
	 */
	private Image[] magicImages;
	private short[][][] magicModules;
	private short[][][][] magicFrames;
	private short[][][][] magicSeqs;
	/**
	 * Per party index: {frame index, ticks left on the frame, transform passed to drawSprite}.
	 */
	private short[][] magicDrawState;
	/**
	 * Static, so it is shared across battles until releaseBeds clears it.
	 */
	public static Image bedImage;
	public static short[][][] bedModules;
	public static short[][][][] bedFrames;
	public static short[][][][] bedSeqs;
	/**
	 * Four or five background images for the map's set, loaded by loadBackground.
	 */
	public Image[] bgImages = null;
	/**
	 * Digit sheets 0 to 3 indexed by actionKind, plus the dodge image at index 4.
	 */
	private Image[] numberImages = null;
	public boolean menuOpen = false;
	public boolean confirmBuy = false;
	/**
	 * Last cursor index for the open tab, from lastMenuIndex.
	 */
	private static byte maxMenuIndex;
	/**
	 * 0 idle, 1 buy quantity picker or defeat choice, 3 back from the shop after a defeat, 10 a
	 * stunned turn, 20 a confused turn.
	 */
	public static byte buyState = 0;

	/**
	 * Maps [id][skill] to the icon column in that unit's genius sheet, 27 px per column.
	 */
	private static final byte[][] skillIconColumns = { { 1, 0, 2, 5, 0, 3, 0, 0, 0, 0, 6, 0, 4, 0, 0, 0 },
			{ 1, 0, 2, 5, 0, 3, 0, 0, 0, 6, 0, 0, 4, 0, 0, 0 }, { 1, 0, 2, 5, 0, 0, 0, 3, 0, 0, 6, 0, 4, 0, 0, 0 },
			{ 1, 0, 2, 5, 0, 0, 3, 0, 0, 6, 0, 4, 0, 0, 0, 0 } };

	/**
	 * For each id: entries 0 and 1 are the alternative basic slots, and the rest are appended to
	 * the skill list when learned.
	 */
	private static final byte[][] skillSlots = { { 3, 10, 0, 2, 5, 12 }, { 3, 9, 0, 2, 5, 12 },
			{ 3, 10, 0, 2, 7, 12 }, { 3, 9, 0, 2, 6, 11 } };

	/**
	 * Indexed [id][skill][level - 1]. The value is the rage cost read by skillCostOf and the menu
	 * checks; empty rows mark skills with no levels.
	 */
	public static final byte[][][] skillCosts = {
			{ { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 }, new byte[0],
					{ 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new byte[0], { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 }, new byte[0], new byte[0], new byte[0],
					new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0],
					{ 30, 32, 34, 36, 38, 40, 42, 44, 46, 48 }, new byte[0], new byte[0],
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 10, 10, 10, 10, 10, 12, 12, 12, 12, 12, 15, 15, 15, 15, 15 }, new byte[0],
					{ 22, 24, 26, 28, 30, 32, 34, 36, 38, 40 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0],
					{ 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35 }, new byte[0], new byte[0],
					new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0], new byte[0], { 50 }, new byte[0],
					new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 }, new byte[0],
					{ 15, 17, 19, 21, 23, 25, 27, 29, 31, 33, 33, 33, 33, 33, 33 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new byte[0], new byte[0], new byte[0],
					{ 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 }, new byte[0], new byte[0],
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0], { 44, 48, 52, 56, 60, 64, 68, 72, 76, 80 },
					new byte[0], new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 }, new byte[0],
					{ 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 34, 34, 34, 34, 34 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new byte[0], new byte[0], { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 }, new byte[0], new byte[0],
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0], { 40, 43, 46, 49, 52, 55, 58, 61, 64, 67 },
					new byte[0], new byte[0], new byte[0], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } } };

	/**
	 * Indexed [id][skillSlots entry]; values 0 to 3 are the target types read by skillTypeOf.
	 */
	private static final byte[][] skillTargetTypes = { { 1, 1, 0, 1 }, { 0, 3, 1, 2 }, { 3, 1, 3, 1 },
			{ 0, 1, 1, 1 } };

	/**
	 * Item ids for the five menu slots. Ids 0, 1 and 3 heal, 4 restores rage and 6 revives, in the
	 * state-30 item handling.
	 */
	private static final byte[] itemSlots = { 0, 1, 3, 4, 6 };
	/**
	 * Prices in the same order as itemSlots and itemNames, indexed by battleCursor.
	 */
	private static final short[] itemPrices = { 200, 800, 5000, 2000, 5000 };

	public String[] itemNames = { " 鸡 酥 ", "滴 滴 味", "帝 购 油", " 蛋 腚 ", "春哥神药" };

	// 每项为 {行动单位}
	public Vector actionQueue = new Vector();
	// 每项为 {单位, 类型, 帧, 数值}
	public Vector floatingTexts = new Vector();
	/**
	 * Draw order flag for drawUnits: 1 while party actions play, 0 while an enemy acts.
	 */
	private static byte phase = 0;
	/**
	 * A tenth of each hit from id 0's area skill, paid into money after the hit.
	 */
	private short bonusCarry = 0;
	/**
	 * 0 to 3. It selects the digit sheet, digit size and float path row.
	 */
	private byte actionKind = 0;

	/**
	 * Kind 0 uses path row 0 and kinds 1 to 3 use row 1, which rises 3 px per frame from y -40.
	 */
	private static final byte[] numberRowByKind = { 0, 1, 1, 1 };

	/**
	 * These arrays are indexed by id, so they cover id values 0 to 3 only.
	 */
	private boolean[] dodged = { false, false, false, false };
	/**
	 * -1 when idle, otherwise the frame along floatOffsets[0] for the dodge image.
	 */
	private byte[] dodgeTimer = { -1, -1, -1, -1 };
	/**
	 * -1 when idle, otherwise the frame along floatOffsets[1] for the lifesteal number.
	 */
	private byte[] lifestealTimer = { -1, -1, -1, -1 };
	/**
	 * The last lifesteal amount, shown for every party unit with a running timer.
	 */
	private short lifestealHeal = 0;
	/**
	 * Set by tickEffects and by item 5, cleared when a hit or item is applied. State 30 needs it
	 * true before it advances the queue.
	 */
	private boolean effectsDone = false;

	/**
	 * Row 0 has 11 frames and row 1 has 10. Each entry is an {x, y} offset from the unit's
	 * position.
	 */
	private static final byte[][][] floatOffsets = {
			{ { -20, -38 }, { -13, -43 }, { -7, -42 }, { -5, -38 }, { 0, -33 }, { 9, -17 }, { 12, -21 },
					{ 14, -24 }, { 16, -24 }, { 19, -21 }, { 21, -18 } },
			{ { -20, -40 }, { -20, -43 }, { -20, -46 }, { -20, -49 }, { -20, -52 }, { -20, -55 }, { -20, -58 },
					{ -20, -61 }, { -20, -64 }, { -20, -67 } } };

	/**
	 * Per party unit: {shown experience, remaining total} for the summary bars.
	 */
	private short[][] expBars;
	/**
	 * Levels gained so far in the summary animation, per party unit.
	 */
	private byte[] levelGains = null;
	/**
	 * Set by drawUnitCard once a bar is full. Fire in state 26 requires it.
	 */
	private boolean rewardDataDone = false;
	/**
	 * Money earned this battle, computed at initBattle step 25 and added in state 23.
	 */
	private short rewardMoney = 0;

	/**
	 * Entries 0 to 5 are party layouts near x 190, and 6 to 11 are enemy layouts between x 34 and
	 * 52.
	 */
	private static final short[][] slotCoords = { { 188, 170 }, { 192, 128 }, { 192, 228 }, { 196, 109 },
			{ 190, 168 }, { 197, 229 }, { 52, 170 }, { 42, 128 }, { 42, 228 }, { 36, 109 }, { 46, 168 },
			{ 34, 229 } };

	/**
	 * Cleared by handleBattleResult when the battle ends, and set true again by initBattle.
	 */
	public boolean canAct;
	/**
	 * Set by checkBattleEnd.
	 */
	public boolean allEnemiesDead;
	/**
	 * Set by checkBattleEnd. A fallen unit with reviveCharge still counts as standing.
	 */
	public boolean allAlliesDead;
}
