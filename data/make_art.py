#!/usr/bin/env python3
"""Writes the game's placeholder art and music into src/main/resources.

    python3 data/make_art.py            write every file, then check them
    python3 data/make_art.py --check    only read the files back and check them

Standard library only; the output is deterministic. Run it again after data/make_data.py
changes the world: the NPC sprites and CG images written are the ones its maps use.

Every image is a plain PNG of one flat colour, sized for what is drawn
from it. A sprite sheet is such an image plus a .data file: modules {x, y, w, h}, frames (parts
{module, dx, dy, transform} placed relative to the anchor), then sequences {frame, ticks}
(Painter.readShorts2D, readShorts3D, readShorts3D). All modules of a sheet start at (0, 0) of
its image, so a frame's parts differ only in size; boxes, rings and bars built from them give
each frame its shape. Frame ids 1..7 are sequence markers: they are kept empty in every sheet.
The music files are tiny looping MIDI tunes.

The sheet layouts (which frame is drawn where) are described next to each builder below.
"""

import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import make_data  # noqa: E402  (the world and the PNG writer of the data generator)

RES = make_data.RES
MANIFEST = os.path.join(HERE, 'generated_art.txt')

W, H = 240, 320                 # screen

# Game.labelOffsets: how far above the feet a sprite's balloon is drawn, by sprite id. Map
# sprites are made a little shorter than that; 0 means an object without a balloon.
LABEL_OFFSETS = [46, 42, 48, 46, 0, 0, 44, 43, 52, 56, 52, 60, 48, 40, 0, 48, 48, 0, 88, 0, 68, 40,
                 0, 48, 40, 0, 48, 68, 42, 54, 52, 52, 0, 45, 40, 0, 40, 45, 0, 0, 0, 48, 0, 60, 0, 0, 32, 44,
                 0, 0, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 36, 0, 0, 0, 40]
PARTY = range(4)                # role ids 0..3 (party members)
CRANE = 5                       # the leader's crane sprite (Game key 7, script opcode 63)
ROSTER = range(33)              # Constants.roleNames: 0..3 party, 4..32 monsters
# BattleScreen.sheetIds: monster id -> battle sheet number /mon/<n>
LEVEL_MAP = [0, 1, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12,
             13, 13, 14, 14, 15, 15, 16, 17, 18, 19, 20]
INTRO_SHEET = 20                # Game.loadMonsterSprites: /mon/32.data over /mon/20.kng
MUSIC_TRACKS = range(5)         # SoundManager /music/<track>.mid

# ---- colours (r, g, b[, a]) -----------------------------------------------------------
ROLE_RGB = [(214, 64, 56), (40, 160, 160), (196, 80, 196), (226, 146, 32)]


def shade(rgb, f):
    return tuple(max(0, min(255, int(channel * f))) for channel in rgb)


def tint(rgb, f):
    """Towards white by f (0..1)."""
    return tuple(int(channel + (255 - channel) * f) for channel in rgb)


NPC_RGB = [(120, 84, 60), (96, 112, 64), (88, 88, 140), (150, 110, 70), (70, 110, 110),
           (130, 70, 90), (110, 110, 110), (160, 130, 90)]
OBJECT_RGB = (226, 196, 64)
CRANE_RGB = (236, 236, 236)
MONSTER_RGB = [(110, 60, 150), (60, 120, 60), (150, 60, 60), (70, 70, 150), (120, 100, 40),
               (40, 110, 120), (140, 70, 120), (90, 90, 50)]
UI_RGB = (122, 143, 180)        # dialogue boxes: black and white text both readable
MENU_RGB = (30, 44, 90)         # menu panels: light text on dark
WAR_RGB = (208, 188, 148)       # battle command panel: black popup text on light


# ======================================================================================
# binary helpers
# ======================================================================================

def table2d(rows):
    """Painter.readShorts2D: u8 count; per row u8 length + int16 BE values."""
    assert len(rows) <= 255
    out = bytearray([len(rows)])
    for row in rows:
        assert len(row) <= 255
        out.append(len(row))
        for value in row:
            out += struct.pack('>h', value)
    return bytes(out)


def table3d(tables):
    """Painter.readShorts3D: u8 count, then that many readShorts2D tables."""
    assert len(tables) <= 255
    return bytes([len(tables)]) + b''.join(table2d(table) for table in tables)


def flat(w, h, rgba):
    rgba = tuple(rgba) + (255,) * (4 - len(rgba))
    return make_data.png(w, h, lambda x, y: rgba)


