package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shared game data: party and item lists, levels, exp, money, skills, the cursors that
 * screens hand over to each other, the loaded UI image sets and sprite caches, and the resource
 * readers. It is the canvas' gameState.
 */
public class ImageBank {
    /** First cache slot of the "mon" (battle) sprites: monster id m is cached at MON_SLOT + m. */
    private static final int MON_SLOT = 100;
    private static final int CACHE_SIZE = 140;
    /** Per role: the character level each of its 15 skills needs at rank 0. */
    private static final byte[] SKILL_BASE = {
        3, 6, 6, 11, 11, 18, 18, 18, 25, 25, 31, 31, 39, 47, 55
    };

    // ---- statics ----
    /** Digit fonts "/img/num/" 0..2, loaded at boot (MainCanvas, MenuScreen). */
    public static Image[] fontImages;
    /** Portraits /img/portrait/0..4 (dialogue, battle panel and the title figures). */
    public static Image[] portraitImages;
    /** Rank-0 level requirement of each skill, role * 15 + skill. */
    public static final byte[] skillBaseLevels = skillTable();
    /** Image quality chosen at boot; 0 is the only level the game uses. */
    public static byte quality;

    // ---- party and progress ----
    /**
     * [0] consumables {id, count}, [1] materials, [2] equipment, [3] battle skill list,
     * [4] filtered scratch list, [5] side quests {id, state}, [6] party {role, resting}.
     */
    public final Vector[] lists = newLists();
    /** Battle roster, party first: rows {id, x, y, level, 4}. */
    public final Vector combatants = new Vector();
    /** [r] level, [4 + r] saved copy (1 = never joined), [8 + r] treasure level, [12 + r] copy. */
    public byte[] levels = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /** [r] exp, [4 + r] current hp (-1 = full). */
    public short[] expAndHp = {0, 0, 0, 0, -1, -1, -1, -1};
    /** [r] unspent skill points, [r + 4] all points earned. */
    public byte[] skillPoints = new byte[8];
    /**
     * [r * 4] treasure, [r * 4 + 1..3] clothes, shoes, accessory; the last byte is the party slot.
     * Each role holds its own treasure from the start (equipment ids 1-4).
     */
    public byte[] equipSlots = {1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 0};
    /** Skill ranks, role * 15 + skill; skill 0 of each role is known from the start. */
    public byte[] skillLevels = firstSkills();
    /** Skill effect values, role * 28 + effect slot (Game.applySkills fills them). */
    public short[] skillValues = new short[112];
    /** Character level the next rank of each skill needs, role * 15 + skill. */
    public final byte[] skillLevelReq = skillTable();
    /** Stat table of the units' recalculation (Unit.GROWTH). */
    public final short[][] statGrowth = Unit.GROWTH;
    /** Paid-shop purchase counts by effect id; the last byte is the total spent. */
    public final byte[] smsData = new byte[13], ownedCounts = smsData;
    public int money;
    /** Main story mission, 0..27. */
    public byte storyIndex;

    // ---- cursors and counters shared between screens ----
    /** State the paid shop returns to. */
    public int returnState;
    /** Title menu item, paid-shop menu id and battle tab (BattleScreen sets 2 before the shop). */
    public short menuIndex;
    /** Row cursor of the game menu and the paid shop. */
    public short cursor;
    /** Highlighted option of an option list (MessageBox mode 3). */
    public byte selection;
    /** Step of the staged loads (map, battle) and frame counter; changeState zeroes it. */
    public int stepCounter;
    /** Maximum of the loading bar. */
    public int loadTotal = 16;
    public int subState;
    public short menuMode, selectedChar, scrollTop;
    public short savedMode, savedSelected, savedCursor;
    public short page, pageOffset;
    public short selectedIndex, topIndex, listTop;
    /** BattleScreen: menu cursor, purchase quantity. */
    public short battleCursor;
    public byte buyQuantity = 1;
    public String debugText;

