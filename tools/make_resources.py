#!/usr/bin/env python3
"""Writes the game's data files and placeholder art and sound into src/main/resources.

Run from the project root: python3 tools/make_resources.py
The levels below are the source of the level*.lvl and level*.spn files. Every picture is a
blank placeholder of one plain colour and every .mid file a silent placeholder.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def short_table(rows):
    """The format of GameUtil.loadShortTable: a row count, then each row with its length."""
    return shorts([len(rows)]) + b''.join(shorts([len(r)] + list(r)) for r in rows)


def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def frame_set(name, rgb, frames):
    """name.dat as GameUtil.loadFrameSet reads it (frames are dx, dy, sx, sy, w, h) and name.png."""
    image = name + '.png'
    data = shorts([len(image)]) + b''.join(struct.pack('>H', ord(c)) for c in image)
    data += shorts([len(frames)]) + b''.join(shorts(f) for f in frames)
    write(name + '.dat', data)
    png(image, max(f[2] + f[4] for f in frames), max(f[3] + f[5] for f in frames), rgb)


def row_of(w, h, count):
    return [(0, 0, i * w, 0, w, h) for i in range(count)]


def silent_midi(name):
    # One track: tempo, then the end of the track one beat later
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    write(name + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk'
          + struct.pack('>I', len(track)) + track)


# Sprite types (GameCanvas.levelData, columns as Sprite2 names them):
# sheet, animation, width, height, period, health, speed, jump, collidable, role
TYPES = [
    (0, 0, 12, 14, 0, 3, 60, 260, 1, 0),     # 0 player on foot
    (1, 1, 16, 10, 0, 3, 90, 0, 1, 0),       # 1 player's ship
    (2, 2, 12, 14, 900, 1, 20, 0, 1, 1),     # 2 shooter
    (2, 2, 12, 12, 300, 1, 25, 0, 0, 1),     # 3 flyer
    (2, 2, 12, 14, 400, 2, 30, 0, 1, 1),     # 4 walker
    (3, 4, 10, 10, 0, 1, 0, 0, 0, 2),        # 5 health pack
    (4, 5, 16, 16, 0, 1, 0, 0, 0, 3),        # 6 exit marker
    (4, 5, 16, 48, 0, 1, 0, 0, 0, 4),        # 7 cutscene marker, not drawn
    (5, 6, 6, 4, 0, 1, 200, 0, 0, 5),        # 8 player's shot
    (5, 6, 6, 4, 0, 1, 110, 0, 0, 6),        # 9 enemy shot
    (2, 2, 12, 14, 400, 2, 30, 0, 1, 1),     # 10 unused
    (2, 2, 12, 14, 400, 2, 30, 0, 1, 1),     # 11 unused
    (2, 2, 14, 10, 1200, 1, 25, 0, 0, 1),    # 12 flying shooter
    (2, 2, 14, 10, 300, 1, 30, 0, 0, 1),     # 13 flying bobber
    (2, 2, 12, 12, 1500, 3, 0, 0, 1, 1),     # 14 turret
    (2, 3, 12, 16, 250, 99, 0, 0, 0, 1),     # 15 force field, fires on frame 20
]

# Animations (GameUtil.loadAnimations): frames, looping, speed
ANIMATIONS = [
    ([0, 1], 1, 300),                        # 0 player
    ([0, 1], 1, 150),                        # 1 ship
    ([0, 1, 2, 3], 1, 250),                  # 2 enemies
    (list(range(16, 24)), 1, 250),           # 3 force field
    ([0], 0, 1000),                          # 4 health pack
    ([0, 1], 1, 400),                        # 5 exit
    ([0], 0, 1000),                          # 6 shots
]

# Map legend: tile values (64 force values: 1-16 push left, 17-32 right, 33-48 up, 49-64 down;
# above 64 solid) and sprites (type; the player is the ship on ship levels)
TILES = {'.': 0, '#': 100, '<': 1, '>': 17, '^': 33, 'v': 49}
SPRITES = {'P': 0, 's': 2, 'f': 3, 'w': 4, 'h': 5, 'E': 6, '!': 7, 'S': 12, 'F': 13, 't': 14, 'z': 15}

FOOT = [
    # level1: training
    """
########################################
#......................................#
#......................................#
#......................................#
#......................................#
#......................................#
#......................................#
#..............^.......................#
#..............^.......................#
#......h.......^.......###.............#
#..............^.......................#
#..............^.......................#
#.P...w........^...>>>>.......s.....E..#
##########..####################..######
##########..####################..######
""",
    # level2
    """
############################################
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#.................f..............^.........#
#................................^.........#
#.......h..............####......^...h.....#
#................................^.........#
#................................^.........#
#.P......w........s.....<<<<.....^...w...E.#
#########...#######################..#######
#########...#######################..#######
""",
    # level5
    """
