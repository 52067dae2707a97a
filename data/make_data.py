#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the layouts the game's readers use.

    python3 data/make_data.py            write every file, then check them
    python3 data/make_data.py --check    only read the files back and check them
    python3 data/make_data.py --dump     print the world as read back (maps, NPCs, exits, scripts)

Standard library only; the output is deterministic (same input, same bytes).

Files (all paths inside src/main/resources):
    /map/area.data       map groups and the tile images of each group (Game.loadAreas)
    /map/<g>.data        tile defs of group g {image, srcX, srcY, w, h} (Game.loadMapTiles)
    /map/<n>.kng         tile images, plain PNGs (Painter.loadImage)
    /map/<id>.mid        map layouts: ground, flags and overlay layers (Game.loadMapLayout)
    /map/mapmon.data     roaming monsters (Game.loadMonsters)
    /date/2              pack of packs: objects, names, dialogs per map id (Game.loadMapObjects, loadTexts)
    /date/event          scripts per map id (EventScript.loadEvent)
    /date/minimap        mini map (RegionMap.loadData)

The world is described as plain data in the WORLD section below; the writers and the checker
follow it. The checker ports the Java readers and asserts every index the game will read.
"""

import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
RES = os.path.join(ROOT, 'src', 'main', 'resources')
MANIFEST = os.path.join(HERE, 'generated.txt')

MAP_COUNT = 83                      # Game.mapNames: index = map id
NEW_GAME = (10, 7, 7)               # Game.newGame: map 10, tile (7, 7)
MENU_WARP = (14, 3, 7)              # MenuScreen: 新游戏 again in a session begun without a save
TILE = 20                           # pixels per tile
SCREEN_TILES = (12, 16)             # 240 x 320 screen
BG_COLOR_MAPS = {0, 1, 2, 3, 4, 10, 49, 50, 51, 52, 53, 67, 68, 69, 70, 71}   # Game.updateBgColor
MONSTER_IDS = range(4, 33)          # Constants.roleNames 4..32
ROLES = range(0, 4)

# ======================================================================================
# WORLD
# ======================================================================================

# ---- tiles -------------------------------------------------------------------------
# char: (name, image number, fill rgb, blocked). Every tile goes to the ground layer (1);
# blocked tiles also go to the flags layer (2) and get a darker border. ' ' is sky: no ground
# tile, blocked, so Game's map background colour shows through (map 10 has some). A tree 'T'
# puts a canopy on the overlay layer (3) on the free tile above it.
OUTDOOR_TILES = {
    '.': ('grass',   0, (106, 170, 60),  False),
    ',': ('path',    1, (196, 164, 108), False),
    '#': ('rock',    2, (128, 128, 128), True),
    '~': ('water',   3, (64, 120, 200),  True),
    'T': ('tree',    4, (40, 110, 40),   True),
    'H': ('wall',    6, (150, 90, 60),   True),
    'R': ('roof',    7, (170, 50, 40),   True),
    'D': ('door',    8, (90, 60, 30),    False),
    '=': ('planks',  9, (170, 130, 80),  False),
    'f': ('flowers', 10, (150, 196, 90), False),
}
CANOPY_IMAGE = 5            # overlay (layer 3) image: a tree top drawn above the player
INDOOR_SHEET = 11           # one image holding all indoor tiles side by side
INDOOR_TILES = {            # char: (name, column in the sheet, fill rgb, blocked)
    '_': ('floor',  0, (200, 170, 120), False),
    'W': ('iwall',  1, (110, 90, 80),   True),
    'b': ('bed',    2, (180, 60, 60),   True),
    't': ('table',  3, (140, 100, 60),  True),
    's': ('shelf',  4, (120, 80, 50),   True),
    'c': ('carpet', 5, (150, 40, 40),   False),
    'D': ('door',   6, (90, 60, 30),    False),
    'v': ('void',   7, (0, 0, 0),       True),     # black margin around a room
}

# ---- map groups (area.data): group 0 outdoor maps, group 1 interiors -----------------
GROUPS = [
    {'maps': [9, 10, 11, 12, 13, 14], 'style': 'outdoor'},
    {'maps': [75, 78], 'style': 'indoor'},
]

# ---- mini map: areas and the box of each map {x, y, up, down, left, right} -------------
AREAS = [
    ('后山', [9, 10, 11, 12]),
    ('杏花村', [13, 14, 75, 78]),
]
# Links stay inside an area: RegionMap draws only the area of the map it opens on, and titles
# every selection with that area's name.
MINIMAP = {
    9:  (0, 10, 12, -1, -1, 10),
    10: (14, 10, -1, -1, 9, 11),
    11: (28, 10, -1, -1, 10, -1),
    12: (0, 0, -1, 9, -1, -1),
    14: (28, 20, -1, 75, -1, 13),
    13: (42, 20, -1, 78, 14, -1),
    75: (28, 30, 14, -1, -1, -1),
    78: (42, 30, 13, -1, -1, -1),
}

# ---- roaming monsters (mapmon.data) ---------------------------------------------------
# Row per level {wander range, detect range, chase range, chase state}; Game uses row 1.
MOB_PARAMS = [[24, 50, 100, 1], [24, 50, 100, 1], [24, 50, 100, 2]]
MONSTERS = {    # map: (spawn tiles, (lvMin, lvMax, ids..., level cap (0 = none)))
    11: ([(17, 4), (19, 9), (3, 17)], (1, 2, 4, 5, 6, 0)),    # (3, 17): clear of the bridge and row 11
    12: ([(6, 5), (17, 8), (12, 14)], (2, 3, 7, 8, 9, 0)),
}
DEFAULT_MOB_TYPES = (1, 1, 4, 0)    # maps of the world without spawns (never used)

# ---- script instructions (see the assembler below for the byte layouts) ----------------
# Actors are named: 'leader' (slot 0) or an NPC name of the same map (slot = index + 1).


def effect(kind, frames): return ('effect', kind, frames)            # -1: 1 shake, 2 flash
def wait_talk(npc): return ('wait_talk', npc)                        # 2
def exp(a, b): return ('exp', a, b)                                  # 3: a*b exp each
def wait_done(map_id, s): return ('wait_done', map_id, s)            # 4
def paid_gate(): return ('paid_gate',)                               # 5: paid shop, menu 1
def wait_step(x, y): return ('wait_step', x, y)                      # 6: leader steps into (x, y)
def battle(*enemies): return ('battle', enemies)                     # 7: (monster id, level)...
def choice(*options): return ('choice', options)                     # 8: (text, label)...
def item(i, n): return ('item', i, n)                                # 9
def mark_done(map_id, s): return ('mark_done', map_id, s)            # 10
def set_line(npc, key): return ('set_line', npc, key)                # 11: npc's dialog line
def say(who, text): return ('say', who, text)                        # 14: speech with name
def shop(tab): return ('shop', tab)                                  # 16: item shop screen
def restart(): return ('restart',)                                   # 19
def npc_walk(npc, x, y, action, facing, speed): return ('npc_walk', npc, x, y, action, facing, speed)  # 22
def carry(npc, x, y): return ('carry', npc, x, y)                    # 23: npc carries the party
def pan(who, speed=1): return ('pan', who, speed)                    # 25: camera pan
def need_leader(role): return ('need_leader', role)                  # 27
def narrate(text): return ('narrate', text)                          # 29 mode 0: box, key 0 closes
def popup(text): return ('popup', text)                              # 29 mode 1: auto-closing popup
def transition(k): return ('transition', k)                          # 31: k 0..5
def actor(npc, speed, kind, facing): return ('actor', npc, speed, kind, facing)   # 33
def sure_loss(on): return ('sure_loss', on)                          # 34: 1 the next battle is lost
def money(a, b): return ('money', a, b)                              # 36: +-a*b silver
def wait_area(x1, y1, x2, y2): return ('wait_area', x1, y1, x2, y2)  # 37
def walk_to(x, y): return ('walk_to', x, y)                          # 38: leader auto-walk
def party(action, role, slot): return ('party', action, role, slot)  # 39
def warp(map_id, x, y, d, keep): return ('warp', map_id, x, y, d, keep)  # 41: d 0-based facing
def portrait(role, text): return ('portrait', role, text)            # 43
def show_npc(npc): return ('show_npc', npc)                          # 46
def reset_skills(): return ('reset_skills',)                         # 47: role = last choice
def wait_at(x, y, facing): return ('wait_at', x, y, facing)          # 48: tile (x, y) exactly
def letterbox(mode): return ('letterbox', mode)                      # 52: 0 off 1 close 2 open 3 black
def party_shown(on): return ('party_shown', on)                      # 53: 0 hides the party
def emote(who, e): return ('emote', who, e)                          # 54
def to_title(): return ('to_title',)                                 # 57
def monsters_shown(on): return ('monsters_shown', on)                # 73: 0 hides roaming monsters
def upgrade_treasure(role): return ('upgrade_treasure', role)        # 58
def npc_emote(npc, e): return ('npc_emote', npc, e)                  # 60
def face(who, d): return ('face', who, d)                            # 61
def cg(i, text): return ('cg', i, text)                              # 62
def crane(op): return ('crane', op)                                  # 63: 0 own, 1 on, 2 off
def place(who, x, y): return ('place', who, x, y)                    # 64
def save_game(): return ('save', 0)                                  # 66 0
def rest_prompt(): return ('save', 1)                                # 66 1
def main_quest(q): return ('main_quest', q)                          # 67
def wait(n): return ('wait', n)                                      # 68: n + 1 frames
def side_quest(i, n): return ('side_quest', i, n)                    # 70
def join(role, treasure): return ('join', role, treasure)            # 72
def label(name): return ('label', name)


# ---- the maps ---------------------------------------------------------------------------
# npc: name, label (shown name), pos, sprite (Game.labelOffsets index), kind (0 hidden,
# 1 drawn + blocking, 2 drawn, 3 blocking only), line (dialog key or None), action (column 7),
# persist (column 9: the row is kept in the save blob; needed when a script changes it).
# Scripts: the list index is the script index (EventScript completion bits fit indices 0..7).

def npc(name, label_, pos, sprite, kind=1, line=None, action=1, persist=False):
    return {'name': name, 'label': label_, 'pos': pos, 'sprite': sprite, 'kind': kind,
            'line': line, 'action': action, 'persist': persist}


def thing(pos, sprite, kind):
    return {'pos': pos, 'sprite': sprite, 'kind': kind}


MAPS = {}

# Map 10, 后山路一: the new game starts here at (7, 7).
MAPS[10] = {
    'rows': [
        "                        ",
        "                        ",
        "########################",
        "#..T.......,......T....#",
        "#..........,...........#",
        "#..T.......,....f....T.#",
        "#......f...,...........#",
        "#..........,.....T.....#",
        ",,,,,,,,,,,,,,,,,,,,,,,,",
        ",,,,,,,,,,,,,,,,,,,,,,,,",
        ",,,,,,,,,,,,,,,,,,,,,,,,",
        "#......T.......T.......#",
        "#..T............T.....T#",
        "#.......T.......T...T..#",
        "#...f.......~~~~.......#",
        "#..T........~~~~...T...#",
        "#.......T..........f...#",
        "#..T.......T.....T.....#",
        "#......................#",
        "########################",
    ],
    'npcs': [
        npc('elder', '老道', (7, 4), 6, persist=True),
        npc('hunter', '猎户', (19, 4), 7, line='hunter'),
        npc('woodcutter', '樵夫', (4, 12), 29, line='woodcutter'),
    ],
    'traps': [thing((6, 16), 35, 1)],     # a boulder
    'dialogs': {
        'elder_after': '村子在东边，过了后山路二往南走就到了。',
        'hunter': '后山路二上妖怪多，碰上了就只能硬打。',
        # three lines in the two-line box: fire pages it
        'woodcutter': '按0键看小地图，旁白也要按0键翻页；按1键和3键看任务；'
                      '按9键换人带队。养鹤人的仙鹤认你做主人以后，按7键就能骑上它飞。',
    },
    'scripts': [
        # 0: opening, short: opens the screen that newGame left black.
        [transition(0)],
        # 1: the elder: speech, portrait speech, item, money, exp with level-up, main quest.
        [wait_talk('elder'),
         say('elder', '年轻人，你总算醒了。'),
         portrait(0, '这里是后山……我怎么躺在路上了。'),
         say('elder', '此地妖气正重。这几只鸡酥你先拿着。'),
         item(0, 3), wait(40),
         money(5, 20),
         say('elder', '再传你些修行的心得。'),
         exp(10, 20), wait(30),
         main_quest(3),
         say('elder', '快回村里去吧。往东走，过了后山路二再往南。'),
         set_line('elder', 'elder_after')],
        # 2: after the elder: emote, camera pan to the hunter and back, facing. Balloons loop
        #    until they are replaced: balloon 0 (none) ends them.
        [wait_done(10, 1),
         emote('leader', 1),
         pan('hunter'),
         npc_emote('hunter', 2),
         say('hunter', '喂——东边有妖怪出没，路上多加小心！'),
         npc_emote('hunter', 0),
         pan('leader', 0),          # 10 px steps land exactly on the camera's grid
         emote('leader', 0),
         face('leader', 3)],
        # 3: stepping next to the pond (rectangle wait), a popup.
        [wait_area(12, 12, 15, 13),
         popup('池水清澈，倒映着天光。')],
    ],
}

# Map 9, 后山入口: the licence gate (script 10) blocks the gap north to map 12.
MAPS[9] = {
    'rows': [
        "###########,############",
        "###########,############",
        "#..T.......,.........T.#",
        "#......T...,...........#",
        "#..........,.....T.....#",
        "#..T.......,...........#",
        "#..........,,,,,,,,,,,,#",
        "#....T...........,.....#",
        "#................,,,,,,,",
        "#..T.............,,,,,,,",
        "#................,,,,,,,",
        "#.......T..............#",
        "#...............T.....T#",
        "#..T......f............#",
        "#.................T...T#",
        "#......T...............#",
        "#..f..........T........#",
        "#..T.....T.........T...#",
        "#......................#",
        "########################",
    ],
    'npcs': [
        npc('guard', '守山人', (12, 2), 8),
        npc('circle', '传送阵', (4, 12), 48),
        npc('keeper', '养鹤人', (22, 13), 9),
        npc('traveller', '行脚僧', (8, 15), 30, line='traveller'),
    ],
    'dialogs': {
        'traveller': '听说后山深处藏着宝贝，可惜守山人不让过。',
    },
    'gate': {'script': 10, 'tile': (11, 1)},
    'scripts': [
        # 0: the crane: crane sprite on, leader auto-walk (flying), crane off; then the crane is
        #    the player's (partySlot 0): key 7 flies while member 0 leads.
        [wait_talk('keeper'),
         say('keeper', '这只仙鹤认得路，骑上去转一圈吧。'),
         crane(1),
         walk_to(14, 13), wait(10), walk_to(21, 13),
         crane(2),
         face('leader', 3),
         say('keeper', '它认你做主人了，以后按7键就能骑上它飞。'),
         crane(0),
         restart()],
        # 1: the teleport circle: choice, white flash, warp to map 14 (restarts on return).
        [wait_talk('circle'),
         choice(('传送到杏花村西', 'go'), ('还是算了', 'stay')),
         label('go'), effect(2, 8), wait(8), warp(14, 12, 12, 1, 1),
         label('stay'), restart()],
        # 2: standing on (5, 5) facing up: letterbox, narration (white: its prompt lies on the
        #    black bar), emote.
        [wait_at(5, 5, 1),
         letterbox(1),
         narrate('<1山风呼啸，四周一下子暗了下来……>'),
         emote('leader', 2),
         say('leader', '……大概是错觉吧。'),
         emote('leader', 0),
         letterbox(2)],
        # 3: the guard's own talk.
        [wait_talk('guard'),
         say('guard', '后山深处妖气冲天，没有正版验证，谁也不能过去。'),
         restart()],
        [], [], [], [], [], [],         # 4..9: unused, so that the gate is script 10
        # 10: the licence gate (ShopMenu's purchase marks map 9 script 10 done).
        [wait_step(11, 1),
         say('guard', '站住！前面是后山深处，须经正版验证才能通行。'),
         paid_gate(),
         face('leader', 1),
         restart()],
    ],
}

# Map 11, 后山路二: roaming monsters, a member joins, a scripted battle on the bridge, a scripted
# loss (the hermit's sparring match).
MAPS[11] = {
    'rows': [
        "########################",
        "#..T......T.......T....#",
        "#......T.......T.......#",
        "#..T.........f.....T...#",
        "#.......T..............#",
        "#...............T......#",
        "#..T...........,,,,....#",
        "#..........,,,,,..,....#",
        ",,,,,,,,,,,,,..........#",
        ",,,,,,,,,,,,,,.....T...#",
        ",,,,,,,,,,,,,,.........#",
        "#..........T,,.....f...#",
        "#....f.....T,,..T......#",
        "~~~~~~~~~~~~=~~~~~~~~~~~",
        "~~~~~~~~~~~~=~~~~~~~~~~~",
        "#...T.......,,.....T...#",
        "#........T..,,.........#",
        "#..f........,,....T....#",
        "#...........,,.........#",
        "###########,,###########",
    ],
    'npcs': [
        npc('hanxiangzi', '韩湘子', (5, 12), 1, persist=True),
        npc('hermit', '采药人', (5, 3), 31),
    ],
    'dialogs': {},
    'scripts': [
        # 0: a member joins: choice, roaming monsters hidden for the scene, join, party add, hide
        #    the NPC, party leader changes, portrait speech, items, treasure upgrade, side quest,
        #    mark another script done.
        [wait_talk('hanxiangzi'),
         say('hanxiangzi', '多谢相救！这些妖怪把我困在这里好几天了。'),
         choice(('一起走吧', 'yes'), ('你自己保重', 'no')),
         label('no'), say('hanxiangzi', '那……你一路小心。'), restart(),
         label('yes'),
         monsters_shown(0),
         join(1, 1),
         party(0, 1, 0),
         actor('hanxiangzi', 0, 0, 1),
         popup('韩湘子加入了队伍。'),
         party(1, 1, 0),
         portrait(1, '我的紫金箫还差些火候，这几块千年木正好用上。'),
         item(11, 3), wait(40),
         upgrade_treasure(1),
         party(1, 0, 0),
         side_quest(1, 1),
         monsters_shown(1),
         mark_done(11, 2)],
        # 1: stepping onto the bridge: shake, scripted battle, exp.
        [wait_step(12, 13),
         effect(1, 20),
         say('leader', '桥下有动静！'),
         battle((10, 1), (6, 1)),
         wait(5),
         say('leader', '总算把这些妖怪打退了。'),
         exp(5, 10), wait(30)],
        # 2: walking down into row 11: a cry for help (skipped if script 0 already ran).
        [wait_area(1, 11, 10, 11),
         popup('不远处传来呼救声：“救命啊——”')],
        # 3: the hermit's sparring match, lost whatever the party does (a scripted loss).
        [wait_talk('hermit'),
         say('hermit', '年轻人，陪我这把老骨头过几招？'),
         choice(('请赐教', 'yes'), ('改日吧', 'no')),
         label('no'), restart(),
         label('yes'),
         sure_loss(1),
         battle((32, 30)),
         wait(5),                   # the battle starts on the next frame: hold the script until then
         sure_loss(0),
         say('hermit', '功夫还差得远呢，去吧。'),
         restart()],
    ],
}

# Map 12, 后山深处: only past the licence gate. A chest, monsters.
MAPS[12] = {
    'rows': [
        "########################",
        "#..T......T.......T....#",
        "#......T.......T.......#",
        "#..T........f.....T....#",
        "#.......T..............#",
        "#...........T..T.......#",
        "#..T...................#",
        "#..........,...........#",
        "#..........,......T....#",
        "#...T......,...........#",
        "#..........,.....T.....#",
        "#.......T..,...........#",
        "#..........,......T....#",
        "#..T.......,...........#",
        "#..........,...T.......#",
        "#......T...,...........#",
        "#..........,.......T...#",
        "#..T.......,...........#",
        "#..........,...........#",
        "###########,############",
    ],
    'npcs': [
        npc('chest', '宝箱', (12, 6), 22, persist=True),
    ],
    'dialogs': {
        'chest_empty': '箱子已经空了。',
    },
    'scripts': [
        [wait_talk('chest'),
         popup('箱子里放着两只肉包子。'),
         item(1, 2), wait(40),
         set_line('chest', 'chest_empty')],
    ],
}

# Map 14, 杏花村西: the home door, the village chief (CG), the gambler, the priest.
MAPS[14] = {
    'rows': [
        "###########,,###########",
        "#RRRRRRR...,,......T...#",
        "#RRRRRRR...,,..........#",
        "#HHHHHHH...,,...T......#",
        "#HHHDHHH...,,..........#",
        "#...,......,,......f...#",
        "#...,,,,,,,,,,,,,......#",
        "#.T........,,..........#",
        "#..........,,.....T....#",
        "#..f.......,,,,,,,,,,,,,",
        "#......T...,,,,,,,,,,,,,",
        "#..........,,..........#",
        "#...T......,,......T...#",
        "#..........,,..........#",
        "#..T..........f........#",
        "#.......T........T.....#",
        "#..f...........T.......#",
        "#....T.......T.........#",
        "#......................#",
        "########################",
    ],
    'npcs': [
        npc('chief', '村长', (14, 8), 10, persist=True),
        npc('gambler', '赌徒', (17, 13), 11),
        npc('priest', '庙祝', (6, 14), 12),
        npc('villager', '村妇', (8, 11), 28, line='villager'),
    ],
    'items': [thing((9, 5), 19, 2)],
    'dialogs': {
        'chief_after': '后山的事就拜托你了。',
        'villager': '东边的道具店什么都卖，去看看吧。',
    },
    'scripts': [
        # 0: the chief: choice, transitions, CG with text, white flash, narration, main quest.
        [wait_talk('chief'),
         say('chief', '你就是老道长说的那个年轻人。'),
         choice(('请讲讲后山的事', 'story'), ('改日再来', 'later')),
         label('later'), say('chief', '也好，改日再来找我。'), restart(),
         label('story'),
         transition(1),
         cg(0, '<1三十年前，一道白光划破夜空，落在了后山深处。>'),     # white: below the CG lies black
         transition(0),
         effect(2, 10),
         narrate('从那天起，后山便妖怪横行，村里人再不敢上山。'),
         main_quest(4),
         say('chief', '这件布衣你拿去，路上用得着。'),
         item(22, 1), wait(40),
         set_line('chief', 'chief_after')],
        # 1: the gambler: money both ways, and the "not enough silver" path.
        [wait_talk('gambler'),
         say('gambler', '来来来，买定离手！'),
         choice(('押一百两', 'small'), ('押一万六千两', 'big'), ('不赌了', 'quit')),
         label('small'), money(-10, 10), money(10, 20),
         say('gambler', '手气不错嘛，再来一把！'), restart(),
         label('big'), money(-127, 127),
         say('gambler', '好大的手笔！'), restart(),
         label('quit'), say('gambler', '胆小鬼。'), restart()],
        # 2: the priest: skill reset of the role picked in the choice.
        [wait_talk('priest'),
         say('priest', '心乱则技乱。要为谁洗去所学，重新修行。'),
         choice(('吕洞宾', 'reset'), ('韩湘子', 'reset'), ('何仙姑', 'reset'), ('铁拐李', 'reset')),
         label('reset'),
         transition(4), reset_skills(), transition(5),
         restart()],
    ],
}

# Map 13, 杏花村东: the item shop door, the running kid, the ferry.
MAPS[13] = {
    'rows': [
        "########################",
        "#..RRRRRR.....T......T.#",
        "#..RRRRRR..............#",
        "#..HHHHHH.....T........#",
        "#..HHDHHH..............#",
        "#....,.........f.......#",
        "#....,,,,,,,,,,........#",
        "#..T.........,.....T...#",
        "#............,.........#",
        ",,,,,,,,,,,,,,.........#",
        ",,,,,,,,,,,,,,.....T...#",
        "#............,~~~~~~~~.#",
        "#..T.........,~~~~~~~~.#",
        "#............,~~~~~~~~.#",
        "#............,~~~~~~~~.#",
        "#.....T......,~~~~~~~~.#",
        "#......................#",
        "#..f......T.........T..#",
        "#......................#",
        "########################",
    ],
    'npcs': [
        npc('kid', '小孩', (6, 12), 13, persist=True),
        npc('puppy', '小黄', (7, 14), 24, kind=0, line='puppy', persist=True),
        npc('ferryman', '船夫', (12, 12), 21, line='ferryman'),
        npc('raft', '木筏', (14, 13), 25, kind=2, action=0, persist=True),
        npc('villager', '老汉', (17, 7), 30, line='villager'),
    ],
    'dialogs': {
        'kid_after': '小黄最喜欢在池塘边晒太阳。',
        'puppy': '汪！汪汪！',
        'ferryman': '想游湖就站到木筏上去。',
        'villager': '村西的庙祝能帮人洗去所学的技能。',
    },
    'scripts': [
        # 0: the kid: NPC emote, NPC walks, NPC facing, a hidden NPC appears, side quest.
        [wait_talk('kid'),
         say('kid', '来追我呀，追上了就告诉你一个秘密！'),
         npc_emote('kid', 3),
         npc_walk('kid', 9, 12, -5, 1, 1),
         npc_walk('kid', 6, 12, 5, 1, 1),
         npc_emote('kid', 0),
         face('kid', 1),
         show_npc('puppy'),
         say('kid', '咦，小黄自己跑回来了！'),
         side_quest(0, 1),
         set_line('kid', 'kid_after')],
        # 1: the ferry: stepping onto the raft, leader walk, carried both ways, placing.
        [wait_step(14, 13),
         say('ferryman', '坐稳了，开船喽！'),
         walk_to(14, 13),
         carry('raft', 20, 13),
         wait(10),
         say('leader', '湖上的风景真好。'),
         carry('raft', 14, 13),
         place('leader', 13, 13),
         face('leader', 2),
         restart()],
    ],
}

# Interiors are 12 x 10 rooms over a black margin ('v') as tall as the screen: Game paints the
# area outside a map only on map 10, and centres a shorter map, leaving stale pixels above it.

# Map 75, 吕洞宾家 (home): rest and save prompt, plain save, back to the title.
MAPS[75] = {
    'rows': [
        "WWWWWWWWWWWW",
        "Wbb___sss_tW",
        "W_________tW",
        "W__________W",
        "W___cccc___W",
        "W___cccc___W",
        "W__________W",
        "W__________W",
        "W__________W",
        "WWWWWDWWWWWW",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
    ],
    'npcs': [
        npc('mother', '母亲', (3, 3), 27),
        npc('diary', '日记', (9, 2), 17),
    ],
    'dialogs': {},
    'scripts': [
        # 0: rest prompt (66 1); the party is hidden while it rests (53), then a transition.
        [wait_talk('mother'),
         say('mother', '回来啦。累了就在家里歇一歇吧。'),
         party_shown(0), rest_prompt(), party_shown(1),
         transition(3), popup('一夜无话。'), transition(5),
         restart()],
        # 1: the diary: narration, choice: save (66 0), back to the title (57), close.
        [wait_talk('diary'),
         narrate('桌上摊着一本旧日记。'),
         choice(('写日记（保存）', 'save'), ('返回标题画面', 'title'), ('合上日记', 'close')),
         label('save'), transition(2), save_game(), transition(5), restart(),
         label('title'), letterbox(3), to_title(), letterbox(0), restart(),
         label('close'), restart()],
    ],
}

# Map 78, 道具店: the item shop (16) and the treasure smith (27 guard, 58).
MAPS[78] = {
    'rows': [
        "WWWWWWWWWWWW",
        "Wsssss_ssssW",
        "W__________W",
        "W__________W",
        "W__ttt_ttt_W",
        "W__________W",
        "W__________W",
        "W__________W",
        "W__________W",
        "WWWWWWDWWWWW",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
        "vvvvvvvvvvvv",
    ],
    'npcs': [
        npc('keeper', '掌柜', (6, 4), 23),
        npc('smith', '炼器师', (2, 2), 26),
    ],
    'dialogs': {},
    'scripts': [
        [wait_talk('keeper'),
         say('keeper', '客官里边请，想买点什么尽管挑。'),
         shop(0),
         restart()],
        [wait_talk('smith'),
         say('smith', '法宝升级找我。不过得让法宝的主人来当队长。'),
         need_leader(1),
         upgrade_treasure(1),
         restart()],
    ],
}

# ---- exits ------------------------------------------------------------------------------
# Edges: kind 0 triggers on the edge tiles, paired tile by tile with explicit entrance indices.
# Doors: kind 2 (fires on entry); the interior's door uses the -1 "back" form.
# (map, side, cells) where cells are the edge coordinates (rows for W/E, columns for N/S).
EDGES = [
    ((10, 'W', [8, 9, 10]), (9, 'E', [8, 9, 10])),
    ((10, 'E', [8, 9, 10]), (11, 'W', [8, 9, 10])),
    ((11, 'S', [11, 12]), (14, 'N', [11, 12])),
    ((14, 'E', [9, 10]), (13, 'W', [9, 10])),
    ((9, 'N', [11]), (12, 'S', [11])),          # through the licence gate
]
DOORS = [
    (14, (4, 4), 75, (5, 9)),
    (13, (5, 4), 78, (6, 9)),
]

# ======================================================================================
# derived world data
# ======================================================================================

DIRS = {1: (0, -1), 2: (0, 1), 3: (-1, 0), 4: (1, 0)}      # Game direction codes
SIDE_DIR = {'N': 1, 'S': 2, 'W': 3, 'E': 4}


def map_size(map_id):
    rows = MAPS[map_id]['rows']
    return len(rows[0]), len(rows)


def is_indoor(map_id):
    return any(map_id in g['maps'] and g['style'] == 'indoor' for g in GROUPS)


def tile_table(map_id):
    return INDOOR_TILES if is_indoor(map_id) else OUTDOOR_TILES


def edge_cell(map_id, side, coord):
    w, h = map_size(map_id)
    return {'W': (0, coord), 'E': (w - 1, coord), 'N': (coord, 0), 'S': (coord, h - 1)}[side]


def build_triggers():
    """Trigger rows {x, y, direction, entrance index (-1 back), target map, kind} per map."""
    trig = {map_id: [] for map_id in MAPS}
    for (ma, sa, ca), (mb, sb, cb) in EDGES:
        assert len(ca) == len(cb)
        base_a, base_b = len(trig[ma]), len(trig[mb])
        for k in range(len(ca)):
            xa, ya = edge_cell(ma, sa, ca[k])
            xb, yb = edge_cell(mb, sb, cb[k])
            trig[ma].append([xa, ya, SIDE_DIR[sa], base_b + k, mb, 0])
            trig[mb].append([xb, yb, SIDE_DIR[sb], base_a + k, ma, 0])
    for outside, (dx, dy), inside, (ix, iy) in DOORS:
        trig[outside].append([dx, dy, 1, len(trig[inside]), inside, 2])
        trig[inside].append([ix, iy, 2, -1, outside, 2])
    return trig


TRIGGERS = build_triggers()
WORLD_MAPS = sorted(MAPS)


def npc_index(map_id, name):
    for i, n in enumerate(MAPS[map_id]['npcs']):
        if n['name'] == name:
            return i
    raise KeyError('map %d has no npc %r' % (map_id, name))


def slot(map_id, who):
    return 0 if who == 'leader' else npc_index(map_id, who) + 1


def dialog_keys(map_id):
    return list(MAPS[map_id].get('dialogs', {}).keys())


def dialog_line(map_id, key):
    return dialog_keys(map_id).index(key)


# ======================================================================================
# script assembler
# ======================================================================================

def utf16(text):
    return text.encode('utf-16-le')


def text_bytes(text):
    assert 0 < len(text) <= 127, text
    return bytes([len(text)]) + utf16(text)


def s8(value):
    assert -128 <= value <= 127, value
    return value & 0xff


def instruction(map_id, ins):
    """Bytes of one instruction: [opcode][size - 2][operands from +2]. Choices are built apart."""
    op = ins[0]

    def body(code, *operands):
        data = bytes(s8(operand) for operand in operands)
        return bytes([code & 0xff, (len(data)) & 0xff]) + data

    def body_text(code, head, text):
        data = bytes(s8(operand) for operand in head) + text_bytes(text)
        return bytes([code & 0xff, len(data) & 0xff]) + data

    if op == 'effect':
        return body(-1, ins[1], ins[2])
    if op == 'wait_talk':
        return body(2, slot(map_id, ins[1]))
    if op == 'exp':
        return body(3, ins[1], ins[2])
    if op == 'wait_done':
        return body(4, ins[1], ins[2])
    if op == 'paid_gate':
        return body(5, 0)
    if op == 'wait_step':
        return body(6, 0, ins[1], ins[2])
    if op == 'battle':
        flat = [value for e in ins[1] for value in e]
        return body(7, 0, *flat)         # b1 = 1 + 2n
    if op == 'item':
        return body(9, ins[1], ins[2])
    if op == 'mark_done':
        return body(10, ins[1], ins[2])
    if op == 'set_line':
        return body(11, slot(map_id, ins[1]), dialog_line(map_id, ins[2]))
    if op == 'say':
        return body_text(14, [slot(map_id, ins[1])], ins[2])
    if op == 'shop':
        return body(16, ins[1])
    if op == 'restart':
        return body(19, 0)
    if op == 'npc_walk':
        _, who, x, y, action, facing, speed = ins
        return body(22, slot(map_id, who), x, y, action, facing, speed, 1)
    if op == 'carry':
        return body(23, 0, slot(map_id, ins[1]), ins[2], ins[3], 0)
    if op == 'pan':
        return body(25, slot(map_id, ins[1]), ins[2] if ins[1] == 'leader' else 0)
    if op == 'need_leader':
        return body(27, ins[1])
    if op == 'narrate':
        return body_text(29, [0, 0, 0], ins[1])
    if op == 'popup':
        return body_text(29, [1, 0, 0], ins[1])
    if op == 'transition':
        return body(31, ins[1])
    if op == 'actor':
        _, who, speed, kind, facing = ins
        return body(33, slot(map_id, who), speed, kind, facing)
    if op == 'money':
        return body(36, ins[1], ins[2])
    if op == 'wait_area':
        return body(37, *ins[1:5])
    if op == 'walk_to':
        return body(38, ins[1], ins[2])
    if op == 'party':
        return body(39, ins[1], ins[2], ins[3])
    if op == 'warp':
        return body(41, *ins[1:6])
    if op == 'portrait':
        return body_text(43, [ins[1], 0], ins[2])
    if op == 'show_npc':
        return body(46, npc_index(map_id, ins[1]) + 1)
    if op == 'reset_skills':
        return body(47, 0)
    if op == 'wait_at':
        return body(48, ins[1] * TILE, ins[2] * TILE, ins[3])
    if op == 'letterbox':
        return body(52, ins[1])
    if op == 'party_shown':
        return body(53, ins[1])
    if op == 'emote':
        return body(54, slot(map_id, ins[1]), ins[2])
    if op == 'to_title':
        return body(57, 0)
    if op == 'upgrade_treasure':
        return body(58, ins[1])
    if op == 'npc_emote':
        return body(60, slot(map_id, ins[1]), ins[2])
    if op == 'face':
        return body(61, slot(map_id, ins[1]), ins[2])
    if op == 'cg':
        return body_text(62, [ins[1]], ins[2])
    if op == 'crane':
        return body(63, ins[1])
    if op == 'sure_loss':
        return body(34, ins[1])
    if op == 'place':
        return body(64, slot(map_id, ins[1]), ins[2], ins[3], 0)
    if op == 'save':
        return body(66, ins[1])
    if op == 'main_quest':
        return body(67, ins[1])
    if op == 'wait':
        return body(68, ins[1])
    if op == 'side_quest':
        return body(70, ins[1], ins[2])
    if op == 'join':
        return body(72, ins[1], 0, ins[2], 0)
    if op == 'monsters_shown':
        return body(73, ins[1])
    raise ValueError('unknown instruction %r' % (ins,))


def choice_size(options):
    return 2 + sum(1 + 2 * len(text) for text, _ in options) + 2 * len(options)


def assemble(map_id, script):
    """Two passes: label positions, then bytes. Choice offsets count from the end of the table."""
    positions, pos = {}, 0
    for ins in script:
        if ins[0] == 'label':
            positions[ins[1]] = pos
        elif ins[0] == 'choice':
            pos += choice_size(ins[1])
        else:
            pos += len(instruction(map_id, ins))
    out = bytearray()
    for ins in script:
        if ins[0] == 'label':
            continue
        if ins[0] == 'choice':
            options = ins[1]
            texts = b''.join(text_bytes(text) for text, _ in options)
            assert len(texts) <= 127, 'choice text too long (opCount is a byte)'
            table_end = len(out) + 2 + len(texts) + 2 * len(options)
            offsets = b''.join(struct.pack('>h', positions[lab] - table_end) for _, lab in options)
            out += bytes([8, len(options)]) + texts + offsets
        else:
            out += instruction(map_id, ins)
    return bytes(out)


# ======================================================================================
# writers
# ======================================================================================

def u8(value):
    assert 0 <= value <= 255, value
    return bytes([value])


def byte_table(rows):
    """readByteTable: u8 count; per row u8 length + signed bytes."""
    out = bytearray(u8(len(rows)))
    for row in rows:
        out += u8(len(row)) + bytes(s8(value) for value in row)
    return bytes(out)


def short_table(rows, mode):
    """readShortTable: u8 count; per row u8 length + values (mode 0 s8, mode 1 int16 BE)."""
    out = bytearray(u8(len(rows)))
    for row in rows:
        out += u8(len(row))
        for value in row:
            out += bytes([s8(value)]) if mode == 0 else struct.pack('>h', value)
    return bytes(out)


def string_table(strings):
    """readStringTable: u8 count; per string u8 char count + UTF-16LE."""
    out = bytearray(u8(len(strings)))
    for s in strings:
        out += u8(len(s)) + utf16(s)
    return bytes(out)


def pack(sections):
    """byte 0 = section count, then each section a u16 BE length + bytes."""
    out = bytearray(u8(len(sections)))
    for sec in sections:
        assert len(sec) <= 0xffff
        out += struct.pack('>H', len(sec)) + sec
    return bytes(out)


def png(width, height, pixel):
    """A plain RGBA PNG; pixel(x, y) -> (r, g, b, a)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw += bytes(pixel(x, y))

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9))
            + chunk(b'IEND', b''))


