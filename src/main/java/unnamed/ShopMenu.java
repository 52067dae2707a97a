/*
 * Runs the in-game paid shop screen (pending state 45). It lists the item groups from menuItems
 * and shows the highlighted item's description in a paged box, and it sells items through a
 * step-by-step purchase state machine. frame() runs tick() for input first, then update() for
 * one-time setup, then advances purchaseState. That path goes from confirm to the PaymentManager
 * call, then to a failure state or a success countdown that ends in applying the reward and
 * saving. Three free gifts are claimed against a running total spent, which is kept in the last
 * ownedCounts slot. restoreState returns the menu position last recorded by saveState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu extends BaseScreen
{
	/**
	 * Rebuilt by rebuildDialog on every menu or cursor change; paint and tick both read its paging
	 * fields to choose between turning a page and confirming.
	 */
	public MessageBox scrollPanel;

	/**
	 * Indexed by item id. tick also compares these exact texts to detect the three free-gift
	 * entries, so editing a name changes which branch runs.
	 */
	public String[] itemNames = {
		"仙宫赠礼", //0
		"财神降临", //1
		"福神降临", //2
		"正版验证", //3
		"死亡复活", //4
		"驾鹤飞行", //5
		"聊表寸心", //6
		"礼尚往来", //7
		"倾情奉献", //8
		"大 财 神", //9
		"小 财 神", //10
		"大 福 神" //11
	};

	/**
	 * Parallel to itemNames by item id; the selected entry becomes the scrollPanel text.
	 */
	public String[] itemDescriptions = {
		"有意想不到的大礼<2免费赠送>，快来看看吧",
		"漫天撒钱，让成仙之路更加轻松",
		"所有队友全部升级，让战斗更加轻松",
		"想知道吕洞宾成仙道路上的种种奇遇吗？共需2元",
		"购买原地复活特殊技能，所有队友立刻复活，同时升一级，并立刻获得5000元，共需2元",
		"想驾鹤游览祖国大好河山吗？只需付费2元，在今后的成仙道路上时时有翩翩白鹤伴随。共需2元？",
		"只要您消费<2满4元>，立刻获得<2五个防暴丸（增加2点物防）和一个老君仙丹（增加1点技能）>。",
		"只要您消费<2满8元>，立刻获得<2十个暴力丸（增加2点物攻）和两个老君仙丹（增加1点技能）>。",
		"只要您消费<2满10元>，立刻获得<2十个老君仙丹（增加1点技能）和最好的暴击戒指（暴击率增加50%）>。",
		"立即获得30000元，共需4元",
		"立即获得5000元，共需2元",
		"所有队友全部升5级(有队友达到等级上限99级后将不能再升级),共2元"
	};

	/**
	 * One row per menuIndex, listing item ids in display order; the row length (1 to 3) picks the
	 * layout row in layoutOffsets.
	 */
	public byte[][] menuItems = {
		{0, 1, 2},
		{3},
		{4},
		{5},
		{6, 7, 8},
		{9, 10},
		{11}
	};

	/**
	 * Submenu to open when fire is pressed on each entry; a negative value means fire goes on to
	 * buying instead. Menu 4's entries are the free gifts, which tick handles before this table is
	 * read.
	 */
	public byte[][] nextMenus = {
		{4, 5, 6},
		{-1},
		{-1},
		{-1},
		{-2, -2, -2},
		{-1, -1},
		{-1}
	};

	/**
	 * Menu to return to when clear is pressed on each entry; -1 leaves the shop. Menus 4 to 6 go
	 * back to menu 0 with the cursor taken from savedParentCursor.
	 */
	public byte[][] cancelMenus = {
		{-1, -1, -1},
		{-1},
		{-1},
		{-1},
		{0, 0, 0},
		{0, 0},
		{0}
	};

	/**
	 * [0] holds text y offsets added to 82, and [1] holds sprite y offsets added to 160; the
	 * second index is the item count minus one. For example, with 2 items the texts sit at 81 and
	 * 111 and the sprites at 145 and 175.
	 */
	public byte[][][] layoutOffsets = {
		{{14}, {-1, 29}, {-16, 14, 44}},
		{{0}, {-15, 15}, {-30, 0, 30}}
	};

	/**
	 * Per item id: [0] is the amount added to the total spent on success, [1] is the number of
	 * messages the item needs, and [2] is the ownedCounts slot that counts messages already sent
	 * when [1] is above 1. All-zero rows are never bought through the purchase call.
	 */
	public byte[][] itemEffects = {
		{0, 0, 0},	// 0
		{0, 0, 0},	// 1
		{0, 0, 0},	// 2
		{2, 1, 3},	// 3
		{2, 1, 4},	// 4
		{2, 1, 5},	// 5
		{0, 0, 0},	// 6
		{0, 0, 0},	// 7
		{0, 0, 0},	// 8
		{2, 2, 9},	// 9
		{2, 1, 10},	// 10
		{2, 1, 11}	// 11
	};

	/**
	 * Cursor of the parent menu when a submenu is opened, put back when clear returns to it.
	 */
	private byte savedParentCursor = 0;
	/**
	 * savedMenu, savedPage and savedCursor hold the caller's menu position from saveState until
	 * restoreState writes it back.
	 */
	private byte savedMenu = 0;
	private byte savedPage = 0;
	private byte savedCursor = 0;

	/**
	 * When 0, update reloads the menu image and leaving the shop calls gameState.reset().
	 */
	public byte fromMenu = 0;
	/**
	 * -1 is idle and 0 means the confirm prompt is up. 1 and 2 each last one frame before the
	 * purchase call. 3 is failure. 4 to 44 count frames of the success message, and 45 applies the
	 * reward and returns to -1.
	 */
	public byte purchaseState = -1;
	/**
	 * Item id being bought; frame picks the reward from it and paint picks the success text.
	 */
	public byte selectedItem = 0;
	/**
	 * One row per free gift, in menu 4's cursor order: [0] is the total spent needed and [1]
	 * becomes 1 once the gift is claimed.
	 */
	public byte[][] purchaseFlags = {
		{4, 0},
		{8, 0},
		{10, 0}
	};

	// the map screen's name for purchaseFlags: the claimed gifts it saves in the "free" record
	public byte[][] freeItems = purchaseFlags;

	/**
	 * 1 from confirmation until the purchase finishes or is cancelled; paint shows results only
	 * while it is 1.
	 */
	private byte smsConfirmed = 0;
	/**
	 * Result of the last purchase call.
	 */
	public boolean purchased = false;

	public ShopMenu(MainCanvas game)
	{
		this.canvas = game;

		// Item 9 is bought with a single message that counts 4 toward the total spent
		itemDescriptions[9] = "立即获得30000元，共需4元";
		itemEffects[9][0] = 4;
		itemEffects[9][1] = 1;
	}

	public final void paint(Graphics g)
	{
		// Without paidUnlock, every menu but 1 is left undrawn, while tick replaces the key with
		// -7 in the same case.
		if (Game.paidUnlock == 0 && canvas.gameState.menuIndex != 1) return;
		// Nothing is drawn until update has loaded images and set transitionPending.
		if (!canvas.transitionPending) return;

		switch (canvas.pendingState)
		{
			case 45:
				g.setColor(7532799);
				g.fillRect(40, 60, Constants.screenWidth - 80, Constants.screenHeight - 120);
				Painter.drawSprite(g, canvas.gameState.battleImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 46, 120, 160, 0);
				g.setColor(2255503);
				g.fillRect(40, 170, Constants.screenWidth - 80, 80);
				Painter.drawSprite(g, canvas.gameState.battleImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 47, 120, 164, 0);

				// The highlighted entry uses sprite frame 34 and colored text, and the others use
				// frame 33 and white text; all are placed by layoutOffsets for this item count.
				int itemCount = this.menuItems[canvas.gameState.menuIndex].length;
				for (int i = 0; i < itemCount; i++)
				{
					if (i == canvas.gameState.cursor)
					{
						Painter.drawSprite(g, canvas.gameState.battleImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 34, 120,
								160 + this.layoutOffsets[1][this.menuItems[canvas.gameState.menuIndex].length - 1][canvas.gameState.cursor], 0);
						Painter.drawText(g, this.itemNames[this.menuItems[canvas.gameState.menuIndex][canvas.gameState.cursor]], 120,
								82 + this.layoutOffsets[0][this.menuItems[canvas.gameState.menuIndex].length - 1][canvas.gameState.cursor], 2109531, 9888512, 1);
					}
					else
					{
						Painter.drawSprite(g, canvas.gameState.battleImages[0], canvas.gameState.menuModules, canvas.gameState.menuFrames, 33, 120,
								160 + this.layoutOffsets[1][this.menuItems[canvas.gameState.menuIndex].length - 1][i], 0);
						g.setColor(16777215);
						MessageBox.drawString(g, this.itemNames[this.menuItems[canvas.gameState.menuIndex][i]], 120,
								82 + this.layoutOffsets[0][this.menuItems[canvas.gameState.menuIndex].length - 1][i], 17);
					}
				}

				this.scrollPanel.drawText(g);

				// States 0 to 2 are the confirm and wait stage, so only failure (3) or the success
				// countdown (4 to 49) draws a result box here.
				if (this.smsConfirmed == 1 && this.purchaseState > -1 && !(this.purchaseState == 0 || this.purchaseState == 1 || this.purchaseState == 2))
				{
					if (this.purchaseState == 3)
					{
						Painter.drawSprite(g, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 4, 120, 130, 0);
						g.setColor(0);
						MessageBox.drawString(g, "信息发送失败！", 120, 118, 17);
					}
					else if (this.purchaseState > 3 && this.purchaseState < 50)
					{
						Painter.drawSprite(g, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 11, 120, 130, 0);
						g.setColor(0);

						// Item 3 gets a second box noting it is not charged again after a new
						// game.
						if (this.selectedItem == 3)
						{
							Painter.drawSprite(g, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 11, 120, 160, 0);
							MessageBox.drawString(g, "新游戏后此项不再付费", 120, 148, 17);
						}
						// Item 4's reward is not followed by saveGame in frame, so its text asks
						// the player to save; other items say saving is under way.
						if (this.selectedItem == 4)
							MessageBox.drawString(g, "购买成功，请及时保存", 120, 118, 17);
						else
							MessageBox.drawString(g, "购买成功，保存中...", 120, 118, 17);
					}
				}

				if (canvas.gameState.uiImage != null)
				{
					// The label reads as a page turn while scrollPanel still has unseen lines,
					// matching how tick treats fire.
					if (scrollPanel != null && this.scrollPanel.topLine < this.scrollPanel.lineCount - this.scrollPanel.visibleLines)
						Painter.drawText(g, "下一页", 15, 269, 2109531, 9888512, 0);
					else
						Painter.drawText(g, "确定", 15, 269, 2109531, 9888512, 0);
					Painter.drawText(g, "返回", 225, 270, 2109531, 9888512, 2);
				}
				break;
		}
	}

	public final void update()
	{
		// Setup runs once per visit: only while this screen is current and transitionPending is
		// still false.
		if (canvas.currentScreen != this) return;
		if (canvas.transitionPending) return;

		canvas.gameState.page = 0;
		canvas.gameState.cursor = 0;

		switch (canvas.pendingState)
		{
			case 45:
				if (this.fromMenu == 0)
				{
					if (canvas.gameState.battleImages == null)
					{
						canvas.gameState.battleImages = new Image[1];
						canvas.gameState.battleImages[0] = Painter.imageLoader.loadImage("/img/ui/menu.kng");
						canvas.gameState.loadImages(1);
					}
					else
					{
						canvas.gameState.battleImages[0] = null;
						canvas.gameState.battleImages[0] = Painter.imageLoader.loadImage("/img/ui/menu.kng");
						canvas.gameState.loadImages(1);
					}
				}
				canvas.gameState.cursor = 0;
				this.rebuildDialog();
				// Setting transitionPending enables paint and tick and stops this setup from
				// repeating.
				canvas.transitionPending = true;
				break;
		}
	}

	public final void tick()
	{
		// While paidUnlock is 0, the pressed key is replaced by code -7 on every menu except 1.
		if (Game.paidUnlock == 0 && canvas.gameState.menuIndex != 1) keyState = -7;
		if (!canvas.transitionPending) return;

		switch (canvas.pendingState)
		{
			case 45:
				if (MainCanvas.isUpKey(keyState))
				{
					if (canvas.overlay.text == null)
					{
						// The post-decrement tests the old cursor, so moving up from 0 wraps to
						// the last entry; with 3 items the cursor goes from 0 to 2.
						if (canvas.gameState.cursor-- == 0)
							canvas.gameState.cursor = (short)(byte)(menuItems[canvas.gameState.menuIndex].length - 1);
						this.rebuildDialog();
					}
				}
				else if (MainCanvas.isDownKey(keyState))
				{
					if (canvas.overlay.text == null)
					{
						// Moving down from the last entry wraps to 0; with 3 items the cursor goes
						// from 2 to 0.
						if (canvas.gameState.cursor++ == menuItems[canvas.gameState.menuIndex].length - 1)
							canvas.gameState.cursor = 0;
						this.rebuildDialog();
					}
				}
				else if (MainCanvas.isFireKey(keyState))
				{
					// Fire dismisses the failure box and clears the confirmation. keyState is set
					// to -100 because the return skips clearKey.
					if (this.purchaseState == 3)
					{
						this.purchaseState = 0;
						this.smsConfirmed = 0;
						keyState = -100;
						canvas.overlay.text = null;
						return;
					}

					// Fire first pages through the description. For example, with 2 visible lines
					// and 5 lines in all, topLine goes 0, 2, 4; at 4 the test 4 < 3 fails and fire
					// acts on the item.
					if (scrollPanel != null && this.scrollPanel.topLine < this.scrollPanel.lineCount - this.scrollPanel.visibleLines)
					{
						this.scrollPanel.topLine += this.scrollPanel.visibleLines;
						this.scrollPanel.currentLine = this.scrollPanel.topLine + this.scrollPanel.visibleLines;
						this.scrollPanel.lineBreakPending = true;
						this.scrollPanel.scrolling = false;
						this.scrollPanel.scrollOffset = 0;
						keyState = -100;
						return;
					}

					String branchA = this.itemNames[this.menuItems[canvas.gameState.menuIndex][canvas.gameState.cursor]];
					// The three free gifts are picked out by their name text; every other item
					// goes down the paid path.
					if (!branchA.equals("聊表寸心") && !branchA.equals("礼尚往来") && !branchA.equals("倾情奉献"))
					{
						// Key -6 while the confirm prompt is up starts the purchase; frame then
						// moves purchaseState from 1 onward.
						if (keyState == -6 && this.smsConfirmed == 1 && this.purchaseState == 0)
						{
							this.purchaseState = 1;
							canvas.overlay.text = null;
							break;
						}

						if (this.smsConfirmed == 0)
						{
							// A ready popup is only closed by this press.
							if (canvas.overlay.text != null && Painter.popupReady)
							{
								canvas.overlay.text = null;
								break;
							}

							if (this.nextMenus[canvas.gameState.menuIndex][canvas.gameState.cursor] >= 0)
							{
								canvas.gameState.menuIndex = this.nextMenus[canvas.gameState.menuIndex][canvas.gameState.cursor];
								savedParentCursor = (byte) canvas.gameState.cursor;
								canvas.gameState.cursor = 0;
								this.rebuildDialog();
								break;
							}

							// On menu 6 (the +5 levels item), buying is refused if any level is
							// already 99 or more.
							int length = canvas.gameState.levels.length;
							for (int i = 0; i < length; i++)
								if (canvas.gameState.levels[i] >= 99 && canvas.gameState.menuIndex == 6)
								{
									canvas.overlay = new MessageBox(canvas, "您已到达等级上限，无法再继续升级", true);
									return;
								}

							this.selectedItem = this.menuItems[canvas.gameState.menuIndex][canvas.gameState.cursor];
							// A multi-message item with some messages already sent asks for the
							// rest. For example, if it needs 3 and 1 was sent, the prompt says 2
							// more.
							if (this.itemEffects[this.selectedItem][1] > 1 && canvas.gameState.ownedCounts[this.itemEffects[this.selectedItem][2]] != 0)
							{
								this.smsConfirmed = 1;
								this.purchaseState = 0;
								canvas.overlay = new MessageBox(canvas,
										new StringBuffer()
											.append("购买此项，还需发送")
											.append(this.itemEffects[this.selectedItem][1] - canvas.gameState.ownedCounts[this.itemEffects[this.selectedItem][2]])
											.append("条短信。确认发送短信吗？")
											.toString(),
										true, 5);
								canvas.overlay.setVisibleLines(2);
							}
							else if (keyState == -6)
							{
								// Otherwise key -6 skips the prompt and goes straight to state 1.
								this.smsConfirmed = 1;
								this.purchaseState = 0;
								this.purchaseState = 1;
								canvas.overlay.text = null;
							}
						}
					}
					else
					{
						// Free gifts: purchaseFlags is indexed by the cursor, and the thresholds
						// 4, 8 and 10 are compared with the total spent. With 8 spent, the first
						// two gifts can be claimed and the third cannot.
						if (canvas.gameState.menuIndex < 0) return;

						StringBuffer buf;
						if (this.purchaseFlags[canvas.gameState.cursor][1] != 0)
						{
							buf = new StringBuffer().append("已经领取过").append(branchA);
							branchA = buf.toString();
						}
						else if (this.purchaseFlags[canvas.gameState.cursor][0] <= canvas.gameState.ownedCounts[canvas.gameState.ownedCounts.length - 1])
						{
							if (branchA.equals("聊表寸心"))
							{
								Painter.addItem(canvas.gameState.lists[0], 8, 5);
								Painter.addItem(canvas.gameState.lists[0], 11, 1);
								this.purchaseFlags[canvas.gameState.cursor][1] = 1;
								branchA = new StringBuffer().append("获得").append(branchA).append("奖励").toString();
							}
							else if (branchA.equals("礼尚往来"))
							{
								Painter.addItem(canvas.gameState.lists[0], 7, 10);
								Painter.addItem(canvas.gameState.lists[0], 11, 2);
								this.purchaseFlags[canvas.gameState.cursor][1] = 1;
								branchA = new StringBuffer().append("获得").append(branchA).append("奖励").toString();
							}
							else if (branchA.equals("倾情奉献"))
							{
								Painter.addItem(canvas.gameState.lists[2], 34, 1);
								Painter.addItem(canvas.gameState.lists[0], 11, 10);
								this.purchaseFlags[canvas.gameState.cursor][1] = 1;
								branchA = new StringBuffer().append("获得").append(branchA).append("奖励").toString();
							}
						}
						else
						{
							buf = new StringBuffer().append("还不够领取").append(branchA);
							branchA = buf.toString();
						}

						// The result popup closes itself. keyReleased is fed the key before
						// returning, which skips clearKey.
						canvas.overlay = new MessageBox(canvas, branchA, true);
						canvas.overlay.autoClose = true;
						canvas.keyReleased(keyState);
						return;
					}
				}
				else if (MainCanvas.isClearKey(keyState))
				{
					// Clear backs out in stages: it dismisses a failure, then cancels a pending
					// confirm, and only with no popup open does it change menus or leave.
					if (this.purchaseState == 3)
					{
						this.purchaseState = 0;
						this.smsConfirmed = 0;
						canvas.overlay.text = null;
					}
					else if (this.smsConfirmed == 1 && this.purchaseState == 0)
					{
						this.smsConfirmed = 0;
						canvas.overlay.text = null;
					}
					else if (this.smsConfirmed == 0 && canvas.overlay.text == null)
					{
						if (this.cancelMenus[canvas.gameState.menuIndex][canvas.gameState.cursor] != -1)
						{
							canvas.gameState.menuIndex = this.cancelMenus[canvas.gameState.menuIndex][canvas.gameState.cursor];
							canvas.gameState.cursor = savedParentCursor;
							this.rebuildDialog();
						}
						else
						{
							// Leaving the shop returns to returnState and puts back the position
							// recorded by saveState.
							canvas.changeState(canvas.gameState.returnState);
							this.restoreState();
							if (this.fromMenu == 0) canvas.gameState.reset();

							// Without paidUnlock, leaving shows a "shop not open" popup and sets
							// playScreen.state to 6, unless the current description is item 3's or
							// item 4's.
							if (Game.paidUnlock == 0 && ((canvas.overlay == null || canvas.overlay.text == null)
									&& !this.scrollPanel.text.startsWith("想知道")
									&& !this.scrollPanel.text.startsWith("购买原")))
							{
								canvas.overlay = new MessageBox(canvas, "短信商店未开启", true);
								canvas.overlay.autoClose = true;
								canvas.playScreen.state = 6;
							}
						}
					}
				}
				break;

		}
		clearKey();
	}

	public final void frame()
	{
		// Input is handled before setup and before the purchase state machine advances, all in the
		// same frame.
		this.tick();
		this.update();

		if (canvas.transitionPending)
		{
			switch (canvas.pendingState)
			{
				case 45:
					if (this.purchaseState == 1)
					{
						this.purchaseState = 2;
					}
					else if (this.purchaseState == 2)
					{
						// The purchase runs on the frame after state 1 became 2, and its result
						// picks success (4) or failure (3).
						this.purchased = PaymentManager.getInstance(canvas).purchase(selectedItem);
						if (this.purchased)
						{
							this.purchaseState = 4;
						}
						else
						{
							this.purchaseState = 3;
						}
						if (this.purchaseState == 4)
						{
							// The total spent is a byte and is pinned at 127 if it wraps; for
							// example, 125 + 4 wraps to -127 and is stored as 127.
							canvas.gameState.ownedCounts[canvas.gameState.ownedCounts.length - 1] += this.itemEffects[this.selectedItem][0];
							if (canvas.gameState.ownedCounts[canvas.gameState.ownedCounts.length - 1] < 0) canvas.gameState.ownedCounts[canvas.gameState.ownedCounts.length - 1] = 127;
							// For multi-message items, each success adds one to the sent count.
							// Until the count reaches the target, state drops back to 0 with a new
							// prompt; once it does, the count is reset. The counts are saved
							// either way.
							if (this.itemEffects[this.selectedItem][1] > 1)
							{
								if (++canvas.gameState.ownedCounts[this.itemEffects[this.selectedItem][2]] != this.itemEffects[this.selectedItem][1])
								{
									this.purchaseState = 0;
									canvas.overlay = new MessageBox(canvas,
											new StringBuffer()
												.append("您已发送")
												.append(canvas.gameState.ownedCounts[this.itemEffects[this.selectedItem][2]])
												.append("条短信。购买此项，还需发送")
												.append(this.itemEffects[this.selectedItem][1] - canvas.gameState.ownedCounts[this.itemEffects[this.selectedItem][2]])
												.append("条短信。确认发送短信吗？")
												.toString(),
											true, 5);
									canvas.overlay.setVisibleLines(2);
								}
								else
								{
									canvas.gameState.ownedCounts[this.itemEffects[this.selectedItem][2]] = 0;
								}
								canvas.playScreen.saveSmsData();
							}
						}
					}

					// Success states count up once per frame, so the success text shows for about
					// 41 frames before the reward at 45.
					if (this.purchaseState > 3 && this.purchaseState < 50) this.purchaseState++;
					if (this.purchaseState == 45)
					{
						switch (this.selectedItem)
						{
							case 3: // 正版验证
								// Item 3 turns on paidUnlock and a flag bit, patches one saved
								// position, leaves the shop and resets gameState.
								Game.paidUnlock = 1;
								canvas.playScreen.unlockFlags[5] = (byte) (canvas.playScreen.unlockFlags[5] | 0x10);
								if (canvas.playScreen.script.savedPositions[9] != null)
								{
									canvas.playScreen.script.savedPositions[9][10] = 24224;
								}
								canvas.playScreen.state = 0;
								this.purchaseState = -1;
								this.smsConfirmed = 0;
								canvas.changeState(canvas.gameState.returnState);
								this.restoreState();
								canvas.gameState.reset();
								break;
							case 9:
								canvas.gameState.money += 30000;
								break;
							case 10:
								canvas.gameState.money += 5000;
								break;
							case 4:
								// Item 4 revives in battle: it clears the battle queues, switches
								// to state 21, reloads the battle image, and restores each party
								// unit's hp and rage.
								canvas.battleScreen.actionQueue.removeAllElements();
								canvas.battleScreen.floatingTexts.removeAllElements();
								canvas.battleScreen.canAct = true;
								canvas.battleScreen.queueIndex = 0;
								canvas.battleScreen.currentUnit = 0;
								canvas.changeState(21);
								canvas.transitionPending = true;
								canvas.gameState.battleImages[0] = Painter.imageLoader.loadImage("/war/0.kng");
								canvas.gameState.loadImages(0);
								canvas.gameState.menuIndex = 0;
								canvas.gameState.cursor = 0;
								canvas.gameState.stepCounter = 0;
								canvas.overlay.text = null;
								canvas.battleScreen.menuOpen = false;
								byte partySize = canvas.playScreen.partyCount;
								for (int i = 0; i < partySize; i++)
								{
									canvas.battleScreen.units[i].currentAction = 8;
									canvas.battleScreen.units[i].refreshFrame();
									canvas.battleScreen.units[i].hp = canvas.battleScreen.units[i].maxHp;
									canvas.battleScreen.units[i].rage = canvas.battleScreen.units[i].startRage;
									canvas.battleScreen.units[i].exp = 0;
									canvas.battleScreen.units[i].clearBuffs();
									canvas.battleScreen.units[i].clearStatuses();
									canvas.battleScreen.units[i].fallen = 0;
									canvas.battleScreen.units[i].actionDone = false;
								}
								BattleScreen.buyState = 0;
								((BattleScreen) canvas.currentScreen).currentUnit = 0;
								// After the revive, the battle continues in pending state 31. The
								// party gets 5000 money, and each unit below level 99 gains one
								// level and one skill point.
								canvas.pendingState = 31;
								((BattleScreen) canvas.currentScreen).menuOpen = false;
								canvas.gameState.money += 5000;
								for (int i = 0; i < canvas.playScreen.partyCount; i++)
								{
									// Levels are mirrored at id and id+4; the byte copies are
									// pinned at 127 if they wrap.
									// A unit at the cap (99) gains nothing.
									if (canvas.gameState.levels[canvas.battleScreen.units[i].id] >= 99) continue;
									canvas.gameState.levels[canvas.battleScreen.units[i].id]++;
									canvas.gameState.levels[canvas.battleScreen.units[i].id + 4]++;
									canvas.gameState.skillPoints[canvas.battleScreen.units[i].id]++;
									canvas.gameState.skillPoints[canvas.battleScreen.units[i].id + 4]++;
									if (canvas.gameState.skillPoints[canvas.battleScreen.units[i].id] < 0)
									{
										canvas.gameState.skillPoints[canvas.battleScreen.units[i].id] = 127;
										canvas.gameState.skillPoints[canvas.battleScreen.units[i].id + 4] = 127;
									}
									canvas.battleScreen.units[i].level = canvas.gameState.levels[canvas.battleScreen.units[i].id];
								}
								System.gc();
								break;
							case 11:
								// Item 11 covers the first quarter of levels. Each entry gains 5
								// levels capped at 99 (97 becomes 99), and 5 skill points pinned
								// at 127, with both copied to the mirror at i+4.
								for (int i = 0; i < canvas.gameState.levels.length / 4; i++)
								{
									canvas.gameState.levels[i] += 5;
									canvas.gameState.skillPoints[i] += 5;
									canvas.gameState.skillPoints[i + 4] += 5;
									if (canvas.gameState.skillPoints[i] < 0)
									{
										canvas.gameState.skillPoints[i] = 127;
										canvas.gameState.skillPoints[i + 4] = 127;
									}
									if (canvas.gameState.levels[i] > 99) canvas.gameState.levels[i] = 99;
									canvas.gameState.levels[i + 4] = canvas.gameState.levels[i];
								}

								int length = canvas.playScreen.actors.length;
								for (int i = 0; i < length; i++)
								{
									// Each actor's old stats are recorded for the level-up popup
									// (popupMode 10) before its level rises and applyEquipment
									// recomputes it.
									canvas.playScreen.levelUpList[i] = canvas.playScreen.actors[i].id;
									canvas.playScreen.oldStats[i][0] = canvas.playScreen.actors[i].maxHp;
									canvas.playScreen.oldStats[i][1] = canvas.playScreen.actors[i].attack;
									canvas.playScreen.oldStats[i][2] = canvas.playScreen.actors[i].defense;
									canvas.playScreen.oldStats[i][3] = canvas.playScreen.actors[i].magicAttack;
									canvas.playScreen.oldStats[i][4] = canvas.playScreen.actors[i].magicDefense;
									canvas.playScreen.oldStats[i][5] = canvas.playScreen.actors[i].level;
									canvas.playScreen.popupMode = 10;
									canvas.playScreen.actors[i].level += 5;
									if (canvas.playScreen.actors[i].level > 99) canvas.playScreen.actors[i].level = 99;
									canvas.playScreen.actors[i].applyEquipment(canvas.gameState.statGrowth, canvas.gameState.expAndHp, canvas.gameState.equipSlots);
								}
								break;
						}
						// Message counts are always saved, and the full game is saved for every
						// item except 4; then the shop returns to idle.
						canvas.playScreen.saveSmsData();
						if (this.selectedItem != 4)
							canvas.playScreen.saveGame();
						this.purchaseState = -1;
						this.smsConfirmed = 0;
					}
					break;
			}
		}

		// Music resumes once the pending state has moved away from the shop.
		if (canvas.pendingState != 45)
			canvas.sound.play(canvas.sound.currentTrack);
	}

	public final void saveState()
	{
		// Records the current menu position for restoreState, which tick and the item 3 reward
		// call when leaving.
		this.savedMenu = (byte) canvas.gameState.menuIndex;
		this.savedPage = (byte) canvas.gameState.page;
		this.savedCursor = (byte) canvas.gameState.cursor;
	}

	private void restoreState()
	{
		canvas.gameState.menuIndex = this.savedMenu;
		canvas.gameState.page = this.savedPage;
		canvas.gameState.cursor = this.savedCursor;
	}

	private void rebuildDialog()
	{
		// A fresh box resets the description's paging, so each item's text starts at its first
		// page.
		this.scrollPanel = new MessageBox(canvas, this.itemDescriptions[this.menuItems[canvas.gameState.menuIndex][canvas.gameState.cursor]], true, 32, 156, Constants.screenWidth - 64, 0);
	}
}
