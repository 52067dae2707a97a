/*
 * Runs the title sequence as a state machine keyed on canvas.pendingState. State 0 paints a black
 * fade, state 1 loads images one step per frame behind a progress bar, state 2 asks about sound,
 * state 5 loads the menu images, and state 3 animates and runs the menu with its text pages and
 * sound toggle. frame() calls tick before update: tick acts only while canvas.transitionPending is
 * true and update only while it is false, so loading work and key handling alternate through that
 * flag. The selection lives in canvas.gameState.menuIndex, and noSave, set from the save record,
 * gates the continue item.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

public final class MenuScreen extends BaseScreen
{

    /**
     * Starts with no text page open (overlayColor -1) and with noSave true. linesPerPage leaves
     * three font lines free: a 320-pixel screen with 16-pixel lines gives 20 - 3 = 17 lines per
     * page. canvas is static in BaseScreen, so this assignment is shared by every screen.
     */
    public MenuScreen(MainCanvas mainCanvas)
    {
        menuStep = -1;
        maxStep = 0;
        blinkOn = false;
        noSave = true;
        soundDialogOpen = false;
        introLength = 2;
        introHold = 2;
        introTick = 0;
        overlayColor = -1;
        linesPerPage = Constants.screenHeight / MessageBox.fontHeight - 3;
        canvas = mainCanvas;
        saveData = new RecordStore();
    }

    /**
     * Draws a bar of width W - 2*(W/9), filled in proportion step/maxStep. Example W=240: width
     * 188; step 4 of 8 gives 188*100/8 = 2350, then 2350*4/100 = 94 pixels. A maxStep of 0 draws
     * nothing, which covers maxStep before the first advanceStep.
     */
    public static void drawProgressBar(Graphics g, int step, int maxStep, int x, int y)
    {
        if(maxStep <= 0)
            return;
        // The bar is drawn 16 pixels above the given y (y - 28 + 12). With y = screenHeight - 10
        // on a 320-pixel screen, it lands at 294.
        y -= 28;
        int width = Constants.screenWidth - Constants.screenWidth / 9 * 2;
        // Multiplying by 100 before dividing by maxStep cuts integer truncation. The dark
        // full-width track is drawn first, with the filled part over it.
        int filled = width * 100 / maxStep * step / 100;
        g.setColor(0x4457);
        g.fillRect(x, y + 12, width, 5);
        g.setColor(0x6bfff3);
        g.fillRect(x, y + 12, filled, 5);
    }

    /**
     * Works only while this is the current screen and transitionPending is false. It resets the
     * selection from noSave, re-arms transitionPending, then does one loading step for state 1 or
     * loads the menu images for state 5. advanceStep clears the flag again, so each frame in state
     * 1 does exactly one step.
     */
    public final void update()
    {
        if(canvas.currentScreen != this || canvas.transitionPending)
            return;
        // noSave true selects item 0; false selects item 1, the only item whose action needs
        // noSave false.
        if(noSave)
            canvas.gameState.menuIndex = 0;
        else
            canvas.gameState.menuIndex = 1;
        canvas.gameState.subState = 0;
        canvas.transitionPending = true;
        switch(canvas.pendingState)
        {
        case 1: // '\001'
            advanceStep();
            break;

        case 5: // '\005'
            loadMenuImages();
            // loadMenuImages cleared the flag and switched to state 3. Setting it again lets tick
            // handle menu keys from the next frame, and stops update from resetting menuIndex each
            // frame.
            canvas.transitionPending = true;
            break;
        }
    }

    /**
     * Draws by pending state: the fade in 0, the progress bar in 1, the sound prompt in 2, the
     * menu in 3, black in 5 and nothing in 4.
     */
    public final void paint(Graphics g)
    {
        switch(canvas.pendingState)
        {
        case 0: // '\0'
            drawFade(g);
            break;

        case 1: // '\001'
            g.setColor(0);
            g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
            drawProgressBar(g, menuStep, maxStep, Constants.screenWidth / 9, Constants.screenHeight - 10);
            break;

        case 3: // '\003'
            drawMenu(g);
            break;

        case 5: // '\005'
            g.setColor(0);
            g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
            break;

        case 2: // '\002'
            drawSoundPrompt(g);
            break;

        case 4: // '\004'
        default:
            break;
        }
        // Overlay mode 1 is used when no text page, message text or sound dialog is showing and
        // splashDone is false. Mode 2 is used whenever a text page is open, and otherwise mode 0
        // while splashDone is false.
        if(overlayColor == -1 && !splashDone && canvas.overlay.text == null && !soundDialogOpen)
        {
            canvas.gameState.drawOverlay(g, 1);
            if(canvas.gameState.debugText != null)
                System.out.println("");
        } else
        if(overlayColor != -1)
        {
            canvas.gameState.drawOverlay(g, 2);
        } else
        if(!splashDone)
        {
            canvas.gameState.drawOverlay(g, 0);
        }
    }

    /**
     * Fire answers yes and key code -7 answers no. Both play sound 0 and store records before
     * reading the one that picks the next state. Any other key is discarded by clearKeyIf(true),
     * so the prompt waits for one of the two.
     */
    private void handleSoundPrompt()
    {
        if(MainCanvas.isFireKey(keyState) || keyState == -7)
        {
            Constants.soundOn = MainCanvas.isFireKey(keyState);
            canvas.sound.play(0);
            saveData.store(2, null, 0);
            byte record[] = saveData.store(2, null, 1);
            saveData.store(0, null, 4);
            // The first byte of the record picks the next state and noSave; with noSave false
            // the menu opens on item 1.
            if(record[0] == -1)
            {
                canvas.changeState(14);
                noSave = true;
            } else
            {
                canvas.changeState(5);
                noSave = false;
                canvas.gameState.menuIndex = 1;
            }
        }
        clearKeyIf(true);
    }

    /**
     * Keys are handled only while transitionPending is true. State 2 sends them to the sound
     * prompt, state 3 to the menu, and every other state ignores them.
     */
    public final void tick()
    {
        if(!canvas.transitionPending)
        {
            return;
        }
        switch(canvas.pendingState)
        {
        case 2: // '\002'
            handleSoundPrompt();
            return;

        case 3: // '\003'
            // keyState is left as it is until the intro animation reaches step 19, so a key stored
            // during the animation is handled when it ends. After that, every key is cleared once
            // handled.
            // A help page opened from the game menu takes keys also when the intro never ran (a
            // first game starts without the title).
            if(menuStep >= 19 || overlayColor != -1)
            {
                handleKeys();
                clearKey();
            }
            break;

        case 4: // '\004'
            return;

        case 0: // '\0'
        case 1: // '\001'
        default:
            return;
        }
    }

    /**
     * Performs one loading step per call, with maxStep fixed at 8. Steps 0, 1 and 2 run
     * gameState.initImages and load the system-button and number images, and steps 3 to 7 only
     * advance the bar. Step 8 sets menuStep to -1 so the increment leaves it at 0, ready to count
     * menu animation frames, and moves to state 2.
     */
    public final void advanceStep()
    {
        canvas.transitionPending = false;
        maxStep = 8;
        if(menuStep == 0)
        {
            canvas.gameState.initImages();
        } else
        if(menuStep == 1)
        {
            canvas.gameState.sysButtons = Painter.imageLoader.loadImages("/img/ui/sysbutton", 2);
        } else
        if(menuStep == 2)
            ImageBank.fontImages = Painter.imageLoader.loadImages("/img/num/", 3);
        else
        if(menuStep == 8)
        {
            menuStep = -1;
            canvas.pendingState = 2;
        }
        menuStep++;
    }

    /**
     * Draws a black screen with sprite frame 5 of the UI image centred 20 pixels above the middle,
     * and the question text centred at y 130. Anchor 17 is HCENTER|TOP.
     */
    private static void drawSoundPrompt(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
        Painter.drawSprite(g, canvas.gameState.uiImage, canvas.gameState.uiModules, canvas.gameState.uiFrames, 5, Constants.screenWidth / 2, Constants.screenHeight / 2 - 20, 0);
        g.setColor(0xffffff);
        MessageBox.drawString(g, "\u662F\u5426\u5728\u6E38\u620F\u4E2D\u5F00\u542F\u97F3\u4E50?", Constants.screenWidth >> 1, 130, 17);
        canvas.gameState.drawOverlay(g, 0);
    }

    /**
     * With introLength and introHold both 2, the condition holds for introTick 0 to 3. Four calls
     * therefore paint black and count up, and the fifth, at introTick 4, switches to state 1.
     */
    private void drawFade(Graphics g)
    {
        if(introTick == 0 || introTick == introHold || introTick != introLength + introHold)
        {
            g.setColor(0);
            g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
            introTick++;
        } else
        {
            canvas.changeState(1);
        }
    }

    /**
     * Loads menu images 0 to 5 and the logo in a single call, then moves to state 3. update
     * re-arms transitionPending after this returns.
     */
    private static void loadMenuImages()
    {
        canvas.transitionPending = false;
        canvas.gameState.menuImages = new Image[6];
        for(int i = 0; i < 6; i++)
            canvas.gameState.menuImages[i] = Painter.imageLoader.loadImage((new StringBuffer()).append("/img/menu/").append(i).append(".kng").toString());

        canvas.gameState.logoImage = Painter.imageLoader.loadImage("/logo/cwaicon.kng");
        canvas.pendingState = 3;
    }

    /**
     * Paints either the open text page or the animated title. menuStep counts paint calls from 0
     * up to 19 and picks which layers appear, holding at 19 afterwards.
     */
    private final void drawMenu(Graphics g)
    {
        // y positions of the sliding banner for steps 4..10
        short bannerY[] = {
            -90, 140, 213, 206, 213, 211, 213
        };
        // A text page replaces the whole menu: the overlay colour as background, the lines of
        // pageIndex, the page number and the logo. It returns before menuStep advances, so the
        // animation pauses.
        if(overlayColor != -1)
        {
            g.setColor(overlayColor);
            g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
            g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
            g.setColor(0);
            int j = 0;
            for(int i = pageIndex * linesPerPage; i < helpLines.length && i < (pageIndex + 1) * linesPerPage; i++)
            {
                Painter.drawText(g, helpLines[i].toString(), 120, MessageBox.fontHeight + j * MessageBox.fontHeight, 0x131313, 0xfefefe, 1);
                j++;
            }

            // The page counter is one-based: pageIndex 0 of 2 pages reads 1/2.
            Painter.drawText(g, (new StringBuffer()).append(pageIndex + 1).append("/").append(pageCount).toString(), 120, Constants.screenHeight - MessageBox.fontHeight - 5, 0x131313, 0xfefefe, 1);
            g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
            g.drawImage(canvas.gameState.logoImage, 120, 1, 17);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
        g.drawImage(canvas.gameState.menuImages[0], 0, 0, 20);
        // Image 0 fills the left side and its mirror fills the right, the two meeting at x 120.
        Painter.drawMirrored(g, canvas.gameState.menuImages[0], 120, 0, 20);
        // Adds the image 2 layers on frame 17 and from frame 19 on, leaving frame 18 without them.
        if(menuStep == 17 || menuStep > 18)
        {
            g.drawImage(canvas.gameState.menuImages[2], 120, 0, 20);
            Painter.drawMirrored(g, canvas.gameState.menuImages[2], 0, 0, 20);
            Painter.drawMirrored(g, canvas.gameState.menuImages[2], 120, 142, 20);
            Painter.drawMirrored(g, canvas.gameState.menuImages[2], 0, 142, 20);
        }
        // On frame 2 only, the portraits are drawn at their starting positions. From frame 3 on,
        // they are drawn at the final positions below.
        if(menuStep == 2)
        {
            g.drawImage(ImageBank.portraitImages[3], 120, 178, 17);
            g.drawImage(ImageBank.portraitImages[0], Constants.screenWidth + 20, 82, 17);
            g.drawImage(ImageBank.portraitImages[2], -2, 72, 17);
            g.drawImage(ImageBank.portraitImages[1], 120, -58, 17);
        }
        if(menuStep > 3)
            g.drawImage(canvas.gameState.menuImages[3], 126, -32, 17);
        if(menuStep > 2)
        {
            g.drawImage(ImageBank.portraitImages[3], 134, -34, 17);
            g.drawImage(ImageBank.portraitImages[0], Constants.screenWidth - 47, 82, 17);
            g.drawImage(ImageBank.portraitImages[2], 54, 72, 17);
            g.drawImage(ImageBank.portraitImages[1], 92, Constants.screenHeight / 4 + 34, 17);
        }
        // Frames 4 to 9 take the banner y from bannerY[0..5]. From frame 10 on, it stays at
        // bannerY[6] = 213.
        if(menuStep >= 4 && menuStep < 10)
            g.drawImage(canvas.gameState.menuImages[5], 0, bannerY[menuStep - 4], 20);
        if(menuStep >= 10)
            g.drawImage(canvas.gameState.menuImages[5], 0, bannerY[6], 20);
        // Image 4 is drawn at the top on frame 11. It then alternates between y 208 and 206 over
        // frames 12 to 15, and stays at 208 from frame 16.
        if(menuStep == 11)
            g.drawImage(canvas.gameState.menuImages[4], 146, 8, 20);
        if(menuStep == 12 || menuStep == 14 || menuStep > 15)
            g.drawImage(canvas.gameState.menuImages[4], 148, 208, 20);
        if(menuStep == 13 || menuStep == 15)
            g.drawImage(canvas.gameState.menuImages[4], 148, 206, 20);
        // The counter stops at 19, so the block below runs on every later frame.
        if(menuStep != 19)
            menuStep++;
        if(menuStep == 19)
        {
            // i marks where the arrows sit: half the free width beside the text of menuItems[2],
            // minus 5. A 240-pixel screen with 48-pixel text gives (240 - 48) / 2 - 5 = 91, so the
            // left arrow ends at x 91 and the mirrored one starts at 149.
            int i = (Constants.screenWidth - Painter.stringWidth("\u66F4\u591A\u7CBE\u5F69", Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL))) / 2;
            i -= 5;
            // blinkOn flips every frame, and on off frames both arrows shift one pixel outward.
            blinkOn = !blinkOn;
            if(blinkOn)
                g.drawImage(canvas.gameState.menuImages[1], i - canvas.gameState.menuImages[1].getWidth(), (Constants.screenHeight - 30) + (MessageBox.fontHeight - canvas.gameState.menuImages[1].getHeight()) / 2, 20);
            else
                g.drawImage(canvas.gameState.menuImages[1], (i - canvas.gameState.menuImages[1].getWidth()) - 1, (Constants.screenHeight - 30) + (MessageBox.fontHeight - canvas.gameState.menuImages[1].getHeight()) / 2, 20);
            if(blinkOn)
                Painter.drawMirrored(g, canvas.gameState.menuImages[1], Constants.screenWidth - i, (Constants.screenHeight - 30) + (MessageBox.fontHeight - canvas.gameState.menuImages[1].getHeight()) / 2, 20);
            else
                Painter.drawMirrored(g, canvas.gameState.menuImages[1], (Constants.screenWidth - i) + 1, (Constants.screenHeight - 30) + (MessageBox.fontHeight - canvas.gameState.menuImages[1].getHeight()) / 2, 20);
            if(!soundDialogOpen)
            {
                // Item 1 is drawn grey while noSave is true, matching the Fire handler, which
                // ignores it then.
                if(noSave && canvas.gameState.menuIndex == 1)
                {
                    Painter.drawText(g, menuItems[canvas.gameState.menuIndex], 120, Constants.screenHeight - 30, 0, 0x96a6a7, 1);
                } else
                {
                    // The selected item is drawn five times: one pixel right, left, down and up,
                    // then at the centre on top.
                    Painter.drawText(g, menuItems[canvas.gameState.menuIndex], 121, Constants.screenHeight - 30, 0, 0xf5f500, 1);
                    Painter.drawText(g, menuItems[canvas.gameState.menuIndex], 119, Constants.screenHeight - 30, 0, 0xf5f500, 1);
                    Painter.drawText(g, menuItems[canvas.gameState.menuIndex], 120, Constants.screenHeight - 30 + 1, 0, 0xf5f500, 1);
                    Painter.drawText(g, menuItems[canvas.gameState.menuIndex], 120, Constants.screenHeight - 30 - 1, 0, 0xf5f500, 1);
                    Painter.drawText(g, menuItems[canvas.gameState.menuIndex], 120, Constants.screenHeight - 30, 0, 0xf5f500, 1);
                }
            }
        }
        // While the sound dialog is open, one of two labels reflecting Constants.soundOn is
        // drawn on the item line.
        if(soundDialogOpen)
            if(Constants.soundOn)
                Painter.drawText(g, "\u6253   \u5F00", 120, Constants.screenHeight - 30, 0, 0xf5f500, 1);
            else
                Painter.drawText(g, "\u5173   \u95ED", 120, Constants.screenHeight - 30, 0, 0xf5f500, 1);
    }

    /**
     * Handles state 3 input in priority order. An open text page takes Left, Right and Clear
     * alone. Otherwise Left and Right move the selection or toggle sound and are ignored while the
     * message box has text, Fire acts on menuItems[menuIndex], and Clear closes the message box or
     * the sound dialog.
     */
    private void handleKeys()
    {
        if(overlayColor != -1)
        {
            // Page changes clamp to 0..pageCount-1, so Right on the last page and Left on the
            // first do nothing.
            if(MainCanvas.isRightKey(keyState))
            {
                pageIndex++;
                if(pageIndex > pageCount - 1)
                {
                    pageIndex = pageCount - 1;
                }
            } else
            if(MainCanvas.isLeftKey(keyState))
            {
                pageIndex--;
                if(pageIndex < 0)
                {
                    pageIndex = 0;
                }
            } else
            if(MainCanvas.isClearKey(keyState))
            {
                // Closing a page opened with colour 0x58d6f2 also sets canvas mode 3 and pending
                // state 8. Every close resets the page fields so the menu draws again.
                if(overlayColor == 0x58d6f2)
                {
                    canvas.setMode(3);
                    canvas.pendingState = 8;
                }
                overlayColor = -1;
                pageIndex = 0;
                helpLines = null;
            }
            return;
        }
        if(MainCanvas.isLeftKey(keyState) && canvas.overlay.text == null)
        {
            // In the sound dialog, Left and Right only toggle Constants.soundOn. The choice is
            // applied when Fire closes the dialog.
            if(soundDialogOpen)
            {
                if(Constants.soundOn)
                {
                    Constants.soundOn = false;
                } else
                {
                    Constants.soundOn = true;
                }
                return;
            }
            // Wraps with a post-decrement: from 0 the index briefly becomes -1 and is reset to 6,
            // the last of the seven items.
            if(canvas.gameState.menuIndex-- == 0)
            {
                canvas.gameState.menuIndex = (byte)(menuItems.length - 1);
                return;
            }
        } else
        if(MainCanvas.isRightKey(keyState) && canvas.overlay.text == null)
        {
            if(soundDialogOpen)
            {
                if(Constants.soundOn)
                {
                    Constants.soundOn = false;
                } else
                {
                    Constants.soundOn = true;
                }
                return;
            }
            // From 6 the post-increment reaches 7 and is reset to 0.
            if(canvas.gameState.menuIndex++ == menuItems.length - 1)
            {
                canvas.gameState.menuIndex = 0;
                return;
            }
        } else
        if(MainCanvas.isFireKey(keyState))
        {
            // Actions are chosen by comparing the selected label with the menuItems strings, so
            // the literals below must match menuItems exactly.
            short selected = canvas.gameState.menuIndex;
            if(menuItems[selected].equals("\u65B0 \u6E38 \u620F"))
            {
                // A second Fire while the message box has text and Painter.popupReady holds takes
                // this branch; when noSave is false, the first press opens the box below.
                if(canvas.overlay.text != null && Painter.popupReady)
                {
                    // Confirming clears the message, resets the game, sets noSave true and writes
                    // records before entering state 14, so menuItems[1] stays disabled afterwards.
                    canvas.overlay.text = null;
                    canvas.resetGame();
                    canvas.changeState(14);
                    noSave = true;
                    saveData.store(2, null, 3);
                    saveData.storeAlt(1, null, 3);
                    canvas.gameState.menuIndex = 0;
                    canvas.gameState.pageOffset = 0;
                } else
                if(noSave)
                {
                    // With no save, the game starts at once: the play screen gets map 14 at (3, 7)
                    // with direction 3, the state becomes 18 and the menu image references are
                    // nulled.
                    canvas.playScreen.state = 2;
                    canvas.playScreen.startMapId = 14;
                    canvas.playScreen.startX = 3;
                    canvas.playScreen.startY = 7;
                    canvas.playScreen.startDir = 3;
                    canvas.changeState(18);
                    canvas.gameState.menuImages = null;
                } else
                {
                    // With a save present, the first Fire only opens this MessageBox. The confirm
                    // branch above runs on a later Fire while its text is set and
                    // Painter.popupReady holds.
                    canvas.overlay = new MessageBox(canvas, "\u662F\u5426\u8981\u5220\u9664\u65E7\u7684\u5B58\u6863?", true);
                }
            } else
            if(menuItems[selected].equals("\u7EE7\u7EED\u6E38\u620F"))
            {
                // menuItems[1] does nothing while noSave is true. Otherwise it enters state 15 and
                // clears the menu images, selection and page offset.
                if(!noSave)
                {
                    canvas.changeState(15);
                    canvas.gameState.menuImages = null;
                    canvas.gameState.menuIndex = 0;
                    canvas.gameState.pageOffset = 0;
                }
            } else
            if(menuItems[selected].equals("\u66F4\u591A\u7CBE\u5F69"))
            {
                // menuItems[2] calls GameMIDlet.wap and then stops the canvas.
                GameMIDlet.getInstance().wap();
                canvas.stop();
            } else
            if(menuItems[selected].equals("\u6E38\u620F\u5E2E\u52A9"))
            {
                // menuItems[4] and menuItems[3] open a text page wrapped to screenWidth - 20.
                // pageCount is a ceiling division: 20 lines at 17 per page give 1 + 1 = 2 pages.
                overlayColor = 0x58d6f1;
                helpLines = wrapText("\u5E2E\u52A9#n\u51E1\u4EBA\u5415\u6D1E\u5BBE\u8E0F\u4E0A\u4E86\u4FEE\u70BC\u6210\u4ED9\u7684\u641E\u7B11\u65C5\u7A0B#n\u6309\u952E\u63D0\u793A#n2468\u952E\u6216\u5BFC\u822A\u952E\u63A7\u5236\u79FB\u52A8#n0\u952E\u67E5\u770B\u5C0F\u5730\u56FE#n1\u30013\u952E\u67E5\u770B\u4E3B\u7EBF\u652F\u7EBF\u4EFB\u52A1#n7\u952E\u4F7F\u7528\u9A7E\u9E64\u98DE\u884C(\u9700\u8981\u6761\u4EF6)#n9\u952E\u66F4\u6362\u961F\u957F", Constants.screenWidth - 20);
                pageCount = helpLines.length / linesPerPage + (helpLines.length % linesPerPage != 0 ? 1 : 0);
            } else
            if(menuItems[selected].equals("\u6E38\u620F\u5173\u4E8E"))
            {
                overlayColor = 0x58d6f1;
                helpLines = wrapText("\u5F00\u53D1\u5546\uFF1A\u661F\u8FB0\u6E38\u620F#n\u5BA2\u670D\u7535\u8BDD\uFF1A#n000-00000000#n\u5BA2\u670D\u90AE\u7BB1\uff1a#nsupport@studio.example", Constants.screenWidth - 20);
                pageCount = helpLines.length / linesPerPage + (helpLines.length % linesPerPage != 0 ? 1 : 0);
            } else
            if(menuItems[selected].equals("\u58F0    \u97F3"))
            {
                // On menuItems[5], the first Fire opens the sound dialog. The second closes it and
                // applies soundOn by playing sound 0 or stopping the music.
                if(soundDialogOpen)
                {
                    soundDialogOpen = false;
                    if(Constants.soundOn)
                        canvas.sound.play(0);
                    else
                        canvas.sound.stopMusic();
                } else
                {
                    soundDialogOpen = true;
                }
            } else
            if(menuItems[selected].equals("\u9000\u51FA\u6E38\u620F"))
                canvas.stop();
        } else
        if(MainCanvas.isClearKey(keyState))
            if(canvas.overlay.text != null)
                canvas.overlay.text = null;
            else
            if(overlayColor != -1)
            {
                overlayColor = -1;
                canvas.overlay.showHint = true;
            } else
            if(soundDialogOpen)
                soundDialogOpen = false;
    }

    // Splits text into lines no wider than maxWidth; "#n" forces a line break.
    public static StringBuffer[] wrapText(String s, int maxWidth)
    {
        // Collects up to 80 lines, then copies them into an array of exact size.
        StringBuffer lines[] = new StringBuffer[80];
        StringBuffer line = new StringBuffer();
        StringBuffer rest = new StringBuffer(s);
        short length = (short)s.length();
        byte escapeCount = 0;
        byte escapeWidth = (byte)Painter.stringWidth("#0", Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        byte lastLine = -1;
        int endLine=0;
        String escape = "";
        // rest shrinks from the front while count indexes s, so rest.charAt(0) always equals
        // s.charAt(count), even when a character is retried.
        for(int count=0;count<length;count++)
        {
            if(rest.charAt(0) == '#' && rest.charAt(1) == 'n')
            {
                if(rest.charAt(1) == 'n')
                    endLine = 1;
                else
                {
                    escape = new StringBuffer().append("#").append(rest.charAt(1)).toString();
                    line.append(escape);
                    escapeCount++;
                }
                // A "#n" ends the current line and consumes two characters, hence the extra
                // count++.
                rest.deleteCharAt(0);
                rest.deleteCharAt(0);
                count++;
            } else
            {
                line.append(rest.charAt(0));
                // A maxWidth of 0 disables wrapping. Otherwise a character that makes the line too
                // wide is removed again and ends the line, and count-- makes the next pass retry
                // it on a fresh line.
                if(maxWidth != 0 && Painter.stringWidth(line.toString(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)) <= maxWidth + escapeWidth * escapeCount)
                {
                    rest.deleteCharAt(0);
                } else
                if(maxWidth != 0)
                {
                    count--;
                    line.deleteCharAt(line.length() - 1);
                    endLine = 1;
                } else
                {
                    rest.deleteCharAt(0);
                }
                // The last character always ends the line, so trailing text is kept. For "ab#ncd",
                // "ab" ends at the #n, count jumps from 2 to 4, and "cd" ends at count 5, giving
                // two lines.
                if(count == length - 1 && endLine == 0)
                    endLine = 1;
            }
            if(endLine != 0)
            {
                lastLine++;
                escapeCount = (byte)(escape.length() != 0 ? 1 : 0);
                endLine = 0;
                lines[lastLine] = line;
                line = new StringBuffer();
                line.append(escape);
            }
        }

        // An empty string leaves lastLine at -1 and returns an empty array.
        StringBuffer result[] = new StringBuffer[lastLine + 1];
        System.arraycopy(lines, 0, result, 0, lastLine + 1);
        return result;
    }

    private static final String menuItems[] = {
        "\u65B0 \u6E38 \u620F", "\u7EE7\u7EED\u6E38\u620F", "\u66F4\u591A\u7CBE\u5F69", "\u6E38\u620F\u5173\u4E8E", "\u6E38\u620F\u5E2E\u52A9", "\u58F0    \u97F3", "\u9000\u51FA\u6E38\u620F"
    };
    /**
     * Holds -1 while no text page is open, otherwise the page background colour. Any other value
     * also makes paint use overlay mode 2 and lets tick handle keys before the intro finishes.
     */
    public int overlayColor;
    public StringBuffer helpLines[];
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    /**
     * Holds the loading step 0..8 in state 1, then the paint-frame counter 0..19 in state 3.
     * Values of 19 and above enable menu keys.
     */
    public byte menuStep;
    /**
     * Stays 0 until the first advanceStep, which hides the progress bar, and is 8 afterwards.
     */
    private byte maxStep;
    private boolean blinkOn;
    /**
     * Set true when the save record's first byte is -1 or after a new game is confirmed. While
     * true, menuItems[1] is disabled and update selects item 0.
     */
    public boolean noSave;
    public RecordStore saveData;
    private boolean soundDialogOpen;
    private int introLength;
    private int introHold;
    /**
     * Counts fade frames; drawFade leaves state 0 when it reaches introLength + introHold.
     */
    private int introTick;
    private boolean splashDone;
}