    // ---- images ----
    /** Soft-key images /img/ui/sysbutton00 (left) and 01 (right). */
    public Image[] sysButtons;
    /** The current menu screen's image set; [0] is the sheet of the menu tables. */
    public Image[] menuImages;
    /** The battle's image set; [0] is the sheet of the menu tables. The paid shop uses it too. */
    public Image[] battleImages;
    public Image[] missionImages, geniusImages, labelImages, fingerImages, cgImages;
    public Image logoImage, softKeyImage;
    /** Menu tables of the sheet in menuImages[0] / battleImages[0]. */
    public short[][] menuModules;
    public short[][][] menuFrames;
    /** UI sheet (set 0): dialogue box, popup, prompt, option bar, name tag. */
    public Image uiImage;
    public short[][] uiModules;
    public short[][][] uiFrames;
    public short[][][] uiAnimations;
    /** Animation state of the popup frame MessageBox plays. */
    public final short[] animState = new short[3];
    /** Monster marker on the map. */
    public Image markerImage;
    public short[][] markerTiles;
    public short[][][] markerFrames;
    /** Magic sheet tables per role: modules, frames, sequences. */
    public short[][][] magicModules;
    public short[][][][] magicFrames, magicSeqs;

    // ---- sprite caches, by sprite id ("npc") or MON_SLOT + monster id ("mon") ----
    public final Image[] unitImages = new Image[CACHE_SIZE];
    public final short[][][] unitTiles = new short[CACHE_SIZE][][];
    public final short[][][][] unitFrames = new short[CACHE_SIZE][][][];
    public final short[][][][] unitSeqs = new short[CACHE_SIZE][][][];
    /** Animation state per party slot (or per battle row), set by preparePartySprites. */
    public short[][] unitAnims;

    /**
     * The screens reach the canvas through BaseScreen.canvas; nothing here needs it. A new game
     * data set starts without the stat gains of items 7-10.
     */
    public ImageBank(MainCanvas canvas) {
        unpackBonus(null);
    }

