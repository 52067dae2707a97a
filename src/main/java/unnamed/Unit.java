package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor: a party member, NPC, item or trap on the map, or a combatant in battle.
 * The sprite is a sheet (image, modules, frames, sequences); currentAction is the
 * sequence that plays. Map sheets: 0-2 standing and 3-5 walking, facing direction 1, 2, and 3
 * or 4 (4 is 3 mirrored), as Game.updateActions sets them. Battle
 * sheets: currentAction itself (0 idle, 1 run to attack, 2 attack, 3 run to cast, 4 cast, 5 hurt,
 * 8 revive), plus 6 fallen and 7 the spell effect drawn over the targets. A sequence the
 * sheet lacks falls back to 0. In a sequence, frame ids 1-7 are markers: 1 physical hit,
 * 2 magic hit.
 */
public class Unit {

    /** Fallen pose and the spell effect drawn over the targets (battle sheets). */
    private static final int SEQ_FALLEN = 6, SEQ_SPELL = 7;
    /** Pixels moved per frame while running to the approach point. */
    private static final int STEP = 24;

    /**
     * Per role {maxHp, attack, defense, magicAttack, magicDefense} at level 1, each followed by
     * its gain per level. ImageBank.statGrowth is this table unless the game loads another.
     */
    public static final short[][] GROWTH = {
        {220, 28, 48, 6, 20, 3, 24, 3, 16, 2},
        {180, 22, 30, 4, 16, 2, 44, 6, 24, 3},
        {200, 25, 40, 5, 18, 3, 36, 5, 20, 3},
        {190, 24, 44, 6, 17, 2, 34, 4, 19, 2}};
    /** The same for monsters (ids past the table), before the raise by monster id. */
    private static final short[] MONSTER = {300, 60, 40, 7, 12, 3, 40, 7, 12, 3};

    // --- identity and stats (party members have role ids 0-3, monsters 4-32) ---
    public int id;
    public int level;
    public int exp;
    public int treasureLevel;
    /** Current and maximum hp. */
    public int hp, maxHp;
    /** Rage (0-100) and the rage a fight starts with. */
    public int rage, startRage;
    /** Physical attack, physical defense, magic attack, magic defense. */
    public int attack, defense, magicAttack, magicDefense;
    /** Rage regained per round (treasure plus rageBonus), as the game menu shows it. */
    public int recovery;
    /** Passives: crit %, dodge %, status resistance %, extra buff / debuff turns. */
    public int critChance, dodgeChance, statusResist, buffTurnBonus, debuffTurnBonus;
    /** Lifesteal %, reflect %, exp %, money %, auto-revive charge, damage %, damage %, heal. */
    public int lifesteal, reflect, expBonus, moneyBonus, reviveCharge, basicAttackBonus, extraAttackBonus,
            healBonus;
    /** Leader passives: party attack % (role 0), heal (1), rage (2), crit (3) per round. */
    public int leaderAttack, leaderHeal, leaderRage, leaderCrit;
    /** Extra rage per round; the divisor of party physical damage. */
    public int rageBonus, damageDivisor = 1;

    // --- map actor ---
    /** Position of the feet (bottom centre) on screen. */
    public int posX, posY;
    /** Current action: the sequence that plays (battle: the state of the action). */
    public int currentAction;
    /** Animation state {step, ticks left, transform}; transform 1 = mirrored. */
    public short[] animState = new short[3];
    /** The transform the actor is drawn with, read for its balloon. */
    public int facing;
    /** Emote mode set by the scripts. */
    public int actionMode;
    /** 0 draws the body (looping), otherwise an effect that plays once and holds. */
    public int drawMode;
    /** Walking speed set by the scripts. */
    public int speed;