class Sheet:
    """Modules, frames and sequences of one sprite sheet; the image is one flat colour as large
    as the largest module. Coordinates are relative to the anchor; x1, y1 are exclusive."""

    def __init__(self, rgb, markers=True):
        self.rgb = rgb
        self.markers = markers      # frames 1..7 are sequence markers and stay empty
        self.modules = []
        self.frames = {}
        self.seqs = []

    def module(self, w, h):
        assert w > 0 and h > 0, (w, h)
        if (w, h) not in self.modules:
            self.modules.append((w, h))
        return self.modules.index((w, h))

    def box(self, x0, y0, x1, y1):
        return [[self.module(x1 - x0, y1 - y0), x0, y0, 0]]

    def ring(self, x0, y0, x1, y1, thickness):
        return (self.box(x0, y0, x1, y0 + thickness) + self.box(x0, y1 - thickness, x1, y1)
                + self.box(x0, y0 + thickness, x0 + thickness, y1 - thickness)
                + self.box(x1 - thickness, y0 + thickness, x1, y1 - thickness))

    def screen_box(self, x0, y0, x1, y1, anchor_x=120, anchor_y=160):
        """A box given in screen coordinates for a frame drawn at (anchor_x, anchor_y)."""
        return self.box(x0 - anchor_x, y0 - anchor_y, x1 - anchor_x, y1 - anchor_y)

    def screen_ring(self, x0, y0, x1, y1, thickness, anchor_x=120, anchor_y=160):
        return self.ring(x0 - anchor_x, y0 - anchor_y, x1 - anchor_x, y1 - anchor_y, thickness)

    def frame(self, f, parts):
        assert not self.markers or f == 0 or f >= 8 or not parts, 'frames 1..7 are markers'
        self.frames[f] = parts

    def size(self):
        return max(w for w, h in self.modules), max(h for w, h in self.modules)

    def frame_table(self):
        return [self.frames.get(f, []) for f in range(max(self.frames) + 1)]

    def data(self, seqs=True):
        out = table2d([[0, 0, w, h] for w, h in self.modules]) + table3d(self.frame_table())
        return out + table3d(self.seqs) if seqs else out

    def image(self):
        return flat(*self.size(), self.rgb)


# ======================================================================================
# sheets
# ======================================================================================

def ui_sheet():
    """/img/ui/ui (set 0, the boxes every screen draws; black and white text both go on it).
    3 option bar at (120, 110 + 40i) (MessageBox mode 3; BattleScreen's purchase question)
    4 popup at (120, 130/140) (ShopMenu failure, skill tree question)
    5 prompt at (120, 140/160) (sound question, back-to-title question, shop purchase)
    7 dialogue box at (120, H - 26) (MessageBox mode 1, skill tree tip)
    9 name tag at (48 or 192, H - 62)
    11 notice at (120, 130) and (120, 160) (ShopMenu purchase done)
    12..20 popup opening, three sizes; animations 3, 4, 5 (1, 2, 3+ lines, MessageBox mode 2
    at (120, H/2 - 23)) grow over three steps and hold; 0..2 repeat them."""
    s = Sheet(UI_RGB, markers=False)
    for f in (0, 6, 8, 10):
        s.frame(f, [])
    s.frame(3, s.box(-80, -15, 80, 14))
    s.frame(4, s.box(-90, -18, 90, 18))
    s.frame(5, s.box(-100, -26, 100, 26))
    s.frame(7, s.box(-120, -28, 120, 26))
    s.frame(9, s.box(-38, -12, 38, 10))
    s.frame(11, s.box(-100, -15, 100, 15))
    finals = {3: (-96, -23, 96, 6), 4: (-110, -33, 110, 19), 5: (-110, -38, 110, 34)}
    anims = {}
    f = 12
    for a in (3, 4, 5):
        x0, y0, x1, y1 = finals[a]
        cx, cy = (x0 + x1) // 2, (y0 + y1) // 2
        steps = []
        for k in (0.4, 0.7, 1.0):
            hw, hh = max(2, int((x1 - x0) * k / 2)), max(2, int((y1 - y0) * k / 2))
            s.frame(f, s.box(cx - hw, cy - hh, cx + hw, cy + hh))
            steps.append([f, 1])
            f += 1
        anims[a] = steps
    s.seqs = [anims[3], anims[4], anims[5], anims[3], anims[4], anims[5]]
    return s


