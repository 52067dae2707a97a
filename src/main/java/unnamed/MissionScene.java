/*
 * Shows either the current story mission or the list of side tasks, depending on whether
 * canvas.pendingState is 43 or 44. On each frame, frame calls tick and then update. While
 * canvas.transitionPending is false, update does its setup once: it resets the selection, loads
 * the images and builds the dialog, then sets the flag. Until that flag is set, paint and tick do
 * nothing. After that, tick handles keys, moves a selection through lists[5] shown three rows at a
 * time from topIndex, and rebuilds dialog whenever the shown text changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mission screen with two pages chosen by canvas.pendingState: 43 shows the current story mission
 * and 44 lists side tasks from lists[5]. Left or right toggles between them.
 */
public final class MissionScene extends BaseScreen {
	/**
	 * Holds the description text below the title or list. It is replaced by showIntroDialog or
	 * showTaskDialog whenever the page or selection changes, and paint draws it.
	 */
	public MessageBox dialog;
   /**
    * Chooses the exit path in tick: 0 goes to state 8, anything else goes to state 11. A value of
    * 1 also makes update reload the menu image before drawing.
    */
   public byte stage;

   // Story and task text data
   public static final String[][] storyTexts = new String[][]{
   	   {"", ""},
	   {"前往后山",
	   	   "从杏花村<2西面>出去，到<2后山>砍柴"},
	   {"砍柴", "到枯树前，<2按5键>砍下柴火"},
	   {"回家", "柴已经砍好，快<2回家>吧"},
	   {"警讯", "韩湘子赶来说自己的家着火了，快回去看看吧"},
	   {"法宝升级", "听从太上老君的指挥，<2穿过试炼地地图>，法宝升级后，就<2去花家>吧"},
	   {"无能村长", "欺软怕硬的村长不肯主持公道，看来只能靠自己<2去找花无能>了"},
	   {"收拾残局", "<2离开花无能家>，考虑今后该怎么办"},
	   {"踏上征程", "为了赚到足够的钱重建家园，吕洞宾和韩湘子一起<2向杏花县进发>了"},
	   {"逃出火坑", "没想到刚到杏花县就被关了起来，赶快想办法<2逃出去>吧"},
	   {"追寻如仙", "如仙姑娘自己跑到了<2杏花县西的山洞>，快去追上她吧"},
	   {"进洞寻宝", "何仙姑加入了队伍，前往<2山洞深处>寻找夜明珠吧"},
	   {"前往菊花楼", "如花楼刚有了点起色，权无法就又来捣乱，去<2杏花县南的菊花楼>去教训一下他吧"},
	   {"教训权无法", "在菊花楼前帮助了奇怪的要饭人，接下来就到<2菊花楼里>看看权无法在做什么吧"},
	   {"前往小瓜村", "小瓜村出现了可疑的情况，跟何仙姑一起去小瓜村查看一下吧"},
	   {"到达小瓜村", "小瓜村被银矿山排放的毒水污染，村长希望吕洞宾能去<2村子西南的矿山>调查一下"},
	   {"如仙的礼物", "拿到了何仙姑小时候留下来的物品，可以向<2小瓜村西南的银矿山>前进了"},
	   {"探探风声", "听到路人的警告，吕洞宾决定自己孤身一人<2前往矿山内>探听一下消息"},
	   {"逃出牢笼", "吕洞宾在韩湘子和铁拐李的帮助下逃了出来，到<2矿山门口>去找银无命算账"},
	   {"返回县城", "帮助小瓜村解决了问题，悄悄<2返回杏花县城>吧"},
	   {"展览大会", "杏花县竟发现了曹操墓！去<2县城里>参观一下出土文物的展览吧"},
	   {"前往曹操墓", "灾情严重，赶快<2到杏花县东南的古墓>去找县官权无天"},
	   {"滥支冒用", "权无天把朝廷救灾的钱办了曹操墓的展览，快<2到古墓里>去找他问个究竟吧"},
	   {"东海扬波", "与太上老君对话，<2去蓬莱>追赶马上要成仙的权无天吧"},
	   {"房子的复仇", "没想到花无能也来到了蓬莱，打败他花了不少时间，<2前面>还会有谁挡路呢？"},
	   {"如花的复仇", "又遇到了权无法，看来这个贪官把他的七大姑八大姨都带来了,接下来......"},
	   {"小瓜的复仇", "打败了银无命，<2南天门>已经近在眼前了"},
	   {"蓬莱逍遥游", "恭喜您<2通关整个游戏>，请期待我们的后续作品"},
   };
   /**
    * Indexed by the task id stored in element 0 of each lists[5] entry, so ids must stay below
    * 20. Each row is a title then a description.
    */
   public static final String[][] taskTexts = new String[][]{
	   {"失踪惊魂", "村里的雷大叔一家三口都失踪了，赶快去<2村外>找找他们吧"},
	   {"成名之路", "在<2去杏花县的路上>，帮村里的小凤仙妹妹找到<2缺祖德>，询问成名之路"},
	   {"反恐需要", "跟随好事者一起去城门边"},
	   {"相亲感言", "帮大妈进<2旁边的屋子>看看她女儿的相亲怎么样了"},
	   {"疑难杂症", "到<2道具店>里看看是怎么医治听力不好的病人的"},
	   {"不许涨价", "去<2杏花县西>找卖牛肉面的白大爷，问问他为什么不进城来卖牛肉面了"},
	   {"还在吗？", "帮门卫问问奇怪的老大爷为什么总来纠缠不休"},
	   {"青天大老爷", "陪老人一同回杏花县里讨个公道"},
	   {"小贩的感慨", "小女孩的母亲去买菜了，半天还没有回来，帮她到<2前面>的路上去看一下吧"},
	   {"无公害爆炸", "为了找到银矿山爆炸污染水源的证据，需要到矿山内找到他们使用的<2炸药>"},

	   {"素质不高", "进<2旁边的屋子里>查看“被逼疯”的老奶奶"},
	   {"遗言", "到<2旁边的屋子里>慰问病重的老爷爷"},
	   {"灾民的荣誉", "<2过去>慰问并帮助正在哭泣的大嫂"},

	   {"帮倒忙", "遇到一个奇怪的偷包子贼，<2以后注意打听他的消息吧>。"},
	   {"衙门告状", "到了县城之后，帮大婶<2到杏花县南的衙门递交状纸吧>。"},
	   {"肉包子", "拿了掌柜的钱，<2出如花楼>去买做包子的材料吧。"},
	   {"父女寻药", "帮小妹妹去<2杏花县西北采人参>"},
	   {"保卫瓜田", "准备好了之后，<2跟小瓜村长对话>,参加保卫瓜田的战斗"},
	   {"寻药的结局", "快<2回杏花县北>把人参交给小妹妹吧。"},
	   {"卖药的结局", "<2回杏花县北>向小妹妹回复吧。"},
   };

