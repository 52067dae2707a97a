/*
 * Runs the field screen: it loads a map's tiles, collision grid, objects and texts, walks the
 * party leader with up to three trailing followers, lets roaming monster markers wander and chase,
 * and paints everything over a scrolling tile buffer. MainCanvas drives it through
 * canvas.pendingState: each update handles keys, then init marks entry into the state, then that
 * state's logic runs. The loaders of states 14, 15, 16, 18, 19 and 20 do one stage per frame as
 * canvas.gameState.stepCounter climbs toward 16, then hand over to state 11, where the script,
 * leader movement, monsters and depth sort run every frame. Object changes are cached per map in
 * saveData and flagged in mapFlags and saveFlags, and saveGame writes them with position, lists,
 * stats and skills to numbered RecordStore records that newGame and restoreSave read back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static canvas inherited from BaseScreen is what the static helpers here (drawLoading,
 * startBattle, createUnits, readMapData) reach through; keyState and clearKey come from the same
 * base and hold the key being handled this frame.
 */
public final class Game extends BaseScreen {
    /**
     * Numbered save records: in the calls here, mode 1 returns a record's bytes and mode 2 passes
     * bytes in. Ids used are 1 saveFlags, 2 position, 3 script variables, 4 lists, 5 levels, 6
     * equipment, 7 exp and hp, 8 mapFlags, and 9 plus a map id for that map's cached objects.
     */
    public RecordStore  recordStore;
    /**
     * Event interpreter built with a back reference to this screen; runScript is called once per
     * exploring frame, its stage is set to 1 after party changes, and its savedPositions table is
     * what record 3 stores.
     */
    public EventScript script;
    /**
     * Party units in the order of canvas.gameState.lists[6]; null while a party change waits in
     * state 9, when savedActors holds the units instead.
     */
    public Unit[]      actors;
    /**
     * Holding copy of the party used while actors is rebuilt; update sets it back to null once
     * state 9 finishes, and drawActors paints from it while mode is negative.
     */
    public Unit[]      savedActors;
    /**
     * Trap, item and npc units line up index for index with the rows of trapData, itemData and
     * npcData, and createUnits rebuilds them whenever those tables are reloaded.
     */
    public Unit[]      trapActors;
    public Unit[]      itemActors;
    public Unit[]      npcActors;

    /**
     * Off-screen buffer for the ground tile layer; drawBackground redraws only the strips
     * uncovered by scrolling and blits the whole image each frame.
     */
    public Graphics     bufferGraphics;
    public Image        bufferImage;

    /**
     * Map size in tiles, read from the map's .mid layout; each tile is 20 pixels square throughout
     * this class.
     */
    public short        mapWidth, mapHeight;
    /**
     * Tile column and row of the buffer's top-left corner, compared frame to frame in
     * drawBackground to decide how far to shift the buffer.
     */
    public short        viewTileX, viewTileY;
    /**
     * One dirty flag per map: 1 means saveData for that map must be written to record 9 plus the
     * map id at the next save. Read from and written to record 1.
     */
    public byte[]       saveFlags;
    /**
     * Read from record 8 as shorts; entry map * 2 above 0 means the map has cached object state,
     * so the table readers take rows from saveData instead of the fresh resource.
     */
    public short[]      mapFlags;
    // ShopMenu name of mapFlags, set with it in loadGameStep
    public short[]      unlockFlags;
    /**
     * Serialized object state per map id in the layout of serializeMap; slots are filled lazily
     * from record 9 plus the id and all dropped after each save.
     */
    public byte[][]     saveData    = new byte[90][];
    /**
     * Where the buffer image is drawn: the part of the view offset left after whole tiles, so
     * between -19 and 0 while scrolling, or the whole offset when it is positive.
     */
    public int          drawX = 0;
    public int          drawY = 0;
    /**
     * Pixel shift from map to screen coordinates; stepMovement keeps it between 0 and minus the
     * map size less the screen size, while cameraOffset may make it positive to centre a small
     * map.
     */
    public int          viewOffsetX, viewOffsetY;
    /**
     * Paint order of everything with depth: a negative entry is party member id n stored as -(n +
     * 1), 0 to 99 is an npc row, and 100 plus k is roaming monster k.
     */
    public byte[]       drawOrder;
    /**
     * Pixel position of the top-left corner of each of the four party slots' 20-pixel boxes; slot
     * 0 is the leader and the others trail it.
     */
    public int[][]      playerPositions = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    /**
     * Per-frame pixel step of each slot while movedFlag is 1; each follower steps toward the slot
     * ahead by one frame's delta on every axis that differs.
     */
    public byte[][]     moveSteps = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    // per party member: [0] facing direction, [1] current action
    public static byte[][] directions = { { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } };
    /**
     * Party display mode: 0 normal, 2 after key 7 swaps the leader to sprite 5, and -1 while a
     * party change started by changeParty waits in state 9, during which paint and drawActors use
     * savedActors.
     */
    public static byte  mode      = 0;
    /**
     * With swapMode 1, the list position of the chosen member, used as a rotation count; with
     * swapMode 2, the id of the member to add or remove.
     */
    public static byte  swapIndex = 0;
    /**
     * Which change swapMode 2 performs: 0 appends a member, 1 removes one.
     */
    public static byte  swapSlot  = 0;
    /**
     * tileX and tileY are scratch coordinates set by checkTile, probeTile, interact and move
     * before findAtTile reads them. state is the field interaction state: 0 free walking, 1 or 4
     * paging dialog, 3 skippable text, 5 choice list, 7 waiting to open the store. stance rides in
     * byte 4 of record 2, and prevMap is where a return exit leads.
     */
    public byte         tileX, tileY, stance, state, prevMap;
    /**
     * Index of the trigger last used to leave a map; kept in record 2 and used as the spawn point
     * when a return exit brings the party back.
     */
    public byte         lastIndex;
    /**
     * progress1 and progress2 are only carried through record 2, bytes 17 and 18, in this class.
     */
    public byte         progress1;
    public byte         progress2;
    /**
     * Index of the npc being talked to, or of the trigger that started a map change; enterExit
     * reads it as a trigger row.
     */
    public byte         selectedIndex;
    /**
     * stepX and stepY are the leader's per-frame pixel step; moveThreshold is how many frames one
     * tile step lasts.
     */
    public byte         stepX, stepY, moveThreshold;
    /**
     * Set when sliding around an obstacle to the frames in one tile step, 4 on layer 0 and 2 on
     * layer 1.
     */
    public byte         stepCount = 2;
    /**
     * Frames elapsed in the current step. A new direction key is taken only once this reaches
     * moveThreshold; 100 marks the idle state stepMovement settles on, and stopMoving uses 99 so
     * the next frame still switches the party to standing actions.
     */
    public byte         moveCounter = 100;
    /**
     * Only the row lengths are read: 4 for layer 0 and 2 for layer 1. Multiplied by the 5 or 10
     * pixel deltas both give 20, one tile, which is how a step's length and interact's reach are
     * set.
     */
    public byte[][]     stepMultipliers = { { 1, 0, 2, 0 }, { 1, 2 } };

    /**
     * Creates the background buffer, the save store and the script interpreter; map data arrives
     * later from the loading states.
     */
    public Game(MainCanvas mainCanvas) {
        canvas = mainCanvas;
        createBuffer();
        recordStore = new RecordStore();
        script = new EventScript(this);
    }

    /**
     * Leaves every field at its default, with buffer, store and script null.
     */
    public Game() {
    }

    /**
     * Row of moveDeltas and stepMultipliers: layer 0 walks 5 pixels a frame for 4 frames, layer 1
     * walks 10 pixels for 2. Roaming monsters only notice the leader on layer 0.
     */
    public byte         layer = 0;
    /**
     * Map exits, one row each: [0] column, [1] row, [2] the direction that uses it, [3]
     * destination trigger or -1 for a return trip, [4] destination map, [5] kind, where 2 fires on
     * contact and 0 also fires when walking off the map edge with the matching key.
     */
    public byte[][]     triggers;
    /**
     * Loaded and saved with the other map tables, after npc, item and trap data and before
     * triggers.
     */
    public byte[][]     hotspots;
    /**
     * Npc rows from the map section: [0] column, [1] row, [2] sprite id, [4] presence, where 1 and
     * 2 are drawn and 1 and 3 block, [5] 1-based dialog line or 0, [7] current action, [9] 1 when
     * the row is saved with the map.
     */
    public byte[][]     npcData;
    /**
     * npcFlags rows hold in [0] the balloon frame drawn over each npc, and fresh ones get [1] set
     * to 1. itemData and trapData share npcData's column, row, sprite, presence and save-flag
     * layout.
     */
    public byte[][]     npcFlags, itemData, trapData;
    /**
     * Count-prefixed bytes at the start of each map section, read first so the later tables line
     * up.
     */
    public byte[]       actorSlots;
    /**
     * Dialog lines and npc names decoded for the current map; dialogs is indexed by npcData[][5] -
     * 1 and names by npc row.
     */
    public String[]     dialogs;
    public String[]     names;
    public byte         bossPhase = 0;
    /**
     * Number of combatants after addPartyToBattle; addEnemies puts enemy slots after this many.
     */
    public byte         partyCount;
    /**
     * 1 for a solo party, otherwise random; set by addEnemies.
     */
    public byte         enemyCount;
    public byte         unitCount;
    /**
     * Set to 0 for a battle begun by touching a roaming monster.
     */
    public byte         scriptedBattle = 0;
    public short        enemyDamageBonus = 0;
    // when set, BattleScreen gives every enemy a plain attack; nothing in the game sets it
    public boolean      plainEnemyAttacks = false;
    /**
     * Balloon animation data shared by every actor on the field, loaded by loadFaces and cleared
     * by releaseFaces.
     */
    public static Image faceImage;
    public static short[][] faceTiles;
    public static short[][][] faceSprites;
    public static short[][][] faceAnims;
    /**
     * One animation state per npc row plus one more at index npcData.length for the leader's
     * balloon.
     */
    public short[][]    actorFrames;

    /**
     * Five shorts per roaming monster: [0] state, -1 gone, 0 wandering, above 0 chasing; [1] and
     * [2] pixel position; [3] and [4] wander target, with [3] at -1 meaning stand still.
     */
    private short[]     mobData = { 0, 100, 100, 1, 1 };
    /**
     * Spawn tile pairs, column then row, one pair per roaming monster of the current map.
     */
    private byte[]      mobSpawnData = { 10, 10, 15, 15, 5, 5 };
    /**
     * Encounter setup for the current map: bytes 0 and 1 are level choices, bytes 2 up to the
     * second to last are enemy ids, and the last byte is a level cap with 0 meaning none.
     */
    private byte[]      mobTypes = { 1, 1, 1, 1, 1, 1 };
    /**
     * One row per level: wander range, detect range, chase range, and the chase state a monster
     * takes on when it notices the leader.
     */
    private byte[][]    mobParams = { { 24, 33, 70, 1 }, { 24, 33, 70, 2 }, { 24, 33, 70, 3 } };
    /**
     * Image for the two monsters shown on map 3 while battleIntro or secondMonsterActive is set;
     * both sprite sets draw from monsterImages[0].
     */
    public static Image[] monsterImages = new Image[1];

    public static short[][][] monsterPieces = new short[2][][];
    public static short[][][][] monsterAnims = new short[2][][][];
    public static short[][][][] monsterSeqs = new short[2][][][];
    public static short[][][] monsterStates = new short[3][][];
    /**
     * Paint counter; frameTick % 4 picks the marker frame and every 24th tick lets wanderers pick
     * a new target.
     */
    private short       frameTick = 0;
    /**
     * Display name per map id.
     */
    public static String[] mapNames = {"\u84ec\u83b1\u5165\u53e3", "\u84ec\u83b1\u8def\u4e00", "\u84ec\u83b1\u8def\u4e8c",
            "\u84ec\u83b1\u8def\u4e09", "\u5357 \u5929 \u95e8", "\u5c71\u6d1e\u4e00\u5c42", "\u5c71\u6d1e\u4e8c\u5c42",
            "\u5c71\u6d1e\u4e09\u5c42", "\u5c71\u6d1e\u56db\u5c42", "\u540e\u5c71\u5165\u53e3",
            "\u540e\u5c71\u8def\u4e00", "\u540e\u5c71\u8def\u4e8c", "\u540e\u5c71\u6df1\u5904",
            "\u674f\u82b1\u6751\u4e1c", "\u674f\u82b1\u6751\u897f", "\u53bf\u57ce\u8def\u4e00",
            "\u53bf\u57ce\u8def\u4e8c", "\u53bf\u57ce\u8def\u4e09", "\u53bf\u57ce\u8def\u56db",
            "\u674f\u82b1\u53bf\u5317", "\u674f\u82b1\u53bf\u4e2d", "\u674f\u82b1\u53bf\u5357",
            "\u53bf\u897f\u5317\u4e00", "\u53bf\u897f\u5317\u4e8c", "\u53bf\u897f\u5317\u4e09",
            "\u53bf\u897f\u5357\u4e00", "\u53bf\u897f\u5357\u4e8c", "\u53bf\u897f\u5357\u4e09",
            "\u53bf\u897f\u5357\u56db", "\u5c0f\u74dc\u6751\u4e1c", "\u5c0f\u74dc\u6751\u897f",
            "\u77ff\u5c71\u8def\u4e00", "\u77ff\u5c71\u8def\u4e8c", "\u77ff\u5c71\u8def\u4e09",
            "\u77ff\u5c71\u8def\u56db", "\u77ff\u5c71\u5165\u53e3", "\u5de5 \u4f5c \u533a", "\u5de5 \u68da \u533a",
            "\u76d1 \u7981 \u533a", "\u53e4\u5893\u8def\u4e00", "\u53e4\u5893\u8def\u4e8c", "\u53e4\u5893\u8def\u4e09",
            "\u53e4\u5893\u4e00\u5c42", "\u53e4\u5893\u4e8c\u5c42", "\u53e4\u5893\u4e09\u5c42",
            "\u53e4\u5893\u56db\u5c42", "\u521d\u8bd5\u70bc\u4e00", "\u521d\u8bd5\u70bc\u4e8c",
            "\u521d\u8bd5\u70bc\u4e09", "\u9ad8\u8bd5\u70bc\u4e00", "\u9ad8\u8bd5\u70bc\u4e8c",
            "\u9ad8\u8bd5\u70bc\u4e09", "\u9ad8\u8bd5\u70bc\u56db", "\u9ad8\u8bd5\u70bc\u4e94",
            "\u521d\u8bd5\u70bc\u4e00", "\u521d\u8bd5\u70bc\u4e8c", "\u521d\u8bd5\u70bc\u4e09",
            "\u9ad8\u8bd5\u70bc\u4e00", "\u9ad8\u8bd5\u70bc\u4e8c", "\u9ad8\u8bd5\u70bc\u4e09",
            "\u9ad8\u8bd5\u70bc\u56db", "\u9ad8\u8bd5\u70bc\u4e94", "\u9ad8\u8bd5\u70bc\u4e00",
            "\u9ad8\u8bd5\u70bc\u4e8c", "\u9ad8\u8bd5\u70bc\u4e09", "\u9ad8\u8bd5\u70bc\u56db",
            "\u9ad8\u8bd5\u70bc\u4e94", "\u9ad8\u8bd5\u70bc\u4e00", "\u9ad8\u8bd5\u70bc\u4e8c",
            "\u9ad8\u8bd5\u70bc\u4e09", "\u9ad8\u8bd5\u70bc\u56db", "\u9ad8\u8bd5\u70bc\u4e94", "\u5982 \u82b1 \u697c",
            "\u5ba2 \u623f \u7532", "\u5ba2 \u623f \u4e59", "\u5415\u6d1e\u5bbe\u5bb6", "\u83ca \u82b1 \u697c",
            "\u88c5 \u5907 \u5e97", "\u9053 \u5177 \u5e97", "\u5ba4 \u5185 \u4e00", "\u5ba4 \u5185 \u4e8c",
            "\u5ba4 \u5185 \u4e09", "\u5ba4 \u5185 \u56db"};