    // --- battle ---
    /** Home position, approach point, approach offsets for attacks and for skills. */
    public int homeX, homeY, approachX, approachY, attackOffsetX, attackOffsetY, skillOffsetX,
            skillOffsetY;
    /** Target index, chosen command (0 flee, 1 attack, 3 skill, 4 item), skill slot + 1, target type. */
    public int target, command, magicIndex, targetType;
    /** Skill id, hit type of the last marker (1 physical, 2 magic), fallen flag. */
    public int skillId, hitType, fallen;
    /** Item taken this turn, 1 while it is taken, rage spent this turn. */
    public int item, itemTaken, rageSpent;
    /** Buffs on attack, magic attack, defense, magic defense and their turns left. */
    public int attackBuff, magicAttackBuff, defenseBuff, magicDefenseBuff, attackBuffTurns,
            magicAttackBuffTurns, defenseBuffTurns, magicDefenseBuffTurns;
    /** Silenced, stunned, confused, poison turns; turns left for silenced, stunned, confused. */
    public int silenced, stunned, confused, poisonTurns, silenceTurns, stunTurns, confusionTurns;
    /** Statuses taken (one lands while this is 0 or 2); target pointer counter. */
    public int statusesTaken, pointerStep;
    /** Action animation finished; own magic effect playing; hit moment reached. */
    public boolean actionDone, magicPlaying, hitPending;

    private Image image;
    private short[][] modules;
    private short[][][] frames;
    private short[][][] seqs;
    private short[][] base = GROWTH;
    /** Sequence the state belongs to (-1 = restart on the next tick). */
    private int shown = -1;
    private boolean ended, hitDone, reported;
    private short[] spellState = new short[3];
    private short[] bedState = new short[3];

    /** Map actor for entry slot of the party list ({memberId, flag} rows). */
    public static Unit party(int slot, Vector party) {
        int id = ((int[]) party.elementAt(slot))[0];
        ImageBank bank = BaseScreen.canvas.gameState;
        Unit unit = create(id, id);
        unit.level = bank.levels[id];
        unit.treasureLevel = bank.levels[id + 8];
        unit.applyEquipment(bank.statGrowth, bank.expAndHp, bank.equipSlots);
        return unit;
    }

    /** NPC, item or trap for a table row: [2] sprite, [3] drawMode, [7] action (< 0 mirrored), [8] speed. */
    public static Unit npc(int row, byte[][] table) {
        byte[] data = table[row];
        Unit unit = create(data[2], data[2]);
        if (data.length > 8) {
            unit.drawMode = data[3];
            unit.currentAction = Math.abs(data[7]);
            unit.setFlip(data[7] < 0 ? 1 : 0);
            unit.speed = data[8];
        }
        return unit;
    }

    /** Battle unit for combatant row {id, x, y, level, 4}; its sprite is cached at 100 + id. */
    public static Unit fighter(int row, Vector combatants) {
        int[] data = (int[]) combatants.elementAt(row);
        ImageBank bank = BaseScreen.canvas.gameState;
        Unit unit = create(data[0], 100 + data[0]);
        unit.posX = unit.homeX = data[1];
        unit.posY = unit.homeY = data[2];
        unit.level = data[3];
        // The party stands on the right facing left; enemies come from the left, mirrored.
        int side = unit.id < 4 ? 1 : -1;
        unit.attackOffsetX = 36 * side;
        unit.skillOffsetX = 56 * side;
        unit.setFlip(unit.id < 4 ? 0 : 1);
        if (unit.id < 4) {
            unit.treasureLevel = bank.levels[unit.id + 8];
            unit.applyEquipment(bank.statGrowth, bank.expAndHp, bank.equipSlots);
        } else {
            unit.applyEquipment(null, null, null);
        }
        // exp counts what this fight earns.
        unit.exp = 0;
        unit.rage = unit.startRage;
        return unit;
    }

    private static Unit create(int id, int sprite) {
        ImageBank bank = BaseScreen.canvas.gameState;
        Unit unit = new Unit();
        unit.id = id;
        if (sprite >= 0 && sprite < bank.unitImages.length) {
            unit.setSprites(bank.unitImages[sprite], bank.unitTiles[sprite], bank.unitFrames[sprite],
                    bank.unitSeqs[sprite]);
        }
        return unit;
    }