def menu_sheet():
    """/img/ui/menu (set 1, the menu screens' tables; dark panels under light text). Lists draw
    one box per row; the row under the cursor gets a larger box, so it stands out. Frames drawn
    at (120, 160) unless said otherwise:
    0 screen border (GameMenuScreen, MissionScene, RegionMap, ShopScreen)
    1 tab bar at the bottom (game menu tabs)
    3 four member cards (tab 0, item use)            29 card at the cursor, at (120, 64 + 60c)
    4 character header (portrait, bars)               5 ring around the stats area
    6 stats panel                                     7 equipment panel ring
    8 equipment slot row at (150, 136 + 30i)          10 divider line over the panels
      (drawn at 160, 101, 130)
    11 ring around the stats panel                    15 ring around the tip text
    13 list row at (120, y), 12 the same at the cursor (GameMenuScreen item list, ShopScreen)
    16 two quest-tab rows, 17 cursor row at (120, 114 + 40c)
    18 ring around the story page text, 40 around the side task page text (MissionScene)
    21 treasure card at (120, 160 + 58i), 22 the same at the cursor
    26 four item-category rows, 27 cursor row at (120, 160 + 36c)
    30 four system rows (drawn at 124 and at 160), 31 cursor row at (120, 124 + 36c)
    33 shop button, 34 the selected one, at (120, 160 + offset) (ShopMenu)
    41 skill point counter box; 42..45 skill tree outline at (120, 160 - scroll), per role
    46 ring around the paid shop, 47 ring around its lower panel at (120, 164)
    48, 49 level-up panels (Game.drawLevelUp)."""
    s = Sheet(MENU_RGB, markers=False)
    for f in range(50):
        s.frame(f, [])
    s.frame(0, s.screen_ring(0, 0, W, H, 4))
    s.frame(1, s.screen_box(6, 272, 234, 298))
    s.frame(3, sum((s.screen_box(10, 33 + 60 * i, 230, 85 + 60 * i) for i in range(4)), []))
    s.frame(29, s.box(-118, -35, 118, 25))
    s.frame(4, s.screen_box(6, 14, 234, 104))
    s.frame(5, s.screen_ring(26, 122, 214, 270, 4))
    s.frame(6, s.screen_box(86, 124, 212, 250))
    s.frame(7, s.screen_ring(84, 116, 214, 214, 3))
    s.frame(8, s.box(-60, -13, 60, 11))
    s.frame(10, s.box(-34, -1, 92, 1))
    s.frame(11, s.screen_ring(82, 120, 216, 254, 2))
    s.frame(12, s.box(-98, -17, 98, 13))
    s.frame(13, s.box(-90, -14, 90, 10))
    s.frame(15, s.screen_ring(12, 220, 228, 290, 3))
    s.frame(16, s.screen_box(60, 102, 180, 126) + s.screen_box(60, 142, 180, 166))
    s.frame(17, s.box(-68, -15, 68, 15))
    s.frame(18, s.screen_ring(26, 106, 214, 270, 4))
    s.frame(21, s.box(-110, -122, 110, -68))
    s.frame(22, s.box(-118, -125, 118, -65))
    s.frame(26, sum((s.screen_box(60, 100 + 36 * i, 180, 124 + 36 * i) for i in range(4)), []))
    s.frame(27, s.box(-68, -63, 68, -33))
    s.frame(30, sum((s.box(-60, y, 60, y + 24) for y in (-60, -24, 12, 48)), []))
    s.frame(31, s.box(-68, -63, 68, -33))
    s.frame(33, s.box(-70, -70, 70, -44))
    s.frame(34, s.box(-78, -73, 78, -41))
    s.frame(40, s.screen_ring(26, 128, 214, 270, 4))
    s.frame(41, s.screen_box(64, 2, 176, 30))
    for role in range(4):
        s.frame(42 + role, s.screen_ring(24, 36, 216, 452, 3))
    s.frame(46, s.screen_ring(36, 56, 204, 264, 4))
    s.frame(47, s.screen_ring(36, 166, 204, 254, 4, anchor_y=164))
    s.frame(48, s.screen_box(24, 44, 216, 214))
    s.frame(49, s.screen_box(24, 44, 216, 214))
    return s


def war_sheet():
    """/war/0 (set 0, BattleScreen's command panel at (120, 146)): 0..3 the tab of the chosen
    command sticking out above the panel, 4 the panel while closed (icon strip), 5 open (with
    room for the skill text and name). 33, 34, 46, 47 repeat the menu sheet's shop frames, which
    ShopMenu draws from whatever sheet is loaded when it is opened from a battle."""
    s = Sheet(WAR_RGB, markers=False)
    for f in range(48):
        s.frame(f, [])
    for k in range(4):
        s.frame(k, s.screen_box(30 + 45 * k, 54, 75 + 45 * k, 66, anchor_y=146))
    s.frame(4, s.screen_box(30, 66, 210, 130, anchor_y=146))
    s.frame(5, s.screen_box(30, 66, 210, 222, anchor_y=146))
    menu = menu_sheet()
    for f in (33, 34, 46, 47):
        s.frame(f, [[s.module(*menu.modules[p[0]])] + p[1:] for p in menu.frames[f]])
    return s