    /**
     * True until the first warp step of state 18; while it is set and state is 0, handleInput
     * spends introTimer frames ignoring keys.
     */
    public boolean      introPlaying = true;
    /**
     * Hides roaming monster markers when false; their movement and encounters still run in
     * updateMobs.
     */
    public boolean      showMonsters = true;
    /**
     * Draws cgImages[0], loaded by loadCg, over the field.
     */
    public boolean      showCg = false;
    public boolean      showActors = true;
    /**
     * When 1, followers move by the leader's own step each frame instead of trailing along
     * moveSteps.
     */
    public byte         followers = 0;
    /**
     * Kept as the last byte of equipSlots in record 6; key 7 works only when this is 0 or more and
     * the leader is member 0.
     */
    public byte         partySlot = -1;
    /**
     * Rest sequence of state 12: 0 waits for the answer, 1 heals the party, 2 shows the follow-up
     * message before the save question of state 13.
     */
    public byte         turnPhase = 0;
    /**
     * Set when the save question of state 13 is declined.
     */
    public boolean      restConfirmed = false;
    /**
     * Fill colour for exposed buffer areas, chosen per map by updateBgColor.
     */
    private int         bgColor = 0;
    // music track per map
    public static final byte[] mapMusic = {2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 2, 0, 0, 3, 3, 0, 0, 0, 0, 3, 3, 3, 0, 0, 0, 0, 0,
            0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 1,
            1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * blinkOn toggles each painted frame while timedEffect is on: effectStep 1 shifts the scene by
     * one pixel every other frame and 2 flashes the screen white. effectCountdown falls by one per
     * exploring frame and ends the effect on reaching 0; as a byte, a countdown begun at 0 wraps
     * and needs 256 frames to get back there.
     */
    public boolean      blinkOn = false;
    public boolean      timedEffect = false;
    public byte         effectStep = 0;
    public byte         effectCountdown = 0;
    public byte         swapMode = 0;
    /**
     * Up to four party or pet ids waiting for a level-up popup, -1 for empty; oldStats keeps, per
     * popup, the five stats before the gain and the old level at index 5.
     */
    public int[]        levelUpList = { -1, -1, -1, -1 };
    public int[][]      oldStats = new int[4][6];
    /**
     * Frames left on the current popup, positive for members and negative for pets; drawLevelUp
     * counts it toward 1 or -1 and nextLevelUp acts only there. popupIndex is the levelUpList
     * entry shown.
     */
    public int          popupMode;
    public int          popupIndex;
    /**
     * Menu art and the member icon for the popup, loaded on demand and released by nextLevelUp.
     */
    public Image        menuImage;
    public Image        menuIcon;
    public short[][]    menuPieces;
    public short[][][]  menuSprites;
    /**
     * Stored as the last byte of the "free" record by saveSmsData.
     */
    public static byte  paidUnlock;
    public short[][]    bonusTiles;
    public short[][][]  bonusSprites;
    public short[][][]  bonusAnims;
    /**
     * Frames of key lockout during the intro.
     */
    public int          introTimer = 0;
    // written by EventScript after each instruction; nothing reads them
    public byte         keyDelay, keyRepeatDelay;
    /**
     * Destination map when spawnMode is not -2.
     */
    public byte         startMap = 0;
    /**
     * How loadMapChange places the party: -2 through the exit just used, -3 at the new map's
     * trigger 0, anything else keeps the position already set. Reset to -2 after each change.
     */
    public byte         spawnMode = -2;
    /**
     * Trigger row the party appears at after a map change.
     */
    public byte         spawnIndex = 0;
    /**
     * Target of a warp in states 18 and 19: map, tile column and row, and a 0-based direction that
     * loadWarp stores as startDir + 1.
     */
    public byte         startMapId;
    public byte         startX, startY;
    public byte         startDir;
    /**
     * Map being left, recorded by every loader; -1 after loading a save.
     */
    public byte         lastMapId;
    /**
     * Map size in pixels, tiles times 20.
     */
    public short        mapPixelWidth, mapPixelHeight;
    /**
     * Tile definitions for the current tile set: [0] image index, [1] and [2] source corner, [3]
     * width, [4] height.
     */
    public short[][]    mapTiles = null;
    /**
     * Ground layer as triples of column, row and packed value, drawn into the buffer.
     */
    public short[]      pathTiles = null;
    /**
     * Overlay layer in the same triple format, drawn straight to the screen after the sprites so
     * it covers them.
     */
    public short[]      routeTiles = null;
    /**
     * Collision value per [column][row]; -1 is open ground, anything else is returned by checkTile
     * as a block.
     */
    public short[][]    tileFlags = null;
    public Image[]      tileImages = null;
    /**
     * mapGroups[g] lists the map ids sharing tile set g, whose image names are mapImageNames[g].
     */
    public byte[][]     mapGroups;
    public byte[][]     mapImageNames;
    public byte         currentMap = 0;
    /**
     * Map whose tile set loadPendingTiles should load next, or -1 when none is waiting.
     */
    private int         pendingMapId;
    /**
     * 0 forces a full buffer redraw on the next paint; drawBackground sets it to 1 after that
     * redraw.
     */
    public byte         drawState = 0;
    /**
     * The camera follows the leader only while the leader's pixel position lies between these
     * bounds, so scrolling stops near map edges.
     */
    public short        scrollMinX;
    public short        scrollMaxX;
    public short        scrollMinY;
    public short        scrollMaxY;
    /**
     * 1 once a step has begun, which lets stepMovement advance the followers; setDirection clears
     * it when the leader only turns.
     */
    public byte         movedFlag = 0;
    /**
     * Per-frame step by layer and direction 1 up, 2 down, 3 left, 4 right; index 0 is empty.
     * handleMapKeys indexes it with -keyState, so key codes -1 to -4 pick directions 1 to 4.
     */
    public final byte[][][] moveDeltas = { { new byte[0], { 0, -5 }, { 0, 5 }, { -5, 0 }, { 5, 0 } },
            { new byte[0], { 0, -10 }, { 0, 10 }, { -10, 0 }, { 10, 0 } } };
    /**
     * Last result of checkTile: -1 free, otherwise the blocking value.
     */
    public byte         blockedFlag = 0;
    /**
     * Counts blocked pushes; a slide around the obstacle starts only on the third.
     */
    public byte         bumpCount = 0;
    // per direction: two probe points on each side, then the slide direction for each side
    public final byte[][] slideProbes = { new byte[0], { -20, -20, 20, -20, -20, 0, 20, 0, 3, 4 },
            { -20, 20, 20, 20, -20, 0, 20, 0, 3, 4 }, { -20, 20, -20, -20, 0, 20, 0, -20, 2, 1 },
            { 20, 20, 20, -20, 0, 20, 0, -20, 2, 1 } };
    /**
     * Pixel offset of each npc from its tile while moveNpc walks it; npcData already holds the
     * destination tile and the offset counts down to 0.
     */
    public byte[]       npcOffsetX = null;
    public byte[]       npcOffsetY = null;
    /**
     * Scratch screen position written by isOnScreen.
     */
    private int         tmpXValue;
    private int         tmpYValue;
    /**
     * Inputs to drawTransition: fadeLevel and flashLeft set how far the black bars or panels have
     * moved in, and fadeValue pulls them back.
     */
    public int          fadeLevel = 0;
    public int          flashLeft = 0;
    public int          fadeValue = 0;
    public boolean      fading = false;
    public byte         fadeType = 0;
    public short        fadeMax = 48;
    /**
     * Balloon frame shown above the leader.
     */
    public byte         leaderBalloon = 0;
    /**
     * Lift in pixels per sprite id, indexed by npcData[][2], used to raise an npc's balloon above
     * its sprite.
     */
    public byte[]       labelOffsets = { 46, 42, 48, 46, 0, 0, 44, 43, 52, 56, 52, 60, 48, 40, 0, 48, 48, 0, 88, 0, 68, 40,
            0, 48, 40, 0, 48, 68, 42, 54, 52, 52, 0, 45, 40, 0, 40, 45, 0, 0, 0, 48, 0, 60, 0, 0, 32, 44, 0, 0, 48, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 36, 0, 0, 0, 40 };
    /**
     * Copied from the current mobParams row at the start of each updateMobs pass.
     */
    private byte        wanderRange = 100;
    private byte        detectRange = 100;
    private byte        chaseRange = 100;
    /**
     * Frames during which updateMobs does nothing.
     */
    public byte         cooldown;
    /**
     * Monster that started the latest encounter, by index; removeEncounterMob takes it off the
     * map.
     */
    public byte         targetMob = -1;
    /**
     * Row of mobParams in use; loadMonsters sets it back to 1.
     */
    private byte        mobLevel = 1;
    /**
     * Save progress stage painted while saveGame forces repaints; 0 when idle.
     */
    public byte         repaintStage = -1;
    public boolean      saving = false;
    /**
     * Sequence indices for the two intro monsters drawn on map 3.
     */
    public byte[]       monsterIndex1Data = { 0 };
    public byte[]       monsterIndex2Data = { 8 };
    /**
     * While true the second intro monster is drawn and exploring input is ignored; animateMonster
     * clears it when sequence 8 finishes.
     */
    public boolean      secondMonsterActive = false;
    /**
     * Draws the first intro monster on map 3; newGame sets it.
     */
    public boolean      battleIntro = false;

    /**
     * Black screen with the loading bar at stepCounter out of loadTotal; the load states show this
     * while each stage runs one frame at a time.
     */
    private static void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
        MenuScreen.drawProgressBar(graphics, canvas.gameState.stepCounter, canvas.gameState.loadTotal, Constants.screenWidth / 9,
                Constants.screenHeight - 10);
    }

    // update() runs the input (handleInput) before the state logic, so tick has nothing to do
    public final void tick() {
    }

