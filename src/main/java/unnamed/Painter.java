package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing, reading and list helpers, and (as an instance) the image loader.
 */
public class Painter {

    /**
     * The image loader, set in createPainter.
     */
    public static Painter imageLoader;

    /**
     * Shared read cursor of the table readers; every resource read sets it to 0 first.
     */
    public static int readPos;

    /**
     * Second cursor, walking a saved blob beside readPos (Game.loadObjects).
     */
    public static int savePos;

    /**
     * Popup ready: set once the popup animation (MessageBox mode 2, on the shared state
     * canvas.gameState.animState) reaches its last step; MessageBox constructors clear it.
     */
    public static boolean popupReady;

    /**
     * Glyph order of the number fonts (/img/num/00..02.kng): one row of equal-width cells.
     */
    private static final String DIGITS = "0123456789/-";

    /**
     * Fill colours of drawBar by type: 0 hp, 1 rage, 2 experience.
     */
    private static final int[] BAR_COLORS = { 0xD82020, 0xF0B000, 0x20A0E8 };

    /**
     * Map tile transform codes (value & 7: quarter turns clockwise, + 4 mirrored) as Sprite
     * transforms.
     */
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270 };

    private static final Random rng = new Random();

    public static Painter createPainter() {
        Painter p = new Painter();
        imageLoader = p;
        return p;
    }

    // ---- loader (instance) ----

    /**
     * One image; a missing resource prints a warning and gives null.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("warning: cannot load image " + path);
            return null;
        }
    }

    /**
     * n images named prefix + two-digit index + ".kng": "/img/num/" gives /img/num/00.kng, 01, ...
     */
    public Image[] loadImages(String prefix, int n) {
        Image[] images = new Image[n];
        for (int i = 0; i < n; i++) {
            images[i] = loadImage(prefix + (i < 10 ? "0" : "") + i + ".kng");
        }
        return images;
    }

    // ---- sprite sheets ----

    /**
     * Draws frame f of a sheet: each part {module, dx, dy, transform} puts the region
     * modules[module] = {x, y, w, h} with its top-left at (x + dx, y + dy). flags 1 mirrors the
     * whole frame about x; a part's own transform 1 mirrors that part in place.
     */
    public static void drawSprite(Graphics g, Image image, short[][] modules, short[][][] frames, int f, int x,
            int y, int flags) {
        if (image == null || modules == null || frames == null || f < 0 || f >= frames.length || frames[f] == null) {
            return;
        }
        short[][] parts = frames[f];
        for (int i = 0; i < parts.length; i++) {
            short[] part = parts[i];
            if (part[0] < 0 || part[0] >= modules.length) {
                continue;
            }
            short[] m = modules[part[0]];
            int dx = part[1];
            if ((flags & 1) != 0) {
                dx = -dx - m[2];
            }
            int mirror = (flags ^ (part.length > 3 ? part[3] : 0)) & 1;
            g.drawRegion(image, m[0], m[1], m[2], m[3], mirror != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x + dx, y + part[2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws frames[anims[anim][state[0]][0]] and advances state {step, ticks left, flags}. Marker
     * frames 1..7 are skipped. Sequences loop, except the popup animation on
     * canvas.gameState.animState, which holds on its last step and then sets popupReady.
     */
    public static void drawAnimated(Graphics g, Image image, short[][] modules, short[][][] frames,
            short[][][] anims, int anim, short[] state, int x, int y, int flags) {
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim] == null || anims[anim].length == 0 || state == null) {
            return;
        }
        short[][] seq = anims[anim];
        boolean popup = BaseScreen.canvas != null && BaseScreen.canvas.gameState != null
                && state == BaseScreen.canvas.gameState.animState;
        if (state[0] < 0 || state[0] >= seq.length) {
            state[0] = 0;
        }
        if (isMarker(seq[state[0]][0])) {
            nextStep(seq, state, popup);
        }
        if (!isMarker(seq[state[0]][0])) {
            drawSprite(g, image, modules, frames, seq[state[0]][0], x, y, flags);
        }
        if (popup && state[0] == seq.length - 1) {
            popupReady = true;
            return;
        }
        if (--state[1] <= 0) {
            nextStep(seq, state, popup);
        }
    }

    private static boolean isMarker(int frame) {
        return frame >= 1 && frame <= 7;
    }

    /**
     * Moves to the next step that is not a marker, wrapping to 0 (or holding on the last step for
     * the popup), and loads its ticks.
     */
    private static void nextStep(short[][] seq, short[] state, boolean popup) {
        for (int n = 0; n < seq.length; n++) {
            if (state[0] + 1 < seq.length) {
                state[0]++;
            } else if (popup) {
                break;
            } else {
                state[0] = 0;
            }
            if (!isMarker(seq[state[0]][0])) {
                break;
            }
        }
        state[1] = seq[state[0]][1];
    }

    // ---- images and text ----

    /**
     * Draws the whole image mirrored horizontally, placed by a Graphics anchor.
     */
    public static void drawMirrored(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        }
    }

    /**
     * Draws a region with a map tile transform code (see TRANSFORMS) and a Graphics anchor.
     */
    public static void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y, int anchor,
            int transform, Graphics g) {
        if (image != null) {
            g.drawRegion(image, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, anchor);
        }
    }

    /**
     * The text codes used by the callers, top-aligned: 0 and 3 left, 1 and 4 centre, 2 right.
     */
    private static int textAnchor(int code) {
        switch (code % 3) {
            case 1:
                return Graphics.TOP | Graphics.HCENTER;
            case 2:
                return Graphics.TOP | Graphics.RIGHT;
            default:
                return Graphics.TOP | Graphics.LEFT;
        }
    }

    /**
     * Text in the fill colour with a one-pixel outline, in the current font.
     */
    public static void drawText(Graphics g, String s, int x, int y, int outline, int fill, int anchor) {
        if (s == null) {
            return;
        }
        int graphicsAnchor = textAnchor(anchor);
        g.setColor(outline);
        g.drawString(s, x - 1, y, graphicsAnchor);
        g.drawString(s, x + 1, y, graphicsAnchor);
        g.drawString(s, x, y - 1, graphicsAnchor);
        g.drawString(s, x, y + 1, graphicsAnchor);
        g.setColor(fill);
        g.drawString(s, x, y, graphicsAnchor);
    }

    /**
     * Digits (and '/', '-') from a number font: the image is one row of DIGITS.length()
     * equal-width cells. Anchor codes as for text; other characters leave a blank cell.
     */
    public static void drawNumber(Graphics g, Image font, int fontIndex, String s, int x, int y, int anchor) {
        if (font == null || s == null) {
            return;
        }
        int w = font.getWidth() / DIGITS.length();
        int h = font.getHeight();
        switch (anchor % 3) {
            case 1:
                x -= w * s.length() / 2;
                break;
            case 2:
                x -= w * s.length();
                break;
            default:
                break;
        }
        for (int i = 0; i < s.length(); i++) {
            int k = DIGITS.indexOf(s.charAt(i));
            if (k >= 0) {
                g.drawRegion(font, k * w, 0, w, h, Sprite.TRANS_NONE, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static int stringWidth(String s, Font font) {
        return font.stringWidth(s);
    }

    /**
     * A w x h bar at (x, y): dark trough, filled val / max in the colour of type (0 hp, 1 rage,
     * 2 experience).
     */
    public static void drawBar(Graphics g, int x, int y, int val, int max, int type, int w, int h) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        if (max > 0 && val > 0) {
            g.setColor(BAR_COLORS[type]);
            g.fillRect(x + 1, y + 1, (int) ((long) Math.min(val, max) * (w - 2) / max), h - 2);
        }
    }

    // ---- numbers ----

    /**
     * Random int from lo to hi, both included.
     */
    public static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + rng.nextInt(hi - lo + 1);
    }

    // ---- item lists: Vectors of int[] {id, count} ----

    /**
     * Adds n to the row of id, or appends {id, n}.
     */
    @SuppressWarnings("unchecked")
    public static void addItem(Vector list, int id, int n) {
        int i = indexOfItem(list, id);
        if (i >= 0) {
            ((int[]) list.elementAt(i))[1] += n;
        } else {
            list.addElement(new int[] { id, n });
        }
    }

    /**
     * Takes n from the row of id; a row whose count reaches 0 is deleted.
     */
    public static void removeItem(Vector list, int id, int n) {
        int i = indexOfItem(list, id);
        if (i >= 0) {
            int[] row = (int[]) list.elementAt(i);
            row[1] -= n;
            if (row[1] <= 0) {
                list.removeElementAt(i);
            }
        }
    }

    /**
     * Row index of id, or -1.
     */
    public static int indexOfItem(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (((int[]) list.elementAt(i))[0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Count held of id, 0 if none.
     */
    public static int countItem(Vector list, int id) {
        int i = indexOfItem(list, id);
        return i < 0 ? 0 : ((int[]) list.elementAt(i))[1];
    }

    // ---- binary readers (cursor readPos) ----

    /**
     * u8 count; per row u8 length + values: mode 0 signed bytes, mode 1 int16 big-endian.
     */
    public static short[][] readShortTable(byte[] d, int mode) {
        short[][] table = new short[d[readPos++] & 0xFF][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[d[readPos++] & 0xFF];
            for (int j = 0; j < table[i].length; j++) {
                if (mode == 0) {
                    table[i][j] = d[readPos++];
                } else {
                    table[i][j] = (short) (d[readPos] << 8 | d[readPos + 1] & 0xFF);
                    readPos += 2;
                }
            }
        }
        return table;
    }

    public static short[][] readShorts2D(byte[] d) {
        return readShortTable(d, 1);
    }

    /**
     * u8 count, then that many readShorts2D tables.
     */
    public static short[][][] readShorts3D(byte[] d) {
        short[][][] tables = new short[d[readPos++] & 0xFF][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = readShorts2D(d);
        }
        return tables;
    }

    /**
     * u8 count; per row u8 length + signed bytes.
     */
    public static byte[][] readByteTable(byte[] d) {
        byte[][] table = new byte[d[readPos++] & 0xFF][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[d[readPos++] & 0xFF];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = d[readPos++];
            }
        }
        return table;
    }

    /**
     * u8 count; per string u8 char count + UTF-16LE chars.
     */
    public static String[] readStringTable(byte[] d) {
        String[] strings = new String[d[readPos++] & 0xFF];
        for (int i = 0; i < strings.length; i++) {
            int n = d[readPos++] & 0xFF;
            strings[i] = readString(d, readPos, n);
            readPos += n * 2;
        }
        return strings;
    }

    /**
     * nChars UTF-16LE chars from off (the count is taken as unsigned).
     */
    public static String readString(byte[] data, int off, int nChars) {
        nChars &= 0xFF;
        char[] chars = new char[nChars];
        for (int i = 0; i < nChars; i++) {
            chars[i] = (char) (data[off + i * 2] & 0xFF | (data[off + i * 2 + 1] & 0xFF) << 8);
        }
        return new String(chars);
    }

    /**
     * Big-endian pairs, as toBytes writes them; null stays null.
     */
    public static short[] toShorts(byte[] b) {
        if (b == null) {
            return null;
        }
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) (b[i * 2] << 8 | b[i * 2 + 1] & 0xFF);
        }
        return s;
    }

    public static byte[] toBytes(short[] s) {
        if (s == null) {
            return null;
        }
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[i * 2] = (byte) (s[i] >> 8);
            b[i * 2 + 1] = (byte) s[i];
        }
        return b;
    }
}