def face_sheet():
    """/img/ui/face (balloons over map actors, Game.loadFaces). Frame 0 is empty; animation 0
    plays it (no balloon). Animation k (1..16) alternates frames 8 + 2(k-1) and 9 + 2(k-1): a
    balloon above the anchor, raised by 2 px on the second, a little wider for k % 3. Frames 40
    and 41 are the leader's balloons at the start of a battle (BattleScreen state 29)."""
    s = Sheet((248, 248, 248))
    s.frame(0, [])
    s.seqs = [[[0, 1]]]
    for k in range(1, 17):
        hw = 6 + 2 * (k % 3)
        for up, f in ((0, 8 + 2 * (k - 1)), (2, 9 + 2 * (k - 1))):
            s.frame(f, s.box(-hw, -14 - up, hw, -3 - up) + s.box(-2, -3 - up, 2, -up))
        s.seqs.append([[8 + 2 * (k - 1), 6], [9 + 2 * (k - 1), 6]])
    s.frame(40, s.box(-3, -20, 3, -7) + s.box(-3, -5, 3, 0))
    s.frame(41, s.box(-10, -18, 10, -3) + s.box(-2, -3, 2, 0))
    return s


def marker_sheet():
    """/img/ui/marker (a roaming monster on the map, anchor at its feet): frames 0..3 played in
    turn, a blob bobbing with a notch on its left (flags 1 mirrors it to face right)."""
    s = Sheet((106, 42, 122), markers=False)
    for f, b in enumerate((0, 1, 2, 1)):
        s.frame(f, s.box(-9, -15 - b, 9, -b) + s.box(-12, -11 - b, -9, -7 - b))
    return s