   public MissionScene(MainCanvas gameCanvas) {
      canvas = gameCanvas;
      stage = 0;
   }
   /**
    * Returns early until update has loaded missionImages and built dialog, because both are used
    * below.
    */
   public final void paint(Graphics g) {
	   if(!canvas.transitionPending){
		   return;
		}
      switch (canvas.pendingState) {
         case 43: // story mission page
            g.setColor(0x72F0FF);
            g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
            Painter.drawSprite(g, canvas.gameState.menuImages[0], 
            		canvas.gameState.menuModules, canvas.gameState.menuFrames, 0, 120, 
                    160, 0);
            g.setColor(0x226A8F);
            // The panel starts at y 110 here and at 132 on the task page, matching the dialog y of
            // 100 and 135.
            g.fillRect(30, 110, Constants.screenWidth - 60, 156);
            Painter.drawSprite(g, canvas.gameState.menuImages[0], 
            		canvas.gameState.menuModules, canvas.gameState.menuFrames, 18, 120, 
                    160, 0);
            g.drawImage(canvas.gameState.missionImages[0], 120, 31, 
                    Graphics.HCENTER|Graphics.TOP);
            // Title of the current story step, looked up in storyTexts by storyIndex.
            Painter.drawText(g, storyTexts[canvas.gameState.storyIndex][0], 120, 64, 0x20305B, 0x96E300, 
                    Graphics.HCENTER);
            dialog.drawText(g);
            break;
         case 44: // side task page
            g.setColor(0x72F0FF);
            g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
            Painter.drawSprite(g, canvas.gameState.menuImages[0], 
            		canvas.gameState.menuModules, canvas.gameState.menuFrames, 0, 120, 
                    160, 0);
            g.setColor(0x226A8F);
            g.fillRect(30, 132, Constants.screenWidth - 60, 134);
            Painter.drawSprite(g, canvas.gameState.menuImages[0], 
            		canvas.gameState.menuModules, canvas.gameState.menuFrames, 40, 120, 
                    160, 0);
            g.drawImage(canvas.gameState.missionImages[1], 120, 31, 
                    Graphics.HCENTER|Graphics.TOP);

            // At most three rows are drawn, starting at topIndex, at y 60, 80 and 100. For
            // example, with topIndex 2 and four tasks, rows 2 and 3 are drawn at y 60 and 80.
            if (canvas.gameState.lists[5].size() > 0) {
               int i = (byte)canvas.gameState.topIndex;
               while (i < canvas.gameState.topIndex + 3 && i < canvas.gameState.lists[5].size()) {
                  byte taskId = (byte)((int[])canvas.gameState.lists[5].elementAt(i))[0];
                  // A state above 1 counts as completed. Such rows get the "(已完成)" suffix and grey
                  // colours.
                  byte state = (byte)((int[])canvas.gameState.lists[5].elementAt(i))[1];

                  // The selected row uses Painter.drawText with the highlight colours, while the
                  // other rows use plain MessageBox.drawString.
                  if (i == canvas.gameState.selectedIndex) {
                     if (state > 1) {
                        Painter.drawText(g, 
                        		taskTexts[taskId][0] + "(已完成)", 
                        		120, 
                        		60 + (i - canvas.gameState.topIndex) * 20, 
                        		0xC7C7C7, 
                        		0x777777, 
                                Graphics.HCENTER);
                     } else {
                        Painter.drawText(g, taskTexts[taskId][0], 120, 60 + (i - canvas.gameState.topIndex) * 20, 0x20305B, 0x96E300, 
                               Graphics.HCENTER);
                     }
                  } else if (state > 1) {
                     g.setColor(0xC7C7C7);
                     MessageBox.drawString(g, 
                     		taskTexts[taskId][0] + "(已完成)", 
                     		120, 
                     		60 + (i - canvas.gameState.topIndex) * 20, 
                     		Graphics.HCENTER | Graphics.TOP);
                  } else {
                     g.setColor(0);
                     MessageBox.drawString(g, taskTexts[taskId][0], 
                     		120, 
                     		60 + (i - canvas.gameState.topIndex) * 20, 
                     		Graphics.HCENTER | Graphics.TOP);
                  }

                  ++i;
               }

               // The description box is drawn only when tasks exist. With an empty list, a fixed
               // notice is drawn at y 180 instead.
               dialog.drawText(g);
            } else {
               g.setColor(0);
               MessageBox.drawString(g, "没有接到任何分支任务", 
               		120, 
               		180, 
               		Graphics.HCENTER|Graphics.TOP);
            }
            break;
      }

      // The overlay is drawn last on both pages, above everything else.
      canvas.gameState.drawOverlay(g, 2);
   }