    /**
     * Draws the field in states 9 and 11 to 13 and the loading screen in states 14 to 16 and 18 to
     * 20; other states draw nothing here.
     */
    public final void paint(Graphics graphics) {
        switch (canvas.pendingState) {
            case 9:
            case 11:
            case 12:
            case 13:
                {
                    // Map 10 gets the screen filled with the same colour updateBgColor picks for
                    // it, so areas outside the buffer image match the map.
                    if (currentMap == 10) {
                        graphics.setColor(8183548);
                        graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                    }
                    // Screen shake: every other frame the whole scene is shifted one pixel right
                    // and down.
                    if (timedEffect && effectStep == 1) {
                        blinkOn = !blinkOn;
                        graphics.translate(blinkOn ? 1 : 0, blinkOn ? 1 : 0);
                    }
                    // Layer order is ground buffer, traps, depth-sorted party, npcs and monster
                    // markers, items, then the overlay tile layer, so overlay tiles hide sprites
                    // walking under them.
                    drawBackground(graphics);
                    drawTraps(graphics);
                    drawActors(graphics);
                    drawItems(graphics);
                    if (null != routeTiles) {
                        drawTiles(routeTiles, tileImages, -viewOffsetX, -viewOffsetY, mapTiles, graphics, 0, 0,
                                Constants.screenWidth, Constants.screenHeight, false);
                    }
                    // The leader's balloon uses the extra actorFrames slot after the npcs. While
                    // mode is negative actors is null, so the facing comes from savedActors.
                    if (mode < 0) {
                        Painter.drawAnimated(graphics, faceImage, faceTiles, faceSprites, faceAnims, leaderBalloon,
                                actorFrames[npcData.length], viewOffsetX + playerPositions[0][0] + 10,
                                viewOffsetY + playerPositions[0][1] + 20 - 1 - 46, savedActors[0].facing);
                    } else {
                        Painter.drawAnimated(graphics, faceImage, faceTiles, faceSprites, faceAnims, leaderBalloon,
                                actorFrames[npcData.length], viewOffsetX + playerPositions[0][0] + 10,
                                viewOffsetY + playerPositions[0][1] + 20 - 1 - 46, actors[0].facing);
                    }
                    // In mode 2 drawActors skips the party, and only the leader is drawn here, on
                    // top of the scene.
                    if (actors != null && showActors && mode > 0) {
                        actors[0].setPosition(viewOffsetX + playerPositions[0][0] + 10,
                                viewOffsetY + playerPositions[0][1] + 20 - 1);
                        actors[0].currentAction = directions[0][1];
                        actors[0].update();
                        actors[0].draw(graphics);
                    }
                    // Npc balloons are drawn again after every sprite so no sprite covers them.
                    byte count = (byte) drawOrder.length;
                    for (byte n = 0; n < count; n++) {
                        byte entry;
                        if ((entry = drawOrder[n]) >= 0 && entry < 100 && isOnScreen(npcData[entry])
                                && (npcData[entry][4] == 1 || npcData[entry][4] == 2)) {
                            Painter.drawAnimated(graphics, faceImage, faceTiles, faceSprites, faceAnims,
                                    npcFlags[entry][0], actorFrames[entry], npcActors[entry].posX,
                                    npcActors[entry].posY - labelOffsets[npcData[entry][2]], npcActors[entry].facing);
                        }
                    }
                    // When the overlay text holds any of three marker strings, it is drawn here
                    // over the field with a full clip; with no overlay text the soft-key image is
                    // drawn instead.
                    if (canvas.overlay != null && canvas.overlay.text != null) {
                        if (canvas.overlay.text.indexOf("\u5417") != -1 || canvas.overlay.text.indexOf("\uff1f") != -1
                                || canvas.overlay.text.indexOf("\u662f\u5426") != -1) {
                            graphics.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
                            canvas.gameState.drawOverlay(graphics, 0);
                        }
                    } else {
                        // The left corner clip shows the right half of the image, drawn at x
                        // -width/2 with anchor 36, BOTTOM|LEFT in MIDP Graphics; the right corner,
                        // with anchor 40, BOTTOM|RIGHT at screenWidth + width/2, shows its left
                        // half.
                        Image softKeys = canvas.gameState.softKeyImage;
                        graphics.setClip(0, Constants.screenHeight - softKeys.getHeight(), softKeys.getWidth() / 2,
                                softKeys.getHeight());
                        graphics.drawImage(softKeys, -softKeys.getWidth() / 2, Constants.screenHeight, 36);
                        graphics.setClip(Constants.screenWidth - softKeys.getWidth() / 2,
                                Constants.screenHeight - softKeys.getHeight(), softKeys.getWidth() / 2,
                                softKeys.getHeight());
                        graphics.drawImage(softKeys, Constants.screenWidth + softKeys.getWidth() / 2, Constants.screenHeight,
                                40);
                    }
                    graphics.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
                    // The counter wraps at 10000 to stay within a short.
                    frameTick++;
                    if (frameTick > 10000) {
                        frameTick = 0;
                    }
                    // Flash: every other frame the screen is filled white.
                    if (timedEffect && effectStep == 2) {
                        blinkOn = !blinkOn;
                        if (blinkOn) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                        }
                    }
                    // Map 3 shows the scripted intro monsters. Frame index and tick count are
                    // reset when out of range for the current sequence before drawing, and
                    // animateMonster then advances them.
                    if (currentMap == 3) {
                        if (battleIntro) {
                            if (monsterStates[0][0][0] >= monsterSeqs[0][Math.abs(monsterIndex1Data[0])].length) {
                                monsterStates[0][0][0] = 0;
                            }
                            if (monsterStates[0][0][1] > monsterSeqs[0][Math.abs(monsterIndex1Data[0])][monsterStates[0][0][0]][1] - 1) {
                                monsterStates[0][0][1] = 0;
                            }
                            Painter.drawSprite(graphics, monsterImages[0], monsterPieces[0], monsterAnims[0],
                                    monsterSeqs[0][monsterIndex1Data[0]][monsterStates[0][0][0]][0],
                                    180 + viewOffsetX + 10, 140 + viewOffsetY + 20, monsterStates[0][0][2]);
                            animateMonster(monsterStates[0][0], monsterIndex1Data[0], 0);
                        }
                        if (secondMonsterActive) {
                            if (monsterStates[0][1][0] >= monsterSeqs[1][Math.abs(monsterIndex1Data[0])].length) {
                                monsterStates[0][1][0] = 0;
                            }
                            if (monsterStates[0][1][1] > monsterSeqs[1][Math.abs(monsterIndex1Data[0])][monsterStates[0][1][0]][1] - 1) {
                                monsterStates[0][1][1] = 0;
                            }
                            Painter.drawSprite(graphics, monsterImages[0], monsterPieces[1], monsterAnims[1],
                                    monsterSeqs[1][monsterIndex2Data[0]][monsterStates[0][1][0]][0],
                                    268 + viewOffsetX + 10, 140 + viewOffsetY + 20, monsterStates[0][1][2]);
                            animateMonster(monsterStates[0][1], monsterIndex2Data[0], 1);
                        }
                    }
                    // Transitions and the CG image are drawn last so they cover the field.
                    if (fading) {
                        drawTransition(graphics, fadeType);
                    }
                    if (showCg) {
                        graphics.drawImage(canvas.gameState.cgImages[0], 120, Constants.screenHeight / 4 - 20, 17);
                    }
                    break;
                }
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                // Loading states draw only the progress bar.
                drawLoading(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Runs once per entry into this screen. States 14 and 15 set stepCounter to 1, which update()
     * waits for. State 16 builds party units and monster data first. Other states leave
     * screenReady false.
     */
    public final void init() {
        // Runs only while this screen is current and no transition is underway; setting
        // transitionPending at the end lets update run the state logic and keeps init from
        // repeating.
        if (canvas.currentScreen == this && !canvas.transitionPending) {
            switch (canvas.pendingState) {
                case 11:
                case 19:
                case 20:
                    break;
                case 14:
                case 15:
                    // Stage 1 of the new-game and continue loaders; update handles stages 1 and 2
                    // before state 16 takes over.
                    canvas.gameState.stepCounter = 1;
                    break;
                case 18:
                case 16:
                    {
                        // A new game from the title menu (state 18) follows a return to the title,
                        // which released the party units: they are built again with their sprites.
                        if (canvas.pendingState == 18) {
                            loadPartySprites();
                        }
                        // Party units are rebuilt from lists[6], whose entries are int[]{member
                        // id, battle flag}.
                        actors = new Unit[canvas.gameState.lists[6].size()];
                        byte count = (byte) canvas.gameState.lists[6].size();
                        for (byte n = 0; n < count; n++) {
                            actors[n] = canvas.gameState.createPartyUnit(n, canvas.gameState.lists[6]);
                        }
                        loadMonsters();
                        break;
                    }
                // Unlisted states return without setting transitionPending, so update's state
                // logic does not run for them.
                default:
                    return;
            }
            canvas.transitionPending = true;
        }
    }

    /** Loads the party members' sprites and prepares their animations (new game, continue, title). */
    private void loadPartySprites() {
        // Each lists[6] entry's member id picks the sprite to load before preparePartySprites sets
        // up the animations for the whole list.
        byte count = (byte) canvas.gameState.lists[6].size();
        for (byte n = 0; n < count; n++) {
            canvas.gameState.loadSprite(((int[]) canvas.gameState.lists[6].elementAt(n))[0], "npc");
        }
        canvas.gameState.preparePartySprites(canvas.gameState.lists[6]);
    }

    /**
     * Per-frame entry: keys first, then init, then the logic of the pending state once the
     * transition is marked pending.
     */
    public final void update() {
        handleInput();
        init();
        if (canvas.transitionPending) {
            switch (canvas.pendingState) {
                case 9:
                    // swapMode 0 follows key 9: handleMapKeys has already moved the leader to the
                    // end of lists[6] and of savedActors, so the units are copied back and
                    // exploring resumes.
                    if (swapMode == 0) {
                        actors = new Unit[savedActors.length];
                        for (int i = 0; i < actors.length; i++) {
                            actors[i] = savedActors[i];
                        }
                        canvas.pendingState = 11;
                        savedActors = null;
                        return;
                    }
                    // swapMode 1 rotates lists[6] and the units swapIndex times so the chosen
                    // member leads. With members A, B, C and swapIndex 2 the order becomes B, C,
                    // A, then C, A, B. Rotated entries are re-added with battle flag 0.
                    if (swapMode == 1) {
                        for (int i = 0; i < swapIndex; i++) {
                            canvas.gameState.lists[6].addElement(
                                    new int[]{((int[]) canvas.gameState.lists[6].elementAt(0))[0], 0});
                            canvas.gameState.lists[6].removeElementAt(0);
                            savedActors = new Unit[actors.length];
                            for (int j = 1; j < actors.length; j++) {
                                savedActors[j - 1] = actors[j];
                            }
                            savedActors[actors.length - 1] = actors[0];
                            actors = new Unit[savedActors.length];
                            for (int j = 0; j < actors.length; j++) {
                                actors[j] = savedActors[j];
                            }
                        }
                        canvas.pendingState = 11;
                        savedActors = null;
                        swapMode = 0;
                        script.stage = 1;
                        return;
                    }
                    if (swapMode == 2) {
                        if (swapSlot == 0) {
                            // Add: the new member id goes to the end of lists[6], its sprite
                            // loads, and animation state is rebuilt for the whole party before the
                            // new unit is created.
                            canvas.gameState.lists[6].addElement(new int[]{swapIndex, 0});
                            actors = new Unit[canvas.gameState.lists[6].size()];
                            for (int i = 0; i < canvas.gameState.lists[6].size() - 1; i++) {
                                actors[i] = savedActors[i];
                            }
                            canvas.gameState.loadSprite(
                                    ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.lists[6].size() - 1))[0],
                                    "npc");
                            canvas.gameState.unitAnims = new short[canvas.gameState.lists[6].size()][3];
                            ImageBank.reset(canvas.gameState.unitAnims[canvas.gameState.lists[6].size() - 1],
                                    canvas.gameState.unitSeqs[((int[]) canvas.gameState.lists[6]
                                            .elementAt(canvas.gameState.lists[6].size() - 1))[0]][0],
                                    0);
                            // Only positions past the old party length get new units; the others
                            // are reused from savedActors.
                            int index = savedActors.length;
                            for (; index < canvas.gameState.lists[6].size(); index++) {
                                actors[index] = canvas.gameState.createPartyUnit((byte) index, canvas.gameState.lists[6]);
                            }
                            // A fourth member gets battle flag 1, which addPartyToBattle skips, so
                            // it stays out of fights.
                            if (actors.length == 4) {
                                ((int[]) canvas.gameState.lists[6].elementAt(canvas.gameState.lists[6].size() - 1))[1] = 1;
                            }
                        } else if (swapSlot == 1) {
                            // Remove: the last lists[6] entry with the chosen id is dropped, and
                            // the remaining units are picked from savedActors by id;
                            // findSavedActor falls back to 0 for an id it does not find.
                            byte found = 0;
                            for (int i = 0; i < canvas.gameState.lists[6].size(); i++) {
                                if (((int[]) canvas.gameState.lists[6].elementAt(i))[0] == swapIndex) {
                                    found = (byte) i;
                                }
                            }
                            canvas.gameState.lists[6].removeElementAt(found);
                            actors = new Unit[canvas.gameState.lists[6].size()];
                            for (int i = 0; i < actors.length; i++) {
                                actors[i] = savedActors[findSavedActor(((int[]) canvas.gameState.lists[6].elementAt(i))[0])];
                            }
                        }
                        canvas.pendingState = 11;
                        script.stage = 1;
                        mode = 0;
                        // Party size changed, so the draw order is rebuilt before exploring
                        // resumes.
                        buildDrawOrder();
                        savedActors = null;
                        canvas.gameState.refresh();
                        return;
                    }
                    break;
                case 11:
                    // A level-up popup freezes the field: no script, movement or monsters run.
                    if (popupMode != 0) {
                        return;
                    }
                    // The script runs before movement, so any step it starts takes effect in this
                    // same frame.
                    script.runScript();
                    // Talking to an npc with no dialog line returns straight to free walking.
                    if (state == 4 && npcData[selectedIndex][4] != 0 && npcData[selectedIndex][5] <= 0) {
                        state = 0;
                    }
                    // Decremented before the test, so a countdown of n ends the effect on the nth
                    // frame.
                    if (--effectCountdown == 0) {
                        timedEffect = false;
                    }
                    // After the text has finished, stepCounter is used as a frame counter, giving
                    // about 50 frames before the store opens.
                    if (state == 7 && canvas.overlay.text != null && Painter.popupReady
                            && canvas.gameState.stepCounter++ > 50) {
                        // Clearing state and recording the return state before changeState lets
                        // the store come back to exploring; menuIndex 5 and fromMenu 2 are the
                        // values this path hands the shop.
                        canvas.overlay.text = null;
                        canvas.gameState.stepCounter = 0;
                        state = 0;
                        canvas.gameState.returnState = canvas.pendingState;
                        canvas.changeState(45);
                        canvas.shopMenu.saveState();
                        canvas.shopMenu.fromMenu = 2;
                        canvas.gameState.menuIndex = 5;
                    }
                    // Order: leader and camera step first, then monsters, then the depth sort on
                    // the new positions.
                    stepMovement();
                    updateMobs();
                    sortDrawOrder();
                    return;
                case 12:
                    // Stage 1 of resting: entries 4 to 7 of expAndHp are set to -1, every member's
                    // hp is refilled to maxHp, and a message is shown.
                    if (turnPhase == 1 && canvas.overlay.text == null) {
                        for (int slot = 0; slot < 4; slot++) {
                            canvas.gameState.expAndHp[slot + 4] = -1;
                        }
                        for (int i = 0; i < actors.length; i++) {
                            actors[i].hp = actors[i].maxHp;
                        }
                        canvas.overlay = new MessageBox(canvas,
                                "\u9152\u4e0d\u8db3\u996d\u4e0d\u9971\u8be5\u5e72\u6b63\u4e8b\u4e86", true);
                        turnPhase = 2;
                        return;
                    }
                    // About 50 frames after that message is fully shown, the save question of
                    // state 13 replaces it.
                    if (turnPhase == 2 && canvas.overlay.text != null && Painter.popupReady
                            && canvas.gameState.stepCounter++ > 50) {
                        canvas.overlay.text = null;
                        canvas.pendingState = 13;
                        canvas.overlay = new MessageBox(canvas, "\u8981\u4fdd\u5b58\u6e38\u620f\u5417?", true);
                        turnPhase = 0;
                        canvas.gameState.stepCounter = 0;
                    }
                    break;
                case 14:
                    // New game: fresh state, member 0 added to lists[6] with battle flag 0, and
                    // its sprites; the next frame hands over to the staged loader of state 16.
                    if (canvas.gameState.stepCounter == 1) {
                        newGame();
                        canvas.gameState.lists[6].addElement(new int[]{0, 0});
                        loadPartySprites();
                        canvas.gameState.stepCounter = 2;
                        return;
                    }
                    if (canvas.gameState.stepCounter == 2) {
                        canvas.changeState(16);
                        return;
                    }
                    break;
                case 15:
                    if (canvas.gameState.stepCounter == 1) {
                        showMonsters = true;
                        state = 0;
                        mode = 0;
                        fading = false;
                        fadeType = 0;
                        // Continue: cached map data is dropped, the saved position, lists and
                        // stats come back, and the script table is read from record 3.
                        clearSaveData();
                        restoreSave();
                        script.savedPositions = readVariables();
                        loadPartySprites();
                        canvas.gameState.stepCounter = 2;
                        return;
                    }
                    if (canvas.gameState.stepCounter == 2) {
                        canvas.changeState(16);
                        return;
                    }
                    break;
                // The staged loader does one stage; the three prepare calls run on every frame of
                // this state too.
                case 16:
                    loadGameStep();
                    canvas.gameState.prepareResources();
                    canvas.gameState.prepareMenus();
                    canvas.gameState.prepareEffects();
                    return;
                case 18:
                    // Warp loading; the first frame also ends the intro flag.
                    loadWarp();
                    if (introPlaying) {
                        introPlaying = false;
                        return;
                    }
                    break;
                case 19:
                    loadWarp();
                    return;
                case 20:
                    loadMapChange();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Handles keys for states 11 to 13 only after init has marked the transition pending, so a
     * freshly entered state ignores keys for that frame.
     */
    public final void handleInput() {
        if (!canvas.transitionPending) {
            return;
        }
        switch (canvas.pendingState) {
            case 11:
                // During the intro the timer counts down frames while the field is idle, and keys
                // are ignored.
                if (introPlaying && state == 0 && introTimer > 0) {
                    introTimer--;
                    return;
                }
                if (secondMonsterActive) {
                    return;
                }
                handleMapKeys();
                return;
            case 12:
                // Rest question: fire accepts, moving turnPhase to 1 for update to heal; clear
                // skips to the save question of state 13.
                if (MainCanvas.isFireKey(keyState) && canvas.overlay.text != null && Painter.popupReady
                        && turnPhase == 0) {
                    turnPhase = 1;
                    canvas.overlay.text = null;
                } else if (MainCanvas.isClearKey(keyState) && canvas.overlay.text != null && Painter.popupReady
                        && turnPhase == 0) {
                    canvas.overlay.text = null;
                    canvas.overlay = new MessageBox(canvas, "\u60a8\u662f\u5426\u8981\u5b58\u76d8\u5417?", true);
                    canvas.pendingState = 13;
                }
                clearKey();
                return;
            case 13:
                // Save question: fire saves and shows a confirmation, then returns to exploring
                // with state 6; clear returns without saving.
                if (MainCanvas.isFireKey(keyState) && canvas.overlay.text != null && Painter.popupReady) {
                    canvas.overlay.text = null;
                    saveGame();
                    canvas.overlay = new MessageBox(canvas,
                            "\u5df2\u7ecf\u8bb0\u5f55\u5728<2\u6211\u7684\u5fae\u535a>\u4e2d,\u8bf7\u7ee7\u7eed", true);
                    canvas.pendingState = 11;
                    state = 6;
                } else if (MainCanvas.isClearKey(keyState) && canvas.overlay.text != null && Painter.popupReady) {
                    canvas.pendingState = 11;
                    canvas.overlay.text = null;
                    restConfirmed = true;
                }
                clearKey();
                break;
            default:
                break;
        }
    }

    /**
     * Each call does one stage and advances stepCounter, so the loading bar can repaint between
     * stages. The bar counts to 16.
     */
    private void loadMapChange() {
        // The bar's total; stages 11 to 13 are skipped by the jump at stage 10.
        canvas.gameState.loadTotal = 16;
        // Stage 0 leaves the old map: walking offsets are folded in and its objects cached into
        // saveData, all before the new map's tables are read.
        if (canvas.gameState.stepCounter == 0) {
            stepX = 0;
            stepY = 0;
            spawnIndex = 0;
            applyNpcOffsets();
            cacheMapState();
            lastMapId = currentMap;
            // Through an exit. A return exit gives -1, so the party reappears in the map it
            // returns to at the trigger it left by, which lastIndex held.
            if (spawnMode == -2) {
                byte previous = lastIndex;
                spawnIndex = enterExit(triggers);
                if (spawnIndex == -1) {
                    spawnIndex = previous;
                }
            } else if (spawnMode != -2) {
                currentMap = startMap;
            }
            loadMonsters();
            loadMapObjects(currentMap);
            // Maps flagged dirty whose cache was dropped by the last save are reloaded from their
            // records, so saveGame can write them again.
            for (int i = 0; i < saveFlags.length; i++) {
                if (saveFlags[i] == 1 && null == saveData[i]) {
                    saveData[i] = recordStore.store(9 + i, null, 1);
                }
            }
            // -3 places the party at the new map's trigger 0; any other spawnMode keeps the
            // position set before the change.
            if (spawnMode == -2) {
                placeAtEntrance(spawnIndex, triggers);
            } else if (spawnMode == -3) {
                placeAtEntrance((byte) 0, triggers);
            }
        } else if (canvas.gameState.stepCounter == 1) {
            // Stage 1 builds the map: colour, tiles, layout, collision, camera and scroll bounds.
            setupMap();
        } else if (canvas.gameState.stepCounter == 2) {
            // Stages 2 to 8 load sprites and then build units for npcs, items and traps, each
            // table's sprites before its units.
            byte count = (byte) npcData.length;
            for (byte n = 0; n < count; n++) {
                canvas.gameState.loadSprite(npcData[n][2], "npc");
            }
        } else if (canvas.gameState.stepCounter == 3) {
            canvas.gameState.prepareNpcSprites(npcData);
        } else if (canvas.gameState.stepCounter == 4) {
            npcActors = createUnits(npcData);
        } else if (canvas.gameState.stepCounter == 5) {
            if (itemData != null) {
                byte count = (byte) itemData.length;
                for (byte n = 0; n < count; n++) {
                    canvas.gameState.loadSprite(itemData[n][2], "npc");
                }
            }
            if (itemData != null) {
                canvas.gameState.prepareNpcSprites(itemData);
            }
        } else if (canvas.gameState.stepCounter == 6) {
            itemActors = createUnits(itemData);
        } else if (canvas.gameState.stepCounter == 7) {
            if (trapData != null) {
                byte count = (byte) trapData.length;
                for (byte n = 0; n < count; n++) {
                    canvas.gameState.loadSprite(trapData[n][2], "npc");
                }
            }
            if (trapData != null) {
                canvas.gameState.prepareNpcSprites(trapData);
            }
        } else if (canvas.gameState.stepCounter == 8) {
            trapActors = createUnits(trapData);
        } else if (canvas.gameState.stepCounter == 9) {
            // Stage 9 needs the new npc table: draw order, resources, texts, the map's event
            // script and balloon states.
            buildDrawOrder();
            sortDrawOrder();
            canvas.gameState.refresh();
            spawnMode = -2;
            drawState = 0;
            loadTexts();
            script.loadEvent();
            resetFaces(npcData);
        } else if (canvas.gameState.stepCounter == 10) {
            recordStore.store(0, null, 4);
            recordStore.storeAlt(0, null, 4);
            // Jumps the bar ahead: after the increment the counter is 15, which has no stage, and
            // the next frame reaches 16.
            canvas.gameState.stepCounter = 14;
        } else if (canvas.gameState.stepCounter == 16) {
            // Followers are stacked on the leader with its facing, then the map's music starts.
            byte count = (byte) playerPositions.length;
            for (int i = 1; i < count; i++) {
                playerPositions[i][0] = playerPositions[0][0];
                playerPositions[i][1] = playerPositions[0][1];
                directions[i][0] = directions[0][0];
            }
            if (Constants.soundOn) {
                canvas.sound.play(mapMusic[currentMap]);
            }
            // -1 plus the increment below leaves stepCounter at 0, ready for the next load.
            canvas.gameState.stepCounter = -1;
            canvas.pendingState = 11;
        }
        canvas.gameState.stepCounter++;
    }

    /**
     * Like loadMapChange but to the fixed startMapId, startX, startY and startDir instead of
     * through an exit, and with record 1 written while leaving.
     */
    private void loadWarp() {
        if (canvas.gameState.stepCounter == 0) {
            // Offsets folded in and the old map cached and flagged before currentMap changes.
            applyNpcOffsets();
            saveMapFlags();
            lastMapId = currentMap;
            currentMap = startMapId;
            directions[0][0] = (byte) (startDir + 1);
            // The second call, after the followers copy the leader's facing, is what leaves every
            // member's action matching its direction.
            updateActions(false, canvas.gameState.lists[6].size());
            playerPositions[0][0] = startX * 20;
            playerPositions[0][1] = startY * 20;
            byte count = (byte) playerPositions.length;
            for (int i = 1; i < count; i++) {
                playerPositions[i][0] = playerPositions[0][0];
                playerPositions[i][1] = playerPositions[0][1];
                directions[i][0] = directions[0][0];
            }
            updateActions(false, canvas.gameState.lists[6].size());
            loadMonsters();
            loadMapObjects(currentMap);
        } else if (canvas.gameState.stepCounter == 1) {
            setupMap();
        } else if (canvas.gameState.stepCounter == 2) {
            // Unlike loadMapChange, the draw order is built here, before npc units exist; it only
            // needs npcData.
            buildDrawOrder();
            sortDrawOrder();
        } else if (canvas.gameState.stepCounter == 3) {
            byte count = (byte) npcData.length;
            for (byte n = 0; n < count; n++) {
                canvas.gameState.loadSprite(npcData[n][2], "npc");
            }
            canvas.gameState.prepareNpcSprites(npcData);
        } else if (canvas.gameState.stepCounter == 4) {
            npcActors = createUnits(npcData);
        } else if (canvas.gameState.stepCounter == 5) {
            if (itemData != null) {
                byte count = (byte) itemData.length;
                for (byte n = 0; n < count; n++) {
                    canvas.gameState.loadSprite(itemData[n][2], "npc");
                }
            }
            if (itemData != null) {
                canvas.gameState.prepareNpcSprites(itemData);
            }
        } else if (canvas.gameState.stepCounter == 6) {
            itemActors = createUnits(itemData);
        } else if (canvas.gameState.stepCounter == 7) {
            if (trapData != null) {
                byte count = (byte) trapData.length;
                for (byte n = 0; n < count; n++) {
                    canvas.gameState.loadSprite(trapData[n][2], "npc");
                }
            }
            if (trapData != null) {
                canvas.gameState.prepareNpcSprites(trapData);
            }
        } else if (canvas.gameState.stepCounter == 8) {
            trapActors = createUnits(trapData);
        } else if (canvas.gameState.stepCounter == 9) {
            canvas.gameState.refresh();
            drawState = 0;
            loadTexts();
            script.loadEvent();
            resetFaces(npcData);
        } else if (canvas.gameState.stepCounter == 10) {
            recordStore.store(0, null, 4);
            recordStore.storeAlt(0, null, 4);
            canvas.gameState.stepCounter = 14;
        } else if (canvas.gameState.stepCounter == 16) {
            if (Constants.soundOn) {
                canvas.sound.play(mapMusic[currentMap]);
            }
            // State 0 and a cleared key, so a key held during the warp does not act on the new
            // map.
            canvas.gameState.stepCounter = -1;
            canvas.pendingState = 11;
            state = 0;
            clearKey();
        }
        canvas.gameState.stepCounter++;
    }

    /**
     * Entered from states 14 and 15 with stepCounter 2, so the first call only advances it to 3.
     */
    private void loadGameStep() {
        // Stage 3 reads the records, 4 builds the map, 5 to 11 the objects, 12 the draw order.
        canvas.gameState.loadTotal = 16;
        if (canvas.gameState.stepCounter == 3) {
            stepX = 0;
            stepY = 0;
            // Skill values are rebuilt for each of the four groups from skillLevels.
            for (int group = 0; group < 4; group++) {
                applySkills(group);
            }
            // -1 marks that no map was left.
            lastMapId = -1;
            // mapFlags and saveFlags must be loaded here, before loadMapObjects reads mapFlags
            // at step 5.
            mapFlags = Painter.toShorts(recordStore.store(8, null, 1));
            unlockFlags = mapFlags;
            // One byte per map; loadMapObjects at stage 5 and the next save both rely on it being
            // set here.
            saveFlags = recordStore.store(1, null, 1);
        } else if (canvas.gameState.stepCounter == 4) {
            drawState = 0;
            // The area tables must exist before setupMap, which looks up the tile set group.
            loadAreas();
            setupMap();
            loadTexts();
        } else if (canvas.gameState.stepCounter == 5) {
            // Dirty maps without a cache are reloaded from their records, as in loadMapChange.
            loadMapObjects(currentMap);
            for (int i = 0; i < saveFlags.length; i++) {
                if (saveFlags[i] == 1 && null == saveData[i]) {
                    saveData[i] = recordStore.store(9 + i, null, 1);
                }
            }
        } else if (canvas.gameState.stepCounter == 6) {
            byte count = (byte) npcData.length;
            for (byte n = 0; n < count; n++) {
                canvas.gameState.loadSprite(npcData[n][2], "npc");
            }
            canvas.gameState.prepareNpcSprites(npcData);
        } else if (canvas.gameState.stepCounter == 7) {
            npcActors = createUnits(npcData);
            // Soft-key art loads here because paint uses it as soon as exploring starts.
            canvas.gameState.softKeyImage = Painter.imageLoader.loadImage("/img/ui/zyr.kng");
        } else if (canvas.gameState.stepCounter == 8) {
            if (itemData != null) {
                byte count = (byte) itemData.length;
                for (byte n = 0; n < count; n++) {
                    canvas.gameState.loadSprite(itemData[n][2], "npc");
                }
            }
            if (itemData != null) {
                canvas.gameState.prepareNpcSprites(itemData);
            }
        } else if (canvas.gameState.stepCounter == 9) {
            itemActors = createUnits(itemData);
        } else if (canvas.gameState.stepCounter == 10) {
            if (trapData != null) {
                byte count = (byte) trapData.length;
                for (byte n = 0; n < count; n++) {
                    canvas.gameState.loadSprite(trapData[n][2], "npc");
                }
            }
            if (trapData != null) {
                canvas.gameState.prepareNpcSprites(trapData);
            }
        } else if (canvas.gameState.stepCounter == 11) {
            // Face data loads only here; warps and map changes reuse it and only reset the per-npc
            // states.
            trapActors = createUnits(trapData);
            canvas.gameState.refresh();
            script.loadEvent();
            loadFaces();
            resetFaces(npcData);
            recordStore.store(0, null, 4);
            recordStore.storeAlt(0, null, 4);
        } else if (canvas.gameState.stepCounter == 12) {
            buildDrawOrder();
            sortDrawOrder();
            // Same jump as in the other loaders: after the increment the counter is 15, an idle
            // frame, then 16.
            canvas.gameState.stepCounter = 14;
            ImageBank.setQuality((byte) 0);
        } else if (canvas.gameState.stepCounter == 16) {
            if (Constants.soundOn) {
                canvas.sound.play(mapMusic[currentMap]);
            }
            canvas.gameState.stepCounter = -1;
            canvas.pendingState = 11;
        }
        canvas.gameState.stepCounter++;
    }

    /**
     * Key dispatch while exploring. The nested tests read as: fire (-5, or 53 which is KEY_NUM5 in
     * MIDP) pages dialog in states 1 and 4, fire in state 0 talks to the tile ahead, a direction
     * key in state 0 between steps walks, and everything else falls to the single-key checks.
     */
    private void handleMapKeys() {
        if (keyState != -5 && keyState != 53 || state != 1 && state != 4) {
            if (keyState != -5 && keyState != 53 || state != 0) {
                // A direction key arriving before moveCounter reaches moveThreshold is not taken
                // as a step.
                if (keyState != -1 && keyState != -2 && keyState != -3 && keyState != -4 || moveCounter < moveThreshold
                        || state != 0) {
                    // -6 opens state 8.
                    if (keyState == -6 && state == 0) {
                        canvas.changeState(8);
                        clearKey();
                        return;
                    }
                    // Key 0 (48) skips ahead in skippable text; in state 0 the same key opens the
                    // region map on this map.
                    if (keyState == 48 && state == 3) {
                        canvas.overlay.skipToNext();
                        if (canvas.overlay.finished) {
                            canvas.overlay.text = null;
                            state = 0;
                        }
                        clearKey();
                        return;
                    }
                    // Key 9 (57) rotates the party: the leader's entry moves to the end of
                    // lists[6] with its flag kept, the units rotate the same way into savedActors,
                    // and state 9 copies them back next frame. Not allowed with one member or in
                    // mode 2.
                    if (keyState == 57 && state == 0) {
                        if (canvas.gameState.lists[6].size() > 1 && mode != 2) {
                            canvas.gameState.lists[6].addElement(
                                    new int[]{((int[]) canvas.gameState.lists[6].elementAt(0))[0], ((int[]) canvas.gameState.lists[6].elementAt(0))[1]});
                            canvas.gameState.lists[6].removeElementAt(0);
                            savedActors = new Unit[actors.length];
                            for (int i = 1; i < actors.length; i++) {
                                savedActors[i - 1] = actors[i];
                            }
                            savedActors[actors.length - 1] = actors[0];
                            canvas.pendingState = 9;
                            actors = null;
                            swapMode = 0;
                        }
                        clearKey();
                        return;
                    }
                    if (keyState == 48 && state == 0) {
                        canvas.changeState(10);
                        canvas.regionMap.mode = 1;
                        canvas.regionMap.targetRegion = currentMap;
                        clearKey();
                        return;
                    }
                    if (keyState == -1 && state == 5) {
                        // Choice list: the post-decrement compares the old value, so moving up
                        // from 0 wraps to the last option, and moving down from the last wraps to
                        // 0.
                        if (canvas.gameState.selection-- == 0) {
                            canvas.gameState.selection = (byte) (canvas.overlay.options.length - 1);
                        }
                        clearKey();
                        return;
                    }
                    if (keyState == -2 && state == 5) {
                        if (canvas.gameState.selection++ == canvas.overlay.options.length - 1) {
                            canvas.gameState.selection = 0;
                        }
                        clearKey();
                        return;
                    }
                    if (state == 5 && MainCanvas.isFireKey(keyState)) {
                        canvas.overlay.text = null;
                        state = 0;
                        clearKey();
                        return;
                    }
                    // Keys 1 (49) and 3 (51) open two mission scenes at stage 1.
                    if (keyState == 49 && state == 0) {
                        canvas.changeState(43);
                        canvas.missionScene.stage = 1;
                        clearKey();
                        return;
                    }
                    if (keyState == 51 && state == 0) {
                        canvas.changeState(44);
                        canvas.missionScene.stage = 1;
                        clearKey();
                        return;
                    }
                    // Key 7 (55) toggles the leader between sprite 5 on layer 1 and sprite 0 on
                    // layer 0. swapSprite hands the freshly loaded sprite to the unit, so
                    // loadSprite must run first each time.
                    if (keyState == 55 && state == 0) {
                        if (partySlot >= 0 && ((int[]) canvas.gameState.lists[6].elementAt(0))[0] == 0) {
                            if (mode == 0) {
                                mode = 2;
                                canvas.gameState.loadSprite(5, "npc");
                                swapSprite(0, 5);
                                layer = 1;
                            } else if (mode == 2) {
                                mode = 0;
                                canvas.gameState.loadSprite(0, "npc");
                                swapSprite(0, 0);
                                layer = 0;
                            }
                        }
                        clearKey();
                        return;
                    }
                    // Clear with nothing on screen opens menu state 45, remembering this state to
                    // return to.
                    if (MainCanvas.isClearKey(keyState) && state == 0 && canvas.overlay.text == null) {
                        canvas.gameState.returnState = canvas.pendingState;
                        canvas.changeState(45);
                        canvas.shopMenu.saveState();
                        canvas.shopMenu.fromMenu = 0;
                        canvas.gameState.menuIndex = 0;
                        clearKey();
                    }
                    return;
                }
                // Turning alone clears movedFlag; the step then starts from the new facing.
                if (directions[0][0] != -1 * keyState) {
                    setDirection(-1 * keyState);
                }
                // One frame's delta for the direction; move checks the tile it leads into.
                move(this.moveDeltas[layer][-1 * keyState][0], this.moveDeltas[layer][-1 * keyState][1]);
                return;
            }
            // The target is one tile ahead: the frame delta times the frames in a step, 5 x 4 = 20
            // on layer 0 or 10 x 2 on layer 1.
            interact(this.moveDeltas[layer][directions[0][0]][0] * stepMultipliers[layer].length,
                    this.moveDeltas[layer][directions[0][0]][1] * stepMultipliers[layer].length);
            return;
        }
        // Fire while paging shows the next page, and once the text is finished returns to free
        // walking.
        canvas.overlay.advancePage();
        if (canvas.overlay.finished) {
            canvas.overlay.text = null;
            state = 0;
        }
        clearKey();
    }

    /**
     * Buffer size comes from Constants, apart from the screen size.
     */
    private void createBuffer() {
        bufferImage = Image.createImage(Constants.bufferWidth, Constants.bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Finds the tile set group of currentMap, reads its definitions from /map/<group>.data and
     * loads one image per name.
     */
    private void loadMapTiles() {
        // -1 when the map belongs to no group.
        byte group = findGroup(currentMap, mapGroups);
        byte[] data = canvas.gameState.readResource(new StringBuffer().append("/map/").append(group).append(".data").toString());
        // Painter.readPos is one shared cursor, so every resource read resets it first and must
        // finish before another read starts.
        Painter.readPos = 0;
        mapTiles = Painter.readShortTable(data, 1);
        tileImages = new Image[mapImageNames[group].length];
        byte count = (byte) mapImageNames[group].length;
        for (int i = 0; i < count; i++) {
            tileImages[i] = Painter.imageLoader.loadImage(
                    new StringBuffer().append("/map/").append(mapImageNames[group][i]).append(".kng").toString());
        }
    }

    /**
     * First group whose list contains the map id, or -1; the found test stops both loops at the
     * first match.
     */
    private static byte findGroup(int mapId, byte[][] groups) {
        byte found = -1;
        for (byte group = 0; group < groups.length && found == -1; group++) {
            for (byte n = 0; n < groups[group].length && found == -1; n++) {
                if (groups[group][n] == mapId) {
                    found = group;
                }
            }
        }
        return found;
    }

    /**
     * Tiles before layout, so mapTiles exists when the buffer is first drawn.
     */
    private void loadMap(int mapId) {
        loadMapTiles();
        loadMapLayout(mapId);
    }

    /**
     * First half of a two-step reload: releases the current tile set now and records which map's
     * set loadPendingTiles should load.
     */
    public final void requestTiles(int pendingMapId) {
        this.pendingMapId = pendingMapId;
        mapTiles = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
    }

    /**
     * Second half: loads the recorded map's tile set the same way loadMapTiles does, then marks
     * nothing pending.
     */
    public final void loadPendingTiles() {
        if (pendingMapId != -1) {
            byte group = findGroup(pendingMapId, mapGroups);
            byte[] data = canvas.gameState.readResource(new StringBuffer().append("/map/").append(group).append(".data").toString());
            Painter.readPos = 0;
            mapTiles = Painter.readShortTable(data, 1);
            tileImages = new Image[mapImageNames[group].length];
            byte count = (byte) mapImageNames[group].length;
            for (int i = 0; i < count; i++) {
                tileImages[i] = Painter.imageLoader.loadImage(
                        new StringBuffer().append("/map/").append(mapImageNames[group][i]).append(".kng").toString());
            }
            pendingMapId = -1;
        }
    }

    /**
     * The area file holds two byte tables read in order: map groups, then image names per group.
     */
    private void loadAreas() {
        byte[] data = canvas.gameState.readResource("/map/area.data");
        Painter.readPos = 0;
        mapGroups = Painter.readByteTable(data);
        mapImageNames = Painter.readByteTable(data);
    }

    /**
     * Reads /map/<id>.mid: 6 header bytes skipped, a byte giving the word size, an unused word,
     * width and height words, then up to three layers. Each layer is a type byte, a 4-byte entry
     * count, and entries of column word, row word and 2-byte value, all little-endian.
     */
    private void loadMapLayout(int mapId) {
        int columns = 0;
        int rows = 0;
        byte[] half = new byte[2];
        byte[] dword = new byte[4];
        int layers = 0;
        this.pathTiles = null;
        this.routeTiles = null;
        tileFlags = null;
        int entriesRead = 0;
        String path = new StringBuffer().append("/map/").append(mapId).append(".mid").toString();
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            stream.skip(6L);
            byte[] word = new byte[stream.readByte()];
            // The value read here is replaced by the next read, so this word is skipped.
            stream.read(word);
            stream.read(word);
            mapWidth = (short) readLittleEndian(word);
            stream.read(word);
            mapHeight = (short) readLittleEndian(word);
            mapPixelWidth = (short) (mapWidth * 20);
            mapPixelHeight = (short) (mapHeight * 20);
            // The collision grid is allocated and cleared to -1 before layers are read, so a map
            // without a collision layer is open everywhere.
            tileFlags = new short[mapWidth][mapHeight];
            clearTileFlags();
            byte layerType;
            // stream.read returns -1 at end of stream, which stops the loop early.
            for (int layerIndex = 0; layerIndex < 3 && (layerType = (byte) stream.read()) != -1; layerIndex++) {
                stream.read(dword);
                int entries = (int) readLittleEndian(dword);
                switch (layerType) {
                    case 1:
                        this.pathTiles = new short[entries * 3];
                        break;
                    case 3:
                        this.routeTiles = new short[entries * 3];
                        break;
                    default:
                        break;
                }
                int total = entries * 3;
                short pos = 0;
                while (pos < total) {
                    stream.read(word);
                    short column = (short) readLittleEndian(word);
                    stream.read(word);
                    // Stored rows count from the bottom and are flipped: with mapHeight 15, stored
                    // row 0 becomes row 14.
                    short row = (short) (mapHeight - 1 - readLittleEndian(word));
                    stream.read(half);
                    short value = (short) readLittleEndian(half);
                    switch (layerType) {
                        case 1:
                            this.pathTiles[pos++] = column;
                            this.pathTiles[pos++] = row;
                            this.pathTiles[pos++] = value;
                            continue;
                        case 2:
                            pos += 3;
                            // Collision entries go straight into the grid as the value shifted
                            // right by 3; pos still advances by 3 so the entry count is honoured.
                            tileFlags[column][row] = (short) (value >> 3);
                            continue;
                        case 3:
                            this.routeTiles[pos++] = column;
                            this.routeTiles[pos++] = row;
                            this.routeTiles[pos++] = value;
                            continue;
                        default:
                            continue;
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Little-endian value of 1, 2, 4 or 8 bytes; other lengths give 0. For 1 and 2 bytes each term
     * is cast to that width, so the top byte carries the sign: {0xFF, 0xFF} gives 255 + (short)
     * 0xFF00 = 255 - 256 = -1.
     */
    private static long readLittleEndian(byte[] bytes) {
        int value = 0;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            switch (length) {
                case 1:
                    value += (byte) ((bytes[i] & 0xff) << i * 8);
                    break;
                case 2:
                    value += (short) ((bytes[i] & 0xff) << i * 8);
                    break;
                case 4:
                    value += (bytes[i] & 0xff) << i * 8;
                    break;
                case 8:
                    value = (int) ((long) value + ((bytes[i] & 0xff) << i * 8));
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Null before the first layout load, in which case there is nothing to clear.
     */
    private void clearTileFlags() {
        if (tileFlags == null) {
            return;
        }
        for (int i = 0; i < tileFlags.length; i++) {
            for (int j = 0; j < tileFlags[i].length; j++) {
                tileFlags[i][j] = -1;
            }
        }
    }

    /**
     * View offset for a tile position on one axis. With a 30-tile map, 12-tile view, 6 edge tiles,
     * 240-pixel view and 20-pixel tiles: tile 10 gives 120 - 200 - 10 = -90, tiles 0 to 5 give 0,
     * tiles 24 and up give 240 - 600 = -360.
     */
    public static int cameraOffset(int tile, int mapTileCount, int viewTileCount, int edgeTiles, int viewSize, int tileSize) {
        int offset;
        if (mapTileCount <= viewTileCount) {
            // A map no larger than the view is centred: 10 tiles in 240 pixels gives (240 - 200)
            // >> 1 = 20, since the shift binds after the subtraction.
            offset = viewSize - tileSize * mapTileCount >> 1;
        } else if (tile + 1 <= edgeTiles) {
            offset = 0;
        } else if (tile >= mapTileCount - edgeTiles) {
            offset = viewSize - mapTileCount * tileSize;
        } else {
            offset = viewSize / 2 - tile * tileSize - tileSize / 2;
        }
        return offset;
    }

    /**
     * Called after a layout load, when the leader's position and the map size are both current.
     */
    private void centerCamera() {
        viewOffsetX = cameraOffset(playerTileX(), mapWidth, Constants.viewTilesX, Constants.edgeTilesX, Constants.viewWidth, 20);
        viewOffsetY = cameraOffset(playerTileY(), mapHeight, Constants.viewTilesY, Constants.edgeTilesY, Constants.viewHeight, 20);
    }

    /**
     * Tile of the leader's top-left corner; positions are kept at 0 or more, so the division
     * simply truncates.
     */
    private byte playerTileX() {
        return (byte) (playerPositions[0][0] / 20);
    }

    private byte playerTileY() {
        return (byte) (playerPositions[0][1] / 20);
    }

    /**
     * Draws every (column, row, value) triple whose value is 0 or more: value >> 3 picks the
     * definition in defs and value & 7 goes to Painter.drawRegion as the transform, with odd
     * values of the low two bits swapping width and height. left and top are the map pixel at the
     * target's origin.
     */
    private void drawTiles(short[] tiles, Image[] images, int left, int top, short[][] defs, Graphics graphics,
            int clipLeft, int clipTop, int clipRight, int clipBottom, boolean fill) {
        // Tiles are drawn with anchor 36, BOTTOM|LEFT, so y is the bottom edge; moving top up by
        // 20 makes row 0 at top 0 end at y = 20.
        top -= 20;
        // With fill, the region is clipped and cleared to bgColor first, so only that strip
        // changes.
        if (fill) {
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.setColor(bgColor);
            graphics.fillRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        for (int n = 0; n < tiles.length; n += 3) {
            if (tiles[n + 2] >= 0) {
                int def = tiles[n + 2] >> 3;
                int rotation = tiles[n + 2] & 3;
                int x = tiles[n] * 20 - left;
                int y = tiles[n + 1] * 20 - top;
                short width;
                short height;
                if (rotation % 2 == 1) {
                    width = defs[def][4];
                    height = defs[def][3];
                } else {
                    width = defs[def][3];
                    height = defs[def][4];
                }
                // A tile is drawn when its box from y - height to y meets the clip region, so
                // tiles taller than a row still draw when only their upper part is inside.
                if (x + width >= clipLeft && x <= clipRight && y >= clipTop && y - height <= clipBottom) {
                    Painter.drawRegion(images[defs[def][0]], defs[def][1], defs[def][2], defs[def][3], defs[def][4], x, y,
                            36, tiles[n + 2] & 7, graphics);
                }
            }
        }
    }

    /**
     * Keeps the buffer aligned to whole tiles and draws it at the sub-tile remainder. With
     * viewOffsetX -45, the buffer starts at tile 2 (45 / 20) and is drawn at -45 % 20 = -5, so map
     * pixel 45 lands at screen x 0.
     */
    private void drawBackground(Graphics graphics) {
        short oldTileX = this.viewTileX;
        short oldTileY = this.viewTileY;
        if (viewOffsetX >= 0) {
            this.viewTileX = 0;
            drawX = viewOffsetX;
        } else {
            this.viewTileX = (short) (-viewOffsetX / 20);
            drawX = viewOffsetX % 20;
        }
        if (viewOffsetY >= 0) {
            this.viewTileY = 0;
            drawY = viewOffsetY;
        } else {
            this.viewTileY = (short) (-viewOffsetY / 20);
            drawY = viewOffsetY % 20;
        }
        int left = this.viewTileX * 20;
        int top = this.viewTileY * 20;
        // The first paint after a load redraws the whole buffer.
        if (drawState == 0) {
            drawState = 1;
            drawTiles(pathTiles, tileImages, left, top, mapTiles, bufferGraphics, 0, 0, Constants.bufferWidth,
                    Constants.bufferHeight, true);
        } else if (this.viewTileX != oldTileX || this.viewTileY != oldTileY) {
            bufferGraphics.setClip(0, 0, Constants.bufferWidth, Constants.bufferHeight);
            // When the tile origin moves, the buffer shifts by whole tiles with copyArea (anchor
            // 20, TOP|LEFT) and only the uncovered strip is redrawn: one tile right gives a shift
            // of -20 and a redraw of the last 20 pixels.
            bufferGraphics.copyArea(0, 0, Constants.bufferWidth, Constants.bufferHeight, -(this.viewTileX - oldTileX) * 20,
                    -(this.viewTileY - oldTileY) * 20, 20);
            if (this.viewTileX < oldTileX) {
                drawTiles(pathTiles, tileImages, left, top, mapTiles, bufferGraphics, 0, 0,
                        -(this.viewTileX - oldTileX) * 20, Constants.bufferHeight, true);
            } else if (this.viewTileX > oldTileX) {
                drawTiles(pathTiles, tileImages, left, top, mapTiles, bufferGraphics,
                        Constants.bufferWidth - (this.viewTileX - oldTileX) * 20, 0, Constants.bufferWidth,
                        Constants.bufferHeight, true);
            }
            if (this.viewTileY < oldTileY) {
                drawTiles(pathTiles, tileImages, left, top, mapTiles, bufferGraphics, 0, 0, Constants.bufferWidth,
                        -(this.viewTileY - oldTileY) * 20, true);
            } else if (this.viewTileY > oldTileY) {
                drawTiles(pathTiles, tileImages, left, top, mapTiles, bufferGraphics, 0,
                        Constants.bufferHeight - (this.viewTileY - oldTileY) * 20, Constants.bufferWidth,
                        Constants.bufferHeight, true);
            }
        }
        // Drawn every frame with anchor 20, TOP|LEFT.
        graphics.drawImage(bufferImage, drawX, drawY, 20);
    }

    /**
     * Order matters: colour first for the buffer fill, then tiles and layout, which set mapWidth
     * and mapHeight, then the camera and scroll bounds that depend on them.
     */
    private void setupMap() {
        updateBgColor();
        loadMap(currentMap);
        centerCamera();
        mapPixelWidth = (short) (mapWidth * 20);
        mapPixelHeight = (short) (mapHeight * 20);
        // Each bound sits the margin minus 10 pixels in from its edge; stepMovement only scrolls
        // while the leader is between them.
        scrollMinX = (short) (Constants.scrollMarginX - 10);
        scrollMaxX = (short) (mapPixelWidth - Constants.scrollMarginX - 10);
        scrollMinY = (short) (Constants.scrollMarginY - 10);
        scrollMaxY = (short) (mapPixelHeight - Constants.scrollMarginY - 10);
    }

    /**
     * Walks drawOrder, already depth sorted, so entries lower on screen are drawn over higher
     * ones.
     */
    private void drawActors(Graphics graphics) {
        byte count = (byte) drawOrder.length;
        for (byte n = 0; n < count; n++) {
            byte entry;
            // Party entry: partyIndex turns -(id + 1) back into the list position, and units are
            // placed 10 right of and 19 below the member's box corner.
            if ((entry = drawOrder[n]) < 0) {
                if (actors != null && showActors && actors.length > partyIndex(entry)) {
                    // In mode 2 no party entry is drawn here; paint draws only the leader, on top
                    // of the scene.
                    if (mode == 0) {
                        actors[partyIndex(entry)].setPosition(viewOffsetX + playerPositions[partyIndex(entry)][0] + 10,
                                viewOffsetY + playerPositions[partyIndex(entry)][1] + 20 - 1);
                        actors[partyIndex(entry)].currentAction = directions[partyIndex(entry)][1];
                        actors[partyIndex(entry)].update();
                        actors[partyIndex(entry)].draw(graphics);
                    } else if (mode < 0) {
                        savedActors[partyIndex(entry)].setPosition(viewOffsetX + playerPositions[partyIndex(entry)][0] + 10,
                                viewOffsetY + playerPositions[partyIndex(entry)][1] + 20 - 1);
                        savedActors[partyIndex(entry)].currentAction = directions[partyIndex(entry)][1];
                        savedActors[partyIndex(entry)].update();
                        savedActors[partyIndex(entry)].draw(graphics);
                    }
                }
            } else if (entry >= 100) {
                if (showMonsters) {
                    // Monster k reads mobData from k * 5, and removed ones (-1) are skipped. The
                    // marker's last argument is 1 while the leader's centre is at or right of the
                    // marker and 0 otherwise.
                    byte mob = (byte) (entry - 100);
                    byte base = (byte) (mob * 5);
                    if (mobData[base] >= 0) {
                        if (viewOffsetX + playerPositions[0][0] + 10 >= offsetX(mobData[base + 1] + 10)) {
                            Painter.drawSprite(graphics, canvas.gameState.markerImage, canvas.gameState.markerTiles,
                                    canvas.gameState.markerFrames, frameTick % 4, offsetX(mobData[base + 1] + 10),
                                    offsetY(mobData[base + 2] + 20), 1);
                        } else {
                            Painter.drawSprite(graphics, canvas.gameState.markerImage, canvas.gameState.markerTiles,
                                    canvas.gameState.markerFrames, frameTick % 4, offsetX(mobData[base + 1] + 10),
                                    offsetY(mobData[base + 2] + 20), 0);
                        }
                    }
                }
            } else if (isOnScreen(npcData[entry]) && (npcData[entry][4] == 1 || npcData[entry][4] == 2)) {
                // Npc: drawn at its tile's bottom centre plus any walking offset, body or effect
                // by drawMode, then its balloon raised by labelOffsets for its sprite.
                npcActors[entry].setPosition(screenX(npcData[entry][0]) + npcOffsetX[entry],
                        screenY(npcData[entry][1]) + npcOffsetY[entry]);
                switch (npcActors[entry].drawMode) {
                    case 0:
                        npcActors[entry].drawBody(graphics);
                        break;
                    default:
                        npcActors[entry].drawEffect(graphics);
                        break;
                }
                Painter.drawAnimated(graphics, faceImage, faceTiles, faceSprites, faceAnims, npcFlags[entry][0],
                        actorFrames[entry], npcActors[entry].posX, npcActors[entry].posY - labelOffsets[npcData[entry][2]],
                        npcActors[entry].facing);
            }
        }
    }

    /**
     * Traps and items are drawn at their tile's bottom centre when within 60 pixels of the view
     * and present as 1 or 2; they take no part in depth sorting.
     */
    private void drawTraps(Graphics graphics) {
        byte count = (byte) trapData.length;
        for (byte n = 0; n < count; n++) {
            if (isOnScreen(trapData[n]) && (trapData[n][4] == 1 || trapData[n][4] == 2)) {
                trapActors[n].setPosition(screenX(trapData[n][0]), screenY(trapData[n][1]));
                switch (trapActors[n].drawMode) {
                    case 0:
                        trapActors[n].drawBody(graphics);
                        break;
                    default:
                        trapActors[n].drawEffect(graphics);
                        break;
                }
            }
        }
    }

    /**
     * Same rule as drawTraps, drawn after the sorted actors.
     */
    private void drawItems(Graphics graphics) {
        byte count = (byte) itemData.length;
        for (byte n = 0; n < count; n++) {
            if (isOnScreen(itemData[n]) && (itemData[n][4] == 1 || itemData[n][4] == 2)) {
                itemActors[n].setPosition(screenX(itemData[n][0]), screenY(itemData[n][1]));
                switch (itemActors[n].drawMode) {
                    case 0:
                        itemActors[n].drawBody(graphics);
                        break;
                    default:
                        itemActors[n].drawEffect(graphics);
                        break;
                }
            }
        }
    }

    /**
     * Starts a tile step: 4 frames of 5 pixels on layer 0 or 2 frames of 10 on layer 1, 20 pixels
     * either way, and switches the party to walking actions.
     */
    private void startStep() {
        if (layer == 0) {
            moveThreshold = 4;
        } else {
            moveThreshold = 2;
        }
        moveCounter = 0;
        updateActions(true, canvas.gameState.lists[6].size());
    }

    /**
     * Maps each member's direction to an action: up 0 standing or 3 walking, down 1 or 4, left and
     * right 2 or 5. animState[2] is 1 for direction 4 and 0 otherwise, the only thing telling
     * right from left.
     */
    public final void updateActions(boolean moving, int count) {
        // Does nothing while actors is null, as during a pending party change.
        if (actors == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (directions[i][0] == 2) {
                directions[i][1] = moving ? (byte) 4 : (byte) 1;
            } else if (directions[i][0] == 1) {
                directions[i][1] = moving ? (byte) 3 : (byte) 0;
            } else {
                directions[i][1] = moving ? (byte) 5 : (byte) 2;
            }
            actors[i].animState[2] = (short) (directions[i][0] == 4 ? 1 : 0);
        }
    }

    /**
     * Clears the step and sets moveCounter to 99; stepMovement then sees a finished step, sets 100
     * and switches to standing actions.
     */
    public final void stopMoving() {
        stepX = 0;
        stepY = 0;
        moveCounter = 99;
    }

    /**
     * Closes up the followers without moving the leader: each follower off the leader's spot takes
     * the direction of the one ahead, a zero step starts, and moveSteps carry each follower toward
     * the one ahead. Returns true only when all three already stand on the leader's spot, and
     * false while a step is still running.
     */
    public final boolean followStep() {
        if (moveCounter < moveThreshold) {
            return false;
        }
        boolean caughtUp = true;
        // Counts down from the last follower so each one copies the direction of the slot ahead
        // before that slot itself changes.
        for (byte member = 3; member > 0; member--) {
            if (playerPositions[member][0] != playerPositions[0][0] || playerPositions[member][1] != playerPositions[0][1]) {
                directions[member][0] = directions[member - 1][0];
                caughtUp = false;
            }
        }
        startStep();
        stepX = 0;
        stepY = 0;
        movedFlag = 1;
        moveSteps[0][0] = stepX;
        moveSteps[0][1] = stepY;
        // Each follower heads toward the slot ahead by one frame's delta on each differing axis;
        // equal coordinates give 0.
        if (playerPositions[1][0] != playerPositions[0][0]) {
            moveSteps[1][0] = playerPositions[1][0] < playerPositions[0][0] ? moveDeltas[layer][4][0] : moveDeltas[layer][3][0];
        } else {
            moveSteps[1][0] = 0;
        }
        if (playerPositions[1][1] != playerPositions[0][1]) {
            moveSteps[1][1] = playerPositions[1][1] < playerPositions[0][1] ? moveDeltas[layer][2][1] : moveDeltas[layer][1][1];
        } else {
            moveSteps[1][1] = 0;
        }
        if (playerPositions[2][0] != playerPositions[1][0]) {
            moveSteps[2][0] = playerPositions[2][0] < playerPositions[1][0] ? moveDeltas[layer][4][0] : moveDeltas[layer][3][0];
        } else {
            moveSteps[2][0] = 0;
        }
        if (playerPositions[2][1] != playerPositions[1][1]) {
            moveSteps[2][1] = playerPositions[2][1] < playerPositions[1][1] ? moveDeltas[layer][2][1] : moveDeltas[layer][1][1];
        } else {
            moveSteps[2][1] = 0;
        }
        if (playerPositions[3][0] != playerPositions[2][0]) {
            moveSteps[3][0] = playerPositions[3][0] < playerPositions[2][0] ? moveDeltas[layer][4][0] : moveDeltas[layer][3][0];
        } else {
            moveSteps[3][0] = 0;
        }
        if (playerPositions[3][1] != playerPositions[2][1]) {
            moveSteps[3][1] = playerPositions[3][1] < playerPositions[2][1] ? moveDeltas[layer][2][1] : moveDeltas[layer][1][1];
        } else {
            moveSteps[3][1] = 0;
        }
        return caughtUp;
    }

    /**
     * Turns the leader without stepping.
     */
    public final void setDirection(int direction) {
        directions[0][0] = (byte) direction;
        movedFlag = 0;
    }

    /**
     * Tries a one-frame step for the leader. The 20-pixel box must stay on the map, hence the +19
     * bound. Open ground starts a tile step, a block may start a slide, and stepping off the map
     * may take an edge exit.
     */
    public final void move(int dx, int dy) {
        stepX = (byte) dx;
        stepY = (byte) dy;
        if (playerPositions[0][0] + stepX >= 0 && playerPositions[0][0] + stepX + 19 < mapPixelWidth
                && playerPositions[0][1] + stepY >= 0 && playerPositions[0][1] + stepY + 19 < mapPixelHeight) {
            // checkTile may start a map change itself and then reports -1, so the step still
            // begins.
            blockedFlag = checkTile(stepX, stepY);
            if (-1 == blockedFlag) {
                // Facings pass down the chain so each follower later turns where the one ahead
                // turned.
                directions[3][0] = directions[2][0];
                directions[2][0] = directions[1][0];
                directions[1][0] = directions[0][0];
                startStep();
                movedFlag = 1;
                moveSteps[0][0] = stepX;
                moveSteps[0][1] = stepY;
                if (playerPositions[1][0] != playerPositions[0][0]) {
                    moveSteps[1][0] = playerPositions[1][0] < playerPositions[0][0] ? moveDeltas[layer][4][0] : moveDeltas[layer][3][0];
                } else {
                    moveSteps[1][0] = 0;
                }
                if (playerPositions[1][1] != playerPositions[0][1]) {
                    moveSteps[1][1] = playerPositions[1][1] < playerPositions[0][1] ? moveDeltas[layer][2][1] : moveDeltas[layer][1][1];
                } else {
                    moveSteps[1][1] = 0;
                }
                if (playerPositions[2][0] != playerPositions[1][0]) {
                    moveSteps[2][0] = playerPositions[2][0] < playerPositions[1][0] ? moveDeltas[layer][4][0] : moveDeltas[layer][3][0];
                } else {
                    moveSteps[2][0] = 0;
                }
                if (playerPositions[2][1] != playerPositions[1][1]) {
                    moveSteps[2][1] = playerPositions[2][1] < playerPositions[1][1] ? moveDeltas[layer][2][1] : moveDeltas[layer][1][1];
                } else {
                    moveSteps[2][1] = 0;
                }
                if (playerPositions[3][0] != playerPositions[2][0]) {
                    moveSteps[3][0] = playerPositions[3][0] < playerPositions[2][0] ? moveDeltas[layer][4][0] : moveDeltas[layer][3][0];
                } else {
                    moveSteps[3][0] = 0;
                }
                if (playerPositions[3][1] != playerPositions[2][1]) {
                    moveSteps[3][1] = playerPositions[3][1] < playerPositions[2][1] ? moveDeltas[layer][2][1] : moveDeltas[layer][1][1];
                    return;
                }
                moveSteps[3][1] = 0;
                return;
            }
            // Blocked: probe both sides of the obstacle and slide toward the free side.
            int slideX = 0;
            int slideY = 0;
            int key;
            int firstSideFree;
            int secondSideFree;
            // probe both sides of the blocking tile to slide around it
            if ((key = Math.abs(keyState)) > slideProbes.length - 1) {
                firstSideFree = 0;
                secondSideFree = 0;
            } else {
                // First side is the slide toward slideProbes[key][8], tested at two probe points.
                // Key codes whose magnitude is beyond the table count as both sides blocked.
                firstSideFree = probeTile(slideProbes[key][4], slideProbes[key][5]) == -1
                        && probeTile(slideProbes[key][0], slideProbes[key][1]) == -1 ? 1 : 0;
                if (probeTile(slideProbes[key][6], slideProbes[key][7]) == -1
                        && probeTile(slideProbes[key][2], slideProbes[key][3]) == -1) {
                    secondSideFree = 1;
                } else {
                    secondSideFree = 0;
                }
            }
            // Both sides free or both blocked gives no clear way round, so the party stops.
            if (firstSideFree == secondSideFree) {
                stopMoving();
                return;
            }
            // The first two blocked pushes only count; the slide starts on the third.
            if (bumpCount < 2) {
                bumpCount++;
                return;
            }
            bumpCount = 0;
            moveCounter = 0;
            byte slideDirection;
            // The slide takes slideProbes[key][8] when the first side is free and [9] otherwise,
            // and runs that way for stepMultipliers[layer].length frames, 20 pixels.
            if (firstSideFree != 0) {
                slideDirection = slideProbes[key][8];
            } else {
                slideDirection = slideProbes[key][9];
            }
            stepX = moveDeltas[layer][slideDirection][0];
            stepY = moveDeltas[layer][slideDirection][1];
            stepCount = (byte) stepMultipliers[layer].length;
            moveThreshold = stepCount;
            directions[0][0] = slideDirection;
            updateActions(true, canvas.gameState.lists[6].size());
        } else {
            // Off the map: no step, but a kind-0 exit on the leader's own tile fires when the key
            // matches its direction.
            stepX = 0;
            stepY = 0;
            tileX = playerTileX();
            tileY = playerTileY();
            byte exit;
            if ((exit = findAtTile(triggers)) != -1 && triggers[exit][5] == 0 && Math.abs(keyState) == triggers[exit][2]) {
                canvas.changeState(20);
                selectedIndex = exit;
            }
        }
    }

    /**
     * Blocking test for a point offset from the leader's box, like checkTile but without exits: -1
     * open, otherwise blocked. A positive offset measures from the far edge: at x 40, dx 5 gives
     * (40 + 19 + 5) / 20 = 3, and dx -5 gives 35 / 20 = 1.
     */
    private byte probeTile(int dx, int dy) {
        tileX = (byte) (dx >= 0 ? (playerPositions[0][0] + 19 + dx) / 20 : (playerPositions[0][0] + dx) / 20);
        tileY = (byte) (dy >= 0 ? (playerPositions[0][1] + 19 + dy) / 20 : (playerPositions[0][1] + dy) / 20);
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            byte npc;
            if ((npc = findAtTile(npcData)) != -1) {
                // An npc on the tile blocks when present as 1 or 3; any other presence lets the
                // party through and skips the trap and ground checks.
                if (npcData[npc][4] != 1 && npcData[npc][4] != 3) {
                    return -1;
                }
                return 1;
            }
            byte trap;
            if ((trap = findAtTile(trapData)) != -1 && (trapData[trap][4] == 1 || trapData[trap][4] == 3)) {
                return 1;
            }
            if (tileFlags[tileX][tileY] != -1) {
                return (byte) tileFlags[tileX][tileY];
            }
            return -1;
        }
        // Outside the map counts as blocked.
        return 1;
    }

    /**
     * Advances one frame of the current step; once moveCounter reaches moveThreshold it settles at
     * 100 and switches the party to standing actions.
     */
    private void stepMovement() {
        if (moveCounter < moveThreshold) {
            // The camera scrolls with the leader only inside the scroll bounds, and the offset is
            // clamped between minus the map width less the screen width and 0.
            if (stepX > 0 && playerPositions[0][0] >= scrollMinX && playerPositions[0][0] < scrollMaxX
                    || stepX < 0 && playerPositions[0][0] > scrollMinX && playerPositions[0][0] <= scrollMaxX) {
                viewOffsetX -= stepX;
                if (viewOffsetX > 0) {
                    viewOffsetX = 0;
                } else if (viewOffsetX < -mapPixelWidth + Constants.screenWidth) {
                    viewOffsetX = -mapPixelWidth + Constants.screenWidth;
                }
            }
            if (stepY > 0 && playerPositions[0][1] >= scrollMinY && playerPositions[0][1] < scrollMaxY
                    || stepY < 0 && playerPositions[0][1] > scrollMinY && playerPositions[0][1] <= scrollMaxY) {
                viewOffsetY -= stepY;
                if (viewOffsetY > 0) {
                    viewOffsetY = 0;
                } else if (viewOffsetY < -mapPixelHeight + Constants.screenHeight) {
                    viewOffsetY = -mapPixelHeight + Constants.screenHeight;
                }
            }
            // Followers trail along moveSteps only for steps started by move or followStep.
            if (movedFlag == 1) {
                playerPositions[1][0] += moveSteps[1][0];
                playerPositions[1][1] += moveSteps[1][1];
                playerPositions[2][0] += moveSteps[2][0];
                playerPositions[2][1] += moveSteps[2][1];
                playerPositions[3][0] += moveSteps[3][0];
                playerPositions[3][1] += moveSteps[3][1];
            }
            playerPositions[0][0] += stepX;
            playerPositions[0][1] += stepY;
            if (followers == 1) {
                for (int i = 1; i < playerPositions.length; i++) {
                    playerPositions[i][0] += stepX;
                    playerPositions[i][1] += stepY;
                }
            }
            // The leader is clamped to the map; pushed past the right or bottom edge it is set one
            // tile in from it.
            if (playerPositions[0][0] < 0) {
                playerPositions[0][0] = 0;
            }
            if (playerPositions[0][1] < 0) {
                playerPositions[0][1] = 0;
            }
            if (playerPositions[0][0] + 10 >= mapWidth * 20) {
                playerPositions[0][0] = mapWidth * 20 - 20;
            }
            if (playerPositions[0][1] + 10 > mapHeight * 20) {
                playerPositions[0][1] = mapHeight * 20 - 20;
            }
            moveCounter++;
            return;
        }
        // The 100 test makes the switch to standing happen once per stop.
        if (moveCounter != 100) {
            moveCounter = 100;
            updateActions(false, canvas.gameState.lists[6].size());
        }
    }

    /**
     * Same corner rule as probeTile. Returns -1 for open ground or an exit, otherwise the blocking
     * value: 1 for a map edge or a solid npc or trap, or the tile's collision value.
     */
    private byte checkTile(int dx, int dy) {
        tileX = (byte) (dx >= 0 ? (playerPositions[0][0] + 19 + dx) / 20 : (playerPositions[0][0] + dx) / 20);
        tileY = (byte) (dy >= 0 ? (playerPositions[0][1] + 19 + dy) / 20 : (playerPositions[0][1] + dy) / 20);
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            byte exit;
            // An exit fires on contact when its kind is 2, or when the pressed key equals its
            // direction; the map change then runs in state 20 from selectedIndex.
            if ((exit = findAtTile(triggers)) != -1 && (triggers[exit][5] == 2 || -1 * keyState == triggers[exit][2])) {
                canvas.changeState(20);
                selectedIndex = exit;
                return -1;
            }
            byte npc;
            // A non-solid npc returns open ground at once, so a trap or collision value under it
            // is not tested.
            if ((npc = findAtTile(npcData)) != -1 && 0 < (byte) npcData[npc].length) {
                if (npcData[npc][4] != 1 && npcData[npc][4] != 3) {
                    return -1;
                }
                return 1;
            }
            byte trap;
            if ((trap = findAtTile(trapData)) != -1 && (trapData[trap][4] == 1 || trapData[trap][4] == 3)) {
                return 1;
            }
            if (tileFlags[tileX][tileY] != -1) {
                return (byte) tileFlags[tileX][tileY];
            }
            return -1;
        }
        return 1;
    }

    /**
     * Read order must mirror serializeMap: layer bytes, npcData, npcFlags, items, traps, hotspots,
     * triggers. Painter.readPos walks the resource section and Painter.savePos walks the saved blob,
     * so both are reset first.
     */
    private void loadMapObjects(int mapId) {
        // Both cursors start at 0: readPos walks the resource section and savePos the cached blob.
        Painter.readPos = 0;
        Painter.savePos = 0;
        // Section mapId of packed entry 0. readTable and readSavedTable key on currentMap, so
        // callers pass currentMap.
        byte[] section = extractSection(readMapData(0), mapId);
        actorSlots = readBytes(section, actorSlots);
        // The cache is read from its record if this session has not loaded it yet.
        if (null == saveData[mapId]) {
            saveData[mapId] = recordStore.store(9 + mapId, null, 1);
        }
        npcData = readTable(section, npcData);
        // Without cached state, npcFlags starts fresh with [1] set to 1 for each npc; the resource
        // section holds no npcFlags table.
        if (mapFlags[mapId * 2] <= 0) {
            npcFlags = new byte[npcData.length][2];
            for (int i = npcFlags.length - 1; i >= 0; i--) {
                npcFlags[i][1] = 1;
            }
        } else {
            npcFlags = readSavedTable(section, npcFlags);
        }
        itemData = readTable(section, itemData);
        trapData = readTable(section, trapData);
        // Hotspots and triggers come last in the section, so when they come from the cache, the
        // section cursor left behind does not disturb any later read.
        hotspots = readSavedTable(section, hotspots);
        triggers = readSavedTable(section, triggers);
        // Walking offsets start at 0 for the new npc table.
        npcOffsetX = new byte[npcData.length];
        npcOffsetY = new byte[npcData.length];
    }

    /**
     * Count byte, then that many bytes.
     */
    private static byte[] readBytes(byte[] data, byte[] previous) {
        byte[] result = new byte[data[Painter.readPos++]];
        for (int i = 0; i < result.length; i++) {
            result[i] = data[Painter.readPos++];
        }
        return result;
    }

    /**
     * Reads a count-prefixed table of length-prefixed rows from the map section. If this map has
     * cached state (mapFlags[map*2] > 0), every row whose column 9 is 1 is then overwritten from
     * saveData in row order. Saved rows carry no length prefix, so the same rows must be flagged
     * in the resource as when serializeMap wrote them.
     */
    private byte[][] readTable(byte[] data, byte[][] previous) {
        // Row count byte, then for each row a length byte and its bytes.
        byte[][] table = new byte[data[Painter.readPos++]][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[data[Painter.readPos++]];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = data[Painter.readPos++];
            }
        }
        // rows flagged as changed are replaced by the saved state of this map
        if (mapFlags[currentMap * 2] > 0) {
            for (int i = 0; i < table.length; i++) {
                // Flagged rows are overwritten in place, so a cached row keeps the resource row's
                // length.
                if (table[i][9] == 1) {
                    for (int j = 0; j < table[i].length; j++) {
                        table[i][j] = saveData[currentMap][Painter.savePos++];
                    }
                }
            }
        }
        return table;
    }

    /**
     * Whole table from the cache when the map has one, otherwise from the section; both use the
     * count and length prefixes that writeTable writes.
     */
    private byte[][] readSavedTable(byte[] data, byte[][] previous) {
        byte[][] table;
        if (mapFlags[currentMap * 2] > 0) {
            byte[] saved = saveData[currentMap];
            table = new byte[saved[Painter.savePos++]][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new byte[saved[Painter.savePos++]];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = saved[Painter.savePos++];
                }
            }
        } else {
            table = new byte[data[Painter.readPos++]][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new byte[data[Painter.readPos++]];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = data[Painter.readPos++];
                }
            }
        }
        return table;
    }

    /**
     * Byte 0 is skipped; then each entry is a 2-byte big-endian length and its data. Index 2 skips
     * the first two entries and copies the third.
     */
    private static byte[] extractSection(byte[] data, int index) {
        int pos = 1;
        for (int i = 0; i < index; i++) {
            // Masking with 0xff keeps lengths of 128 and more positive: bytes 0x01, 0x2C give 300.
            int length = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            pos += length;
        }
        byte[] section = new byte[(data[pos++] & 0xff) << 8 | data[pos++] & 0xff];
        System.arraycopy(data, pos, section, 0, section.length);
        return section;
    }

    /**
     * Entry of the packed "2" resource: 0 map objects, 1 names, 2 dialogs, as loadMapObjects and
     * loadTexts use it.
     */
    private static byte[] readMapData(int index) {
        return canvas.gameState.readPacked("2", index);
    }

    /**
     * Row standing on (tileX, tileY), searched from the last row so a later row wins a shared
     * tile; -1 if none.
     */
    private byte findAtTile(byte[][] table) {
        for (byte n = (byte) (table.length - 1); n >= 0; n--) {
            if (table[n][0] == tileX && table[n][1] == tileY) {
                return n;
            }
        }
        return -1;
    }

    /**
     * True within 60 pixels of the view on every side, so sprites larger than a tile do not pop in
     * at the edge.
     */
    private boolean isOnScreen(byte[] entry) {
        tmpXValue = viewOffsetX + entry[0] * 20;
        tmpYValue = viewOffsetY + entry[1] * 20;
        if (tmpXValue >= -60 && tmpXValue < Constants.viewWidth + 60 && tmpYValue >= -60 && tmpYValue < Constants.viewHeight + 60) {
            return true;
        }
        return false;
    }

    /**
     * Bottom centre of a tile on screen, where sprites are anchored.
     */
    private int screenX(int column) {
        return viewOffsetX + column * 20 + 10;
    }

    private int screenY(int row) {
        return viewOffsetY + row * 20 + 20;
    }

    /**
     * Party entries first, then npc rows 0 to n - 1, then monsters as 100 + k. Sizes are cast to
     * byte, so the total must stay below 128.
     */
    private void buildDrawOrder() {
        drawOrder = new byte[canvas.gameState.lists[6].size() + npcData.length + mobData.length / 5];
        byte partyCount = (byte) canvas.gameState.lists[6].size();
        for (byte n = 0; n < partyCount; n++) {
            // Member id 0 is stored as -1 and id 3 as -4, keeping 0 free for npc 0.
            drawOrder[n] = (byte) (((int[]) canvas.gameState.lists[6].elementAt(n))[0] * -1 - 1);
        }
        byte npc = 0;
        byte pos = (byte) canvas.gameState.lists[6].size();
        byte end = (byte) drawOrder.length;
        for (; pos < end; pos++) {
            drawOrder[pos] = npc;
            npc++;
        }
        byte mob = 0;
        byte mobPos = (byte) (canvas.gameState.lists[6].size() + npcData.length);
        byte mobEnd = (byte) drawOrder.length;
        for (; mobPos < mobEnd; mobPos++) {
            drawOrder[mobPos] = (byte) (mob + 100);
            mob++;
        }
    }

    /**
     * Insertion sort by on-screen bottom edge, so lower entries are drawn later; equal depths keep
     * their order.
     */
    private void sortDrawOrder() {
        if (null == npcData) {
            return;
        }
        for (byte i = 1; i < drawOrder.length; i++) {
            for (byte j = i; j > 0; j--) {
                short depth;
                // Depth is the member box's bottom, the marker's y + 20, or the npc tile's bottom.
                if (drawOrder[j] < 0) {
                    depth = (short) (viewOffsetY + playerPositions[partyIndex(drawOrder[j])][1] + 20 - 1);
                } else if (drawOrder[j] >= 100) {
                    depth = (short) offsetY(mobData[(drawOrder[j] - 100) * 5 + 2] + 20);
                } else {
                    depth = (short) screenY(npcData[drawOrder[j]][1]);
                }
                short previousDepth;
                if (drawOrder[j - 1] < 0) {
                    previousDepth = (short) (viewOffsetY + playerPositions[partyIndex(drawOrder[j - 1])][1] + 20 - 1);
                } else if (drawOrder[j - 1] >= 100) {
                    previousDepth = (short) offsetY(mobData[(drawOrder[j - 1] - 100) * 5 + 2] + 20);
                } else {
                    previousDepth = (short) screenY(npcData[drawOrder[j - 1]][1]);
                }
                if (depth < previousDepth) {
                    byte swap = drawOrder[j];
                    drawOrder[j] = drawOrder[j - 1];
                    drawOrder[j - 1] = swap;
                }
            }
        }
        // some npc sprites are always drawn first
        for (byte i = 1; i < drawOrder.length; i++) {
            // Each entry with one of four sprite ids is swapped left at every inner step, so it
            // reaches the front and is drawn under everything.
            for (byte j = i; j > 0; j--) {
                if (drawOrder[j] >= 0 && npcData.length > drawOrder[j] && (npcData[drawOrder[j]][2] == 48
                        || npcData[drawOrder[j]][2] == 53 || npcData[drawOrder[j]][2] == 55
                        || npcData[drawOrder[j]][2] == 25)) {
                    byte swap = drawOrder[j];
                    drawOrder[j] = drawOrder[j - 1];
                    drawOrder[j - 1] = swap;
                }
            }
        }
    }

    /**
     * Switches currentMap for the trigger in selectedIndex and returns the destination trigger. A
     * return exit ([3] = -1) swaps currentMap and prevMap and returns -1; otherwise the current
     * map becomes prevMap and [4] becomes the current map.
     */
    private byte enterExit(byte[][] exits) {
        byte entrance;
        if (exits[selectedIndex][3] == -1) {
            byte previous = currentMap;
            currentMap = prevMap;
            prevMap = previous;
            this.lastIndex = selectedIndex;
            entrance = -1;
        } else {
            prevMap = currentMap;
            this.lastIndex = selectedIndex;
            currentMap = exits[selectedIndex][4];
            entrance = exits[selectedIndex][3];
        }
        return entrance;
    }

    /**
     * Puts the leader one tile off trigger index, facing away from it.
     */
    private void placeAtEntrance(byte index, byte[][] exits) {
        if (exits.length > 0) {
            if (exits[index][2] != 0) {
                // Reverses the trigger's direction: 1 gives 2, 2 gives 1, 3 gives 4, 4 gives 3.
                // With d = 3: (3 - 1) / 2 * 2 + 1 + 3 % 2 = 4. A direction of 0 keeps the current
                // facing.
                directions[0][0] = (byte) ((exits[index][2] - 1) / 2 * 2 + 1 + exits[index][2] % 2);
            }
            playerPositions[0][0] = exits[index][0] * 20;
            playerPositions[0][1] = exits[index][1] * 20;
            // Then steps one tile the facing way, off the trigger.
            if (directions[0][0] == 1) {
                playerPositions[0][0] = playerPositions[0][0] + 0;
                playerPositions[0][1] = playerPositions[0][1] - 20;
                return;
            }
            if (directions[0][0] == 2) {
                playerPositions[0][0] = playerPositions[0][0] + 0;
                playerPositions[0][1] = playerPositions[0][1] + 20;
                return;
            }
            if (directions[0][0] == 3) {
                playerPositions[0][0] = playerPositions[0][0] - 20;
                playerPositions[0][1] = playerPositions[0][1] + 0;
                return;
            }
            if (directions[0][0] == 4) {
                playerPositions[0][0] = playerPositions[0][0] + 20;
                playerPositions[0][1] = playerPositions[0][1] + 0;
                return;
            }
        } else {
            // A map without triggers places the leader on an npc with sprite id 32, found through
            // drawOrder.
            for (int i = 1; i < drawOrder.length; i++) {
                for (int j = i; j > 0; j--) {
                    if (drawOrder[j] >= 0 && npcData.length > drawOrder[j] && npcData[drawOrder[j]][2] == 32) {
                        playerPositions[0][0] = npcData[drawOrder[j]][0] * 20;
                        playerPositions[0][1] = npcData[drawOrder[j]][1] * 20;
                    }
                }
            }
        }
    }

    /**
     * One unit per table row through createNpcUnit, index matching the row.
     */
    private static Unit[] createUnits(byte[][] table) {
        Unit[] units = new Unit[table.length];
        byte count = (byte) table.length;
        for (byte n = 0; n < count; n++) {
            units[n] = canvas.gameState.createNpcUnit(n, table);
        }
        return units;
    }

    /**
     * Section currentMap of packed entries 2 and 1.
     */
    private void loadTexts() {
        dialogs = decodeLines(extractSection(readMapData(2), currentMap));
        names = decodeLines(extractSection(readMapData(1), currentMap));
    }

    /**
     * Text is UTF-16 little-endian after a 2-byte header, split at newline characters. A trailing
     * newline adds no empty line, while an empty line between two newlines is kept: a, newline,
     * newline, b gives a, an empty line, b. Returns null on any error.
     */
    private static String[] decodeLines(byte[] data) {
        try {
            StringBuffer buffer = new StringBuffer("");
            int pos = 2;
            while (pos < data.length) {
                int low;
                // Bytes are signed, so 256 is added to get 0 to 255 before building the character.
                if ((low = data[pos++]) < 0) {
                    low += 256;
                }
                int high;
                if ((high = data[pos++]) < 0) {
                    high += 256;
                }
                buffer.append((char) (low + (high << 8)));
            }
            String text = buffer.toString();
            Vector lines = new Vector();
            int start = 0;
            int end = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() ? end > start : text.charAt(i) == '\n') {
                    lines.addElement(text.substring(start, end));
                    start = end + 1;
                }
                end++;
            }
            String[] result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Format shared with packVariables: a row count byte, then per row a length byte, 0 for null,
     * and little-endian shorts. The short cast restores the sign: bytes 0xFE, 0xFF give -2.
     */
    private short[][] readVariables() {
        ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.store(3, null, 1));
        short[][] variables = new short[stream.read()][];
        for (int i = 0; i < variables.length; i++) {
            int length;
            // A zero length reads back as null, so an empty row and a null row save alike.
            if ((length = stream.read()) != 0) {
                variables[i] = new short[length];
                for (int j = 0; j < variables[i].length; j++) {
                    variables[i][j] = (short) (stream.read() | stream.read() << 8);
                }
            }
        }
        return variables;
    }

    /**
     * Counts and lengths are written as single bytes, so they must be below 256.
     */
    private static byte[] packVariables(short[][] variables) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(variables.length);
        for (int i = 0; i < variables.length; i++) {
            if (variables[i] == null) {
                stream.write(0);
            } else {
                stream.write(variables[i].length);
                for (int j = 0; j < variables[i].length; j++) {
                    stream.write(variables[i][j] & 0xff);
                    stream.write(variables[i][j] >> 8 & 0xff);
                }
            }
        }
        return stream.toByteArray();
    }

    /**
     * Marks the current map as having cached state (mapFlags[map * 2] = 1) and as dirty, so the
     * next save writes it.
     */
    private void cacheMapState() {
        // serializeMap reads npcData and the other tables, so this must run before loadMapObjects
        // replaces them.
        saveData[currentMap] = null;
        saveData[currentMap] = serializeMap();
        mapFlags[currentMap * 2] = 1;
        saveFlags[currentMap] = 1;
    }

    /**
     * Order must match loadMapObjects: changed npc rows, the npcFlags table, changed item and trap
     * rows, then hotspots and triggers.
     */
    private byte[] serializeMap() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeChangedRows(stream, npcData);
        writeTable(stream, npcFlags);
        writeChangedRows(stream, itemData);
        writeChangedRows(stream, trapData);
        writeTable(stream, hotspots);
        writeTable(stream, triggers);
        return stream.toByteArray();
    }

    /**
     * Only rows with [9] = 1, raw with no count or length; readTable finds them again by the same
     * flag.
     */
    private static void writeChangedRows(ByteArrayOutputStream stream, byte[][] table) {
        try {
            for (int i = 0; i < table.length; i++) {
                if (table[i][9] == 1) {
                    stream.write(table[i]);
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Count byte, then each row's length byte and bytes.
     */
    private static void writeTable(ByteArrayOutputStream stream, byte[][] table) {
        try {
            stream.write(table.length);
            for (int i = 0; i < table.length; i++) {
                stream.write(table[i].length);
                stream.write(table[i]);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Black overlays for scene changes; unknown kinds draw nothing.
     */
    private void drawTransition(Graphics graphics, int kind) {
        switch (kind) {
            // Kinds 1, 2, 4 and 5: two 160-pixel bars closing from top and bottom as fadeLevel
            // grows.
            case 1:
            case 2:
            case 4:
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, fadeLevel - 160 - fadeValue, Constants.screenWidth, 160);
                graphics.fillRect(0, Constants.screenHeight - fadeLevel + fadeValue, Constants.screenWidth, 160);
                return;
            // Kind 3: the whole screen black.
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                return;
            // Kinds 6 and 7: one screen-wide panel sliding in from the left or the right as
            // flashLeft grows.
            case 6:
                graphics.setColor(0);
                graphics.fillRect(flashLeft - Constants.screenWidth - fadeValue, 0, Constants.screenWidth, Constants.screenHeight);
                return;
            case 7:
                graphics.setColor(0);
                graphics.fillRect(Constants.screenWidth - flashLeft + fadeValue, 0, Constants.screenWidth, Constants.screenHeight);
                break;
            // Kinds 8 and 9: two 120-pixel panels meeting from both sides.
            case 8:
            case 9:
                graphics.setColor(0);
                graphics.fillRect(flashLeft - 120 - fadeValue, 0, 120, Constants.screenHeight);
                graphics.fillRect(Constants.screenWidth - flashLeft + fadeValue, 0, 120, Constants.screenHeight);
                return;
            default:
                break;
        }
    }

    /**
     * Moves value toward target by step, snapping to target when within one step unless fine is
     * set, in which case the last gap closes 1 per call. approach(10, 3, 5, false) gives 5,
     * approach(5, 3, 5, false) gives 3, approach(5, 3, 5, true) gives 4.
     */
    public static short approach(int value, int target, int step, boolean fine) {
        if (value > target && value - step > target) {
            value -= step;
        } else if (value < target && value + step < target) {
            value += step;
        } else if (fine && value > target) {
            value--;
        } else if (fine && value < target) {
            value++;
        } else {
            value = target;
        }
        return (short) value;
    }

    /**
     * Looks at the tile holding a point offset from the leader's top-left corner and starts
     * talking to an npc there in state 0. Returns -1 inside the map and 0 outside.
     */
    private byte interact(int dx, int dy) {
        tileX = (byte) ((playerPositions[0][0] + dx) / 20);
        tileY = (byte) ((playerPositions[0][1] + dy) / 20);
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            byte npc = findAtTile(npcData);
            if (state == 0 && npc != -1) {
                clearKey();
                selectedIndex = npc;
                // State 4 pages the dialog; an npc with presence 0 stays selected but state stays
                // 0.
                if (npcData[npc][4] != 0) {
                    state = 4;
                }
                // Talking ends mode 2, restoring sprite 0 and layer 0.
                if (mode == 2) {
                    mode = 0;
                    swapSprite(0, 0);
                    canvas.gameState.loadSprite(0, "npc");
                    swapSprite(0, 0);
                    layer = 0;
                }
                // Dialog line [5] - 1, shown two lines at a time with the npc's name.
                if (npcData[selectedIndex][4] != 0 && npcData[selectedIndex][5] > 0) {
                    canvas.overlay = new MessageBox(canvas, dialogs[npcData[selectedIndex][5] - 1], false, 0, 271, Constants.screenWidth - Constants.dialogMargin, 1,
                            (byte) -1, selectedIndex, names[selectedIndex]);
                    canvas.overlay.setVisibleLines(2);
                }
            }
            return -1;
        }
        return 0;
    }

    /**
     * Caches the current map and writes the dirty flags to record 1 at once.
     */
    private void saveMapFlags() {
        cacheMapState();
        saveFlags[currentMap] = 1;
        recordStore.store(1, saveFlags, 2);
    }

    /**
     * Adds each npc's walking offset into its row's [0] and [1] before the map is cached and left.
     */
    private void applyNpcOffsets() {
        for (int i = 0; i < npcData.length; i++) {
            npcData[i][0] += npcOffsetX[i];
            npcData[i][1] += npcOffsetY[i];
        }
    }

    /**
     * Tables read in order from one file, then the image.
     */
    public static void loadFaces() {
        byte[] data = canvas.gameState.readResource("/img/ui/face.data");
        Painter.readPos = 0;
        faceTiles = Painter.readShorts2D(data);
        faceSprites = Painter.readShorts3D(data);
        faceAnims = Painter.readShorts3D(data);
        faceImage = Painter.imageLoader.loadImage("/img/ui/face.kng");
    }

    /**
     * One more state than table rows, the last for the leader, each restarted on face sequence 0.
     */
    public final void resetFaces(byte[][] table) {
        actorFrames = new short[table.length + 1][3];
        for (int i = table.length; i >= 0; i--) {
            ImageBank.reset(actorFrames[i], faceAnims[0], 0);
        }
    }

    /**
     * Drops the shared face data; loadFaces must run before the field is painted again.
     */
    public final void releaseFaces() {
        faceImage = null;
        faceTiles = null;
        faceSprites = null;
        faceAnims = null;
        actorFrames = null;
    }

    /**
     * Restarts that actor's balloon animation at frame 0.
     */
    public final void resetFace(byte index) {
        actorFrames[index][0] = 0;
    }

    /**
     * Adds up to three members with battle flag 0 as combatants int[]{id, 1, 2, level, 4}, then
     * records the combatant count, which includes any entries already in the list.
     */
    public final void addPartyToBattle() {
        int added = 0;
        byte count = (byte) canvas.gameState.lists[6].size();
        for (int i = 0; i < count; i++) {
            if (((int[]) canvas.gameState.lists[6].elementAt(i))[1] == 0) {
                canvas.gameState.combatants.addElement(new int[]{((int[]) canvas.gameState.lists[6].elementAt(i))[0], 1, 2,
                        canvas.gameState.levels[((int[]) canvas.gameState.lists[6].elementAt(i))[0]], 4});
                added++;
            }
            // The cap of three counts only members added here.
            if (added == 3) {
                break;
            }
        }
        partyCount = (byte) canvas.gameState.combatants.size();
    }

    /**
     * Adds 1 enemy for a solo party, or Painter.random(1, 3) enemies otherwise. Enemy ids come from
     * mobTypes[2 .. length - 2]. The last byte caps the level: 0 means no cap, and the level is
     * then drawn from mobTypes[0..1].
     */
    private void addEnemies() {
        // Average level over the combatants in the list, divided by partyCount.
        int levelSum = 0;
        byte count = (byte) canvas.gameState.combatants.size();
        for (byte n = 0; n < count; n++) {
            levelSum += ((int[]) canvas.gameState.combatants.elementAt(n))[3];
        }
        byte average = (byte) (levelSum / this.partyCount);
        if (this.partyCount == 1) {
            enemyCount = 1;
        } else {
            enemyCount = (byte) Painter.random(1, 3);
        }
        byte slot = this.partyCount;
        byte end = (byte) (this.partyCount + enemyCount);
        for (; slot < end; slot++) {
            // Cap 0: level picked from bytes 0 and 1. With a cap of 5 and a party average of 3 the
            // enemy level is 3; with average 7 it is 5 minus Painter.random(0, 1).
            if (mobTypes[mobTypes.length - 1] == 0) {
                canvas.gameState.combatants.addElement(new int[]{mobTypes[Painter.random(2, mobTypes.length - 2)], 1, 2,
                        mobTypes[Painter.random(0, 1)], 4});
            } else if (mobTypes[mobTypes.length - 1] != 0 && average < mobTypes[mobTypes.length - 1]) {
                canvas.gameState.combatants.addElement(new int[]{mobTypes[Painter.random(2, mobTypes.length - 2)], 1, 2,
                        average, 4});
            } else if (mobTypes[mobTypes.length - 1] != 0 && average >= mobTypes[mobTypes.length - 1]) {
                canvas.gameState.combatants.addElement(new int[]{mobTypes[Painter.random(2, mobTypes.length - 2)], 1, 2,
                        mobTypes[mobTypes.length - 1] - Painter.random(0, 1), 4});
            }
        }
    }

    /**
     * stepCounter -1 plus the loader's own increment makes the battle loader start at 0.
     */
    public static void startBattle() {
        canvas.changeState(29);
        canvas.gameState.stepCounter = -1;
        canvas.battleScreen.inited = false;
        canvas.gameState.refresh();
    }

    /**
     * Position in savedActors of the last unit with this id, 0 when none matches.
     */
    private byte findSavedActor(int id) {
        byte found = 0;
        for (int i = 0; i < savedActors.length; i++) {
            if (id == savedActors[i].id) {
                found = (byte) i;
            }
        }
        return found;
    }

    /**
     * Turns a draw entry -(id + 1) into that member's position in lists[6]: entry -1 is id 0. An
     * id not in the party leaves the entry unchanged.
     */
    private static byte partyIndex(byte entry) {
        byte count = (byte) canvas.gameState.lists[6].size();
        for (byte n = 0; n < count; n++) {
            if (((int[]) canvas.gameState.lists[6].elementAt(n))[0] == (entry + 1) * -1) {
                entry = n;
            }
        }
        return entry;
    }

    /**
     * Map pixel to screen pixel with the current view offset.
     */
    private int offsetX(int x) {
        return viewOffsetX + x;
    }

    private int offsetY(int y) {
        return viewOffsetY + y;
    }

    /**
     * Reads /map/mapmon.data: the level parameter table, then the spawn table and the encounter
     * table, keeping only the current map's row of the last two.
     */
    private void loadMonsters() {
        byte[] data = canvas.gameState.readResource("/map/mapmon.data");
        Painter.readPos = 0;
        mobParams = Painter.readByteTable(data);
        mobSpawnData = Painter.readByteTable(data)[currentMap];
        mobTypes = Painter.readByteTable(data)[currentMap];
        // Two spawn bytes per monster become five shorts; each starts on its spawn tile in pixels,
        // with state 0 and target (0, 0).
        mobData = new short[mobSpawnData.length / 2 * 5];
        int pos = 0;
        int spawn = 0;
        while (pos < mobData.length) {
            mobData[pos + 1] = (short) (mobSpawnData[spawn] * 20);
            mobData[pos + 2] = (short) (mobSpawnData[spawn + 1] * 20);
            pos += 5;
            spawn += 2;
        }
        mobLevel = 1;
    }

    /**
     * Square range test: both axis distances at most range.
     */
    private static boolean isNear(int x, int y, int otherX, int otherY, int range) {
        if (Math.abs(x - otherX) <= range && Math.abs(y - otherY) <= range) {
            return true;
        }
        return false;
    }

    /**
     * Moves a monster toward a point by speed on each axis, one less when both axes still differ
     * and speed is above 1. It stops once the gap is under speed, so it rests within speed - 1
     * pixels.
     */
    private void moveMob(int pos, int targetX, int targetY, int speed) {
        if (speed > 1 && mobData[pos + 1] != targetX && mobData[pos + 2] != targetY) {
            speed--;
        }
        if (mobData[pos + 1] - targetX >= speed) {
            mobData[pos + 1] -= speed;
        } else if (mobData[pos + 1] - targetX <= -speed) {
            mobData[pos + 1] += speed;
        }
        if (mobData[pos + 2] - targetY >= speed) {
            mobData[pos + 2] -= speed;
            return;
        }
        if (mobData[pos + 2] - targetY <= -speed) {
            mobData[pos + 2] += speed;
        }
    }

    /**
     * Target is the spawn point (tile * 20), plus Painter.random(0, 2 * range) - range on each
     * axis.
     */
    private void pickWanderTarget(int pos, int spawn) {
        int targetX = mobSpawnData[spawn] * 20 + Painter.random(0, wanderRange << 1) - wanderRange;
        int targetY = mobSpawnData[spawn + 1] * 20 + Painter.random(0, wanderRange << 1) - wanderRange;
        mobData[pos + 3] = (short) targetX;
        mobData[pos + 4] = (short) targetY;
    }

    /**
     * State -1 stops drawing and updating the monster until loadMonsters runs again.
     */
    public final void removeEncounterMob() {
        if (targetMob >= 0) {
            mobData[targetMob * 5] = -1;
        }
    }

    /**
     * Unless cooling down, updates every monster: wanderers drift toward random targets near their
     * spawn and switch to chasing when the leader comes within detect range; chasers head for the
     * leader while it stays within chase range of their spawn and start a battle on reaching it.
     */
    private void updateMobs() {
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // Ranges come from the mobLevel row of mobParams.
        wanderRange = mobParams[mobLevel][0];
        detectRange = mobParams[mobLevel][1];
        chaseRange = mobParams[mobLevel][2];
        byte pos = 0;
        byte spawn = 0;
        while (pos < mobData.length) {
            if (mobData[pos] == 0) {
                // Only on layer 0; the chase state set here also sets the chase speed later, state
                // + 2.
                if (layer == 0 && isNear(mobData[pos + 1], mobData[pos + 2], playerPositions[0][0], playerPositions[0][1], detectRange)) {
                    mobData[pos] = (short) mobParams[mobLevel][3];
                    moveMob(pos, mobData[pos + 3], mobData[pos + 4], 1);
                } else {
                    if (mobData[pos + 3] >= 0) {
                        moveMob(pos, mobData[pos + 3], mobData[pos + 4], 1);
                    }
                    // Every 24th painted frame a wanderer has a chance(70) of a new target;
                    // otherwise it stands still.
                    if (frameTick % 24 == 0) {
                        if (chance(70)) {
                            pickWanderTarget(pos, spawn);
                        } else {
                            mobData[pos + 3] = -1;
                        }
                    }
                }
            } else if (mobData[pos] > 0 && state == 0 && layer == 0 && canvas.overlay != null && canvas.overlay.text == null) {
                // Chasing needs state 0, layer 0 and an overlay present with no text; it continues
                // only while the leader is within chase range of the spawn point, not of the
                // monster, and leaving it sends the monster back to wandering.
                if (isNear(mobSpawnData[spawn] * 20, mobSpawnData[spawn + 1] * 20, playerPositions[0][0], playerPositions[0][1], chaseRange)) {
                    if (layer > 0) {
                        return;
                    }
                    // spawn / 2 is the monster's index, since spawn advances by 2 per monster.
                    targetMob = (byte) (spawn / 2);
                    // Within 10 pixels, party and enemies join the combatant list and the battle
                    // state starts.
                    if (isNear(mobData[pos + 1], mobData[pos + 2], playerPositions[0][0], playerPositions[0][1], 10)) {
                        addPartyToBattle();
                        addEnemies();
                        scriptedBattle = 0;
                        startBattle();
                        clearKey();
                        state = 0;
                        return;
                    }
                    // Chase speed is the state value plus 2, less 1 while moving diagonally.
                    moveMob(pos, playerPositions[0][0], playerPositions[0][1], mobData[pos] + 2);
                } else {
                    mobData[pos] = 0;
                    pickWanderTarget(pos, spawn);
                }
            }
            pos += 5;
            spawn += 2;
        }
    }

    /**
     * True with roughly percent-in-100 odds, depending on Painter.random's bounds.
     */
    private static boolean chance(int percent) {
        if (Painter.random(0, 100) < percent) {
            return true;
        }
        return false;
    }

    /**
     * Fresh game: 92 empty script rows saved to record 3, every slot on the start tile facing up,
     * lists and stats loaded from their records when present, the intro monster sprites loaded,
     * and a black fade set.
     */
    private final void newGame() {
        // Byte 0 is the start map and bytes 1 and 2 its tile column and row; the other bytes are
        // not read here.
        byte[] start = {10, 7, 7, 2, 6, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        script.savedPositions = new short[92][];
        recordStore.store(3, packVariables(script.savedPositions), 2);
        currentMap = start[0];
        byte count = (byte) playerPositions.length;
        for (byte n = 0; n < count; n++) {
            directions[n][0] = 1;
            playerPositions[n][0] = start[1] * 20;
            playerPositions[n][1] = start[2] * 20;
        }
        loadLists();
        loadStats();
        loadSmsData();
        recordStore.store(0, null, 4);
        loadMonsterSprites();
        Painter.addItem(canvas.gameState.lists[0], 0, 5);
        // battleIntro shows the intro monster on map 3, and fade type 3 keeps the screen black
        // until changed.
        battleIntro = true;
        fading = true;
        fadeType = 3;
    }

    /**
     * Reads record 2 as savePosition wrote it and stacks the followers on the leader's tile with
     * its facing.
     */
    private final void restoreSave() {
        loadSmsData();
        loadSkills();
        recordStore.storeAlt(0, null, 4);
        byte[] saved = recordStore.store(2, null, 1);
        currentMap = saved[0];
        prevMap = saved[5];
        lastIndex = saved[6];
        playerPositions[0][0] = saved[1] * 20;
        playerPositions[0][1] = saved[2] * 20;
        directions[0][0] = saved[3];
        stance = saved[4];
        byte count = (byte) playerPositions.length;
        for (byte n = 1; n < count; n++) {
            directions[n][0] = directions[0][0];
            playerPositions[n][0] = playerPositions[0][0];
            playerPositions[n][1] = playerPositions[0][1];
        }
        progress1 = saved[17];
        progress2 = saved[18];
        canvas.gameState.storyIndex = saved[19];
        // Money is bytes 20 to 23, big-endian: 1000 is stored as 0, 0, 3, 0xE8.
        canvas.gameState.money = (saved[20] & 0xff) << 24 | (saved[21] & 0xff) << 16 | (saved[22] & 0xff) << 8
                | saved[23] & 0xff;
        loadLists();
        loadStats();
    }

    /**
     * A first byte of -1 from the "sms" record means nothing stored; both the copy into smsData
     * and the "free" record are then skipped.
     */
    private final void loadSmsData() {
        byte[] sms;
        if ((sms = recordStore.storeNamed("sms", 1, null, 1))[0] == -1) {
            recordStore.storeNamed("sms", 0, null, 4);
            return;
        }
        // Copies as many bytes as the record holds into smsData.
        for (int i = 0; i < sms.length; i++) {
            canvas.gameState.smsData[i] = sms[i];
        }
        recordStore.storeNamed("sms", 0, null, 4);
        byte[] free = recordStore.storeNamed("free", 1, null, 1);
        for (int i = 0; i < canvas.shopMenu.freeItems.length; i++) {
            canvas.shopMenu.freeItems[i][1] = free[i];
        }
        // The last byte of "free" holds paidUnlock, and the bytes before it hold one count per free
        // item. saveSmsData writes the same layout.
        paidUnlock = free[free.length - 1];
        recordStore.storeNamed("free", 0, null, 4);
    }

    /**
     * Record 4 holds every list of gameState.lists in order; each is cleared and refilled. A first
     * byte of -1 means no record, and the lists keep their contents.
     */
    private void loadLists() {
        byte list = 0;
        byte[] data = recordStore.store(4, null, 1);
        try {
            if (data[0] == -1) {
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            for (; list < canvas.gameState.lists.length; list++) {
                canvas.gameState.lists[list].removeAllElements();
                readList(stream, canvas.gameState.lists[list]);
            }
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Count byte, then a width byte and count x width little-endian 4-byte ints; a count below 1
     * ends the list with nothing more read, matching writeList.
     */
    private static void readList(ByteArrayInputStream stream, Vector list) throws IOException {
        byte index = 0;
        byte count;
        if ((count = (byte) stream.read()) < 1) {
            return;
        }
        byte width = (byte) stream.read();
        byte[] word = new byte[4];
        for (; index < count; index++) {
            int[] entry = new int[width];
            for (byte n = 0; n < width; n++) {
                stream.read(word);
                entry[n] = (int) readLittleEndian(word);
            }
            list.addElement(entry);
        }
    }

    /**
     * Replaces the CG array with one image, /cg/<id>.kng, for paint to show while showCg is set.
     */
    public static void loadCg(int id) {
        canvas.gameState.cgImages = new Image[1];
        canvas.gameState.cgImages[0] = Painter.imageLoader.loadImage(new StringBuffer().append("/cg/").append(id).append(".kng").toString());
    }

    /**
     * Gives a unit the sprite set for a sprite id and clears gameState's slots, so each swap needs
     * a fresh loadSprite first.
     */
    public final void swapSprite(int actor, int sprite) {
        actors[actor].setSprites(canvas.gameState.unitImages[sprite], canvas.gameState.unitTiles[sprite],
                canvas.gameState.unitFrames[sprite], canvas.gameState.unitSeqs[sprite]);
        canvas.gameState.unitImages[sprite] = null;
        canvas.gameState.unitTiles[sprite] = null;
        canvas.gameState.unitFrames[sprite] = null;
        canvas.gameState.unitSeqs[sprite] = null;
    }

    /**
     * Walks an npc one tile per call toward (targetX, targetY), optionally with the leader;
     * returns true once the npc, and with withPlayer the leader too, stands on the target with no
     * offset left.
     */
    public final boolean moveNpc(int npc, int targetX, int targetY, int action, int speed, boolean withPlayer, int turn) {
        int mirror = 0;
        if (withPlayer) {
            if (npcData[npc][0] == targetX && npcData[npc][1] == targetY && npcOffsetX[npc] == 0 && npcOffsetY[npc] == 0
                    && playerPositions[0][0] / 20 == targetX && playerPositions[0][1] / 20 == targetY) {
                moveCounter = 100;
                return true;
            }
        } else if (npcData[npc][0] == targetX && npcData[npc][1] == targetY && npcOffsetX[npc] == 0 && npcOffsetY[npc] == 0) {
            return true;
        }
        // The first call of a move (script stage 0) sets the action when turn is nonzero; a
        // negative action is mirrored.
        if (script.stage == 0) {
            if (turn != 0) {
                if (action < 0) {
                    mirror = 4;
                    action = -action;
                }
                npcActors[npc].refreshFrame();
                npcActors[npc].currentAction = action;
                npcData[npc][7] = (byte) action;
                npcActors[npc].setFlip((byte) (mirror == 4 ? 1 : 0));
            }
            script.stage = 1;
        }
        // The npc's tile jumps to the next tile at once and its offset starts 20 pixels behind,
        // then stepNpcOffsets eases it to 0. Moving left: offset -(-5) * 4 = 20, cut by 5 per call
        // at speed 0, so 4 calls per tile.
        byte diffX = (byte) (npcData[npc][0] - targetX);
        byte diffY = (byte) (npcData[npc][1] - targetY);
        if (npcOffsetX[npc] == 0 && diffX != 0) {
            npcData[npc][0] += diffX > 0 ? -1 : 1;
            npcOffsetX[npc] = (byte) (-moveDeltas[0][diffX > 0 ? 3 : 4][0] * 4);
            // With withPlayer the leader steps the same way at moveDeltas[speed], so speed must be
            // 0 or 1 here.
            if (withPlayer) {
                stepX = moveDeltas[speed][diffX > 0 ? 3 : 4][0];
                stepY = 0;
                moveCounter = 0;
            }
        }
        // A vertical step overrides the leader's horizontal step set just above.
        if (npcOffsetY[npc] == 0 && diffY != 0) {
            npcData[npc][1] += diffY > 0 ? -1 : 1;
            npcOffsetY[npc] = (byte) (-moveDeltas[0][diffY > 0 ? 1 : 2][1] * 4);
            if (withPlayer) {
                stepY = moveDeltas[speed][diffY > 0 ? 1 : 2][1];
                stepX = 0;
                moveCounter = 0;
            }
        }
        // Offsets of every npc advance, not just this one.
        stepNpcOffsets(speed);
        if (withPlayer) {
            updateActions(false, actors.length);
        }
        return false;
    }

    /**
     * Moves each nonzero offset toward 0 by 5, 10 or 20 pixels for speed 0, 1 or 2; a 20-pixel
     * offset takes 4, 2 or 1 calls.
     */
    private void stepNpcOffsets(int speed) {
        byte[] speeds = {1, 2, 4};
        for (byte n = 0; n < npcData.length; n++) {
            if (npcOffsetX[n] != 0) {
                byte step = (byte) (npcOffsetX[n] > 0 ? -(speeds[speed] * 5) : 5 * speeds[speed]);
                npcOffsetX[n] += step;
            }
            if (npcOffsetY[n] != 0) {
                byte step = (byte) (npcOffsetY[n] > 0 ? -(speeds[speed] * 5) : 5 * speeds[speed]);
                npcOffsetY[n] += step;
            }
        }
    }

    /**
     * Drops every cached map; loaders refill slots from record 9 plus the id when needed.
     */
    private void clearSaveData() {
        saveData = null;
        saveData = new byte[90][];
    }

    /**
     * Record 2 layout, 24 bytes: 0 map, 1 and 2 leader tile, 3 facing, 4 stance, 5 prevMap, 6
     * lastIndex, 17 and 18 progress, 19 story index, 20 to 23 money; 7 to 16 stay 0.
     */
    private void savePosition() {
        byte[] saved = new byte[24];
        saved[0] = currentMap;
        saved[5] = prevMap;
        saved[6] = lastIndex;
        // Position is saved by tile, so a leader mid-step comes back on the tile of its top-left
        // corner.
        saved[1] = (byte) (playerPositions[0][0] / 20);
        saved[2] = (byte) (playerPositions[0][1] / 20);
        saved[3] = directions[0][0];
        saved[4] = stance;
        saved[17] = progress1;
        saved[18] = progress2;
        saved[19] = canvas.gameState.storyIndex;
        saved[20] = (byte) (canvas.gameState.money >> 24 & 0xff);
        saved[21] = (byte) (canvas.gameState.money >> 16 & 0xff);
        saved[22] = (byte) (canvas.gameState.money >> 8 & 0xff);
        saved[23] = (byte) (canvas.gameState.money & 0xff);
        recordStore.store(2, saved, 2);
    }

    /**
     * The "free" record is one count per free item plus paidUnlock last; it is skipped when the
     * shop menu does not exist yet.
     */
    public final void saveSmsData() {
        recordStore.storeNamed("sms", 1, canvas.gameState.smsData, 2);
        recordStore.storeNamed("sms", 0, null, 4);
        if (canvas.shopMenu != null) {
            byte[] free = new byte[canvas.shopMenu.freeItems.length + 1];
            for (int i = 0; i < canvas.shopMenu.freeItems.length; i++) {
                free[i] = canvas.shopMenu.freeItems[i][1];
            }
            free[free.length - 1] = paidUnlock;
            recordStore.storeNamed("free", 1, free, 2);
            recordStore.storeNamed("free", 0, null, 4);
        }
    }

    /**
     * Writes every list to one byte stream for record 4, in the order loadLists reads them.
     */
    private void saveLists() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte list = 0;
        try {
            for (; list < canvas.gameState.lists.length; list++) {
                writeList(stream, canvas.gameState.lists[list]);
            }
            recordStore.store(4, stream.toByteArray(), 2);
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Count byte; for a non-empty list, the width of its first entry and then every entry's values
     * as little-endian 4-byte ints. All entries must be as wide as the first.
     */
    private static void writeList(ByteArrayOutputStream stream, Vector list) throws IOException {
        stream.write(list.size());
        if (list.size() < 1) {
            return;
        }
        byte index = 0;
        byte[] word = new byte[4];
        byte width;
        if ((width = (byte) ((int[]) list.elementAt(0)).length) > 0) {
            stream.write(width);
        }
        for (; index < list.size(); index++) {
            for (byte n = 0; n < width; n++) {
                int value = ((int[]) list.elementAt(index))[n];
                // Low byte first, matching readLittleEndian on the way back.
                word[3] = (byte) (value >> 24 & 0xff);
                word[2] = (byte) (value >> 16 & 0xff);
                word[1] = (byte) (value >> 8 & 0xff);
                word[0] = (byte) (value & 0xff);
                stream.write(word);
            }
        }
    }

    /**
     * Sets the stage and forces a repaint; serviceRepaints blocks until it is painted, so the bar
     * updates between save steps.
     */
    private void showSaveProgress(int stage) {
        repaintStage = (byte) stage;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Writes a full save step by step, with a progress repaint between steps.
     */
    public final void saveGame() {
        saving = true;
        showSaveProgress(2);
        savePosition();
        showSaveProgress(4);
        saveSmsData();
        showSaveProgress(6);
        saveLists();
        saveStats();
        showSaveProgress(8);
        // The current map is cached and flagged first so the dirty-map loop below includes it.
        cacheMapState();
        showSaveProgress(12);
        // mapFlags holds two entries per map, so half its length is the map count; each dirty
        // map's cache goes to record 9 plus its id and its flag is cleared.
        for (int i = 0; i < mapFlags.length / 2; i++) {
            if (saveFlags[i] == 1) {
                saveFlags[i] = 0;
                recordStore.store(9 + i, saveData[i], 2);
            }
        }
        // Caches are dropped after writing; the current map's slot is reread from its record on
        // the next load.
        clearSaveData();
        showSaveProgress(14);
        // mapFlags, script variables and the cleared dirty flags are written after the caches they
        // describe.
        recordStore.store(8, Painter.toBytes(mapFlags), 2);
        recordStore.store(3, packVariables(script.savedPositions), 2);
        showSaveProgress(16);
        recordStore.store(1, saveFlags, 2);
        recordStore.store(0, null, 4);
        showSaveProgress(18);
        saveSkills();
        showSaveProgress(20);
        showSaveProgress(21);
        showSaveProgress(22);
        recordStore.storeAlt(0, null, 4);
        showSaveProgress(24);
        if (canvas.gameMenuScreen != null) {
            canvas.gameMenuScreen.confirmMainMenu = false;
        }
        // A save exists now: the title offers 继续游戏 and asks before a new game, as at start.
        canvas.menuScreen.noSave = false;
        saving = false;
        repaintStage = 0;
    }

    /**
     * partySlot rides in the last byte of equipSlots; loadStats reads it back from there.
     */
    private void saveStats() {
        recordStore.store(5, canvas.gameState.levels, 2);
        canvas.gameState.equipSlots[canvas.gameState.equipSlots.length - 1] = partySlot;
        recordStore.store(6, canvas.gameState.equipSlots, 2);
        recordStore.store(7, Painter.toBytes(canvas.gameState.expAndHp), 2);
    }

    /**
     * A first byte of -1 in record 5 means no save; levels, equipment, partySlot and exp/hp then
     * stay as they are.
     */
    private void loadStats() {
        byte[] levels = recordStore.store(5, null, 1);
        if (levels[0] == -1) {
            return;
        }
        canvas.gameState.levels = recordStore.store(5, null, 1);
        canvas.gameState.equipSlots = recordStore.store(6, null, 1);
        partySlot = canvas.gameState.equipSlots[canvas.gameState.equipSlots.length - 1];
        canvas.gameState.expAndHp = Painter.toShorts(recordStore.store(7, null, 1));
    }

    /**
     * The skill records use storeAlt ids 1 to 4; a first byte of -1 means none, and skills stay as
     * they are.
     */
    private void loadSkills() {
        byte[] counts = recordStore.storeAlt(1, null, 1);
        if (counts[0] == -1) {
            return;
        }
        canvas.gameState.skillPoints = recordStore.storeAlt(1, null, 1);
        canvas.gameState.skillLevels = recordStore.storeAlt(2, null, 1);
        canvas.gameState.skillValues = Painter.toShorts(recordStore.storeAlt(3, null, 1));
        ImageBank.unpackBonus(recordStore.storeAlt(4, null, 1));
        canvas.gameState.levels = recordStore.store(5, null, 1);
    }

    /**
     * Mirror of loadSkills; levels are written to record 5 here as well.
     */
    private void saveSkills() {
        recordStore.storeAlt(1, canvas.gameState.skillPoints, 2);
        recordStore.storeAlt(2, canvas.gameState.skillLevels, 2);
        recordStore.storeAlt(3, Painter.toBytes(canvas.gameState.skillValues), 2);
        recordStore.storeAlt(4, ImageBank.packBonus(), 2);
        recordStore.store(5, canvas.gameState.levels, 2);
    }

    /**
     * Each group has 15 level slots and 28 value slots. A level L from 1 up writes skillValues
     * entry L - 1, so level 3 uses index 2. Levels above the table length are clamped to its
     * length. Level 0 and slots below 0 are skipped.
     */
    public static void applySkills(int group) {
        int perGroup = Constants.skillSlots.length / 4;
        for (int slot = 0; slot < perGroup; slot++) {
            if (Constants.skillSlots[group * 15 + slot] >= 0 && canvas.gameState.skillLevels[group * 15 + slot] - 1 >= 0) {
                // Clamping writes back to skillLevels, so a level above the table is stored as the
                // table length from then on.
                if (canvas.gameState.skillLevels[group * 15 + slot] - 1 >= Constants.skillValues[group][slot].length) {
                    canvas.gameState.skillLevels[group * 15 + slot] = (byte) Constants.skillValues[group][slot].length;
                }
                canvas.gameState.skillValues[group * 28 + Constants.skillSlots[group * 15 + slot]] =
                        Constants.skillValues[group][slot][canvas.gameState.skillLevels[group * 15 + slot] - 1];
            }
        }
    }

    /**
     * Sixteen listed maps get a fixed colour; all others get black.
     */
    private void updateBgColor() {
        if (currentMap != 0 && currentMap != 1 && currentMap != 2 && currentMap != 3 && currentMap != 4
                && currentMap != 10 && currentMap != 49 && currentMap != 50 && currentMap != 51 && currentMap != 52
                && currentMap != 53 && currentMap != 67 && currentMap != 68 && currentMap != 69 && currentMap != 70
                && currentMap != 71) {
            bgColor = 0;
            return;
        }
        bgColor = 8183548;
    }

    /**
     * Queues a party change for state 9. Action 1 brings member id to the front by rotation;
     * action 0 adds (slot 0) or removes (slot 1) member id, parking the units in savedActors with
     * mode -1 meanwhile. Other actions do nothing.
     */
    public final void changeParty(int action, int id, int slot) {
        if (action == 1) {
            for (int i = 0; i < canvas.gameState.lists[6].size(); i++) {
                if (((int[]) canvas.gameState.lists[6].elementAt(i))[0] == id) {
                    swapIndex = (byte) i;
                }
            }
            canvas.pendingState = 9;
            swapMode = 1;
            return;
        }
        if (action == 0) {
            savedActors = new Unit[actors.length];
            for (int i = 0; i < actors.length; i++) {
                savedActors[i] = actors[i];
            }
            mode = -1;
            canvas.pendingState = 9;
            actors = null;
            swapIndex = (byte) id;
            swapSlot = (byte) slot;
            swapMode = 2;
        }
    }

    /**
     * Both intro monster sets come from the same data file and share monsterImages[0]; their two
     * animation states sit in monsterStates[0], starting on sequence 0.
     */
    private static void loadMonsterSprites() {
        monsterImages = null;
        monsterImages = new Image[1];
        byte[] data = canvas.gameState.readResource("/mon/32.data");
        Painter.readPos = 0;
        monsterPieces[0] = Painter.readShorts2D(data);
        monsterAnims[0] = Painter.readShorts3D(data);
        monsterSeqs[0] = Painter.readShorts3D(data);
        monsterImages[0] = Painter.imageLoader.loadImage("/mon/20.kng");
        monsterStates[0] = new short[2][3];
        ImageBank.reset(monsterStates[0][0], monsterSeqs[0][0], 0);
        byte[] secondData = canvas.gameState.readResource("/mon/32.data");
        Painter.readPos = 0;
        monsterPieces[1] = Painter.readShorts2D(secondData);
        monsterAnims[1] = Painter.readShorts3D(secondData);
        monsterSeqs[1] = Painter.readShorts3D(secondData);
        ImageBank.reset(monsterStates[0][1], monsterSeqs[1][0], 0);
    }

    /**
     * anim[0] is the frame index in the sequence and anim[1] the ticks left on it. When the ticks
     * run out the next frame is taken, skipping in turn frames whose first value is 4, 5, 6, 7, 3,
     * 2 and 1, each tested once.
     */
    private void animateMonster(short[] anim, int sequence, int slot) {
        if (anim[1] <= 0) {
            anim[0]++;
            if (anim[0] < monsterSeqs[slot][sequence].length && monsterSeqs[slot][sequence][anim[0]][0] == 4) {
                anim[0]++;
            }
            if (anim[0] < monsterSeqs[slot][sequence].length && monsterSeqs[slot][sequence][anim[0]][0] == 5) {
                anim[0]++;
            }
            if (anim[0] < monsterSeqs[slot][sequence].length && monsterSeqs[slot][sequence][anim[0]][0] == 6) {
                anim[0]++;
            }
            if (anim[0] < monsterSeqs[slot][sequence].length && monsterSeqs[slot][sequence][anim[0]][0] == 7) {
                anim[0]++;
            }
            if (anim[0] < monsterSeqs[slot][sequence].length && monsterSeqs[slot][sequence][anim[0]][0] == 3) {
                anim[0]++;
            }
            if (anim[0] < monsterSeqs[slot][sequence].length && monsterSeqs[slot][sequence][anim[0]][0] == 2) {
                anim[0]++;
            }
            if (anim[0] < monsterSeqs[slot][sequence].length && monsterSeqs[slot][sequence][anim[0]][0] == 1) {
                anim[0]++;
            }
            // Past the end the animation restarts at frame 0; sequence 4 takes its first duration
            // from sequence 0, and finishing sequence 8 ends secondMonsterActive.
            if (anim[0] >= monsterSeqs[slot][sequence].length) {
                switch (sequence) {
                    case 4:
                        sequence = 0;
                        break;
                    case 8:
                        secondMonsterActive = false;
                        break;
                    default:
                        break;
                }
                anim[0] = 0;
                anim[1] = monsterSeqs[slot][sequence][anim[0]][1];
                anim[1]--;
                return;
            }
            anim[1] = monsterSeqs[slot][sequence][anim[0]][1];
        }
        anim[1]--;
    }

    /**
     * A positive popupMode shows a member's stat gains and a negative one shows a pet's; pets use
     * ids from 8 up. Menu art loads on the first popup, and the icon loads once per entry in
     * levelUpList.
     */
    public final void drawLevelUp(Graphics graphics) {
        // Nothing is drawn without a party.
        if (actors != null) {
            // Menu art loads once per popup run; nextLevelUp releases it after the last entry.
            if (popupMode != 0 && menuImage == null) {
                byte[] data = canvas.gameState.readResource("/img/ui/menu.data");
                Painter.readPos = 0;
                menuPieces = Painter.readShorts2D(data);
                menuSprites = Painter.readShorts3D(data);
                menuImage = Painter.imageLoader.loadImage("/img/ui/menu.kng");
            }
            if (levelUpList[popupIndex] != -1 && menuIcon == null) {
                if (popupMode > 0) {
                    menuIcon = Painter.imageLoader.loadImage(new StringBuffer().append("/img/gamemenu/").append(levelUpList[popupIndex])
                            .append(".kng").toString());
                } else if (popupMode < 0) {
                    // Pet icons are named with an underscore and the id minus 8.
                    menuIcon = Painter.imageLoader.loadImage(new StringBuffer().append("/img/gamemenu/_")
                            .append(levelUpList[popupIndex] - 8).append(".kng").toString());
                }
            }
            if (popupMode > 0) {
                String[] labels = {"\u89d2\u8272\u8840\u91cf", "\u7269\u7406\u653b\u51fb", "\u7269\u7406\u9632\u5fa1",
                        "\u6cd5\u672f\u653b\u51fb", "\u6cd5\u672f\u9632\u5fa1"};
                Unit unit = null;
                // The member must still be in the party; otherwise nothing is drawn this frame.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].id == levelUpList[popupIndex]) {
                        unit = actors[i];
                        break;
                    }
                }
                if (unit == null) {
                    return;
                }
                // Current stats; the gains shown are these minus oldStats.
                int[] stats = new int[labels.length];
                stats[0] = unit.maxHp;
                stats[1] = unit.attack;
                stats[2] = unit.defense;
                stats[3] = unit.magicAttack;
                stats[4] = unit.magicDefense;
                Painter.drawSprite(graphics, menuImage, menuPieces, menuSprites, 48, 120, 160, 0);
                graphics.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
                graphics.drawImage(menuIcon, 93, 97, 40);
                Painter.drawText(graphics,
                        new StringBuffer().append(oldStats[popupIndex][5]).append("\u7ea7 -> ").append(unit.level)
                        .append("\u7ea7").toString(), 164, 81, 8256626, 3481714, 1);
                for (int i = 0; i < labels.length; i++) {
                    Painter.drawText(graphics, labels[i], 40, 117 + i * MessageBox.fontHeight, 8256626, 3481714, 3);
                    Painter.drawNumber(graphics, ImageBank.fontImages[2], 2, Integer.toString(stats[i]),
                            45 + labels[i].length() * Constants.charWidth, 120 + i * MessageBox.fontHeight, 0);
                    Painter.drawText(graphics, "+",
                            50 + labels[i].length() * Constants.charWidth + ImageBank.fontImages[2].getWidth() / 2,
                            117 + i * MessageBox.fontHeight, 8256626, 3481714, 3);
                    // oldStats[popupIndex] holds the stats before the level-up, and index 5
                    // holds the old level.
                    Painter.drawNumber(graphics, ImageBank.fontImages[0], 0,
                            Integer.toString(stats[i] - oldStats[popupIndex][i]),
                            55 + labels[i].length() * Constants.charWidth + ImageBank.fontImages[2].getWidth() / 2 + 10,
                            120 + i * MessageBox.fontHeight, 0);
                }
            } else if (popupMode < 0) {
                // Pet values come from Constants.petGrowth by pet id - 8 and level; the gain is
                // this level's row minus the previous one, and Math.max makes level 1 read row 0
                // for both, a gain of 0.
                String[] labels = {"\u7269\u7406\u653b\u51fb", "\u6cd5\u672f\u653b\u51fb", "\u521d\u59cb\u6012\u6c14",
                        "\u56de\u5408\u56de\u6012"};
                Painter.drawSprite(graphics, menuImage, menuPieces, menuSprites, 49, 120, 160, 0);
                byte level = canvas.gameState.levels[levelUpList[popupIndex]];
                Painter.drawSprite(graphics, menuImage, menuPieces, menuSprites, 49, 120, 160, 0);
                graphics.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
                graphics.drawImage(menuIcon, 93, 112, 40);
                Painter.drawText(graphics,
                        new StringBuffer().append(level - 1).append("\u7ea7 -> ").append(level).append("\u7ea7").toString(),
                        164, 81, 8256626, 3481714, 1);
                for (int i = 0; i < labels.length; i++) {
                    Painter.drawText(graphics, labels[i], 40, 117 + i * MessageBox.fontHeight, 8256626, 3481714, 3);
                    Painter.drawNumber(graphics, ImageBank.fontImages[2], 2,
                            Integer.toString(Constants.petGrowth[levelUpList[popupIndex] - 8][Math.max(0, level - 1)][i]),
                            45 + labels[i].length() * Constants.charWidth, 120 + i * MessageBox.fontHeight, 0);
                    Painter.drawText(graphics, "+",
                            50 + labels[i].length() * Constants.charWidth + ImageBank.fontImages[0].getWidth() / 2,
                            117 + i * MessageBox.fontHeight, 8256626, 3481714, 3);
                    Painter.drawNumber(graphics, ImageBank.fontImages[0], 0,
                            Integer.toString(Constants.petGrowth[levelUpList[popupIndex] - 8][Math.max(0, level - 1)][i]
                            - Constants.petGrowth[levelUpList[popupIndex] - 8][Math.max(0, level - 2)][i]),
                            55 + labels[i].length() * Constants.charWidth + ImageBank.fontImages[0].getWidth() / 2 + 10,
                            120 + i * MessageBox.fontHeight, 0);
                }
            }
            // The mode counts toward 1 or -1 once per drawn frame and nextLevelUp waits for that,
            // so a popup started at 10 shows for at least 9 frames.
            if (popupMode > 1) {
                popupMode--;
                return;
            }
            if (popupMode < -1) {
                popupMode++;
            }
        }
    }

    /**
     * Moves to the next levelUpList entry while one follows that is not -1. After the last entry it
     * clears the queue and releases the menu art.
     */
    public final void nextLevelUp() {
        if (popupMode == 1 || popupMode == -1) {
            // Moves on only when a next entry exists and is not -1, restarting the count at 10 or
            // -10.
            if (popupIndex < levelUpList.length - 1 && levelUpList[Math.min(levelUpList.length - 1, popupIndex + 1)] != -1) {
                popupIndex++;
                if (popupMode == 1) {
                    popupMode = 10;
                } else if (popupMode == -1) {
                    popupMode = -10;
                }
            } else {
                popupMode = 0;
                popupIndex = 0;
                for (int i = 0; i < levelUpList.length; i++) {
                    levelUpList[i] = -1;
                }
                menuPieces = null;
                menuSprites = null;
                menuImage = null;
            }
            // The icon is dropped either way so the next entry loads its own.
            menuIcon = null;
        }
    }
}