############################################
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#..............^.......f...................#
#..............^...........................#
#......h.......^.......................h...#
#..............^..............#####........#
#..............^...........................#
#.P..t.........^.....z.....w.......s.....E.#
#######...################################.#
#######...##################################
""",
    # level8
    """
############################################
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#..........................................#
#.................^...........f............#
#.................^........................#
#......h..........^...................h....#
#.................^...........!............#
#.................^........................#
#.P.....w.........^.....s.....>>>>...w...E.#
###########..###############################
###########..###############################
""",
    # level2_b: bonus
    """
##############################
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#........^...................#
#........^...................#
#........^.....h..h..h.......#
#........^...................#
#........^...................#
#.P..h...^....>>>>>>.....h.E.#
##############################
""",
]

SHIP_A = """
############################################################
#..........................................................#
#..........................................................#
#.................F.........................F..............#
#..............................#...........................#
#..............................#...........................#
#.P..............#.............#.............#.........E...#
#................#.............#.............#.............#
#................#...........................#.............#
#..........................................................#
#.............................F............................#
#..........................................................#
############################################################
"""

SHIP_B = """
##################################################
#................................................#
#.....F.............#.................F..........#
#...................#............................#
#...................#...........######...........#
#.P.......######................................E#
#................................................#
#.........................#..........F...........#
#......F..................#......................#
#.........................#......................#
##################################################
"""

# Spawn tables (SpawnPoint.loadSpawnTable; see Level.spawnWaves): a group count, then per
# group its index, its size and six fields a point: x, y, next, previous, delay, type
SHIP_WAVES = """1;
0;3;
-7,6,1,-1,2500,12;
-3,4,2,0,4000,12;
-4,3,0,1,4000,14;
"""
FOOT_SPAWNS = """0;
"""

LEVELS = {
    'level1': (FOOT[0], False), 'level2': (FOOT[1], False), 'level5': (FOOT[2], False),
    'level8': (FOOT[3], False), 'level2_b': (FOOT[4], False),
    'level3': (SHIP_A, True), 'level4': (SHIP_B, True), 'level6': (SHIP_A, True), 'level7': (SHIP_B, True),
}


def level(name, text, ship):
    rows = text.strip('\n').split('\n')
    sprites, tiles = [], []
    for r, line in enumerate(rows):
        tile_row = []
        for c, ch in enumerate(line):
            if ch in SPRITES:
                kind = SPRITES[ch]
                if ch == 'P':
                    # the player is sprite 0 (Level.playerIndex)
                    sprites.insert(0, (1 if ship else 0, c, r, 2))
                else:
                    sprites.append((kind, c, r, 2))
                tile_row.append(0)
            else:
                tile_row.append(TILES[ch])
        tiles.append(tile_row)
    # tile size, pull of empty tiles, force values, friction, sprite count, ship level
    head = (16, 16, 0 if ship else 1, 64, 1, len(sprites), 1 if ship else 0)
    write(name + '.lvl', short_table([head] + sprites + tiles))
    write(name + '.spn', (SHIP_WAVES if ship else FOOT_SPAWNS).encode())


def main():
    write('leveldata', short_table(TYPES))
    write('sprites.anm', shorts([len(ANIMATIONS)]) + b''.join(
        shorts([len(f), loop, speed] + f) for f, loop, speed in ANIMATIONS))
    for name, (text, ship) in LEVELS.items():
        level(name, text, ship)

    frame_set('player', (240, 120, 200), row_of(12, 14, 2))
    frame_set('ship', (120, 200, 240), row_of(16, 10, 2))
    frame_set('enemy', (220, 60, 60), row_of(14, 14, 24))
    frame_set('item', (80, 220, 80), row_of(10, 10, 1))
    frame_set('exit', (250, 230, 60), row_of(16, 16, 2))
    frame_set('shot', (255, 255, 255), row_of(6, 4, 1))
    frame_set('tiles', (130, 130, 150), row_of(16, 16, 1))
    frame_set('fields', (60, 90, 200), row_of(16, 16, 4))
    # menu tiles: 0 list header, 1 cursor highlight, 2 row tile
    frame_set('shell_epsel_tiles', (116, 154, 207), [(0, 0, 0, 0, 120, 8), (0, 0, 120, 0, 16, 16),
                                                     (0, 0, 136, 0, 16, 16)])
    for name, rgb in (('shell_menu_back', (40, 30, 70)), ('shell_epsel_back', (30, 50, 70)),
                      ('splash', (10, 10, 40)), ('logo', (255, 255, 255)), ('story_back', (20, 40, 40))):
        png(name + '.png', 240, 240, rgb)

    for name in ('gflogo', 'intro_betty', 'enemy_explode', 'enemy_shoot', 'item_pickup', 'watch_alarm',
                 'ship_accel', 'amb_forcefield', 'amb_jumper', 'betty_punch', 'betty_miss', 'watch_ray'):
        silent_midi(name)


main()
