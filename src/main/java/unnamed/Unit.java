package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor: a party member, NPC, item or trap on the map, or a combatant in battle.
 * The sprite is a sheet (image, modules, frames, sequences); the current action n is the
 * sequence that plays. Map sheets: 0-2 standing and 3-5 walking, facing direction 1, 2, and 3
 * or 4 (4 is 3 mirrored), as Game.updateActions sets them. Battle
 * sheets: n itself (0 idle, 1 run to attack, 2 attack, 3 run to cast, 4 cast, 5 hurt,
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
     * its gain per level. ImageBank.itemStats is this table unless the game loads another.
     */
    public static final short[][] GROWTH = {
        {220, 28, 48, 6, 20, 3, 24, 3, 16, 2},
        {180, 22, 30, 4, 16, 2, 44, 6, 24, 3},
        {200, 25, 40, 5, 18, 3, 36, 5, 20, 3},
        {190, 24, 44, 6, 17, 2, 34, 4, 19, 2}};
    /** The same for monsters (ids past the table), before the raise by monster id. */
    private static final short[] MONSTER = {300, 60, 40, 7, 12, 3, 40, 7, 12, 3};

    // --- identity and stats (party members have role ids 0-3, monsters 4-32) ---
    public int o;
    public int p_2;
    public int exp;
    public int treasureLevel;
    /** Current and maximum hp. */
    public int aw, ax;
    /** Rage (0-100) and the rage a fight starts with. */
    public int ay, u;
    /** Physical attack, physical defense, magic attack, magic defense. */
    public int az, aA, aB, aC;
    /** Rage regained per round (treasure plus ag), as the game menu shows it. */
    public int recovery;
    /** Passives: crit %, dodge %, status resistance %, extra buff / debuff turns. */
    public int O, af, ah, ai, aj;
    /** Lifesteal %, reflect %, exp %, money %, auto-revive charge, damage %, damage %, heal. */
    public int ak, al, am, an, ao, ap, aq, ar;
    /** Leader passives: party attack % (role 0), heal (1), rage (2), crit (3) per round. */
    public int as, at, au, av;
    /** Extra rage per round; the divisor of party physical damage. */
    public int ag, r = 1;

    // --- map actor ---
    /** Position of the feet (bottom centre) on screen. */
    public int a, b;
    /** Current action: the sequence that plays (battle: the state of the action). */
    public int n;
    /** Animation state {step, ticks left, transform}; transform 1 = mirrored. */
    public short[] flags = new short[3];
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
    public int c, d, e, f, g, h, i, j;
    /** Target index, chosen command (0 flee, 1 attack, 3 skill, 4 item), skill slot + 1, target type. */
    public int m, L, M, N;
    /** Skill id, hit type of the last marker (1 physical, 2 magic), fallen flag. */
    public int aD, P, q;
    /** Item taken this turn, 1 while it is taken, rage spent this turn. */
    public int s, t, v;
    /** Buffs on attack, magic attack, defense, magic defense and their turns left. */
    public int w, x, y, z, E, F, G, H;
    /** Silenced, stunned, confused, poison turns; turns left for A, B, C. */
    public int A, B, C, D, I, J, K;
    /** Statuses taken (one lands while this is 0 or 2); target pointer counter. */
    public int Q, d_2;
    /** Action animation finished; own magic effect playing; hit moment reached. */
    public boolean a_7, b_5, c_3;

    private Image image;
    private short[][] modules;
    private short[][][] frames;
    private short[][][] seqs;
    private short[][] base = GROWTH;
    /** Sequence the state belongs to (-1 = restart on the next tick). */
    private int shown = -1;
    private boolean ended, hitDone, reported;
    private short[] fx = new short[3];
    private short[] extra = new short[3];

    /** Map actor for entry slot of the party list ({memberId, flag} rows). */
    public static Unit party(int slot, Vector party) {
        int id = ((int[]) party.elementAt(slot))[0];
        ImageBank bank = BaseScreen.canvas.gameState;
        Unit unit = create(id, id);
        unit.p_2 = bank.levels[id];
        unit.treasureLevel = bank.levels[id + 8];
        unit.applyEquipment(bank.itemStats, bank.b_5, bank.equipSlots);
        return unit;
    }

    /** NPC, item or trap for a table row: [2] sprite, [3] drawMode, [7] action (< 0 mirrored), [8] speed. */
    public static Unit npc(int row, byte[][] table) {
        byte[] data = table[row];
        Unit unit = create(data[2], data[2]);
        if (data.length > 8) {
            unit.drawMode = data[3];
            unit.n = Math.abs(data[7]);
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
        unit.a = unit.c = data[1];
        unit.b = unit.d = data[2];
        unit.p_2 = data[3];
        // The party stands on the right facing left; enemies come from the left, mirrored.
        int side = unit.o < 4 ? 1 : -1;
        unit.g = 36 * side;
        unit.i = 56 * side;
        unit.setFlip(unit.o < 4 ? 0 : 1);
        if (unit.o < 4) {
            unit.treasureLevel = bank.levels[unit.o + 8];
            unit.applyEquipment(bank.itemStats, bank.b_5, bank.equipSlots);
        } else {
            unit.applyEquipment(null, null, null);
        }
        // exp counts what this fight earns.
        unit.exp = 0;
        unit.ay = unit.u;
        return unit;
    }

    private static Unit create(int id, int sprite) {
        ImageBank bank = BaseScreen.canvas.gameState;
        Unit unit = new Unit();
        unit.o = id;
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
        a = x;
        b = y;
    }

    public void setFlip(int flip) {
        flags[2] = (short) flip;
        facing = flip;
    }

    /** Restarts the animation of the current action. */
    public void a() {
        shown = -1;
        a_7 = false;
    }

    // EventScript's name for a()
    public void refreshFrame() {
        a();
    }

    /** Advances the animation of the current action by one tick (looping). */
    public void update() {
        tick(n, true);
    }

    public void draw(Graphics graphics) {
        facing = flags[2];
        show(graphics, image, modules, frames, sequence(shown), flags, a, b, flags[2]);
    }

    public void drawBody(Graphics graphics) {
        update();
        draw(graphics);
    }

    public void drawEffect(Graphics graphics) {
        tick(n, false);
        draw(graphics);
    }

    /**
     * Battle: runs the action state machine one frame and draws the unit. Actions 1 and 3 run
     * to (e, f) (a skill on anything but one enemy is cast in place), then become 2 and 4.
     * Markers 1/2 of the attack or cast raise c_3 with P; a sequence without one raises c_3 at
     * its end. a_7 is raised once the sequence has ended and the hit and the own magic effect
     * are done; if the battle clears a_7 again, the action plays once more. Hurt and revive
     * return to idle; idle with no hp is the fallen pose (q 1).
     */
    public void d(Graphics graphics) {
        if (n == 1 || n == 3 && N == 0) {
            a += Math.max(-STEP, Math.min(STEP, e - a));
            b += Math.max(-STEP, Math.min(STEP, f - b));
            if (a == e && b == f) {
                begin(n + 1);
            }
        } else if (n == 3) {
            begin(4);
        }
        int sequence = n;
        if (n == 0) {
            q = aw <= 0 ? 1 : 0;
            sequence = q == 1 ? SEQ_FALLEN : 0;
        }
        int hit = tick(sequence, sequence < 2 || sequence == 3 || sequence == SEQ_FALLEN);
        if (n == 4) {
            advance(fx, spell(), true);
        }
        // A party caster's hit comes from its magic effect (BattleScreen.advanceFrame).
        boolean acting = (n == 2 || n == 4) && (L == 1 || L == 3);
        boolean ownHit = acting && !(L == 3 && o < 4);
        if (ownHit && hit > 0 && !hitDone) {
            c_3 = true;
            P = hit;
            hitDone = true;
        }
        if (ended) {
            if (n == 5 || n == 8) {
                n = 0;
            } else if (ownHit && !hitDone) {
                c_3 = true;
                P = L == 3 ? 2 : 1;
                hitDone = true;
            } else if (acting && reported && !a_7) {
                a();
            } else if (acting && !c_3 && !b_5) {
                a_7 = true;
                reported = true;
            }
        }
        if (q == 0 || o < 4) {
            draw(graphics);
        }
    }

    private void begin(int action) {
        n = action;
        a();
        if (action == 4 && L == 3 && o < 4) {
            b_5 = true;
        }
    }

    /** Draws the spell effect of this unit's cast at (x, y). */
    public void a(Graphics graphics, int x, int y) {
        show(graphics, image, modules, frames, spell(), fx, x, y, flags[2]);
    }

    /** Draws party slot k's extra sprite from the given sheets under the unit (sequence q). */
    public void a(Graphics graphics, Image sheet, short[][][] mods, short[][][][] frs, short[][][][] anims, int k) {
        short[][][] set = anims[k];
        short[][] seq = set == null || set.length == 0 ? null : set[q < set.length ? q : 0];
        advance(extra, seq, true);
        show(graphics, sheet, mods[k], frs[k], seq, extra, a, b, flags[2]);
    }

    /**
     * Max hp at level lv with the equipment table eq (4 bytes per role: treasure, 3 worn items).
     * The five stat formulas add the gear, the treasure, the item bonus and the learned passives
     * (skill value slots, see Constants.skillSlots), so a level-up snapshot matches the stats.
     */
    public int c(int lv, byte[] eq) {
        return raise(stat(0, lv) + gear(eq, 0) + skill(8), 13);
    }

    /** Attack at level lv. */
    public int a_2(int lv) {
        return raise(stat(1, lv) + treasure(0) + bonus(0) + skill(4), 14);
    }

    /** Defense at level lv. */
    public int a(int lv, byte[] eq) {
        return raise(stat(2, lv) + gear(eq, 2) + bonus(1) + skill(5), 15);
    }

    /** Magic attack at level lv. */
    public int b(int lv) {
        return raise(stat(3, lv) + treasure(1) + bonus(2) + skill(6), 16);
    }

    /** Magic defense at level lv. */
    public int b(int lv, byte[] eq) {
        return raise(stat(4, lv) + gear(eq, 3) + bonus(3) + skill(7), 17);
    }

    /**
     * Recomputes the stats from the level, the table (rows by role, see GROWTH), the equipment and
     * the learned skills. hp comes from exps[o + 4] (-1 = full) and exp from exps[o].
     */
    public void applyEquipment(short[][] table, short[] exps, byte[] eq) {
        if (table != null) {
            base = table;
        }
        ax = c(p_2, eq);
        az = a_2(p_2);
        aA = a(p_2, eq);
        aB = b(p_2);
        aC = b(p_2, eq);
        // Skill value slots as Constants.skillSlots lays them out (4-8 and 13-17 are in the
        // formulas); 18-27 are the other passives, slot 18 being the role's leader passive.
        O = skill(11) + gear(eq, 1);
        ap = skill(12);
        ag = skill(9);
        u = treasure(2) + skill(10);
        recovery = treasure(3) + ag;
        as = o == 0 ? skill(18) : 0;
        at = o == 1 ? skill(18) : 0;
        au = o == 2 ? skill(18) : 0;
        av = o == 3 ? skill(18) : 0;
        af = skill(19);
        ah = skill(20);
        ai = skill(21);
        aj = skill(22);
        ak = skill(23);
        al = skill(24);
        am = skill(25);
        an = skill(26);
        ao = skill(27);
        // aq and ar (second damage %, heal bonus) have no source yet and stay 0.
        aw = ax;
        if (exps != null && o + 4 < exps.length) {
            exp = exps[o];
            if (exps[o + 4] >= 0) {
                aw = Math.min(exps[o + 4], ax);
            }
        }
    }

    /** Clears the buffs (on revive). */
    public void c() {
        w = x = y = z = 0;
        E = F = G = H = 0;
    }

    /** Clears the statuses: silence, stun, confusion, poison. */
    public void d() {
        A = B = C = D = 0;
        I = J = K = 0;
    }

    /** End of round: counts down buff and status turns; the last turn clears the effect. */
    public void e() {
        if (E > 0 && --E == 0) {
            w = 0;
        }
        if (F > 0 && --F == 0) {
            x = 0;
        }
        if (G > 0 && --G == 0) {
            y = 0;
        }
        if (H > 0 && --H == 0) {
            z = 0;
        }
        if (I > 0 && --I == 0) {
            A = 0;
        }
        if (J > 0 && --J == 0) {
            B = 0;
        }
        if (K > 0 && --K == 0) {
            C = 0;
        }
        if (D > 0) {
            D--;
        }
        // After the first status wears off the unit can take one more.
        if (Q == 1 && A == 0 && B == 0 && C == 0 && D == 0) {
            Q = 2;
        }
    }

    private int stat(int k, int lv) {
        if (o < base.length) {
            return base[o][2 * k] + base[o][2 * k + 1] * (lv - 1);
        }
        // Monsters grow by a tenth per id above the first; ids 28-32 are bosses.
        int value = MONSTER[2 * k] * (6 + o) / 10 + MONSTER[2 * k + 1] * (lv - 1);
        return o >= 28 ? value * 3 / 2 : value;
    }

    /** Sum of Constants.equipStats column col over the role's worn items. */
    private int gear(byte[] eq, int col) {
        int sum = 0;
        for (int k = 1; o < 4 && eq != null && k < 4 && o * 4 + k < eq.length; k++) {
            if (eq[o * 4 + k] > 0) {
                sum += Constants.equipStats[eq[o * 4 + k]][col];
            }
        }
        return sum;
    }

    private int treasure(int col) {
        return o < 4 ? Constants.petGrowth[o][Math.min(Constants.petGrowth[o].length - 1,
                Math.max(0, treasureLevel - 1))][col] : 0;
    }

    /** value raised by the percentage in skill value slot. */
    private int raise(int value, int slot) {
        return value * (100 + skill(slot)) / 100;
    }

    private int bonus(int col) {
        return o < 4 ? Constants.statBonus[o][col] : 0;
    }

    private int skill(int slot) {
        short[] values = BaseScreen.canvas.gameState.skillValues;
        return o < 4 && values != null && o * 28 + slot < values.length ? values[o * 28 + slot] : 0;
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
            flags[0] = -1;
            flags[1] = 0;
            fx[0] = -1;
            fx[1] = 0;
            ended = hitDone = reported = false;
        }
        short[][] seq = sequence(k);
        if (seq == null && !loop) {
            // No sprite data: a one-shot action ends at once, so a fight never waits on it.
            ended = true;
        }
        return ended ? 0 : advance(flags, seq, loop);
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
