/*
 * Shows dialogue and popup text in a box that reveals one character per paint, and can also draw a
 * list of options. Each text constructor sets lineHeight, visibleLines, scrolling and width, then
 * calls layoutText to split the string into colored Segments tagged with line numbers, then
 * applyAnchor to turn anchorX/anchorY into the top-left originX/originY. paint picks the look from
 * mode and calls drawText, which moves the reveal state (currentLine, charIndex) forward as it
 * draws, so typing speed follows the paint rate. Page turns come from outside through advancePage
 * or skipToNext, which move topLine once lineBreakPending is set, and finished marks the end.
 * frame's one effect is sliding the mode 1 panel in.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox extends BaseScreen {
    public boolean autoClose;
    /**
     * Characters left before a forced break while setCharsPerLine is laying out; -1 means no
     * limit.
     */
    public byte charsLeft;
    public byte charsPerLine;
    /**
     * Number of drawText calls to wait before each scroll step; set back to 25 after every full
     * line has scrolled.
     */
    public int pauseTicks;
    /**
     * Pixels the scrolling text has moved up within the current line, from 0 up to lineHeight - 1.
     */
    public int scrollOffset;
    /**
     * In mode 2, draws the popup animation and holds the text back until Painter.popupReady is
     * set.
     */
    public boolean showHint;
    public String text;
    /**
     * Built by layoutText in reading order; drawText relies on that order, so segment i is shown
     * before segment i + 1.
     */
    private Segment[] lines;// 待显示的文字
    public String[] options;// 选项
    public int visibleLines;// 可见行数
    public int topLine;// 当前顶行
    /**
     * An index into lines, not a line number: segments before it are drawn whole, the one at it is
     * being typed, and later ones stay hidden.
     */
    public int currentLine;// 当前行
    /**
     * Number of characters of lines[currentLine] drawn on the next drawText call; starts at 1 and
     * goes back to 1 for each new segment.
     */
    private int charIndex;
    /**
     * Set when typing reaches a segment below the window; advancePage and skipToNext turn the page
     * only while it is set.
     */
    public boolean lineBreakPending;
    public boolean scrolling;// 是否滚动显示
    public boolean finished; // 是否全部显示完毕
    /**
     * Line number of the last segment plus one, set by layoutText; it stays 0 when there are no
     * segments.
     */
    public int totalLines;
    /**
     * Palette indexed by Segment.color; layoutText takes that index from the digit after a '<'.
     */
    private int[] colors;// 颜色
    /**
     * fontHeight + 3, which is 20 with the fixed fontHeight of 17; the text constructors set it
     * before deriving height.
     */
    private int lineHeight;// 行高

    /**
     * Top-left x of the box after applyAnchor; drawText adds marginX to it.
     */
    public int originX;
    // left text margin inside the box; centred narration (EventScript) sets it to 0
    public int marginX = 10;
    public int originY;
    public int width;
    public int height;
    /**
     * Anchor point passed in by the caller; applyAnchor turns it into originX/originY according to
     * anchor.
     */
    public int anchorX;
    public int anchorY;
    public static Font font;
    public static int fontHeight;
    /**
     * Graphics anchor bits for anchorX/anchorY; 20 is LEFT|TOP, so by default the origin equals
     * the anchor point.
     */
    public int anchor;
    /**
     * When set, drawText centres each segment at x + offset + width / 2 instead of left-aligning
     * it.
     */
    public boolean centered;
    /**
     * paint draws 0 as plain text with a continue prompt, 1 as portrait dialogue, 2 as a popup and
     * 3 as an option list.
     */
    public byte mode;// 窗口显示类型
    /**
     * Animation index passed to Painter.drawAnimated for the mode 2 popup; it comes from lineCount
     * or is given directly.
     */
    public byte popupFrame;
    public byte portraitIndex;
    public byte speakerIndex;
    public byte lastPortrait;
    /**
     * Pixels the mode 1 panel still has to slide; frame lowers it by 20 per call, and text is
     * drawn only once it is 0.
     */
    public byte slideOffset;
    /**
     * 0 puts the portrait at the left edge and the speaker tag at the right; 1 swaps the two.
     */
    public byte side;
    public short charCount;// 已处理的字数
    /**
     * Number of lines started by the last layoutText; the popup constructors size and place the
     * popup from it.
     */
    public int lineCount;
    /**
     * Pixel width of the last laid-out line; the one-line popup centres itself with it.
     */
    public int lastLineWidth;
    public String speaker;

    /**
     * Leaves text null, so paint and frame do nothing until a text is given.
     */
    public MessageBox(final MainCanvas mainCanvas) {
        this.charsLeft = -1;
        this.pauseTicks = 25;
        this.scrollOffset = 0;
        this.showHint = true;
        this.text = null;
        this.visibleLines = 3;
        this.topLine = 0;
        this.currentLine = 0;
        this.charIndex = 1;
        this.lineBreakPending = false;
        this.scrolling = false;
        this.finished = false;
        this.totalLines = 0;
        this.colors = new int[] { 0, 16777215, 16724736, 255, 16711680, 65280, 16776960, 353051 };
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.anchor = 20;
        this.centered = false;
        this.mode = 0;
        this.popupFrame = 0;
        this.portraitIndex = 0;
        this.speakerIndex = 0;
        this.lastPortrait = 0;
        this.slideOffset = 0;
        this.side = 0;
        this.charCount = 0;
        this.canvas = mainCanvas;
        Painter.popupReady = false;
    }
    
    /**
     * Only modes 0, 1 and 2 call drawText, so only they move the typing forward.
     */
    public final void paint(final Graphics graphics) {
        if (this.text == null) {
            return;
        }
        switch (this.mode) {
            case 0:
                this.drawText(graphics);
                if (this.finished) {
                    // The continue prompt appears once drawText has set finished.
                    drawString(graphics, "按0键继续", Constants.screenWidth / 2, Constants.screenHeight - 20, 17);
                    return;
                }
                break;
            case 1:
                // Mode 1 draws the dialogue panel sprite, moved down by slideOffset while it
                // slides in.
                Painter.drawSprite(graphics, this.canvas.gameState.uiImage, this.canvas.gameState.uiModules, this.canvas.gameState.uiFrames, 7, Constants.screenWidth / 2, Constants.screenHeight - 26 + this.slideOffset, 0);
                // Portrait images exist for indices 0 to 3; any other value, such as -1, skips the
                // image.
                if (this.portraitIndex > -1 && this.portraitIndex <= 3) {
                    if (this.side == 0) {
                        // Anchor 36 (LEFT|BOTTOM) pins the portrait to the left edge; slideOffset
                        // pushes it further left while the panel slides.
                        graphics.drawImage(ImageBank.portraitImages[this.portraitIndex], 0 - this.slideOffset, Constants.screenHeight - 50, 36);
                    }
                    else {
                        // Anchor 40 (RIGHT|BOTTOM) pins the portrait to the right edge;
                        // slideOffset pushes it past that edge while sliding.
                        graphics.drawImage(ImageBank.portraitImages[this.portraitIndex], Constants.screenWidth + this.slideOffset, Constants.screenHeight - 50, 40);
                    }
                }
                // speakerIndex -1 hides the name tag; otherwise the tag sits on the side opposite
                // the portrait.
                if (this.speakerIndex != -1) {
                    if (this.side == 0) {
                        Painter.drawSprite(graphics, this.canvas.gameState.uiImage, this.canvas.gameState.uiModules, this.canvas.gameState.uiFrames, 9, Constants.screenWidth - 48 + this.slideOffset, Constants.screenHeight - 62, 0);
                        Painter.drawText(graphics, this.speaker, Constants.screenWidth - 48 + this.slideOffset, Constants.screenHeight - 71, 2109531, 9888512, 1);
                    }
                    else {
                        Painter.drawSprite(graphics, this.canvas.gameState.uiImage, this.canvas.gameState.uiModules, this.canvas.gameState.uiFrames, 9, 48 - this.slideOffset, Constants.screenHeight - 62, 0);
                        Painter.drawText(graphics, this.speaker, 48 - this.slideOffset, Constants.screenHeight - 71, 2109531, 9888512, 1);
                    }
                }
                // Text is drawn, and typing moves on, only once slideOffset is back to 0.
                if (this.slideOffset == 0) {
                    this.drawText(graphics);
                    return;
                }
                break;
            case 2:
                if (this.showHint) {
                    Painter.drawAnimated(graphics, this.canvas.gameState.uiImage, this.canvas.gameState.uiModules, this.canvas.gameState.uiFrames, this.canvas.gameState.uiAnimations, this.popupFrame, this.canvas.gameState.animState, Constants.screenWidth / 2,
                            Constants.screenHeight / 2 - this.lineHeight - 3, 0);
                }
                // While the hint shows, text waits for Painter.popupReady; the mode 2 constructors
                // clear that flag.
                if (this.showHint && !Painter.popupReady) {
                    break;
                }
                this.drawText(graphics);
                return;
            case 3:
                // Each option gets a frame-3 sprite, and rows are 40 px apart.
                for (int i = 0; i < this.options.length; ++i) {
                    Painter.drawSprite(graphics, this.canvas.gameState.uiImage, this.canvas.gameState.uiModules, this.canvas.gameState.uiFrames, 3, 120, 110 + i * 40, 0);
                    // The option matching gameState.selection is drawn in a different color.
                    if (i == this.canvas.gameState.selection) {
                        graphics.setColor(16711680);
                    }
                    else {
                        graphics.setColor(16777215);
                    }
                    drawString(graphics, this.options[i], 120, 98 + i * 40, 17);
                }
                // Restores the full-screen clip before the overlay is drawn.
                graphics.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
                this.canvas.gameState.drawOverlay(graphics, 1);
                break;
        }
    }
    
    public final void update() {
    }
    
    public final void tick() {
    }
    
    /**
     * Slides the mode 1 panel: from 40 it goes to 20, then to 0, so the text starts on the paint
     * after the second call.
     */
    public final void frame() {
        this.tick();
        this.update();
        if (this.text == null) {
            return;
        }
        switch (this.mode) {
            case 1:
                if (this.slideOffset != 0) {
                    this.slideOffset -= 20;
                    break;
                }
                break;
        }
    }
    
    /**
     * Option-list box. text is set to the empty string so paint's null check passes; lines stays
     * unset, and the mode 3 path never reads it.
     */
    public MessageBox(final MainCanvas mainCanvas, final String[] options, final int mode) {
        this.charsLeft = -1;
        this.pauseTicks = 25;
        this.scrollOffset = 0;
        this.showHint = true;
        this.text = null;
        this.visibleLines = 3;
        this.topLine = 0;
        this.currentLine = 0;
        this.charIndex = 1;
        this.lineBreakPending = false;
        this.scrolling = false;
        this.finished = false;
        this.totalLines = 0;
        this.colors = new int[] { 0, 16777215, 16724736, 255, 16711680, 65280, 16776960, 353051 };
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.anchor = 20;
        this.centered = false;
        this.mode = 0;
        this.popupFrame = 0;
        this.portraitIndex = 0;
        this.speakerIndex = 0;
        this.lastPortrait = 0;
        this.slideOffset = 0;
        this.side = 0;
        this.charCount = 0;
        this.canvas = mainCanvas;
        this.mode = (byte)mode;
        this.options = options;
        this.text = "";
    }
    
    /**
     * Plain text box at an anchor point, wrapped at width - 18 pixels.
     */
    public MessageBox(final MainCanvas mainCanvas, final String text, final boolean scrolling, final int anchorX, final int anchorY, final int width, final int mode) {
        this.charsLeft = -1;
        this.pauseTicks = 25;
        this.scrollOffset = 0;
        this.showHint = true;
        this.text = null;
        this.visibleLines = 3;
        this.topLine = 0;
        this.currentLine = 0;
        this.charIndex = 1;
        this.lineBreakPending = false;
        this.scrolling = false;
        this.finished = false;
        this.totalLines = 0;
        this.colors = new int[] { 0, 16777215, 16724736, 255, 16711680, 65280, 16776960, 353051 };
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.anchor = 20;
        this.centered = false;
        this.mode = 0;
        this.popupFrame = 0;
        this.portraitIndex = 0;
        this.speakerIndex = 0;
        this.lastPortrait = 0;
        this.slideOffset = 0;
        this.side = 0;
        this.charCount = 0;
        this.canvas = mainCanvas;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.originX = 2;
        this.originY = 0;
        this.width = width;
        this.height = 0;
        // lineHeight must come before height, and scrolling before layoutText, which reads
        // scrolling, visibleLines and topLine.
        this.lineHeight = fontHeight + 3;
        this.height = this.visibleLines * this.lineHeight;
        this.scrolling = scrolling;
        this.text = text;
        this.mode = (byte)mode;
        this.layoutText(this.text, this.width - 18);
        // Runs after width and height are final, because the bottom and centre anchors subtract
        // them.
        this.applyAnchor();
    }
    
    public MessageBox(final MainCanvas mainCanvas, final String text, final boolean scrolling, final int anchorX, final int anchorY, final int width, final int mode, final byte portraitIndex, final byte speakerIndex, final String speaker) {
        this.charsLeft = -1;
        this.pauseTicks = 25;
        this.scrollOffset = 0;
        this.showHint = true;
        this.text = null;
        this.visibleLines = 3;
        this.topLine = 0;
        this.currentLine = 0;
        this.charIndex = 1;
        this.lineBreakPending = false;
        this.scrolling = false;
        this.finished = false;
        this.totalLines = 0;
        this.colors = new int[] { 0, 16777215, 16724736, 255, 16711680, 65280, 16776960, 353051 };
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.anchor = 20;
        this.centered = false;
        this.mode = 0;
        this.popupFrame = 0;
        this.portraitIndex = 0;
        this.speakerIndex = 0;
        this.lastPortrait = 0;
        this.slideOffset = 0;
        this.side = 0;
        this.charCount = 0;
        this.canvas = mainCanvas;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.portraitIndex = portraitIndex;
        this.speakerIndex = speakerIndex;
        this.speaker = speaker;
        // lastPortrait and side were just reset to 0, so any portraitIndex other than 0 sets a 40
        // px slide and side 1, while portrait 0 keeps side 0 and does not slide.
        if (this.lastPortrait != this.portraitIndex) {
            this.slideOffset = 40;
            if (this.side == 1) {
                this.side = 0;
            }
            else {
                this.side = 1;
            }
        }
        this.lastPortrait = this.portraitIndex;
        this.originX = 2;
        this.originY = 0;
        this.width = width;
        this.height = 0;
        this.lineHeight = fontHeight + 3;
        this.height = this.visibleLines * this.lineHeight;
        this.scrolling = scrolling;
        this.text = text;
        this.mode = (byte)mode;
        this.layoutText(this.text, this.width - 18);
        this.applyAnchor();
    }
    
    /**
     * Mode 2 popup that wraps at screenWidth - 60 and picks its frame and position from the line
     * count.
     */
    public MessageBox(final MainCanvas mainCanvas, final String text, final boolean scrolling) {
        this.charsLeft = -1;
        this.pauseTicks = 25;
        this.scrollOffset = 0;
        this.showHint = true;
        this.text = null;
        this.visibleLines = 3;
        this.topLine = 0;
        this.currentLine = 0;
        this.charIndex = 1;
        this.lineBreakPending = false;
        this.scrolling = false;
        this.finished = false;
        this.totalLines = 0;
        this.colors = new int[] { 0, 16777215, 16724736, 255, 16711680, 65280, 16776960, 353051 };
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.anchor = 20;
        this.centered = false;
        this.mode = 0;
        this.popupFrame = 0;
        this.portraitIndex = 0;
        this.speakerIndex = 0;
        this.lastPortrait = 0;
        this.slideOffset = 0;
        this.side = 0;
        this.charCount = 0;
        this.canvas = mainCanvas;
        // Clearing popupReady makes the text wait for the hint animation, which restartAnimation
        // starts again from its first step.
        Painter.popupReady = false;
        restartAnimation();
        this.mode = 2;
        this.originX = 2;
        this.originY = 0;
        this.width = Constants.screenWidth;
        this.height = 0;
        this.lineHeight = fontHeight + 3;
        this.height = this.visibleLines * this.lineHeight;
        this.scrolling = scrolling;
        this.text = text;
        this.layoutText(this.text, this.width - 60);
        // The frame grows with the line count: 1 line gives 3, 2 lines give 4, and 3 or more give
        // 5.
        if (this.lineCount == 1) {
            this.popupFrame = 3;
        }
        else {
            this.popupFrame = (byte)Math.min(this.lineCount + 2, 5);
        }
        if (this.lineCount > 2) {
            this.popupFrame = 5;
        }
        if (this.lineCount <= 1) {
            // A single line is centred on screen using the measured width of that line.
            this.anchorX = (Constants.screenWidth - this.lastLineWidth) / 2;
            this.anchorY = Constants.screenHeight / 2 - 40;
        }
        else {
            // Picks the last entry of the table, 14.
            this.anchorX = new int[] { 78, 70, 62, 54, 46, 38, 30, 22, 14 }[new int[] { 78, 70, 62, 54, 46, 38, 30, 22, 14 }.length - 1];
            // The box rises by 5 px per line: 3 lines give screenHeight / 2 - 55.
            this.anchorY = Constants.screenHeight / 2 - 40 - 10 * this.lineCount / 2;
        }
        this.applyAnchor();
    }
    
    /**
     * A mode 2 popup whose frame comes from the frame argument. Its position is fixed at x 14
     * and y screenHeight / 2 - 46.
     */
    public MessageBox(final MainCanvas mainCanvas, final String text, final boolean scrolling, final int frame) {
        this.charsLeft = -1;
        this.pauseTicks = 25;
        this.scrollOffset = 0;
        this.showHint = true;
        this.text = null;
        this.visibleLines = 3;
        this.topLine = 0;
        this.currentLine = 0;
        this.charIndex = 1;
        this.lineBreakPending = false;
        this.scrolling = false;
        this.finished = false;
        this.totalLines = 0;
        this.colors = new int[] { 0, 16777215, 16724736, 255, 16711680, 65280, 16776960, 353051 };
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.anchor = 20;
        this.centered = false;
        this.mode = 0;
        this.popupFrame = 0;
        this.portraitIndex = 0;
        this.speakerIndex = 0;
        this.lastPortrait = 0;
        this.slideOffset = 0;
        this.side = 0;
        this.charCount = 0;
        this.canvas = mainCanvas;
        Painter.popupReady = false;
        restartAnimation();
        this.mode = 2;
        this.originX = 2;
        this.originY = 0;
        this.width = Constants.screenWidth;
        this.height = 0;
        this.lineHeight = fontHeight + 3;
        this.height = this.visibleLines * this.lineHeight;
        this.scrolling = scrolling;
        this.text = text;
        this.layoutText(this.text, this.width - 60);
        // Here the frame comes from the caller instead of from lineCount.
        this.popupFrame = (byte)frame;
        this.anchorX = new int[] { 78, 70, 62, 54, 46, 38, 30, 22, 14 }[new int[] { 78, 70, 62, 54, 46, 38, 30, 22, 14 }.length - 1];
        this.anchorY = Constants.screenHeight / 2 - 46;
        this.applyAnchor();
    }
    
    /**
     * Resets the first animation counter so the popup animation starts over; it reaches canvas
     * through BaseScreen, so the constructors assign canvas before calling it.
     */
    private static void restartAnimation() {
        BaseScreen.canvas.gameState.animState[0] = 0;
    }
    
    /**
     * Changes the window height in lines and must run after layout, since it reads lines. For
     * scrolling boxes it also moves currentLine to the first segment below the new window, or past
     * the end, so everything inside the window is drawn at once.
     */
    public final void setVisibleLines(final int visibleLines) {
        this.visibleLines = visibleLines;
        this.height = this.visibleLines * this.lineHeight;
        if (this.scrolling) {
            boolean found = false;
            for (int i = 0; i < this.lines.length; ++i) {
                if (this.scrolling && !found && this.lines[i].line >= this.topLine + this.visibleLines) {
                    this.currentLine = i;
                    found = true;
                }
            }
            if (!found) {
                this.currentLine = this.lines.length;
            }
        }
    }
    
    private void addSegment(final Vector vector, final int line, final int offset, final int color, final String s) {
        vector.addElement(new Segment(offset, line, color, s));
    }
    
    /**
     * Lays the text out again with a break every count characters as well as at the width limit. It
     * then clears both settings so later layouts wrap by width only. With count = 0, every character
     * and every tag gets its own line. Nothing happens until text and a positive width are set.
     */
    public final void setCharsPerLine(final byte count) {
        // Sets the budget before layoutText, which counts charsLeft down and resets it to
        // charsPerLine at each forced break.
        this.charsPerLine = count;
        this.charsLeft = count;
        if (this.text != null && this.width > 0) {
            this.layoutText(this.text, this.width - 18);
        }
        this.charsPerLine = 0;
        this.charsLeft = -1;
    }
    
    /**
     * Splits text into single-color Segments and wraps them at maxWidth pixels. The tag "<d" sets the
     * color index to the digit d, or 0 if it is not a digit. The tag ">" returns to color 0. segmentX is
     * the x where the pending segment starts, lineWidth the width used on the current line, and color the
     * active color.
     */
    private void layoutText(final String s, final int maxWidth) {
        final Vector<Segment> vector = new Vector<Segment>();
        int line = 0;
        int segmentX = 0;
        final StringBuffer sb = new StringBuffer();
        int color = 0;
        int lineWidth = 0;
        // For example "Hi<2red>ok" gives three segments: "Hi" in color 0 at offset 0, "red" in
        // color 2 at the width of "Hi", and "ok" in color 0 at the width of "Hired".
        for (int i = 0; i < s.length(); ++i) {
            char c;
            if ((c = s.charAt(i)) == '<') {
                // Flushes the text so far in the old color; the next segment starts where this one
                // ended, at lineWidth.
                if (i != 0 && sb.length() != 0) {
                    this.addSegment(vector, line, segmentX, color, sb.toString());
                    sb.delete(0, sb.length());
                    segmentX = lineWidth;
                }
                // A '<' as the last character throws on charAt(i + 1), and the catch gives color
                // 0; the ++i below skips the digit.
                try {
                    color = Integer.parseInt(String.valueOf(s.charAt(i + 1)));
                }
                catch (Exception ex) {
                    color = 0;
                }
                ++i;
            }
            else if (c == '>') {
                // A '>' at the very end, or with nothing pending, changes nothing, so the color is
                // not reset then.
                if (i != s.length() - 1 && sb.length() != 0) {
                    this.addSegment(vector, line, segmentX, color, sb.toString());
                    sb.delete(0, sb.length());
                    color = 0;
                    segmentX = lineWidth;
                }
            }
            else {
                c = s.charAt(i);
                // '\n' is also measured and counted toward charsLeft, but it is never appended to
                // a segment.
                lineWidth += MessageBox.font.charWidth(c);
                if (this.charsLeft != -1 && this.charsLeft > 0) {
                    --this.charsLeft;
                }
                if (c != '\n') {
                    ++this.charCount;
                    sb.append(c);
                }
            }
            // This is the line break. The width test runs after the character is added, so a line
            // can overrun maxWidth by up to one character. A '\n' breaks only when text is pending, so
            // consecutive newlines give one break. While charsLeft is active, a break also comes
            // every charsPerLine characters.
            if (this.charsLeft == 0 || lineWidth >= maxWidth || (c == '\n' && sb.length() != 0)) {
                if (this.charsLeft == 0) {
                    // Restarts the per-line character budget set by setCharsPerLine.
                    this.charsLeft = this.charsPerLine;
                }
                lineWidth = 0;
                this.addSegment(vector, line, segmentX, color, sb.toString());
                segmentX = 0;
                sb.delete(0, sb.length());
                ++line;
            }
            else if (i == s.length() - 1 && sb.length() != 0) {
                this.addSegment(vector, line, segmentX, color, sb.toString());
                sb.delete(0, sb.length());
            }
        }
        // lineCount ends as the number of lines started (line + 1), and lastLineWidth as the pixel
        // width of the last line. Empty text gives lineCount 1 and no segments.
        this.lineCount = line + 1;
        this.lastLineWidth = lineWidth;
        this.lines = new Segment[vector.size()];
        boolean found = false;
        // For scrolling boxes this points currentLine at the first segment below the first window
        // and sets lineBreakPending, so the whole first window appears at once.
        for (int j = 0; j < vector.size(); ++j) {
            this.lines[j] = vector.elementAt(j);
            if (this.scrolling && !found && this.lines[j].line >= this.topLine + this.visibleLines) {
                this.currentLine = j;
                this.lineBreakPending = true;
                found = true;
            }
            if (j == vector.size() - 1) {
                this.totalLines = this.lines[j].line + 1;
            }
        }
        // Everything fits in the window: currentLine goes past the end, so all segments are drawn
        // whole.
        if (this.scrolling && !found) {
            this.currentLine = this.lines.length;
        }
        if (this.lines.length > 1) {
            this.charCount = 13;
        }
        else {
            this.charsLeft = -1;
        }
    }
    
    /**
     * Draws the visible segments and reveals one more character per call, so it must be called
     * every frame for the text to move on. The text starts at originX + marginX, originY + 6.
     */
    public final void drawText(final Graphics graphics) {
        final int x = this.originX + this.marginX;
        final int y = this.originY + 6;
        // The clip is as tall as the window, so text scrolled above or below it is cut off.
        graphics.setClip(x, y, Constants.screenWidth - x, this.visibleLines * this.lineHeight);
        int line = 0;
        for (int i = 0; i < this.lines.length; ++i) {
            line = Math.max(line, this.lines[i].line);
            // Only segments whose line falls between topLine and topLine + visibleLines - 1 are
            // drawn.
            if (this.lines[i].line >= this.topLine && this.lines[i].line < this.topLine + this.visibleLines) {
                if (i < this.currentLine) {
                    graphics.setColor(this.colors[this.lines[i].color]);
                    if (this.centered) {
                        drawString(graphics, this.lines[i].text, x + this.lines[i].offset + this.width / 2, y + (this.lines[i].line - this.topLine) * this.lineHeight - this.scrollOffset, 17);
                    }
                    else {
                        drawString(graphics, this.lines[i].text, x + this.lines[i].offset, y + (this.lines[i].line - this.topLine) * this.lineHeight - this.scrollOffset, 20);
                    }
                }
                else if (i == this.currentLine) {
                    graphics.setColor(this.colors[this.lines[i].color]);
                    if (this.lines[i].text.length() != 0) {
                        // Trace for "abc": the first call draws "a" and charIndex becomes 2, and
                        // the second draws "ab" and charIndex becomes 3. That is past 2, so
                        // currentLine moves on and "abc" is drawn whole from then on. A
                        // one-character segment is clamped to 0 and draws "".
                        if (this.charIndex > this.lines[i].text.length() - 1) {
                            this.charIndex = this.lines[i].text.length() - 1;
                        }
                        if (this.centered) {
                            drawString(graphics, this.lines[i].text.substring(0, this.charIndex), x + this.lines[i].offset + this.width / 2, y + (this.lines[i].line - this.topLine) * this.lineHeight - this.scrollOffset, 17);
                        }
                        else {
                            drawString(graphics, this.lines[i].text.substring(0, this.charIndex), x + this.lines[i].offset, y + (this.lines[i].line - this.topLine) * this.lineHeight - this.scrollOffset, 20);
                        }
                    }
                    ++this.charIndex;
                    if (this.charIndex > this.lines[i].text.length() - 1) {
                        this.charIndex = 1;
                        ++this.currentLine;
                        if (this.currentLine < this.lines.length) {
                            // The next segment lies below the window, so typing stops here until a
                            // page turn.
                            if (this.lines[this.currentLine].line >= this.topLine + this.visibleLines) {
                                this.lineBreakPending = true;
                                break;
                            }
                            break;
                        }
                        else {
                            this.finished = true;
                        }
                    }
                    // Segments after the one being typed are not visited, so line only reaches the
                    // current segment's line.
                    break;
                }
            }
        }
        graphics.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
        // Auto-scroll runs only for scrolling boxes whose text reaches past the window. It waits
        // 25 calls, then moves 1 px per call until a full lineHeight (20 px), then moves topLine
        // down one line.
        if (this.scrolling && line > this.visibleLines - 1) {
            if (this.pauseTicks != 0) {
                --this.pauseTicks;
                return;
            }
            ++this.scrollOffset;
            if (this.scrollOffset >= this.lineHeight) {
                this.scrollOffset = 0;
                ++this.topLine;
                this.pauseTicks = 25;
            }
            // Once topLine passes lineCount, the box rewinds to the top and types the text again
            // from the start.
            if (this.topLine > this.lineCount) {
                this.topLine = 0;
                this.pauseTicks = 25;
                this.scrollOffset = 0;
                this.currentLine = 0;
            }
        }
    }
    
    /**
     * Does nothing unless lineBreakPending is set. Then it moves topLine by a full page if lines
     * remain, or else sets finished; with totalLines 5 and 3 visible lines, the first call moves
     * topLine to 3 and the next sets finished. Scrolling boxes keep lineBreakPending set. Returns
     * finished.
     */
    public final boolean advancePage() {
        if (this.lineBreakPending) {
            if (this.topLine + this.visibleLines < this.totalLines) {
                this.topLine += this.visibleLines;
                this.lineBreakPending = false;
                if (this.scrolling) {
                    boolean found = false;
                    for (int i = 0; i < this.lines.length; ++i) {
                        if (this.scrolling && !found && this.lines[i].line >= this.topLine + this.visibleLines) {
                            this.currentLine = i;
                            found = true;
                        }
                    }
                    if (!found) {
                        this.currentLine = this.lines.length;
                    }
                }
            }
            else {
                this.finished = true;
            }
            if (this.scrolling) {
                this.lineBreakPending = true;
            }
        }
        return this.finished;
    }
    
    /**
     * With no break pending, it completes the current page at once: currentLine jumps to the first
     * segment below the window, or past the end, and lineBreakPending is set. A later call turns
     * the page as advancePage does and returns finished.
     */
    public final boolean skipToNext() {
        if (!this.lineBreakPending) {
            for (int i = 0; i < this.lines.length; ++i) {
                if (this.lines[i].line >= this.topLine + this.visibleLines) {
                    this.currentLine = i;
                    this.charIndex = 1;
                    this.lineBreakPending = true;
                    break;
                }
            }
            if (!this.lineBreakPending) {
                this.currentLine = this.lines.length;
                this.lineBreakPending = true;
                this.charIndex = 1;
            }
        }
        else {
            if (this.topLine + this.visibleLines < this.totalLines) {
                this.topLine += this.visibleLines;
                this.lineBreakPending = false;
                if (this.scrolling) {
                    boolean found = false;
                    for (int j = 0; j < this.lines.length; ++j) {
                        if (this.scrolling && !found && this.lines[j].line >= this.topLine + this.visibleLines) {
                            this.currentLine = j;
                            found = true;
                        }
                    }
                    if (!found) {
                        this.currentLine = this.lines.length;
                    }
                }
            }
            else {
                this.finished = true;
            }
            if (this.scrolling) {
                this.lineBreakPending = true;
            }
        }
        return this.finished;
    }
    
    /**
     * Turns the anchor point into a top-left origin using Graphics anchor bits: HCENTER subtracts
     * half the width, RIGHT the whole width, and BOTTOM the height. Width 200 with anchor 17 at x
     * 120 gives originX 20. Any other anchor value leaves the origin unchanged.
     */
    private void applyAnchor() {
        switch (this.anchor) {
            case 17: {
                this.originX = this.anchorX - (this.width >> 1);
                this.originY = this.anchorY;
                break;
            }
            case 20: {
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                break;
            }
            case 24: {
                this.originX = this.anchorX - this.width;
                this.originY = this.anchorY;
                break;
            }
            case 33: {
                this.originX = this.anchorX - (this.width >> 1);
                this.originY = this.anchorY - this.height;
                break;
            }
            case 36: {
                this.originX = this.anchorX;
                this.originY = this.anchorY - this.height;
                break;
            }
            case 40: {
                this.originX = this.anchorX - this.width;
                this.originY = this.anchorY - this.height;
                break;
            }
        }
    }
    
    public static void drawString(final Graphics graphics, final String str, final int x, final int y, final int anchor) {
        graphics.drawString(str, x, y, anchor);
    }
    
    static {
        // fontHeight is a fixed 17 and is not read from the font, which makes lineHeight 20 px.
        MessageBox.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        MessageBox.fontHeight = 17;
    }

    /**
     * One run of text in one color on one laid-out line, positioned by offset relative to the
     * text's left edge.
     */
    private static final class Segment {
        public int offset;// 每个文字块的x坐标, (横坐标)
        public int line;// 每个文字块所在的行
        public String text = "";//文字内容
        public int color;// 颜色索引

        Segment(final int offset, final int line, final int color, final String text) {
            this.offset = offset;
            this.line = line;
            this.color = color;
            this.text = text;
        }
    }
}
