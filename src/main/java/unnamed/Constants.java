package unnamed;

/**
 * Game constants and data tables.
 */
public class Constants {

    public static final int screenWidth = 240;
    public static final int screenHeight = 320;

    /** Minimum length of one game loop in ms. */
    public static int frameDelay = 80;

    /** The map screen's ground buffer: the view plus one 20 px tile. */
    public static final int bufferWidth = screenWidth + 20;
    public static final int bufferHeight = screenHeight + 20;

    /** Map view in pixels and tiles (Game.cameraOffset): a map of at most viewTiles is centred. */
    public static final int viewWidth = screenWidth;
    public static final int viewHeight = screenHeight;
    public static final int viewTilesX = 12;
    public static final int viewTilesY = 16;

    /** Tiles from a map edge within which the camera stays pinned to that edge. */
    public static final int edgeTilesX = 6;
    public static final int edgeTilesY = 8;

    /** Player pixel distance from a map edge where the camera starts to follow (half the view). */
    public static final int scrollMarginX = 120;
    public static final int scrollMarginY = 160;

    /**
     * Width of one Chinese character of the text font (small system font; about 10 px on the
     * emulator), for laying out labels.
     */
    public static final int charWidth = 10;

    /** Right margin left free beside a dialogue box (width = screenWidth - dialogMargin). */
    public static final int dialogMargin = 8;

    /** Music on or off. */
    public static boolean soundOn = true;

    /**
     * Item names [category][id]: 0 consumables (script ids 0-6, shop and gift ids 7-11), 1
     * materials (script ids 7-16), 2 equipment (script ids from 18 = id + 17): 0 is the unequip
     * row, 1-4 the treasures of roles 0-3, 5-13 clothes, 14-22 shoes, 23-34 accessories.
     */
    public static final String[][] itemNames = {
            { "鸡酥", "肉包子", "烧鸡", "金疮药", "醒神汤", "清心丸", "还魂丹", "暴力丸", "防暴丸", "灵智丸", "定神丸",
                    "老君仙丹" },
            { "铁砂", "铜矿", "银矿", "玄铁", "千年木", "灵芝", "人参", "夜明珠", "龙鳞", "凤羽" },
            { "卸下装备", "纯阳剑", "紫金箫", "玉荷花", "八宝葫芦", "布衣", "麻衣", "棉袍", "皮甲", "道袍", "锁子甲",
                    "青云袍", "紫霞衣", "八卦仙衣", "草鞋", "布鞋", "棉靴", "皮靴", "快靴", "踏云靴", "追风履", "登仙履",
                    "凌波履", "铜护符", "银护符", "金护符", "青玉佩", "白玉佩", "紫玉佩", "长命锁", "如意锁", "金刚锁",
                    "利爪戒指", "猛虎戒指", "暴击戒指" } };

    /** Item descriptions [category][id], same ids as itemNames. */
    public static final String[][] itemDescriptions = {
            { "香脆鸡酥，恢复<2100>点血量", "热腾腾的肉包子，恢复<2300>点血量", "整只烧鸡，恢复<2600>点血量",
                    "上好的金疮药，恢复<21200>点血量", "战斗中使用，怒气立刻回满", "解除异常状态，平时使用恢复<2200>点血量",
                    "战斗中使用，让倒下的队友满血复活", "永久增加<22>点物理攻击", "永久增加<22>点物理防御",
                    "永久增加<22>点法术攻击", "永久增加<22>点法术防御", "增加<21>点技能点" },
            { "炼制法宝用的铁砂", "炼制法宝用的铜矿", "炼制法宝用的银矿", "坚硬无比的玄铁", "千年古树的木心",
                    "山中采来的灵芝", "百年老参", "夜里发光的宝珠", "龙身上掉下的鳞片", "凤凰的羽毛" },
            { "不装备任何物品", "吕洞宾的法宝", "韩湘子的法宝", "何仙姑的法宝", "铁拐李的法宝", "一件布衣", "一件麻衣",
                    "一件棉袍", "一副皮甲", "一件道袍", "一副锁子甲", "青云织成的袍子", "紫霞织成的仙衣", "八卦仙衣",
                    "一双草鞋", "一双布鞋", "一双棉靴", "一双皮靴", "走得飞快的靴子", "踏云而行的靴子", "追风履",
                    "登仙履", "凌波履", "增加物理防御的护符", "增加物理防御的护符", "增加物理防御的护符",
                    "增加法术防御的玉佩", "增加法术防御的玉佩", "增加法术防御的玉佩", "增加血量上限的锁",
                    "增加血量上限的锁", "增加血量上限的锁", "增加暴击率的戒指", "增加暴击率的戒指", "最好的暴击戒指" } };