   public final void update() {
      // Runs only while this screen is current. Once transitionPending is true, the setup below is
      // skipped, so it happens once per entry.
      if (canvas.currentScreen == this) {
          if(canvas.transitionPending){
             return;
          }

         // Clears any selection left from earlier so each entry starts fresh.
         canvas.gameState.selectedIndex = 0;
         canvas.gameState.topIndex = 0;
         if (stage == 1) {
            canvas.gameState.menuImages = new Image[1];
            canvas.gameState.menuImages[0] = Painter.imageLoader.loadImage("/img/ui/menu.kng");
            canvas.gameState.loadImages(1);
         }

         canvas.gameState.missionImages = new Image[2];
         canvas.gameState.missionImages[0] = Painter.imageLoader.loadImage("/img/mission/0.kng");
         canvas.gameState.missionImages[1] = Painter.imageLoader.loadImage("/img/mission/1.kng");

         if (canvas.pendingState == 43) {
            showIntroDialog();
         } else {
            // The task page opens on the newest entry with the window scrolled to the bottom. For
            // example, with 5 tasks, selectedIndex becomes 4 and topIndex becomes 2, so rows 2–4
            // are visible.
            if (canvas.gameState.lists[5].size() > 0) {
               canvas.gameState.selectedIndex = 
                  (short)(byte)(canvas.gameState.lists[5].size() - 1);
               canvas.gameState.topIndex = 
                  (short)(byte)(canvas.gameState.lists[5].size() < 3 ? 0 :
                               canvas.gameState.lists[5].size() - 3);
            }

            showTaskDialog();
         }

          // Setting the flag enables paint and tick and stops this setup from repeating.
          canvas.transitionPending = true;
      }
   }