def map_sprite(sprite):
    """/npc/<id> (map actors; Unit: sequences 0..2 standing facing up, down, left; 3..5 walking
    the same ways; right is left mirrored). Frames 8 up, 9 down, 10 left, 11..13 the same one
    pixel higher (the walking step). Up shows a notch on top, left a notch on the left side.
    People are as tall as their balloon lift allows; objects are a 18x16 block."""
    lift = LABEL_OFFSETS[sprite] if sprite < len(LABEL_OFFSETS) else 0
    if sprite in PARTY:
        rgb, w, h = ROLE_RGB[sprite], 16, 38
    elif sprite == CRANE:
        rgb, w, h = CRANE_RGB, 32, 24
    elif lift > 0:
        rgb, w, h = NPC_RGB[sprite % len(NPC_RGB)], 16, max(20, min(48, lift - 8))
    else:
        rgb, w, h = OBJECT_RGB, 18, 16
    s = Sheet(rgb)
    person = sprite in PARTY or sprite == CRANE or lift > 0
    for step in (0, 1):
        body = s.box(-w // 2, -h - step, w // 2, -step)
        up = s.box(-2, -h - step - 3, 2, -h - step) if person else []
        left = s.box(-w // 2 - 3, -h - step + 4, -w // 2, -h - step + 8) if person else []
        s.frame(8 + 3 * step, body + up)
        s.frame(9 + 3 * step, body)
        s.frame(10 + 3 * step, body + left)
    s.frame(0, [])
    s.seqs = [[[8, 6]], [[9, 6]], [[10, 6]],
              [[8, 3], [11, 3]], [[9, 3], [12, 3]], [[10, 3], [13, 3]]]
    return s


def battle_size(n):
    """Width and height of battle sheet n (0..3 party roles, 4..20 monsters by level)."""
    if n in PARTY:
        return 24, 38
    if n == INTRO_SHEET:
        return 44, 48
    return 24 + 4 * (n % 4), 24 + (n * 5) % 17


def battle_sheet(n):
    """/mon/<n> (battle units; Unit.drawInBattle, facing left unmirrored, enemies are drawn mirrored).
    Sequences: 0 idle (8, 9), 1 run (10), 2 attack (11, marker 1 = the hit), 3 run to cast
    (10), 4 cast (12, marker 2 = the hit), 5 hurt (13), 6 fallen (14), 7 the spell effect drawn
    over the targets (15 blinking), 8 revive (16). Frames: 8 body, 9 body 1 px lower, 10 body
    leaning forward, 11 body with a weapon bar in front, 12 body with an orb above, 13 body
    pushed back, 14 lying, 15 a block over the target's body, 16 body on a glow."""
    rgb = ROLE_RGB[n] if n in PARTY else MONSTER_RGB[n % len(MONSTER_RGB)]
    w, h = battle_size(n)
    s = Sheet(rgb)
    body = s.box(-w // 2, -h, w // 2, 0)
    s.frame(0, [])
    s.frame(8, body)
    s.frame(9, s.box(-w // 2, -h + 1, w // 2, 0))
    s.frame(10, s.box(-w // 2 - 3, -h, w // 2 - 3, 0))
    s.frame(11, body + s.box(-w // 2 - 14, -h * 2 // 3, -w // 2, -h * 2 // 3 + 4))
    s.frame(12, body + s.box(-4, -h - 12, 4, -h - 4))
    s.frame(13, s.box(-w // 2 + 4, -h + 2, w // 2 + 4, 0))
    s.frame(14, s.box(-h // 2, -w // 2, h // 2, 0))
    s.frame(15, s.box(-14, -34, 14, -6))
    s.frame(16, body + s.box(-w // 2 - 3, -3, w // 2 + 3, 0))
    s.seqs = [
        [[8, 5], [9, 5]],
        [[10, 3]],
        [[11, 3], [1, 1], [11, 3], [8, 2]],
        [[10, 3]],
        [[12, 3], [2, 1], [12, 3], [12, 2]],
        [[13, 3], [13, 3]],
        [[14, 10]],
        [[15, 2], [0, 2]],
        [[16, 3], [16, 3], [8, 2]],
    ]
    return s


def bed_sheet():
    """/mon/_<role>.data over /mon/bed.kng (drawn under party slot k, Unit.drawBed: sequence 0 while
    standing shows the empty frame 0, sequence 1 while fallen shows the bed, frame 8)."""
    s = Sheet((138, 106, 74))
    s.frame(0, [])
    s.frame(8, s.box(-22, -5, 22, 4))
    s.seqs = [[[0, 10]], [[8, 10]]]
    return s


MAGIC_SEQS = 19                 # BattleScreen: sequence Unit.magicIndex = skill value slot + 1 (1..4 in use)


def magic_sheet(o):
    """/war/magic/<role> (a party member's spell over its targets, BattleScreen
    drawMagicEffect): frames 8, 9, 10 a growing block; every sequence 0..18 plays 8, 9, the
    magic-hit marker 2, 10, 9 (the marker is what makes the skill land)."""
    s = Sheet(tint(ROLE_RGB[o], 0.45))
    s.frame(0, [])
    s.frame(8, s.box(-8, -28, 8, -12))
    s.frame(9, s.box(-14, -34, 14, -6))
    s.frame(10, s.box(-20, -42, 20, 0))
    s.seqs = [[[8, 2], [9, 2], [2, 1], [10, 3], [9, 2]] for _ in range(MAGIC_SEQS)]
    return s


# ======================================================================================
# music
# ======================================================================================

def vlq(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7f))
        n >>= 7
    return bytes(out)


TUNES = {   # track: (program, tempo bpm, notes)
    0: (0, 96, [60, 64, 67, 72, 67, 64]),          # title
    1: (73, 84, [62, 65, 69, 65, 62, 57]),         # field
    2: (46, 100, [67, 69, 71, 74, 71, 69]),        # mountain
    3: (24, 90, [55, 59, 62, 59, 57, 55]),         # village
    4: (30, 140, [52, 52, 55, 52, 58, 57]),        # battle
}


def midi(track):
    """A format-0 MIDI file: tempo, program, six quarter notes, end of track."""
    program, bpm, notes = TUNES[track]
    ev = vlq(0) + b'\xff\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:]
    ev += vlq(0) + bytes([0xc0, program])
    for n in notes:
        ev += vlq(0) + bytes([0x90, n, 96]) + vlq(88) + bytes([0x80, n, 64])
    ev += vlq(8) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


# ======================================================================================
# what the world uses (make_data.py)
# ======================================================================================

def world_instructions():
    for map_id in make_data.WORLD_MAPS:
        for script in make_data.MAPS[map_id].get('scripts', []):
            for ins in script:
                yield map_id, ins


def npc_sprites():
    """Sprite ids of the world's NPC, item and trap rows, the party and the crane."""
    ids = set(PARTY) | {CRANE}
    for map_id in make_data.WORLD_MAPS:
        info = make_data.MAPS[map_id]
        for row in info.get('npcs', []) + info.get('items', []) + info.get('traps', []):
            ids.add(row['sprite'])
    return sorted(ids)


def cg_ids():
    return sorted({ins[1] for _, ins in world_instructions() if ins[0] == 'cg'})


def world_monsters():
    ids = set()
    for spawn, types in make_data.MONSTERS.values():
        ids.update(types[2:-1])
    for _, ins in world_instructions():
        if ins[0] == 'battle':
            ids.update(e[0] for e in ins[1])
    return sorted(ids)


# ======================================================================================
# the files
# ======================================================================================

def font(w, h, cells, rgb):
    return flat(w * cells, h, rgb)


def generate_files():
    f = {}

    def sheet(path, s, seqs=True, image=True):
        f[path + '.data'] = s.data(seqs)
        if image:
            f[path + '.kng'] = s.image()

    # ---- UI and map screen
    sheet('img/ui/ui', ui_sheet())
    sheet('img/ui/menu', menu_sheet(), seqs=False)
    sheet('img/ui/face', face_sheet())
    sheet('img/ui/marker', marker_sheet(), seqs=False)
    f['img/ui/zyr.kng'] = flat(80, 18, (48, 48, 56))              # soft-key corners, two halves
    f['img/ui/sysbutton00.kng'] = flat(40, 18, (56, 150, 72))     # left soft key
    f['img/ui/sysbutton01.kng'] = flat(40, 18, (176, 64, 56))     # right soft key
    # number fonts: one row of 12 cells "0123456789/-"
    f['img/num/00.kng'] = font(8, 11, 12, (255, 224, 64))
    f['img/num/01.kng'] = font(6, 8, 12, (250, 250, 250))
    f['img/num/02.kng'] = font(7, 10, 12, (150, 255, 150))
    for i in range(5):                                           # 4 = role 1 in the battle panel
        rgb = ROLE_RGB[i] if i < 4 else tint(ROLE_RGB[1], 0.3)
        f["img/portrait/%d.kng" % i] = flat(166 if i == 3 else 80, 90, shade(rgb, 0.85))
    for i in cg_ids():
        f['cg/%d.kng' % i] = flat(200, 150, (176, 150, 110))

    # ---- title screen
    f['img/menu/0.kng'] = flat(120, H, (96, 140, 200))            # background half (mirrored)
    f['img/menu/1.kng'] = flat(10, 14, (255, 230, 90))            # arrow
    f['img/menu/2.kng'] = flat(120, 6, (70, 100, 160))            # strip, drawn four times
    f['img/menu/3.kng'] = flat(160, 90, (200, 60, 50))            # title block
    f['img/menu/4.kng'] = flat(64, 16, (250, 250, 210))           # blinking label
    f['img/menu/5.kng'] = flat(W, 60, (60, 40, 30))               # banner
    f['logo/cwaicon.kng'] = flat(48, 14, (230, 120, 40))          # help page header

    # ---- game menu, missions, shops
    for r in PARTY:
        f['img/gamemenu/%d.kng' % r] = flat(48, 44, ROLE_RGB[r])             # member portrait
        f['img/gamemenu/_%d.kng' % r] = flat(40, 40, tint(ROLE_RGB[r], 0.5))  # treasure
        f['img/gamemenu/__%d.kng' % r] = flat(60, 22, shade(ROLE_RGB[r], 0.6))  # name plate
        f['img/genius/%d.kng' % r] = flat(27 * 7, 27, tint(ROLE_RGB[r], 0.3))  # skill icons
    f['img/gamemenu/select.kng'] = flat(31, 31, (255, 240, 0, 120))   # cursor over a 27 px icon
    f['img/genius/genius.kng'] = flat(27 * 24, 27, (90, 170, 210))   # shared skill icons
    f['img/genius/nocanuse.kng'] = flat(27, 27, (0, 0, 0, 140))      # greys out an icon
    f['img/genius/run.kng'] = flat(27, 27, (90, 200, 90))            # flee
    f['img/item/item.kng'] = flat(27 * 7, 27, (230, 170, 70))         # item icons
    f['img/buy/00.kng'] = flat(100, 22, (160, 60, 40))                # purchase title
    f['img/buy/01.kng'] = flat(60, 16, (220, 200, 120))               # count label
    f['img/buy/02.kng'] = flat(20, 20, (240, 210, 60))                # arrows / header ends
    f['img/addexp/00.kng'] = flat(24, 14, (240, 210, 60))             # level label
    f['img/addexp/01.kng'] = flat(36, 12, (120, 220, 240))            # exp label
    f['img/mission/0.kng'] = flat(120, 26, (30, 44, 90))              # story page title
    f['img/mission/1.kng'] = flat(120, 26, (44, 90, 60))              # side task page title

    # ---- battle
    sheet('war/0', war_sheet(), seqs=False)
    f['war/1.kng'] = flat(160, 48, (70, 50, 36))                      # bottom panel
    f['war/2.kng'] = flat(W, 20, (70, 50, 36))                        # top status bar
    f['war/num/0.kng'] = font(12, 17, 12, (255, 80, 40))
    for k, rgb in ((1, (80, 255, 80)), (2, (80, 200, 255)), (3, (255, 255, 80))):
        f['war/num/%d.kng' % k] = font(9, 11, 12, rgb)
    f['war/num/4.kng'] = flat(30, 14, (250, 250, 250))                # dodge
    for k, h in enumerate((14, 16, 18, 16)):
        f['war/finger/%d.kng' % k] = flat(12, h, (255, 60, 60))       # target pointer
    for o in PARTY:
        sheet('war/magic/%d' % o, magic_sheet(o))
    backgrounds = {0: [(W, 90, (150, 200, 235)), (W, 40, (96, 150, 70)),
                       (120, 30, (70, 110, 50)), (50, 40, (130, 130, 130))],
                   1: [(W, 90, (40, 50, 90)), (120, 60, (60, 70, 110)), (8, 8, (60, 70, 110)),
                       (8, 8, (60, 70, 110))],
                   2: [(W, 90, (170, 220, 120)), (120, 60, (90, 150, 30)), (8, 8, (90, 150, 30)),
                       (8, 8, (90, 150, 30)), (8, 8, (90, 150, 30))]}
    for background_id, images in backgrounds.items():
        for i, (w, h, rgb) in enumerate(images):
            f['bj/%d_%d.kng' % (background_id, i)] = flat(w, h, rgb)
    for n in sorted(set(LEVEL_MAP[i] for i in ROSTER)):
        sheet('mon/%d' % n, battle_sheet(n))
    f['mon/32.data'] = battle_sheet(INTRO_SHEET).data()               # over /mon/20.kng
    bed = bed_sheet()
    f['mon/bed.kng'] = bed.image()
    for r in PARTY:
        f['mon/_%d.data' % r] = bed.data()

    # ---- map sprites
    for i in npc_sprites():
        sheet('npc/%d' % i, map_sprite(i))

    # ---- music
    for track in MUSIC_TRACKS:
        f['music/%d.mid' % track] = midi(track)
    return f


def generate():
    files = generate_files()
    theirs = set(make_data.manifest()) if os.path.exists(make_data.MANIFEST) else set()
    clash = theirs & set(files)
    assert not clash, 'files of make_data.py: %s' % sorted(clash)
    return make_data.write_out(files, MANIFEST, theirs)


# ======================================================================================
# checker: reads the files back and asserts what the game indexes
# ======================================================================================

def png_size(data):
    assert data[:8] == b'\x89PNG\r\n\x1a\n' and data[12:16] == b'IHDR'
    return struct.unpack('>II', data[16:24])


def read(rel):
    with open(os.path.join(RES, rel), 'rb') as fh:
        return fh.read()


def read_sheet(data_rel, image_rel, seqs=True, markers=True):
    r = make_data.Reader(read(data_rel))
    modules, frames = r.short_table(1), [r.short_table(1) for _ in range(r.u8())]
    sequences = [r.short_table(1) for _ in range(r.u8())] if seqs else None
    assert r.pos == len(r.d), data_rel + ': trailing bytes'
    iw, ih = png_size(read(image_rel))
    for module in modules:
        assert (len(module) == 4 and module[0] >= 0 and module[1] >= 0
                and module[0] + module[2] <= iw and module[1] + module[3] <= ih), \
            '%s: module %s outside %s (%dx%d)' % (data_rel, module, image_rel, iw, ih)
    for f, parts in enumerate(frames):
        for p in parts:
            assert len(p) == 4 and 0 <= p[0] < len(modules), '%s: frame %d part %s' % (data_rel, f, p)
        if markers and 1 <= f <= 7:
            assert not parts, '%s: marker frame %d not empty' % (data_rel, f)
    for a, seq in enumerate(sequences or []):
        assert seq, '%s: sequence %d empty' % (data_rel, a)
        for step in seq:
            assert len(step) == 2 and 0 <= step[0] < len(frames) and step[1] > 0, \
                '%s: sequence %d step %s' % (data_rel, a, step)
    return modules, frames, sequences


def has_marker(seq, marks):
    return any(step[0] in marks for step in seq[1:])


def check():
    files = sorted(open(MANIFEST).read().split())
    for rel in files:
        assert os.path.exists(os.path.join(RES, rel)), 'missing ' + rel
        if rel.endswith('.kng'):
            png_size(read(rel))

    def need_frames(frames, ids, what):
        assert len(frames) > max(ids), '%s: %d frames, needs %d' % (what, len(frames), max(ids) + 1)
        for i in ids:
            assert frames[i], '%s: frame %d empty' % (what, i)

    # UI sheet
    modules, fr, an = read_sheet('img/ui/ui.data', 'img/ui/ui.kng', markers=False)
    need_frames(fr, [3, 4, 5, 7, 9, 11], 'ui')
    assert len(an) >= 6
    # menu sheet (every frame index the screens draw)
    modules, fr, _ = read_sheet('img/ui/menu.data', 'img/ui/menu.kng', seqs=False, markers=False)
    need_frames(fr, [0, 1, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 26, 27, 29, 30, 31,
                     33, 34, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49], 'menu')
    modules, fr, _ = read_sheet('war/0.data', 'war/0.kng', seqs=False, markers=False)
    need_frames(fr, [0, 1, 2, 3, 4, 5, 33, 34, 46, 47], 'war/0')
    # balloons: animation 0 draws nothing, frames 40 and 41 exist
    modules, fr, an = read_sheet('img/ui/face.data', 'img/ui/face.kng')
    need_frames(fr, [40, 41], 'face')
    assert all(not fr[step[0]] for step in an[0]) and len(an) >= 4
    modules, fr, _ = read_sheet('img/ui/marker.data', 'img/ui/marker.kng', seqs=False, markers=False)
    assert len(fr) >= 4 and all(fr[k] for k in range(4))
    # battle sheets: sequences 0..8, hit markers in the attack and the cast
    for n in sorted(set(LEVEL_MAP)):
        modules, fr, an = read_sheet('mon/%d.data' % n, 'mon/%d.kng' % n)
        assert len(an) >= 9, 'mon/%d: sequences' % n
        assert has_marker(an[2], (1,)) and has_marker(an[4], (2,)), 'mon/%d: hit markers' % n
    modules, fr, an = read_sheet('mon/32.data', 'mon/%d.kng' % INTRO_SHEET)
    assert len(an) >= 9
    for r in PARTY:
        modules, fr, an = read_sheet('mon/_%d.data' % r, 'mon/bed.kng')
        assert len(an) >= 2
        modules, fr, an = read_sheet('war/magic/%d.data' % r, 'war/magic/%d.kng' % r)
        assert len(an) == MAGIC_SEQS and all(has_marker(seq, (1, 2)) for seq in an)
    # map sprites: six sequences for every sprite the world, the party and the crane use
    for i in npc_sprites():
        modules, fr, an = read_sheet('npc/%d.data' % i, 'npc/%d.kng' % i)
        assert len(an) >= 6, 'npc/%d' % i
    for i in world_monsters():
        assert 4 <= i <= 32 and os.path.exists(os.path.join(RES, 'mon/%d.data' % LEVEL_MAP[i]))
    for i in cg_ids():
        assert os.path.exists(os.path.join(RES, 'cg/%d.kng' % i))
    # fonts: 12 equal cells
    for rel, cell in (('img/num/00.kng', 8), ('img/num/01.kng', 6), ('img/num/02.kng', 7)):
        assert png_size(read(rel))[0] == 12 * cell
    assert png_size(read('war/num/0.kng')) == (12 * 12, 17)
    for k in (1, 2, 3):
        assert png_size(read('war/num/%d.kng' % k)) == (12 * 9, 11)
    # icon sheets: 27 px cells up to the columns the code reads
    assert png_size(read('img/genius/genius.kng'))[0] >= 27 * 24
    assert png_size(read('img/item/item.kng'))[0] >= 27 * 7
    for r in PARTY:
        assert png_size(read('img/genius/%d.kng' % r))[0] >= 27 * 7
    # music: MIDI header and one track ending in end-of-track
    for track in MUSIC_TRACKS:
        d = read('music/%d.mid' % track)
        assert d[:4] == b'MThd' and d[14:18] == b'MTrk' and d.endswith(b'\xff\x2f\x00')
    print('checked %d files' % len(files))


def main():
    if '--check' not in sys.argv[1:]:
        files = generate()
        print('wrote %d files into %s' % (len(files), RES))
    check()


if __name__ == '__main__':
    main()