    /**
     * Constants.statBonus (the permanent gains of items 7-10) as int16 values, role * 4 + column:
     * the second store's record 4, written by Game.saveSkills beside the skills.
     */
    public static byte[] packBonus() {
        short[] values = new short[16];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) Constants.statBonus[i / 4][i % 4];
        }
        return Painter.toBytes(values);
    }

    /** Reads packBonus' record back; null or a missing record (-1 fill) means no gains. */
    public static void unpackBonus(byte[] data) {
        short[] values = data == null || data[0] == -1 ? new short[16] : Painter.toShorts(data);
        for (int i = 0; i < 16; i++) {
            Constants.statBonus[i / 4][i % 4] = values[i];
        }
    }

    private static Vector[] newLists() {
        Vector[] v = new Vector[7];
        for (int i = 0; i < v.length; i++) {
            v[i] = new Vector();
        }
        return v;
    }

    private static byte[] skillTable() {
        byte[] t = new byte[60];
        for (int i = 0; i < t.length; i++) {
            t[i] = SKILL_BASE[i % 15];
        }
        return t;
    }

    private static byte[] firstSkills() {
        byte[] t = new byte[60];
        for (int r = 0; r < 4; r++) {
            t[r * 15] = 1;
        }
        return t;
    }

    // ---- boot ----

    public static void setQuality(byte level) {
        quality = level;
    }

    /** Set 0 is the UI sheet every screen draws its boxes from. */
    public void loadSet(int set) {
        if (set == 0) {
            Image image = Painter.imageLoader.loadImage("/img/ui/ui.kng");
            byte[] data = readResource("/img/ui/ui.data");
            short[][] modules = null;
            short[][][] frames = null;
            if (data != null) {
                Painter.readPos = 0;
                modules = Painter.readShorts2D(data);
                frames = Painter.readShorts3D(data);
                uiAnimations = Painter.readShorts3D(data);
            }
            uiImage = image;
            uiModules = modules;
            uiFrames = frames;
        }
    }

    /**
     * Boot step 0: the portraits (title figures, dialogue, battle panel), and the logo the help
     * page draws (the game menu opens it also when the title never ran).
     */
    public void initImages() {
        logoImage = Painter.imageLoader.loadImage("/logo/cwaicon.kng");
        if (portraitImages == null) {
            Image[] p = new Image[5];
            for (int i = 0; i < p.length; i++) {
                p[i] = Painter.imageLoader.loadImage("/img/portrait/" + i + ".kng");
            }
            portraitImages = p;
        }
    }

    // ---- map loading (state 16 calls the three prepare methods every frame) ----

    /** The monster marker sheet, once. */
    public void prepareResources() {
        if (markerImage == null) {
            markerImage = Painter.imageLoader.loadImage("/img/ui/marker.kng");
            byte[] data = readResource("/img/ui/marker.data");
            if (data != null) {
                Painter.readPos = 0;
                markerTiles = Painter.readShorts2D(data);
                markerFrames = Painter.readShorts3D(data);
            }
        }
    }

    /** The UI sheet, if it is not loaded. */
    public void prepareMenus() {
        if (uiImage == null) {
            loadSet(0);
        }
    }

    /** The magic tables of the four roles (/war/magic/o.data), once. */
    public void prepareEffects() {
        if (magicModules == null) {
            short[][][] modules = new short[4][][];
            short[][][][] frames = new short[4][][][];
            short[][][][] seqs = new short[4][][][];
            for (int o = 0; o < 4; o++) {
                byte[] data = readResource("/war/magic/" + o + ".data");
                if (data != null) {
                    Painter.readPos = 0;
                    modules[o] = Painter.readShorts2D(data);
                    frames[o] = Painter.readShorts3D(data);
                    seqs[o] = Painter.readShorts3D(data);
                }
            }
            magicFrames = frames;
            magicSeqs = seqs;
            magicModules = modules;
        }
    }

    // ---- resources ----

    /** All bytes of a resource, or null (with a warning) when it is missing. */
    public byte[] readResource(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            System.out.println("missing resource " + name);
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Section index of the pack "/date/" + name: byte 0 is the section count, then each section
     * is a big-endian u16 length and its bytes. A missing pack or section reads as {0}.
     */
    public byte[] readPacked(String name, int index) {
        byte[] data = readResource("/date/" + name);
        if (data != null && index >= 0 && index < (data[0] & 0xff)) {
            int pos = 1;
            for (int i = 0; pos + 2 <= data.length; i++) {
                int length = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                pos += 2;
                if (i == index) {
                    byte[] section = new byte[Math.min(length, data.length - pos)];
                    System.arraycopy(data, pos, section, 0, section.length);
                    return section;
                }
                pos += length;
            }
        }
        System.out.println("missing section " + index + " of /date/" + name);
        return new byte[1];
    }

    /**
     * Tables of the sheet a menu screen has put into [0]: set 1 the menu sheet (/img/ui/menu),
     * set 0 the battle sheet (/war/0).
     */
    public void loadImages(int set) {
        byte[] data = readResource(set == 1 ? "/img/ui/menu.data" : "/war/" + set + ".data");
        if (data == null) {
            setMenuTables(null, null);
            return;
        }
        Painter.readPos = 0;
        short[][] modules = Painter.readShorts2D(data);
        setMenuTables(modules, Painter.readShorts3D(data));
    }

    private void setMenuTables(short[][] modules, short[][][] frames) {
        menuModules = modules;
        menuFrames = frames;
    }

    /**
     * Releases the menu sheet after a screen is left (for the map, the main menu or the paid
     * shop). Only [0] of the battle set goes: the shop's revive reloads it and keeps the rest.
     */
    public void reset() {
        menuImages = null;
        if (battleImages != null) {
            battleImages[0] = null;
        }
        setMenuTables(null, null);
        System.gc();
    }

    // ---- soft keys ----

    /**
     * Soft-key bar: 0 both keys (confirm / back), 1 the left key only, 2 the right key only.
     * Draws nothing before the images are loaded.
     */
    public void drawOverlay(Graphics g, int mode) {
        if (sysButtons == null) {
            return;
        }
        if (mode != 2 && sysButtons[0] != null) {
            g.drawImage(sysButtons[0], 0, Constants.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (mode != 1 && sysButtons.length > 1 && sysButtons[1] != null) {
            g.drawImage(sysButtons[1], Constants.screenWidth, Constants.screenHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // ---- sprites and units ----

    /** Loads sprite id into cache slot id: /npc/id.kng and /npc/id.data. */
    public void loadSprite(int id, String kind) {
        loadSprite(id, kind, null);
    }

    /**
     * "mon" loads monster id into slot MON_SLOT + id from /mon/levelMap[id]; any other kind loads
     * /npc/id into slot id. A slot already loaded is kept.
     */
    public void loadSprite(int id, String kind, byte[] levelMap) {
        boolean monster = "mon".equals(kind);
        int slot = monster ? MON_SLOT + id : id;
        if (slot < 0 || slot >= CACHE_SIZE || unitSeqs[slot] != null) {
            return;
        }
        String path = monster ? "/mon/" + (levelMap != null ? levelMap[id] : id) : "/npc/" + id;
        byte[] data = readResource(path + ".data");
        if (data == null) {
            return;
        }
        Painter.readPos = 0;
        unitTiles[slot] = Painter.readShorts2D(data);
        unitFrames[slot] = Painter.readShorts3D(data);
        unitSeqs[slot] = Painter.readShorts3D(data);
        unitImages[slot] = Painter.imageLoader.loadImage(path + ".kng");
    }

    /** Cache slot holding sprite id: its "mon" slot when that is loaded, else the "npc" slot. */
    private int spriteSlot(int id) {
        if (id >= 0 && MON_SLOT + id < CACHE_SIZE && unitSeqs[MON_SLOT + id] != null) {
            return MON_SLOT + id;
        }
        return id;
    }

    /** Fresh animation states, one per row of list (rows start with a sprite id). */
    public void preparePartySprites(Vector list) {
        unitAnims = new short[list.size()][3];
        for (int i = 0; i < unitAnims.length; i++) {
            startAnimation(unitAnims[i], ((int[]) list.elementAt(i))[0]);
        }
    }

    /** Makes sure the sprite of every row of table (column 2) is cached. */
    public void prepareNpcSprites(byte[][] table) {
        for (int i = 0; i < table.length; i++) {
            loadSprite(table[i][2], "npc");
        }
    }

    private void startAnimation(short[] state, int id) {
        int slot = spriteSlot(id);
        if (slot >= 0 && slot < CACHE_SIZE && unitSeqs[slot] != null && unitSeqs[slot].length > 0) {
            reset(state, unitSeqs[slot][0], 0);
        }
    }

    /** Drops the sprite caches once the units have taken what they need. */
    public void refresh() {
        for (int i = 0; i < CACHE_SIZE; i++) {
            unitImages[i] = null;
            unitTiles[i] = null;
            unitFrames[i] = null;
            unitSeqs[i] = null;
        }
        System.gc();
    }

    /** Map actor of party slot (list is the party list). */
    public Unit createPartyUnit(int slot, Vector list) {
        return Unit.party(slot, list);
    }

    /** Map actor of row of an NPC, item or trap table. */
    public Unit createNpcUnit(int row, byte[][] table) {
        return Unit.npc(row, table);
    }

    /** Battle unit of row of the combatant list. */
    public Unit createBattleUnit(int row, Vector list) {
        return Unit.fighter(row, list);
    }

    /** Animation state {step, ticks left, flags} at step 0 of sequence seq. */
    public static void reset(short[] state, short[][] seq, int flags) {
        state[0] = 0;
        state[1] = seq != null && seq.length > 0 ? seq[0][1] : 0;
        state[2] = (short) flags;
    }
}