    public void setSprites(Image image, short[][] modules, short[][][] frames, short[][][] seqs) {
        this.image = image;
        this.modules = modules;
        this.frames = frames;
        this.seqs = seqs;
        shown = -1;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setFlip(int flip) {
        animState[2] = (short) flip;
        facing = flip;
    }

    /** Restarts the animation of the current action. */
    public void refreshFrame() {
        shown = -1;
        actionDone = false;
    }

    /** Advances the animation of the current action by one tick (looping). */
    public void update() {
        tick(currentAction, true);
    }

    public void draw(Graphics graphics) {
        facing = animState[2];
        show(graphics, image, modules, frames, sequence(shown), animState, posX, posY, animState[2]);
    }

    public void drawBody(Graphics graphics) {
        update();
        draw(graphics);
    }

    public void drawEffect(Graphics graphics) {
        tick(currentAction, false);
        draw(graphics);
    }

    /**
     * Battle: runs the action state machine one frame and draws the unit. Actions 1 and 3 run
     * to (approachX, approachY) (a skill on anything but one enemy is cast in place), then
     * become 2 and 4. Markers 1/2 of the attack or cast raise hitPending with hitType; a
     * sequence without one raises hitPending at its end. actionDone is raised once the
     * sequence has ended and the hit and the own magic effect are done; if the battle clears
     * actionDone again, the action plays once more. Hurt and revive return to idle; idle with
     * no hp is the fallen pose (fallen 1).
     */
    public void drawInBattle(Graphics graphics) {
        if (currentAction == 1 || currentAction == 3 && targetType == 0) {
            posX += Math.max(-STEP, Math.min(STEP, approachX - posX));
            posY += Math.max(-STEP, Math.min(STEP, approachY - posY));
            if (posX == approachX && posY == approachY) {
                begin(currentAction + 1);
            }
        } else if (currentAction == 3) {
            begin(4);
        }
        int sequence = currentAction;
        if (currentAction == 0) {
            fallen = hp <= 0 ? 1 : 0;
            sequence = fallen == 1 ? SEQ_FALLEN : 0;
        }
        int hit = tick(sequence, sequence < 2 || sequence == 3 || sequence == SEQ_FALLEN);
        if (currentAction == 4) {
            advance(spellState, spell(), true);
        }
        // A party caster's hit comes from its magic effect (BattleScreen.advanceFrame).
        boolean acting = (currentAction == 2 || currentAction == 4) && (command == 1 || command == 3);
        boolean ownHit = acting && !(command == 3 && id < 4);
        if (ownHit && hit > 0 && !hitDone) {
            hitPending = true;
            hitType = hit;
            hitDone = true;
        }
        if (ended) {
            if (currentAction == 5 || currentAction == 8) {
                currentAction = 0;
            } else if (ownHit && !hitDone) {
                hitPending = true;
                hitType = command == 3 ? 2 : 1;
                hitDone = true;
            } else if (acting && reported && !actionDone) {
                refreshFrame();
            } else if (acting && !hitPending && !magicPlaying) {
                actionDone = true;
                reported = true;
            }
        }
        if (fallen == 0 || id < 4) {
            draw(graphics);
        }
    }

    private void begin(int action) {
        currentAction = action;
        refreshFrame();
        if (action == 4 && command == 3 && id < 4) {
            magicPlaying = true;
        }
    }

    /** Draws the spell effect of this unit's cast at (x, y). */
    public void drawSpell(Graphics graphics, int x, int y) {
        show(graphics, image, modules, frames, spell(), spellState, x, y, animState[2]);
    }

    /** Draws party slot k's extra sprite from the given sheets under the unit (sequence fallen). */
    public void drawBed(Graphics graphics, Image sheet, short[][][] mods, short[][][][] frs, short[][][][] anims, int k) {
        short[][][] set = anims[k];
        short[][] seq = set == null || set.length == 0 ? null : set[fallen < set.length ? fallen : 0];
        advance(bedState, seq, true);
        show(graphics, sheet, mods[k], frs[k], seq, bedState, posX, posY, animState[2]);
    }

    /**
     * Max hp at level lv with the equipment table eq (4 bytes per role: treasure, 3 worn items).
     * The five stat formulas add the gear, the treasure, the item bonus and the learned passives
     * (skill value slots, see Constants.skillSlots), so a level-up snapshot matches the stats.
     */
    public int maxHpAt(int lv, byte[] eq) {
        return raise(stat(0, lv) + gear(eq, 0) + skill(8), 13);
    }

    /** Attack at level lv. */
    public int attackAt(int lv) {
        return raise(stat(1, lv) + treasure(0) + bonus(0) + skill(4), 14);
    }

    /** Defense at level lv. */
    public int defenseAt(int lv, byte[] eq) {
        return raise(stat(2, lv) + gear(eq, 2) + bonus(1) + skill(5), 15);
    }

    /** Magic attack at level lv. */
    public int magicAttackAt(int lv) {
        return raise(stat(3, lv) + treasure(1) + bonus(2) + skill(6), 16);
    }

    /** Magic defense at level lv. */
    public int magicDefenseAt(int lv, byte[] eq) {
        return raise(stat(4, lv) + gear(eq, 3) + bonus(3) + skill(7), 17);
    }

    /**
     * Recomputes the stats from the level, the table (rows by role, see GROWTH), the equipment and
     * the learned skills. hp comes from exps[id + 4] (-1 = full) and exp from exps[id].
     */
    public void applyEquipment(short[][] table, short[] exps, byte[] eq) {
        if (table != null) {
            base = table;
        }
        maxHp = maxHpAt(level, eq);
        attack = attackAt(level);
        defense = defenseAt(level, eq);
        magicAttack = magicAttackAt(level);
        magicDefense = magicDefenseAt(level, eq);
        // Skill value slots as Constants.skillSlots lays them out (4-8 and 13-17 are in the
        // formulas); 18-27 are the other passives, slot 18 being the role's leader passive.
        critChance = skill(11) + gear(eq, 1);
        basicAttackBonus = skill(12);
        rageBonus = skill(9);
        startRage = treasure(2) + skill(10);
        recovery = treasure(3) + rageBonus;
        leaderAttack = id == 0 ? skill(18) : 0;
        leaderHeal = id == 1 ? skill(18) : 0;
        leaderRage = id == 2 ? skill(18) : 0;
        leaderCrit = id == 3 ? skill(18) : 0;
        dodgeChance = skill(19);
        statusResist = skill(20);
        buffTurnBonus = skill(21);
        debuffTurnBonus = skill(22);
        lifesteal = skill(23);
        reflect = skill(24);
        expBonus = skill(25);
        moneyBonus = skill(26);
        reviveCharge = skill(27);
        // extraAttackBonus and healBonus (second damage %, heal bonus) have no source and stay 0.
        hp = maxHp;
        if (exps != null && id + 4 < exps.length) {
            exp = exps[id];
            if (exps[id + 4] >= 0) {
                hp = Math.min(exps[id + 4], maxHp);
            }
        }
    }

    /** Clears the buffs (on revive). */
    public void clearBuffs() {
        attackBuff = magicAttackBuff = defenseBuff = magicDefenseBuff = 0;
        attackBuffTurns = magicAttackBuffTurns = defenseBuffTurns = magicDefenseBuffTurns = 0;
    }

    /** Clears the statuses: silence, stun, confusion, poison. */
    public void clearStatuses() {
        silenced = stunned = confused = poisonTurns = 0;
        silenceTurns = stunTurns = confusionTurns = 0;
    }

    /** End of round: counts down buff and status turns; the last turn clears the effect. */
    public void countDownTurns() {
        if (attackBuffTurns > 0 && --attackBuffTurns == 0) {
            attackBuff = 0;
        }
        if (magicAttackBuffTurns > 0 && --magicAttackBuffTurns == 0) {
            magicAttackBuff = 0;
        }
        if (defenseBuffTurns > 0 && --defenseBuffTurns == 0) {
            defenseBuff = 0;
        }
        if (magicDefenseBuffTurns > 0 && --magicDefenseBuffTurns == 0) {
            magicDefenseBuff = 0;
        }
        if (silenceTurns > 0 && --silenceTurns == 0) {
            silenced = 0;
        }
        if (stunTurns > 0 && --stunTurns == 0) {
            stunned = 0;
        }
        if (confusionTurns > 0 && --confusionTurns == 0) {
            confused = 0;
        }
        if (poisonTurns > 0) {
            poisonTurns--;
        }
        // After the first status wears off the unit can take one more.
        if (statusesTaken == 1 && silenced == 0 && stunned == 0 && confused == 0 && poisonTurns == 0) {
            statusesTaken = 2;
        }
    }

    private int stat(int k, int lv) {
        if (id < base.length) {
            return base[id][2 * k] + base[id][2 * k + 1] * (lv - 1);
        }
        // Monsters grow by a tenth per id above the first; ids 28-32 are bosses.
        int value = MONSTER[2 * k] * (6 + id) / 10 + MONSTER[2 * k + 1] * (lv - 1);
        return id >= 28 ? value * 3 / 2 : value;
    }

    /** Sum of Constants.equipStats column col over the role's worn items. */
    private int gear(byte[] eq, int col) {
        int sum = 0;
        for (int k = 1; id < 4 && eq != null && k < 4 && id * 4 + k < eq.length; k++) {
            if (eq[id * 4 + k] > 0) {
                sum += Constants.equipStats[eq[id * 4 + k]][col];
            }
        }
        return sum;
    }

    private int treasure(int col) {
        return id < 4 ? Constants.petGrowth[id][Math.min(Constants.petGrowth[id].length - 1,
                Math.max(0, treasureLevel - 1))][col] : 0;
    }

    /** value raised by the percentage in skill value slot. */
    private int raise(int value, int slot) {
        return value * (100 + skill(slot)) / 100;
    }

    private int bonus(int col) {
        return id < 4 ? Constants.statBonus[id][col] : 0;
    }

    private int skill(int slot) {
        short[] values = BaseScreen.canvas.gameState.skillValues;
        return id < 4 && values != null && id * 28 + slot < values.length ? values[id * 28 + slot] : 0;
    }

    private short[][] sequence(int k) {
        return seqs == null || seqs.length == 0 ? null : seqs[k >= 0 && k < seqs.length ? k : 0];
    }

    private short[][] spell() {
        return seqs != null && seqs.length > SEQ_SPELL ? seqs[SEQ_SPELL] : null;
    }

    /** Advances the animation of sequence k (restarting it when k changed); returns the hit marker passed. */
    private int tick(int k, boolean loop) {
        if (k != shown) {
            shown = k;
            animState[0] = -1;
            animState[1] = 0;
            spellState[0] = -1;
            spellState[1] = 0;
            ended = hitDone = reported = false;
        }
        short[][] seq = sequence(k);
        if (seq == null && !loop) {
            // No sprite data: a one-shot action ends at once, so a fight never waits on it.
            ended = true;
        }
        return ended ? 0 : advance(animState, seq, loop);
    }

    /**
     * One tick of state st {step, ticks left} over seq, skipping markers. Returns the hit marker
     * (1 or 2) passed, else 0. Without loop the last step holds and ended is set.
     */
    private int advance(short[] st, short[][] seq, boolean loop) {
        if (seq == null || seq.length == 0 || --st[1] > 0) {
            return 0;
        }
        int from = st[0];
        int hit = 0;
        for (int k = seq.length; k > 0; k--) {
            if (++st[0] >= seq.length) {
                if (!loop) {
                    st[0] = (short) from;
                    st[1] = 1;
                    ended = true;
                    return hit;
                }
                st[0] = 0;
            }
            int frame = seq[st[0]][0];
            if (frame > 0 && frame < 8) {
                hit = frame < 3 ? frame : hit;
                continue;
            }
            st[1] = seq[st[0]][1];
            return hit;
        }
        return hit;
    }

    private static void show(Graphics graphics, Image sheet, short[][] mods, short[][][] frs, short[][] seq,
            short[] st, int x, int y, int flip) {
        if (sheet == null || mods == null || frs == null || seq == null || st[0] < 0 || st[0] >= seq.length) {
            return;
        }
        int frame = seq[st[0]][0];
        if (frame < 0 || frame > 0 && frame < 8 || frame >= frs.length) {
            return;
        }
        Painter.drawSprite(graphics, sheet, mods, frs, frame, x, y, flip);
    }
}