def tile_pixels(rgb, blocked):
    dark = tuple(channel * 3 // 5 for channel in rgb)

    def pixel(x, y):
        border = blocked and (x < 2 or y < 2 or x >= TILE - 2 or y >= TILE - 2)
        return (dark if border else rgb) + (255,)
    return pixel


def canopy_pixel(x, y):
    dx, dy = x - 9.5, y - 9.5
    if dx * dx + dy * dy <= 81:
        return (30, 90, 30, 200)
    return (0, 0, 0, 0)


def write_tile_images(files):
    for char, (name, img, rgb, blocked) in sorted(OUTDOOR_TILES.items(), key=lambda kv: kv[1][1]):
        files['map/%d.kng' % img] = png(TILE, TILE, tile_pixels(rgb, blocked))
    files['map/%d.kng' % CANOPY_IMAGE] = png(TILE, TILE, canopy_pixel)
    cols = sorted(INDOOR_TILES.values(), key=lambda tile: tile[1])

    def sheet(x, y):
        name, col, rgb, blocked = cols[x // TILE]
        return tile_pixels(rgb, blocked)(x % TILE, y)
    files['map/%d.kng' % INDOOR_SHEET] = png(TILE * len(cols), TILE, sheet)


def group_images(g):
    """Image numbers of group g, in the order its tile defs index them."""
    if GROUPS[g]['style'] == 'indoor':
        return [INDOOR_SHEET]
    imgs = sorted(tile[1] for tile in OUTDOOR_TILES.values())
    return sorted(set(imgs + [CANOPY_IMAGE]))


def group_defs(g):
    """Tile defs {imageIdx, srcX, srcY, w, h} and the def row of each tile char (+ 'canopy')."""
    imgs = group_images(g)
    rows, index = [], {}
    if GROUPS[g]['style'] == 'indoor':
        for char, (name, col, rgb, blocked) in sorted(INDOOR_TILES.items(), key=lambda kv: kv[1][1]):
            index[char] = len(rows)
            rows.append([0, col * TILE, 0, TILE, TILE])
    else:
        for char, (name, img, rgb, blocked) in sorted(OUTDOOR_TILES.items(), key=lambda kv: kv[1][1]):
            index[char] = len(rows)
            rows.append([imgs.index(img), 0, 0, TILE, TILE])
        index['canopy'] = len(rows)
        rows.append([imgs.index(CANOPY_IMAGE), 0, 0, TILE, TILE])
    return rows, index


def map_group(map_id):
    for g, grp in enumerate(GROUPS):
        if map_id in grp['maps']:
            return g
    return -1


def write_area(files):
    files['map/area.data'] = (byte_table([g['maps'] for g in GROUPS])
                              + byte_table([group_images(g) for g in range(len(GROUPS))]))
    for g in range(len(GROUPS)):
        files['map/%d.data' % g] = short_table(group_defs(g)[0], 1)


def layers(map_id):
    """Ground, flag and overlay entries [(col, row, value)], rows counted from the top."""
    rows = MAPS[map_id]['rows']
    w, h = map_size(map_id)
    table = tile_table(map_id)
    defs = group_defs(map_group(map_id))[1]
    ground, flags, overlay = [], [], []
    for y, line in enumerate(rows):
        assert len(line) == w, 'map %d row %d is %d wide' % (map_id, y, len(line))
        for x, ch in enumerate(line):
            if ch == ' ':
                flags.append((x, y, 1 << 3))
                continue
            blocked = table[ch][3]
            ground.append((x, y, defs[ch] << 3))
            if blocked:
                flags.append((x, y, 1 << 3))
            if ch == 'T' and y > 0 and not table.get(rows[y - 1][x], ('', 0, 0, True))[3]:
                overlay.append((x, y - 1, defs['canopy'] << 3))
    return ground, flags, overlay


def write_mid(files, map_id):
    """Layout file: 6 skipped bytes, word size 2, one discarded word, width, height, then the
    layers as type byte, LE int32 count, entries {col, row from the bottom, value} (LE)."""
    w, h = map_size(map_id)
    out = bytearray(b'MAP\x00\x01\x00')
    out += bytes([2]) + struct.pack('<hhh', 1, w, h)
    for kind, entries in zip((1, 2, 3), layers(map_id)):
        out += bytes([kind]) + struct.pack('<i', len(entries))
        for x, y, value in entries:
            out += struct.pack('<hhh', x, h - 1 - y, value)
    files['map/%d.mid' % map_id] = bytes(out)


def object_rows(map_id):
    """npc, item and trap rows: [x, y, sprite, drawMode, kind, dialog line (1-based), 0,
    action, speed, persist]."""
    d = MAPS[map_id]
    npcs = []
    for n in d['npcs']:
        line = dialog_line(map_id, n['line']) + 1 if n['line'] else 0
        npcs.append([n['pos'][0], n['pos'][1], n['sprite'], 0, n['kind'], line, 0,
                     n['action'], 0, 1 if n['persist'] else 0])
    things = lambda key: [[obj['pos'][0], obj['pos'][1], obj['sprite'], 0, obj['kind'], 0, 0, 1, 0, 0]
                          for obj in d.get(key, [])]
    return npcs, things('items'), things('traps')


def objects_section(map_id):
    """actorSlots, npc, item, trap tables, hotspots, triggers."""
    if map_id not in MAPS:
        return bytes([0, 0, 0, 0, 0, 0])
    npcs, items, traps = object_rows(map_id)
    slots = list(range(len(npcs)))          # slot s -> npc s - 1 (kind 0 in the top bits)
    out = bytearray(u8(len(slots)) + bytes(slots))
    out += byte_table(npcs) + byte_table(items) + byte_table(traps)
    out += byte_table([])                   # hotspots
    out += byte_table(TRIGGERS[map_id])
    return bytes(out)


def text_section(lines):
    """2-byte header, then UTF-16LE text; every line ends with '\\n'."""
    return b'\xff\xfe' + utf16(''.join(line + '\n' for line in lines))


def write_pack2(files):
    objects, names, dialogs = [], [], []
    for map_id in range(MAP_COUNT):
        objects.append(objects_section(map_id))
        if map_id in MAPS:
            names.append(text_section([n['label'] for n in MAPS[map_id]['npcs']]))
            dialogs.append(text_section(list(MAPS[map_id].get('dialogs', {}).values())))
        else:
            names.append(text_section([]))
            dialogs.append(text_section([]))
    files['date/2'] = pack([pack(objects), pack(names), pack(dialogs)])


def event_blob(map_id):
    """[count][per script: u16 BE length + body]; a blob of length 1 means no scripts."""
    if map_id not in MAPS:
        return bytes([0])
    scripts = MAPS[map_id]['scripts']
    out = bytearray(u8(len(scripts)))
    for s in scripts:
        body = assemble(map_id, s)
        out += struct.pack('>H', len(body)) + body
    return bytes(out)


def write_event(files):
    files['date/event'] = pack([event_blob(map_id) for map_id in range(MAP_COUNT)])


def write_mapmon(files):
    spawns, types = [], []
    for map_id in range(MAP_COUNT):
        if map_id in MONSTERS:
            spawns.append([coord for p in MONSTERS[map_id][0] for coord in p])
            types.append(list(MONSTERS[map_id][1]))
        elif map_id in MAPS:
            spawns.append([])
            types.append(list(DEFAULT_MOB_TYPES))
        else:
            spawns.append([])
            types.append([])
    files['map/mapmon.data'] = byte_table(MOB_PARAMS) + byte_table(spawns) + byte_table(types)


def write_minimap(files):
    coords = [list(MINIMAP.get(map_id, ())) for map_id in range(MAP_COUNT)]
    files['date/minimap'] = (short_table(coords, 0) + byte_table([a[1] for a in AREAS])
                             + string_table([a[0] for a in AREAS]))


def generate():
    files = {}
    write_tile_images(files)
    write_area(files)
    for map_id in WORLD_MAPS:
        write_mid(files, map_id)
    write_pack2(files)
    write_event(files)
    write_mapmon(files)
    write_minimap(files)
    return write_out(files, MANIFEST)


def write_out(files, manifest, theirs=()):
    """Writes files into RES and lists them in manifest. Of the files manifest listed before, those
    no longer written are deleted (never one of theirs); no other file is touched."""
    old = []
    if os.path.exists(manifest):
        with open(manifest) as f:
            old = [line.strip() for line in f if line.strip()]
    for rel in old:
        if rel not in files and rel not in theirs and os.path.exists(os.path.join(RES, rel)):
            os.remove(os.path.join(RES, rel))
    for rel, data in sorted(files.items()):
        path = os.path.join(RES, rel)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    with open(manifest, 'w') as f:
        f.write(''.join(rel + '\n' for rel in sorted(files)))
    return files


# ======================================================================================
# checker: the Java readers ported, and every index the game reads asserted
# ======================================================================================

class Reader:
    """Painter's shared cursor readers."""

    def __init__(self, data):
        self.d, self.pos = data, 0

    def u8(self):
        value = self.d[self.pos]
        self.pos += 1
        return value

    def s8(self):
        value = self.u8()
        return value - 256 if value > 127 else value

    def byte_table(self):
        return [[self.s8() for _ in range(self.u8())] for _ in range(self.u8())]

    def short_table(self, mode):
        rows = []
        for _ in range(self.u8()):
            row = []
            for _ in range(self.u8()):
                if mode == 0:
                    row.append(self.s8())
                else:
                    row.append(struct.unpack('>h', self.d[self.pos:self.pos + 2])[0])
                    self.pos += 2
            rows.append(row)
        return rows

    def string_table(self):
        out = []
        for _ in range(self.u8()):
            n = self.u8()
            out.append(self.d[self.pos:self.pos + 2 * n].decode('utf-16-le'))
            self.pos += 2 * n
        return out


def res(rel):
    with open(os.path.join(RES, rel), 'rb') as f:
        return f.read()


def read_packed(name, index):
    """ImageBank.readPacked."""
    data = res('date/' + name)
    assert index < data[0], '/date/%s has no section %d' % (name, index)
    return extract_section(data, index)


def extract_section(data, index):
    """Game.extractSection: one leading byte, then sections with a u16 BE length."""
    pos = 1
    for _ in range(index):
        pos += 2 + (data[pos] << 8 | data[pos + 1])
    length = data[pos] << 8 | data[pos + 1]
    assert pos + 2 + length <= len(data), 'section %d runs past the end' % index
    return data[pos + 2:pos + 2 + length]


def decode_lines(data):
    """Game.decodeLines, slip included: a last line without '\\n' is dropped."""
    text = data[2:].decode('utf-16-le')
    lines, start, end = [], 0, 0
    for i in range(len(text)):
        if text[i] == '\n' or i == len(text):
            lines.append(text[start:end])
            start = end + 1
        end += 1
    return lines


def read_mid(map_id):
    """Game.loadMapLayout (little-endian, rows from the bottom)."""
    d = res('map/%d.mid' % map_id)
    pos = 6
    w_size = d[pos]
    pos += 1

    def word():
        nonlocal pos
        word_value = int.from_bytes(d[pos:pos + w_size], 'little', signed=True)
        pos += w_size
        return word_value
    word()
    width, height = word(), word()
    ground, flags, overlay = {}, {}, {}
    for _ in range(3):
        if pos >= len(d):
            break
        kind = d[pos]
        count = struct.unpack('<i', d[pos + 1:pos + 5])[0]
        pos += 5
        for _ in range(count):
            col = word()
            row = height - 1 - word()
            value = struct.unpack('<h', d[pos:pos + 2])[0]
            pos += 2
            assert 0 <= col < width and 0 <= row < height, 'map %d: cell out of range' % map_id
            {1: ground, 2: flags, 3: overlay}[kind][(col, row)] = value
    flag = {cell: flag_value >> 3 for cell, flag_value in flags.items()}
    return width, height, ground, flag, overlay


def read_objects(section):
    """Game.loadMapObjects on a map without saved state (npcFlags come from no table)."""
    r = Reader(section)
    slots = [r.s8() for _ in range(r.s8())]
    npcs, items, traps = r.byte_table(), r.byte_table(), r.byte_table()
    hotspots, triggers = r.byte_table(), r.byte_table()
    assert r.pos == len(section), 'object section has %d trailing bytes' % (len(section) - r.pos)
    return slots, npcs, items, traps, hotspots, triggers


def read_scripts(blob):
    """EventScript.loadEvent: [count s8][per script s16 BE length + body]."""
    if len(blob) == 1:
        return None
    count = blob[0] - 256 if blob[0] > 127 else blob[0]
    pos, scripts = 1, []
    for _ in range(count):
        length = struct.unpack('>h', blob[pos:pos + 2])[0]
        pos += 2
        scripts.append(blob[pos:pos + length])
        pos += length
    assert pos == len(blob), 'event blob has trailing bytes'
    return scripts


# instruction sizes as EventScript advances positions (ops 7, 8 and the text ops are computed)
FIXED_SIZE = {-1: 4, 2: 3, 3: 4, 4: 4, 5: 3, 6: 5, 9: 4, 10: 4, 11: 4, 16: 3, 19: 3, 22: 9, 23: 7,
              25: 4, 27: 3, 31: 3, 33: 6, 34: 3, 36: 4, 37: 6, 38: 4, 39: 5, 41: 7, 46: 3, 47: 3,
              48: 5, 49: 4, 52: 3, 53: 3, 54: 4, 55: 3, 57: 3, 58: 3, 60: 4, 61: 4, 63: 3, 64: 6,
              66: 3, 67: 3, 68: 3, 70: 4, 71: 3, 72: 6, 73: 3}


def sb(b, i):
    value = b[i]
    return value - 256 if value > 127 else value


def disassemble(code, start):
    """One instruction at start: (opcode, size, choice targets or None, text(s) or None)."""
    op = sb(code, start)
    text = None
    if op == 7:
        n = (code[start + 1] - 1) // 2
        assert 1 <= n <= 3 and code[start + 1] == 1 + 2 * n, 'battle count %d' % n
        size = 3 + 2 * n
    elif op == 8:
        n = code[start + 1]
        oc, texts = 0, []
        for _ in range(n):
            L = code[start + 2 + oc]
            texts.append(code[start + 3 + oc:start + 3 + oc + 2 * L].decode('utf-16-le'))
            oc += 2 * L + 1
        assert oc <= 127, 'choice text over 127 bytes'
        table = start + 2 + oc
        ends = table + 2 * n
        targets = [ends + struct.unpack('>h', code[table + 2 * k:table + 2 * k + 2])[0] for k in range(n)]
        return op, ends - start, targets, texts
    elif op == 14:
        size = 4 + 2 * code[start + 3]
        text = code[start + 4:start + size].decode('utf-16-le')
    elif op == 29:
        size = 6 + 2 * code[start + 5]
        text = code[start + 6:start + size].decode('utf-16-le')
    elif op == 43:
        size = 5 + 2 * code[start + 4]
        text = code[start + 5:start + size].decode('utf-16-le')
    elif op == 62:
        size = 4 + 2 * code[start + 3]
        text = code[start + 4:start + size].decode('utf-16-le')
    elif op in FIXED_SIZE:
        size = FIXED_SIZE[op]
    else:
        raise AssertionError('opcode %d stalls the script for ever' % op)
    return op, size, None, text


class World:
    """Everything the checker reads back, per map."""

    def __init__(self):
        r = Reader(res('map/area.data'))
        self.groups, self.group_images = r.byte_table(), r.byte_table()
        self.maps = {}
        objects, names, dialogs = (read_packed('2', k) for k in range(3))
        events = res('date/event')
        assert events[0] == MAP_COUNT and objects[0] == MAP_COUNT and names[0] == MAP_COUNT
        for map_id in range(MAP_COUNT):
            info = {'objects': read_objects(extract_section(objects, map_id)),
                    'names': decode_lines(extract_section(names, map_id)),
                    'dialogs': decode_lines(extract_section(dialogs, map_id)),
                    'scripts': read_scripts(read_packed('event', map_id))}
            self.maps[map_id] = info
        r = Reader(res('map/mapmon.data'))
        self.mob_params, self.spawns, self.mob_types = r.byte_table(), r.byte_table(), r.byte_table()
        r = Reader(res('date/minimap'))
        self.coords, self.areas, self.area_names = r.short_table(0), r.byte_table(), r.string_table()

    def load_map(self, map_id):
        info = self.maps[map_id]
        if 'width' in info:
            return info
        group = next((g for g, ids in enumerate(self.groups) if map_id in ids), -1)
        assert group >= 0, 'map %d is in no group of area.data' % map_id
        info['group'] = group
        defs = Reader(res('map/%d.data' % group)).short_table(1)
        info['width'], info['height'], info['ground'], info['flags'], info['overlay'] = read_mid(map_id)
        for layer in ('ground', 'overlay'):
            for cell, value in info[layer].items():
                assert 0 <= value >> 3 < len(defs), 'map %d: tile def %d missing' % (map_id, value >> 3)
        for row in defs:
            img = self.group_images[group][row[0]]
            assert os.path.exists(os.path.join(RES, 'map/%d.kng' % img)), 'missing /map/%d.kng' % img
            w, h = png_size(res('map/%d.kng' % img))
            assert row[1] + row[3] <= w and row[2] + row[4] <= h, 'tile def outside its image'
        return info


def png_size(data):
    assert data[:8] == b'\x89PNG\r\n\x1a\n'
    return struct.unpack('>II', data[16:24])


# opcodes (or (opcode, first operand)) the world must exercise outside the gated maps
OPERAND_OPS = (29, 31, 52, 53, 63, 66, 73)
WANTED_OPS = [14, 43, (29, 0), (29, 1), 62, 8, 3, 9, 36, 67, 70, 58, 47, 72, 39, 22, 23, 38, 64, 25,
              61, 33, 54, 60, 2, 4, 6, 37, 48, 68, -1, (31, 0), (31, 1), (31, 2), (31, 3), (31, 4),
              (31, 5), (52, 1), (52, 2), (53, 0), (53, 1), (73, 0), (73, 1), (63, 1), (63, 2), 7, 41,
              (66, 0), (66, 1), 57, 5, 16, 11, 10, 46, 27, 19, 34]


class Check:
    def __init__(self):
        self.errors = []

    def __call__(self, ok, msg):
        if not ok:
            self.errors.append(msg)
        return ok


def blocked_at(info, x, y):
    """Game.checkTile without the exits: True when the leader cannot step onto (x, y)."""
    if not (0 <= x < info['width'] and 0 <= y < info['height']):
        return True
    npcs, traps = info['objects'][1], info['objects'][3]
    for row in reversed(npcs):
        if (row[0], row[1]) == (x, y):
            return row[4] in (1, 3)
    for row in reversed(traps):
        if (row[0], row[1]) == (x, y) and row[4] in (1, 3):
            return True
    return info['flags'].get((x, y), -1) != -1


def arrival_tile(trigger):
    """Game.placeAtEntrance: one tile past the trigger, against its direction."""
    d = trigger[2]
    back = (d - 1) // 2 * 2 + 1 + d % 2
    dx, dy = DIRS[back]
    return trigger[0] + dx, trigger[1] + dy


def flood(info, starts, avoid=()):
    """Tiles the leader can stand on, from starts; trigger tiles end the walk."""
    trig = {(trigger[0], trigger[1]) for trigger in info['objects'][5]}
    seen, todo = set(), list(starts)
    while todo:
        tile = todo.pop()
        if tile in seen or tile in avoid or blocked_at(info, *tile):
            continue
        seen.add(tile)
        if tile in trig:
            continue
        for dx, dy in DIRS.values():
            todo.append((tile[0] + dx, tile[1] + dy))
    return seen


starts_of = {}


def check():
    checker = Check()
    w = World()
    world = set(MAPS)

    # ---- map ids and reachability -------------------------------------------------------
    checker(len(w.spawns) == MAP_COUNT and len(w.mob_types) == MAP_COUNT, 'mapmon needs 83 rows')
    checker(len(w.coords) == MAP_COUNT, 'minimap needs 83 coordinate rows')
    checker(len(w.area_names) == len(w.areas) and all(len(w.coords[x]) == 6 for a in w.areas for x in a),
            'minimap areas')
    reach, todo, edges, warps = set(), [NEW_GAME[0]], {}, []
    while todo:
        map_id = todo.pop()
        if map_id in reach:
            continue
        reach.add(map_id)
        info = w.load_map(map_id)
        for trigger in info['objects'][5]:
            if trigger[3] != -1:
                todo.append(trigger[4])
                edges.setdefault(trigger[4], set()).add(map_id)
        for code in info['scripts'] or []:
            pos = 0
            while pos < len(code):
                op, size, targets, _ = disassemble(code, pos)
                if op == 41:
                    todo.append(code[pos + 2])
                    edges.setdefault(code[pos + 2], set()).add(map_id)
                    warps.append((code[pos + 2], (code[pos + 3], code[pos + 4])))
                pos += size
    checker(reach == world, 'reachable maps %s differ from the world %s' % (sorted(reach), sorted(world)))

    # ---- per map ------------------------------------------------------------------------
    starts = {map_id: set() for map_id in reach}
    starts[NEW_GAME[0]].add(NEW_GAME[1:])
    for wm, tile in warps:
        starts[wm].add(tile)
    checker(MENU_WARP[0] in reach, 'the title menu warps to map %d' % MENU_WARP[0])
    starts[MENU_WARP[0]].add(MENU_WARP[1:])
    for map_id in reach:
        info = w.load_map(map_id)
        for k, trigger in enumerate(info['objects'][5]):
            if trigger[3] != -1:
                target = w.load_map(trigger[4])
                checker(0 <= trigger[3] < len(target['objects'][5]),
                        'map %d trigger %d: entrance %d not in map %d' % (map_id, k, trigger[3], trigger[4]))
                if 0 <= trigger[3] < len(target['objects'][5]):
                    starts[trigger[4]].add(arrival_tile(target['objects'][5][trigger[3]]))
            else:
                # back form: returns to prevMap at the trigger used to leave it
                checker(edges.get(map_id, set()) == {trigger[4]},
                        'map %d trigger %d: "-1" exit, but the map is '
                        'entered from %s' % (map_id, k, sorted(edges.get(map_id, set()))))
                for j, u in enumerate(w.load_map(trigger[4])['objects'][5]):
                    if u[4] == map_id:
                        starts[trigger[4]].add(arrival_tile(u))
    for map_id in sorted(reach):
        info = w.load_map(map_id)
        width, height = info['width'], info['height']
        slots, npcs, items, traps, hotspots, triggers = info['objects']
        names, dialogs = info['names'], info['dialogs']
        where = 'map %d' % map_id
        checker((width, height) == map_size(map_id), where + ': size')
        checker(map_group(map_id) == info['group'], where + ': group')
        checker(len(w.coords[map_id]) == 6, where + ': no minimap box')
        checker(any(map_id in a for a in w.areas), where + ': in no minimap area')
        for d in w.coords[map_id][2:]:
            checker(d == -1 or (0 <= d < MAP_COUNT and len(w.coords[d]) >= 2),
                    where + ': minimap link %d' % d)
        # object rows
        checker(names == [n['label'] for n in MAPS[map_id]['npcs']], where + ': names read back differ')
        checker(dialogs == list(MAPS[map_id].get('dialogs', {}).values()),
                where + ': dialog lines read back differ')
        checker(len(slots) == len(npcs) and all((s & 0xc0) == 0 and (s & 0x3f) < len(npcs) for s in slots),
                where + ': actor slots')
        for kind_name, table in (('npc', npcs), ('item', items), ('trap', traps)):
            for k, row in enumerate(table):
                at = '%s %s %d' % (where, kind_name, k)
                checker(len(row) >= 10, at + ': rows need 10 columns (readTable reads column 9)')
                checker(0 <= row[0] < width and 0 <= row[1] < height, at + ': outside the map')
                checker(0 <= row[2] < 65, at + ': sprite id %d outside labelOffsets' % row[2])
                checker(row[4] in (0, 1, 2, 3), at + ': kind %d' % row[4])
                checker(row[9] in (0, 1), at + ': column 9')
                if kind_name == 'npc':
                    checker(0 <= row[5] <= len(dialogs), at + ': dialog line %d' % row[5])
        checker(hotspots == [], where + ': hotspots')
        # triggers
        trig_cells = set()
        for k, trigger in enumerate(triggers):
            at = '%s trigger %d' % (where, k)
            checker(len(trigger) == 6, at + ': 6 columns')
            checker(trigger[2] in DIRS and trigger[5] in (0, 2), at + ': direction or kind')
            checker(trigger[4] in world, at + ': target map %d not in the world' % trigger[4])
            trig_cells.add((trigger[0], trigger[1]))
            checker(not blocked_at(info, trigger[0], trigger[1]), at + ': on a blocked tile')
            if trigger[5] == 0:
                dx, dy = DIRS[trigger[2]]
                checker(not (0 <= trigger[0] + dx < width and 0 <= trigger[1] + dy < height),
                        at + ': kind 0 not at the edge')
            a = arrival_tile(trigger)
            checker(not blocked_at(info, *a) and a not in {(u[0], u[1]) for u in triggers},
                    at + ': arrival tile %s blocked or a trigger' % (a,))
        # the new game
        for start in (NEW_GAME, MENU_WARP):
            if map_id == start[0]:
                checker(not blocked_at(info, *start[1:]) and start[1:] not in trig_cells,
                        'start tile %s of map %d blocked' % (start[1:], map_id))
                checker(all(trigger[3] != -1 for trigger in triggers),
                        'a start map needs explicit exits (no prevMap yet)')
        if map_id not in BG_COLOR_MAPS:
            checker(len(info['ground']) == width * height,
                    where + ': empty ground cells on a black-background map')
        # monsters
        spawn, types = w.spawns[map_id], w.mob_types[map_id]
        checker(len(spawn) % 2 == 0 and all(0 <= spawn[i] < width and 0 <= spawn[i + 1] < height
                                            for i in range(0, len(spawn), 2)), where + ': spawn tiles')
        if spawn:
            checker(len(types) >= 4 and 1 <= types[0] <= types[1] and types[-1] >= 0
                    and all(i in MONSTER_IDS for i in types[2:-1]), where + ': monster types %s' % types)
        checker(len(w.mob_params) >= 2 and all(len(p) == 4 and p[3] >= 1 for p in w.mob_params), 'mob params')
        # walkable area
        walk = flood(info, starts[map_id])
        checker(starts[map_id] and all(s in walk for s in starts[map_id]),
                where + ': arrival tiles not walkable')
        for k, trigger in enumerate(triggers):
            checker(any((trigger[0] + dx, trigger[1] + dy) in walk for dx, dy in DIRS.values())
                    or (trigger[0], trigger[1]) in walk,
                    '%s trigger %d cannot be reached' % (where, k))
        starts_of[map_id] = starts[map_id]
        check_scripts(checker, w, map_id, info, walk, trig_cells)

    # ---- the licence gate ---------------------------------------------------------------
    gated_maps, blocked_exits = set(), []
    for map_id in sorted(reach):
        gate = MAPS[map_id].get('gate')
        if not gate:
            continue
        info = w.load_map(map_id)
        code = info['scripts'][gate['script']]
        checker(gate['script'] == 10 and map_id == 9, 'ShopMenu unlocks map 9 script 10')
        checker(sb(code, 0) == 6 and (code[3], code[4]) == tuple(gate['tile']), 'the gate waits on its tile')
        checker(5 in [sb(code, p) for p in instruction_starts(code)], 'the gate opens the paid shop')
        walk = flood(info, starts[map_id], avoid={tuple(gate['tile'])})
        behind = [trigger for trigger in info['objects'][5] if (trigger[0], trigger[1]) not in walk]
        checker(behind, 'the gate guards no exit')
        gated_maps |= {trigger[4] for trigger in behind}
        blocked_exits += [(map_id, tuple(trigger)) for trigger in behind]
    # maps reachable without passing the gate
    free, todo = set(), [NEW_GAME[0]]
    while todo:
        x = todo.pop()
        if x in free:
            continue
        free.add(x)
        for trigger in w.load_map(x)['objects'][5]:
            if (x, tuple(trigger)) in blocked_exits:
                continue
            if trigger[3] != -1:
                todo.append(trigger[4])
        for code in w.maps[x]['scripts'] or []:
            for p in instruction_starts(code):
                if sb(code, p) == 41:
                    todo.append(code[p + 2])
    checker(free == world - gated_maps, 'without the gate only %s are reachable' % sorted(free))

    # ---- opcode coverage, without passing the gate ----------------------------------------
    used = set()
    for map_id in free:
        for code in w.maps[map_id]['scripts'] or []:
            for p in instruction_starts(code):
                op = sb(code, p)
                used.add((op, sb(code, p + 2)) if op in OPERAND_OPS else op)
    missing = [x for x in WANTED_OPS if x not in used]
    checker(not missing, 'opcodes not exercised: %s' % missing)

    if checker.errors:
        for e in checker.errors:
            print('CHECK FAILED:', e)
        sys.exit(1)
    total = sum(os.path.getsize(os.path.join(RES, rel)) for rel in manifest())
    print('check passed: %d maps, %d files, %d bytes' % (len(reach), len(manifest()), total))


def instruction_starts(code):
    """Every instruction start reachable from 0 (following choices)."""
    seen, todo = set(), [0]
    while todo:
        p = todo.pop()
        if p in seen or p >= len(code):
            continue
        seen.add(p)
        op, size, targets, _ = disassemble(code, p)
        if op == 8:
            todo.extend(targets)
        elif op == 19 or (op == 41 and code[p + 6] != 0):
            continue
        else:
            todo.append(p + size)
    return sorted(seen)


def check_scripts(checker, w, map_id, info, walk, trig_cells):
    """Every script: layout, operands in range, and where the leader stands at each step."""
    slots, npcs, items, traps, hotspots, triggers = info['objects']
    scripts = info['scripts']
    where = 'map %d' % map_id
    if not checker(scripts is not None and len(scripts) >= 1, where + ': a map the player enters needs at '
                   'least one script entry (a 1-byte blob keeps the previous map\'s scripts running)'):
        return
    width, height = info['width'], info['height']

    def npc_of(s, at):
        ok = checker(1 <= s <= len(slots) and (slots[s - 1] & 0xc0) == 0, at + ': slot %d is no npc' % s)
        return slots[s - 1] & 0x3f if ok else None

    def near(center):
        return {(center[0] + dx, center[1] + dy) for dx, dy in DIRS.values()} & walk

    for si, code in enumerate(scripts):
        at0 = '%s script %d' % (where, si)
        # walk the control flow with the set of tiles the leader may stand on
        todo = [(0, None, {k: (r[0], r[1]) for k, r in enumerate(npcs)})]
        visited = set()
        while todo:
            pos, leader, npc_pos = todo.pop()
            key = (pos, frozenset(leader) if leader is not None else None)
            if key in visited:
                continue
            visited.add(key)
            if pos >= len(code):
                continue
            at = '%s @%d' % (at0, pos)
            try:
                op, size, targets, text = disassemble(code, pos)
            except AssertionError as e:
                checker(False, '%s: %s' % (at, e))
                continue
            if not checker(pos + size <= len(code), at + ': instruction runs past the end'):
                continue
            a = [sb(code, pos + k) for k in range(size)]
            nxt = pos + size
            if text is not None or op == 8:
                for message in ([text] if op != 8 else text):
                    checker(len(message) > 0 and markup_ok(message), at + ': text %r' % message)
            if op == 8:
                for jump in targets:
                    checker(jump in instruction_starts(code) and 0 <= jump < len(code),
                            at + ': jump %d' % jump)
                    todo.append((jump, leader, dict(npc_pos)))
                continue
            if op == 19:
                continue
            if op == 2:
                n = npc_of(a[2], at)
                if n is not None:
                    checker(npcs[n][4] != 0
                            or any(sb(cc, p) == 46 for cc in scripts for p in instruction_starts(cc)),
                            at + ': waits on a hidden npc')
                    checker(npcs[n][5] == 0, at + ': scripted npc %d also has a dialog line' % n)
                    leader = near(npc_pos[n])
                    checker(leader, at + ': nobody can talk to npc %d' % n)
            elif op == 3:
                checker(a[2] * a[3] > 0, at + ': exp')
            elif op in (4, 10, 49):
                mm, ss = a[2], a[3]
                checker(mm in MAPS and w.maps[mm]['scripts'] and ss < len(w.maps[mm]['scripts']) and ss < 8,
                        at + ': script %d of map %d' % (ss, mm))
                if op == 4:
                    checker(mm == map_id,
                            at + ': waits on another map (its unvisited flags read as -1: all done)')
            elif op == 6:
                tile = (a[3], a[4])
                checker(0 <= tile[0] < width and 0 <= tile[1] < height, at + ': tile')
                leader = near(tile) - {tile}
                checker(leader, at + ': nobody can step into %s' % (tile,))
            elif op == 7:
                for k in range(3, size, 2):
                    checker(a[k] in MONSTER_IDS and 1 <= a[k + 1] <= 99,
                            at + ': enemy %d level %d' % (a[k], a[k + 1]))
            elif op == 9:
                checker(a[2] >= 0 and a[2] != 17 and a[3] > 0, at + ': item id %d' % a[2])
            elif op == 11:
                n = npc_of(a[2], at)
                checker(0 <= a[3] < len(info['dialogs']), at + ': dialog line %d' % a[3])
                if n is not None:
                    checker(npcs[n][9] == 1, at + ': npc %d changes but is not kept (column 9)' % n)
            elif op in (14, 25, 54, 61, 64):
                if a[2] != 0:
                    n = npc_of(a[2], at)
                    if op == 61 and n is not None:
                        checker(0 <= a[3] <= 3 and npcs[n][9] == 1, at + ': npc facing')
                    if op == 64 and n is not None:
                        npc_pos[n] = (a[3], a[4])
                        checker(npcs[n][9] == 1, at + ': placed npc not kept')
                else:
                    if op == 25:
                        checker(0 <= a[3] <= 2, at + ': pan speed')
                    if op == 61:
                        checker(0 <= a[3] <= 3, at + ': leader facing')
                    if op == 64:
                        tile = (a[3], a[4])
                        checker(tile in walk, at + ': leader placed on %s' % (tile,))
                        leader = {tile}
                if op == 25:
                    checker(width >= SCREEN_TILES[0] and height >= SCREEN_TILES[1],
                            at + ': a pan on a map smaller than the screen never ends')
            elif op == 16:
                checker(0 <= a[2] <= 4, at + ': shop tab')
            elif op == 22:
                n = npc_of(a[2], at)
                checker(0 <= a[3] < width and 0 <= a[4] < height and 0 <= a[7] <= 2, at + ': npc walk')
                if n is not None:
                    checker(npcs[n][9] == 1, at + ': walking npc not kept')
                    npc_pos[n] = (a[3], a[4])
            elif op == 23:
                n = npc_of(a[3], at)
                if n is not None:
                    tile = (a[4], a[5])
                    checker(leader == {npc_pos[n]}, at + ': the leader must stand on the carrying npc '
                            '(is %s, npc at %s)' % (leader, npc_pos[n]))
                    checker(npc_pos[n][0] == tile[0] or npc_pos[n][1] == tile[1],
                            at + ': carry in a straight line')
                    checker(0 <= tile[0] < width and 0 <= tile[1] < height, at + ': carry target')
                    npc_pos[n] = tile
                    leader = {tile}
            elif op in (27, 43, 58):
                checker(a[2] in ROLES, at + ': role')
            elif op == 29:
                checker(a[2] in (0, 1) and a[3] in (0, 1), at + ': narration mode')
            elif op == 31:
                checker(0 <= a[2] <= 5, at + ': transition kind')
            elif op == 33:
                n = npc_of(a[2], at)
                checker(a[4] in (0, 1, 2, 3), at + ': kind')
                if n is not None:
                    checker(npcs[n][9] == 1, at + ': changed npc not kept')
            elif op == 36:
                checker(a[2] * a[3] != 0, at + ': money 0 stalls')
            elif op == 37:
                x1, y1, x2, y2 = a[2:6]
                rect = {(x, y) for x in range(x1, x2 + 1) for y in range(y1, y2 + 1)}
                leader = rect & walk
                checker(leader, at + ': rectangle unreachable')
                # entering while moving up or left stops 5 px into the tile (misaligned)
                outside = flood(info, starts_of[map_id], avoid=rect)
                for (x, y) in leader:
                    for dx, dy in ((0, 1), (1, 0)):
                        o = (x + dx, y + dy)
                        checker(o in rect or o not in outside, at + ': entered from %s moving up/left' % (o,))
            elif op == 38:
                tile = (a[2], a[3])
                if checker(leader, at + ': auto-walk from an unknown tile'):
                    for s in leader:
                        checker(s[0] == tile[0] or s[1] == tile[1],
                                at + ': walk from %s to %s is not straight' % (s, tile))
                        path = line_tiles(s, tile)
                        for p in path[1:]:
                            checker(not blocked_at(info, *p) and p not in trig_cells,
                                    at + ': walk from %s crosses %s' % (s, p))
                leader = {tile}
            elif op == 39:
                checker(a[2] in (0, 1) and a[3] in ROLES and a[4] in (0, 1), at + ': party change')
            elif op == 41:
                mm, x, y, d = a[2:6]
                target = w.load_map(mm) if mm in MAPS else None
                checker(target is not None and not blocked_at(target, x, y) and 0 <= d <= 3, at + ': warp')
                if target is not None:
                    checker(all(trigger[3] != -1 for trigger in target['objects'][5]),
                            at + ': warp into a map with a '
                            '"-1" exit (warps do not set prevMap)')
                if a[6] != 0:
                    continue
            elif op == 46:
                checker(1 <= a[2] <= len(npcs) and npcs[a[2] - 1][9] == 1, at + ': shown npc')
            elif op == 48:
                checker(a[2] % TILE == 0 and a[3] % TILE == 0 and 0 <= a[2] <= 127 and 0 <= a[3] <= 127
                        and a[4] in DIRS, at + ': exact position')
                tile = (a[2] // TILE, a[3] // TILE)
                checker(tile in walk, at + ': position %s unreachable' % (tile,))
                dx, dy = DIRS[a[4]]
                checker((tile[0] - dx, tile[1] - dy) in walk,
                        at + ': cannot walk onto %s facing %d' % (tile, a[4]))
                leader = {tile}
            elif op == 52:
                checker(0 <= a[2] <= 3, at + ': letterbox')
            elif op == 60:
                npc_of(a[2], at)
            elif op == 63:
                checker(a[2] in (0, 1, 2), at + ': crane')
            elif op == 66:
                checker(a[2] in (0, 1), at + ': save operand')
            elif op == 67:
                checker(0 <= a[2] <= 27, at + ': main quest (MissionScene.storyTexts)')
            elif op == 68:
                checker(a[2] >= 0, at + ': wait')
            elif op == 70:
                checker(0 <= a[2] < 20 and a[3] > 0, at + ': side quest (MissionScene.taskTexts)')
            elif op == 72:
                checker(a[2] in ROLES and 1 <= a[4] <= 9, at + ': join')
            todo.append((nxt, leader, npc_pos))


def markup_ok(text):
    """MessageBox colour markup: '<' + colour digit 0-7 opens a run, '>' closes it; no nesting."""
    inside, k = False, 0
    while k < len(text):
        if text[k] == '<':
            if inside or k + 1 >= len(text) or text[k + 1] not in '01234567':
                return False
            inside, k = True, k + 2
            continue
        if text[k] == '>':
            if not inside:
                return False
            inside = False
        k += 1
    return not inside


def line_tiles(s, end):
    out = [s]
    x, y = s
    while (x, y) != end:
        x += (end[0] > x) - (end[0] < x)
        y += (end[1] > y) - (end[1] < y)
        out.append((x, y))
    return out


def manifest():
    with open(MANIFEST) as f:
        return [line.strip() for line in f if line.strip()]


OP_NAMES = {-1: 'effect', 2: 'wait_talk', 3: 'exp', 4: 'wait_done', 5: 'paid_gate', 6: 'wait_step',
            7: 'battle', 8: 'choice', 9: 'item', 10: 'mark_done', 11: 'set_line', 14: 'say', 16: 'shop',
            19: 'restart', 22: 'npc_walk', 23: 'carry', 25: 'pan', 27: 'need_leader', 29: 'narrate/popup',
            31: 'transition', 33: 'actor', 36: 'money', 37: 'wait_area', 38: 'walk_to', 39: 'party',
            41: 'warp', 43: 'portrait', 46: 'show_npc', 47: 'reset_skills', 48: 'wait_at', 52: 'letterbox',
            53: 'party_shown', 54: 'emote', 57: 'to_title', 58: 'upgrade_treasure', 60: 'npc_emote', 61: 'face',
            62: 'cg', 63: 'crane', 64: 'place', 66: 'save/rest', 67: 'main_quest', 68: 'wait',
            70: 'side_quest', 72: 'join', 73: 'monsters_shown'}


def dump():
    """Prints the world as read back from the files: layout, npcs, exits, scripts."""
    w = World()
    for map_id in WORLD_MAPS:
        info = w.load_map(map_id)
        slots, npcs, items, traps, hotspots, triggers = info['objects']
        print('=== map %d  %dx%d  group %d' % (map_id, info['width'], info['height'], info['group']))
        marks = {}
        for k, r in enumerate(npcs):
            marks[(r[0], r[1])] = chr(ord('0') + k) if k < 10 else chr(ord('a') + k - 10)
        for k, trigger in enumerate(triggers):
            marks[(trigger[0], trigger[1])] = '>'
        for y in range(info['height']):
            line = ''
            for x in range(info['width']):
                if (x, y) in marks:
                    line += marks[(x, y)]
                elif (x, y) in info['flags']:
                    line += '#'
                else:
                    line += '.'
            print('   ' + line)
        for k, r in enumerate(npcs):
            print('   npc %d %s: %s' % (k, info['names'][k], r))
        for k, r in enumerate(items):
            print('   item %d: %s' % (k, r))
        for k, r in enumerate(traps):
            print('   trap %d: %s' % (k, r))
        for k, trigger in enumerate(triggers):
            print('   exit %d: %s -> map %d entrance %s, kind %d'
                  % (k, trigger[:3], trigger[4], trigger[3], trigger[5]))
        for k, line in enumerate(info['dialogs']):
            print('   line %d: %s' % (k, line))
        for si, code in enumerate(info['scripts']):
            print('   script %d (%d bytes)' % (si, len(code)))
            for p in instruction_starts(code):
                op, size, targets, text = disassemble(code, p)
                args = [sb(code, p + k) for k in range(2, size)] if text is None and op != 8 else []
                extra = (' %s' % text) if text and op != 8 else ''
                if op == 8:
                    extra = ' ' + ' | '.join('%s -> @%d' % (option, g) for option, g in zip(text, targets))
                elif op in (14, 43, 62, 29):
                    args = [sb(code, p + k) for k in range(2, {14: 3, 43: 3, 62: 3, 29: 5}[op])]
                print('     @%-4d %-16s %s%s' % (p, OP_NAMES.get(op, op), args, extra))


def main():
    if '--dump' in sys.argv[1:]:
        dump()
        return
    if '--check' not in sys.argv[1:]:
        files = generate()
        print('wrote %d files into %s' % (len(files), RES))
    check()


if __name__ == '__main__':
    main()