   public final void tick() {
       // Input is ignored until update has prepared the page.
       if(!canvas.transitionPending){
          return;
       }

      // The clear key leaves the screen. Stage 0 returns to state 8 and restores the menu
      // selection. Any other stage goes to state 11, resets gameState and drops the mission
      // images.
      if (MainCanvas.isClearKey(keyState)) {
         if (stage == 0) {
             canvas.changeState(8);
             canvas.transitionPending = true;
            GameMenuScreen.restoreSelection();
         } else {
             canvas.changeState(11);
             canvas.transitionPending = true;
            canvas.gameState.reset();
            canvas.gameState.missionImages = null;
         }
      } else if (!MainCanvas.isLeftKey(keyState) && !MainCanvas.isRightKey(keyState)) {
         // Up and down only move the selection on the task page and only when tasks exist. On the
         // story page they do nothing.
         if (MainCanvas.isUpKey(keyState)) {
            if (canvas.pendingState == 44 && 
                    canvas.gameState.lists[5].size() > 0) {
               // Moving up from row 0 wraps to the last task and scrolls to the bottom. For
               // example, with 5 tasks the selection becomes 4 and the top becomes 2.
               if (canvas.gameState.selectedIndex != 0) {
                  canvas.gameState.selectedIndex--;
               } else {
                  canvas.gameState.selectedIndex = 
                      (short)(byte)(canvas.gameState.lists[5].size() - 1);
                  canvas.gameState.topIndex = 
                      (short)(byte)(canvas.gameState.lists[5].size() < 3 ? 0 :
                                   canvas.gameState.lists[5].size() - 3);
               }

               // Scrolls up so the selection stays inside the three-row window.
               if (canvas.gameState.selectedIndex < canvas.gameState.topIndex) {
                  canvas.gameState.topIndex = canvas.gameState.selectedIndex;
               }

               showTaskDialog();
            }
         } else if (MainCanvas.isDownKey(keyState) && 
        		 canvas.pendingState == 44 && 
                 canvas.gameState.lists[5].size() > 0) {
            // Moving down from the last task wraps to row 0 and resets the window.
            if (canvas.gameState.selectedIndex != canvas.gameState.lists[5].size() - 1) {
               canvas.gameState.selectedIndex++;
            } else {
               canvas.gameState.selectedIndex = 0;
               canvas.gameState.topIndex = 0;
            }

            // Scrolls down so the selection is the bottom visible row. For example, if topIndex is
            // 0 and the selection moves to 3, topIndex becomes 1 and rows 1–3 are shown.
            if (canvas.gameState.selectedIndex >= 3 + canvas.gameState.topIndex) {
               canvas.gameState.topIndex = 
                   (short)(canvas.gameState.selectedIndex - 3 + 1);
            }

            showTaskDialog();
         }
      } else if (canvas.pendingState != 43) {
         // left/right switches between the story page and the task page
         canvas.pendingState = 43;
         showIntroDialog();
      } else {
         // Switching to the task page keeps the current selectedIndex, which update reset to 0
         // when the screen was entered on the story page.
         canvas.pendingState = 44;
         showTaskDialog();
      }
      clearKey();
   }

   /**
    * Because tick runs first, on the frame where update does its setup, tick has already returned
    * early. Keys are therefore handled from the next frame.
    */
   public final void frame() {
      tick();
      update();
   }

   /**
    * Shows the description of the current story step, taken from column 1 of storyTexts.
    */
   private void showIntroDialog() {
      dialog = 	new MessageBox(
    		  	canvas, 
    		  	storyTexts[canvas.gameState.storyIndex][1],
                true, 
                14, 
                100, 
                Constants.screenWidth - 30, 
                0);
   }

   private void showTaskDialog() {
      // An empty list still gets a blank box so dialog is never left over from the other page.
      if (canvas.gameState.lists[5].size() == 0) {
         dialog = new MessageBox(
               canvas,
               "",
               true,
               14,
               135,
               Constants.screenWidth - 30,
               0
         );
      } else {
         // selectedIndex must be a valid position in lists[5]. The text comes from the task id
         // stored at that position, not from the position itself.
         int index = ((int[]) canvas.gameState.lists[5]
        		 .elementAt(canvas.gameState.selectedIndex))[0];
         dialog = 	new MessageBox(
        		 	canvas, 
        		 	taskTexts[index][1],
                    true, 
                    14, 
                    135, 
                    Constants.screenWidth - 30, 
                    0);
      }
   }
}