    /**
     * Hp a consumable heals out of battle, by consumable id (BattleScreen: ids 0-3 heal this
     * much, id 4 floats this much rage).
     */
    public static final short[] healAmounts = { 100, 300, 600, 1200, 100, 200, 0, 0, 0, 0, 0, 0 };

    /** Equipment type by id: 0 none, 1 treasure, 2 clothes, 3 shoes, 4 accessory. */
    public static final byte[] itemType = { 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };

    /** Equipment stats by id: {hp, crit %, physical defence, magic defence}. */
    public static final short[][] equipStats = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
            { 0, 0, 0, 0 }, { 0, 0, 10, 0 }, { 0, 0, 22, 0 }, { 0, 0, 36, 0 }, { 0, 0, 52, 0 }, { 0, 0, 70, 0 },
            { 0, 0, 92, 0 }, { 0, 0, 118, 0 }, { 0, 0, 150, 0 }, { 0, 0, 190, 0 }, { 0, 0, 0, 10 }, { 0, 0, 0, 22 },
            { 0, 0, 0, 36 }, { 0, 0, 0, 52 }, { 0, 0, 0, 70 }, { 0, 0, 0, 92 }, { 0, 0, 0, 118 }, { 0, 0, 0, 150 },
            { 0, 0, 0, 190 }, { 0, 0, 76, 0 }, { 0, 0, 136, 0 }, { 0, 0, 212, 0 }, { 0, 0, 0, 76 }, { 0, 0, 0, 136 },
            { 0, 0, 0, 212 }, { 456, 0, 0, 0 }, { 816, 0, 0, 0 }, { 1272, 0, 0, 0 }, { 0, 15, 0, 0 }, { 0, 30, 0, 0 },
            { 0, 50, 0, 0 } };

    /** Character level needed to wear equipment, by id. */
    public static final byte[] equipLevelReq = { 0, 1, 1, 1, 1, 1, 6, 12, 18, 25, 33, 40, 48, 55, 1, 6, 12, 18, 25,
            33, 40, 48, 55, 18, 33, 55, 18, 33, 55, 18, 33, 55, 18, 33, 1 };

    /**
     * Permanent stat gains from items 7-10 per role: {physical attack, physical defence, magic
     * attack, magic defence}. Saved beside the skills (ImageBank.packBonus); a new ImageBank (a
     * new game) clears them.
     */
    public static final int[][] statBonus = new int[4][4];

    /** Role names 0-3, then monster names by monster id 4-32 (28-32 are the bosses). */
    public static final String[] roleNames = { "吕洞宾", "韩湘子", "何仙姑", "铁拐李", "野狗", "山猪", "毒蛇", "野狼",
            "蝙蝠", "石头精", "树妖", "蜘蛛精", "狐狸精", "山贼", "恶霸", "衙役", "捕快", "监工", "毒水怪", "矿洞鼠王",
            "僵尸", "骷髅兵", "盗墓贼", "墓室守卫", "鬼火", "天兵", "天将", "巡山神兽", "花无能", "权无法", "银无命",
            "南天门守将", "权无天" };

    // ---- skills: 4 trees (one per role) x 15 nodes; node id = tree * 15 + node ----

    /** Skill names [tree][node]. */
    public static final String[][] skillNames = {
            { "剑气纵横", "炼体", "点石成金", "纯阳剑法", "剑心", "飞剑斩", "铁布衫", "凝神",
                    "怒意", "会心", "天遁剑法", "聚气", "万剑归宗", "剑仙之体", "纯阳真诀" },
            { "笛音", "清心", "回春曲", "紫金箫法", "灵韵", "天籁", "养生", "静心",
                    "护体", "箫中剑", "聚灵", "仙乐", "起死回生", "悟道", "八仙过海" },
            { "荷香", "仙姿", "迷魂香", "荷花掌", "灵犀", "莲心", "护花", "金莲护体",
                    "清露", "慧心", "仙荷剑", "出淤泥", "荷毒", "玉女心经", "仙姑之体" },
            { "铁拐击", "铜皮", "葫芦烟", "拐杖功", "酒意", "醉仙", "醉眼", "强身",
                    "百毒不侵", "铁拐神功", "酒仙", "葫芦收妖", "金刚", "通玄", "仙丹妙药" } };

    /** Text around a node's value [tree][node][0 before, 1 after]: before + value * scale + after. */
    public static final String[][][] skillText = {
            {
                    { "对敌方全体造成<2", "%>物理伤害" },
                    { "血量上限增加<2", ">点" },
                    { "对敌方全体造成<2", "%>物理伤害，伤害的一成化为金钱" },
                    { "普通攻击伤害提高<2", "%>" },
                    { "物理攻击增加<2", ">点" },
                    { "对单个敌人造成<2", "%>物理伤害" },
                    { "物理防御增加<2", ">点" },
                    { "法术防御增加<2", ">点" },
                    { "每回合多回<2", ">点怒气" },
                    { "暴击率提高<2", "%>" },
                    { "攻击时将伤害的<2", "%>化为血量" },
                    { "初始怒气增加<2", ">点" },
                    { "对敌方全体造成<2", "%>物理伤害" },
                    { "血量上限提高<2", "%>" },
                    { "领队时我方全体物理攻击提高<2", "%>" }
            },
            {
                    { "对单个敌人造成<2", "%>法术伤害" },
                    { "法术防御增加<2", ">点" },
                    { "为我方全体恢复相当于法术攻击<2", "%>的血量" },
                    { "普通攻击伤害提高<2", "%>" },
                    { "法术攻击增加<2", ">点" },
                    { "对敌方全体造成<2", "%>法术伤害" },
                    { "血量上限增加<2", ">点" },
                    { "每回合多回<2", ">点怒气" },
                    { "物理防御增加<2", ">点" },
                    { "领队时每回合为我方全体回复<2", ">点血量" },
                    { "初始怒气增加<2", ">点" },
                    { "法术攻击提高<2", "%>" },
                    { "复活一名倒下的队友，恢复<2", "%>血量" },
                    { "战斗获得的经验提高<2", "%>" },
                    { "倒下时以<2", ">点灵力自动复活一次" }
            },
            {
                    { "提升我方全体攻击，数值为自身攻击的<2", "%>" },
                    { "法术防御增加<2", ">点" },
                    { "对敌方全体造成<2", "%>法术伤害，并可能使其混乱" },
                    { "普通攻击伤害提高<2", "%>" },
                    { "法术攻击增加<2", ">点" },
                    { "初始怒气增加<2", ">点" },
                    { "物理防御增加<2", ">点" },
                    { "提升我方全体防御，数值为自身防御的<2", "%>" },
                    { "血量上限增加<2", ">点" },
                    { "每回合多回<2", ">点怒气" },
                    { "闪避率提高<2", "%>" },
                    { "法术防御提高<2", "%>" },
                    { "对敌方全体造成<2", "%>法术伤害，并可能使其中毒" },
                    { "我方增益效果多持续<2", ">回合" },
                    { "领队时我方全体每回合多回<2", ">点怒气" }
            },
            {
                    { "对单个敌人造成<2", "%>法术伤害，并可能使其昏迷" },
                    { "物理防御增加<2", ">点" },
                    { "对敌方全体造成<2", "%>法术伤害，并可能使其沉默" },
                    { "普通攻击伤害提高<2", "%>" },
                    { "法术攻击增加<2", ">点" },
                    { "初始怒气增加<2", ">点" },
                    { "降低敌方全体攻击，数值为自身攻击的<2", "%>" },
                    { "血量上限增加<2", ">点" },
                    { "抵抗异常状态的几率提高<2", "%>" },
                    { "受到攻击时反弹<2", "%>伤害" },
                    { "每回合多回<2", ">点怒气" },
                    { "对敌方全体造成<2", "%>法术伤害" },
                    { "减益效果多持续<2", ">回合" },
                    { "领队时我方全体暴击率提高<2", "%>" },
                    { "战斗获得的银两提高<2", "%>" }
            } };

    /**
     * Value per rank [tree][node][rank - 1]; each row is as long as the node's top rank
     * (GameMenuScreen.maxLevels). Active skills hold the power in percent.
     */
    public static final short[][][] skillValues = {
            {
                    { 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 130 },
                    { 30, 60, 90, 120, 150, 180, 210, 240, 270, 300 },
                    { 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 150, 165, 180, 195, 210, 225, 240, 255, 270, 285 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
                    { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
                    { 2, 4, 6, 8, 10, 12, 14, 16, 18, 20 },
                    { 2, 4, 6, 8, 10, 12, 14, 16, 18, 20 },
                    { 150, 160, 170, 180, 190, 200, 210, 220, 230, 240 },
                    { 5, 10, 15 },
                    { 5, 10, 15 }
            },
            {
                    { 100, 105, 110, 115, 120, 125, 130, 135, 140, 145, 150, 155, 160, 165, 170 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 50, 60, 70, 80, 90, 100, 110, 120, 130, 140 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 80, 90, 100, 110, 120, 130, 140, 150, 160, 170 },
                    { 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300 },
                    { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 20, 40, 60, 80, 100, 120, 140, 160, 180, 200 },
                    { 2, 4, 6, 8, 10, 12, 14, 16, 18, 20 },
                    { 5, 10, 15, 20 },
                    { 100 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 100 }
            },
            {
                    { 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 130 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 4, 8, 12, 16, 20 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38 },
                    { 30, 60, 90, 120, 150, 180, 210, 240, 270, 300 },
                    { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
                    { 2, 4, 6, 8, 10, 12, 14, 16, 18, 20 },
                    { 5, 10, 15, 20 },
                    { 100, 110, 120, 130, 140, 150, 160, 170, 180, 190 },
                    { 1, 1, 2, 2 },
                    { 2, 4, 6, 8, 10 }
            },
            {
                    { 100, 105, 110, 115, 120, 125, 130, 135, 140, 145, 150, 155, 160, 165, 170 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 130 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 },
                    { 4, 8, 12, 16, 20 },
                    { 10, 12, 14, 16, 18, 20, 22, 24, 26, 28 },
                    { 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300 },
                    { 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60 },
                    { 3, 6, 9, 12, 15, 18, 21, 24, 27, 30 },
                    { 2, 4, 6, 8, 10 },
                    { 120, 130, 140, 150, 160, 170, 180, 190, 200, 210 },
                    { 1, 1, 2, 2, 3 },
                    { 2, 4, 6, 8, 10 },
                    { 10, 20, 30, 40, 50 }
            } };

    /**
     * Value slot of each node (tree * 15 + node) among its tree's 28 skillValues entries: 0-3 the
     * battle skills (Unit.magicIndex - 1); passives by effect: 4 physical attack, 5 physical
     * defence, 6 magic attack, 7 magic defence, 8 hp, 9 rage per round, 10 starting rage (all in
     * points), 11 crit %, 12 basic attack %, 13 hp %, 14 physical attack %, 15 physical defence %,
     * 16 magic attack %, 17 magic defence %; the battle passives: 18 the role's leader passive (when it
     * leads: party attack % for role 0, heal per round for 1, rage per round for 2, crit % for 3),
     * 19 dodge %, 20 status resistance %, 21 / 22 extra turns of buffs / debuffs, 23 lifesteal %,
     * 24 reflect %, 25 exp %, 26 money %, 27 auto-revive (100 a revive).
     */
    public static final byte[] skillSlots = {
            0, 8, 1, 12, 4, 2, 5, 7, 9, 11, 23, 10, 3, 13, 18,
            0, 7, 1, 12, 6, 2, 8, 9, 5, 18, 10, 16, 3, 25, 27,
            0, 7, 1, 12, 6, 10, 5, 2, 8, 9, 19, 17, 3, 21, 18,
            0, 5, 1, 12, 6, 10, 2, 8, 20, 24, 9, 3, 22, 18, 26 };

    /** Display multiplier of a node's value, by node id. */
    public static final byte[] skillValueScale = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    /** Character levels added to a node's requirement per rank taken, by node. */
    public static final byte[] skillGrowth = { 3, 4, 3, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 5, 6 };

    // ---- treasures (levels 1-9, levels[8 + role]) ----

    /**
     * Treasure stats [role][level - 1]: {physical attack, magic attack, starting rage, rage per
     * round}, totals at that level.
     */
    public static final short[][][] petGrowth = {
            { { 10, 2, 10, 5 }, { 22, 4, 12, 6 }, { 36, 7, 14, 6 }, { 52, 10, 16, 7 }, { 70, 14, 18, 7 },
                    { 90, 18, 20, 8 }, { 112, 23, 23, 8 }, { 136, 28, 26, 9 }, { 162, 34, 30, 10 } },
            { { 3, 10, 15, 6 }, { 6, 22, 17, 6 }, { 10, 36, 19, 7 }, { 14, 52, 21, 7 }, { 19, 70, 23, 8 },
                    { 24, 90, 25, 8 }, { 30, 112, 28, 9 }, { 36, 136, 31, 10 }, { 43, 162, 35, 11 } },
            { { 5, 8, 12, 5 }, { 11, 18, 14, 6 }, { 18, 30, 16, 7 }, { 26, 44, 18, 7 }, { 35, 60, 20, 8 },
                    { 45, 78, 22, 9 }, { 56, 98, 25, 9 }, { 68, 120, 28, 10 }, { 81, 144, 32, 11 } },
            { { 8, 8, 10, 5 }, { 18, 18, 12, 6 }, { 30, 30, 14, 6 }, { 44, 44, 16, 7 }, { 60, 60, 18, 7 },
                    { 78, 78, 20, 8 }, { 98, 98, 23, 9 }, { 120, 120, 26, 9 }, { 144, 144, 30, 10 } } };

    /** Cost of raising a treasure [role][level - 1]: {material id (itemNames[1]), count}. */
    public static final byte[][][] treasureCosts = {
            { { 0, 3 }, { 1, 3 }, { 1, 6 }, { 3, 4 }, { 3, 8 }, { 7, 2 }, { 8, 2 }, { 8, 4 } },
            { { 4, 3 }, { 4, 6 }, { 5, 3 }, { 5, 6 }, { 2, 6 }, { 7, 2 }, { 9, 2 }, { 9, 4 } },
            { { 5, 3 }, { 6, 3 }, { 6, 6 }, { 4, 6 }, { 2, 8 }, { 7, 3 }, { 9, 2 }, { 9, 4 } },
            { { 0, 3 }, { 2, 3 }, { 2, 6 }, { 6, 4 }, { 3, 8 }, { 7, 3 }, { 8, 2 }, { 8, 4 } } };

    // ---- shops (ShopScreen): categories 0 道具, 1 防具, 2 饰品, 3 材料 ----

    /**
     * What the shop of each category sells: ids of itemNames[0] (道具), [2] (防具: clothes and
     * shoes; 饰品: accessories) and [1] (材料). Parallel to shopPrices.
     */
    public static final byte[][] shopItems = {
            { 0, 1, 2, 3, 4, 5, 6 },
            { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 },
            { 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33 },
            { 0, 1, 2, 3, 4, 5, 6 } };

    /**
     * Price in money of each entry of shopItems. Consumables 0, 1, 3, 4 and 6 cost what the battle
     * shop asks for them (BattleScreen.itemPrices).
     */
    public static final int[][] shopPrices = {
            { 200, 800, 1500, 5000, 2000, 1000, 5000 },
            { 300, 800, 1600, 2800, 4500, 7000, 10000, 14000, 20000,
                    300, 800, 1600, 2800, 4500, 7000, 10000, 14000, 20000 },
            { 3000, 8000, 18000, 3000, 8000, 18000, 3000, 8000, 18000, 4000, 10000 },
            { 100, 200, 400, 800, 300, 500, 800 } };
}
