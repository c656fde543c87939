#!/usr/bin/env python3
"""Writes src/main/resources/map.bin and world.bin: the levels, flat-coloured placeholder art,
the actors' sprite sheets and the level actors, in the layouts that TileMap, TileSet, SpriteSheet
and World read. Run from the repository root: python3 tools/make_data.py"""
import struct

def u8(*v): return struct.pack('>%db' % len(v), *v)
def i16(*v): return struct.pack('>%dh' % len(v), *v)
def i32(*v): return struct.pack('>%di' % len(v), *v)

def tileset(colours, frames):
    """colours: ARGB ints (index 0 transparent); frames: (w, h, rects) with rects (x0, y0, x1, y1, colour)."""
    sizes, data, offsets = b'', b'', [0]
    for w, h, rects in frames:
        pixels = [0] * (w * h)
        for x0, y0, x1, y1, c in rects:
            for y in range(y0, y1):
                for x in range(x0, x1):
                    pixels[y * w + x] = c
        runs, i = [], 0
        while i < len(pixels):  # run-length: high nibble = run - 1, low nibble = colour
            n = 1
            while n < 16 and i + n < len(pixels) and pixels[i + n] == pixels[i]:
                n += 1
            runs.append(((n - 1) << 4 | pixels[i]) - (256 if n > 8 else 0))
            i += n
        data += u8(*runs)
        offsets.append(len(data))
        sizes += i16(w, h)
    return (u8(len(frames), 4, 1) + i16(len(colours)) + struct.pack('>%dI' % len(colours), *colours) + i16(len(frames)) + sizes
            + i32(*offsets) + data)

def tile_group(tiles, pairs, params):
    body = u8(1) + tiles + u8(len(pairs)) + u8(*[v for p in pairs for v in p])
    body += u8(len(params) - (256 if len(params) > 127 else 0)) + u8(*[v for p in params for v in p])
    return u8(1) + i32(0, len(body)) + body

SKY, GROUND, DARK, GRASS, RED, WATER, EXIT = 0xff9fd7ff, 0xff8a5a2b, 0xff5a3a1b, 0xff2fb52f, 0xffe02020, 0xff2050d0, 0xff80e0e0
# layer 0: sky, ground, water, exit, the three tiles of a slope rising to the right
def slope(k): return [(0, 0, 16, 16, 1)] + [(x, 16 - (16 * k + x + 1) // 3, x + 1, 16, 2) for x in range(16)]
LAYER0 = tileset([0, SKY, GROUND, DARK, WATER, EXIT], [
    (16, 16, [(0, 0, 16, 16, 1)]), (16, 16, [(0, 0, 16, 16, 2), (0, 15, 16, 16, 3), (15, 0, 16, 16, 3)]),
    (16, 16, [(0, 0, 16, 16, 4)]), (16, 16, [(0, 0, 16, 16, 5)]),
    (16, 16, slope(0)), (16, 16, slope(1)), (16, 16, slope(2))])
# layer 1 (drawn over layer 0): spikes, grass
LAYER1 = tileset([0, RED, GRASS], [
    (16, 16, [(x, 16 - 2 * min(x % 8, 7 - x % 8) - 4, x + 1, 16, 1) for x in range(16)]),
    (16, 16, [(0, 0, 16, 3, 2)])])

# terrain character: (raw code in map.bin, layer 0 tile); the down slope is the up slope mirrored
TERRAIN = {'.': (0, 0), '#': (1, 1), '^': (10, 0), '~': (11, 2), '=': (12, 3),
           'a': (5, 4), 'b': (6, 5), 'c': (7, 6), 'd': (4, 7), 'e': (3, 8), 'f': (2, 9)}

LEVEL0 = """
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#......................................................................#
#....................................................########..........#
#.....................................................~~~~~~=..........#
#.....................................................~~~~~~=..........#
#............###......................................~~~~~~=..........#
#............###....................................=.~~~~~~=..........#
#............###..abc###def.........................=.~~~~~~=..........#
###########################^^####............###########################
#############################................###########################
#############################................###########################
#############################................###########################
########################################################################
########################################################################
"""
LEVEL1 = """
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#............................#
#.................####.......#
#.................####.......#
#.................####.......#
#.......abc###def.####.......#
######################^^^#####
##############################
##############################
##############################
"""

def level(text):
    rows = text.split()
    w, h = len(rows[0]), len(rows)
    layer0 = [TERRAIN[c][1] for r in rows for c in r]
    layer1 = [0 if c == '^' else 1 if c == '#' and y > 0 and rows[y - 1][x] in '.^' else -1
              for y, r in enumerate(rows) for x, c in enumerate(r)]
    terrain = [TERRAIN[c][0] for r in rows for c in r]
    return u8(w, h, 16, 16, 0, 0) + u8(*layer0) + u8(*layer1) + u8(*terrain)

levels = [level(LEVEL0), level(LEVEL1)]
offsets = [0]
for b in levels:
    offsets.append(offsets[-1] + len(b))
map_bin = u8(len(levels)) + i32(*offsets) + u8(len(levels)) + i32(*offsets) + b''.join(levels)
map_bin += tile_group(LAYER0, [(0, f) for f in range(7)],
                      [(0, 0), (1, 0), (2, 0), (3, 0), (4, 0), (5, 0), (6, 0), (6, 1), (5, 1), (4, 1)])
map_bin += tile_group(LAYER1, [(0, 0), (0, 1)], [(0, 0), (1, 0)])

# sprite sheets: tiles, body box and blow box, actions {id: (speed x, speed y, flags, frames)};
# speeds in 1/16 pixel, flags 1 loops, 2 airborne; frame (tile, duration, damage, push, interval, reaction)
def sheet(colours, frames, boxes, actions, count):
    out = tileset(colours, frames) + u8(*boxes) + u8(count)
    for a in range(count):
        sx, sy, flags, fr = actions.get(a, actions[0])
        out += u8(sx, sy, flags, len(fr)) + b''.join(u8(*(f + (0,) * (6 - len(f)))) for f in fr)
    return out

def figure(body, extra=()):  # 24x32 hero: body colour 2, head 3, eye 1 on the facing side
    return (24, 32, [(6, 8, 18, 32, body), (7, 0, 17, 8, 3), (14, 3, 16, 5, 1)] + list(extra))
BLUE, SKIN, BLACK, YELLOW = 0xff2040c0, 0xffffc890, 0xff000000, 0xffffe000
HERO_FRAMES = [figure(2), figure(2, [(6, 24, 12, 32, 0)]), (24, 32, [(6, 16, 18, 32, 2), (7, 8, 17, 16, 3), (14, 11, 16, 13, 1)]),
               figure(2, [(4, 0, 6, 12, 3), (18, 0, 20, 12, 3)]), figure(2, [(18, 12, 24, 16, 5)]), figure(4),
               (24, 32, [(0, 24, 20, 32, 4), (20, 22, 24, 32, 3)]), (24, 32, [(0, 18, 18, 28, 2), (18, 16, 24, 26, 3)])]
def blow(damage, reaction):
    return [(3, 2), (4, 3, damage, 2, 3, reaction), (0, 3)]
HERO = sheet([0, BLACK, BLUE, SKIN, RED, YELLOW], HERO_FRAMES, (-8, -30, 8, 0, 4, -24, 26, -10), {
    0: (0, 0, 1, [(0, 8)]), 1: (32, 0, 1, [(1, 4), (0, 4)]), 2: (0, 0, 0, [(2, 3)]),
    3: (32, -112, 2, [(3, 60)]), 4: (32, 0, 2, [(3, 60)]), 6: (64, 0, 1, [(2, 8)]),
    8: (0, 0, 0, [(3, 6)]), 9: (0, 0, 0, [(2, 4)]), 10: (0, -64, 0, [(2, 6)]), 11: (0, 0, 2, [(3, 60)]),
    12: (0, 0, 0, [(5, 6)]), 15: (0, 0, 0, [(5, 6), (6, 20)]),
    17: (0, 0, 0, blow(5, 1)), 18: (0, 0, 0, blow(5, 1)), 20: (0, 0, 0, blow(5, 3)), 21: (0, 0, 0, blow(10, 3)),
    27: (0, 0, 0, blow(5, 0)), 28: (0, 0, 0, blow(5, 1)), 29: (0, 0, 0, blow(5, 2)), 31: (0, 0, 0, blow(10, 3)),
    22: (0, 0, 0, [(3, 4)]), 23: (0, 0, 1, [(3, 2)]), 24: (0, 0, 1, [(3, 2)]), 25: (0, 0, 1, [(3, 2)]),
    26: (0, 0, 0, [(4, 6)]), 52: (0, 0, 1, [(7, 6)]), 53: (0, 0, 0, [(7, 4)]), 54: (32, 0, 0, [(7, 8)]),
    55: (32, 0, 0, [(2, 6)])}, 56)
def enemy(colour):
    frames = [(20, 28, [(2, 4, 18, 28, c), (4, 8, 8, 11, 1)]) for c in (2, 3, 4)]
    return sheet([0, RED, colour, 0xffa0ffa0, 0xffffffff], frames, (-8, -28, 8, 0, 0, 0, 0, 0),
                 {0: (0, 0, 1, [(0, 8)]), 1: (0, 0, 0, [(1, 6)]), 2: (0, 0, 0, [(2, 10)]),
                  7: (0, 0, 0, [(1, 6)]), 8: (0, 0, 0, [(1, 6)]), 9: (0, 0, 0, [(2, 10)])}, 10)
SHEETS = [HERO, enemy(0xff209020), enemy(0xff9020b0),
          sheet([0, YELLOW], [(12, 12, [(0, 5, 12, 7, 1), (5, 0, 7, 12, 1)])], (-6, -12, 6, 0) + (0,) * 4,
                {0: (0, 0, 0, [(0, 3)])}, 3),                                        # hit effect
          sheet([0, 0xff606060], [(12, 10, [(0, 0, 12, 10, 1), (3, 3, 9, 7, 0)])], (-16, -10, 16, 0) + (0,) * 4,
                {0: (0, 0, 1, [(0, 8)]), 1: (0, 0, 0, [(0, 6)])}, 4),                  # rope anchor
          sheet([0, GROUND, DARK], [(32, 24, [(0, 0, 32, 24, 2), (2, 2, 30, 22, 1)])], (-16, -24, 16, 0) + (0,) * 4,
                {0: (0, 0, 1, [(0, 8)])}, 1),                                        # crate to climb on
          sheet([0, 0xffffffff, DARK], [(12, 20, [(5, 8, 7, 20, 2), (0, 0, 12, 8, 1)])], (-12, -16, 12, 0) + (0,) * 4,
                {0: (0, 0, 1, [(0, 8)])}, 1)]                                        # sign of a spot
# class -> sheet: 0 hero, 31 28 11 enemies, 34 enemy, 12 hit effect, 8 rope anchor, 10 crate, 2 spot sign
CLASSES = {0: 0, 31: 1, 28: 1, 11: 1, 34: 2, 12: 3, 8: 4, 10: 5, 2: 6}
animation = [CLASSES.get(c, -1) for c in range(35)]
flags = [1 if c in (31, 28, 11, 34) else 0 for c in range(35)]
# actors: class, hero sub-state offered, flags (1 faces left), hit points, parameters 0-2, first action, x, y
ACTORS = [
    [(0, 0, 0, 50, 0, 0, 0, 0, 40, 320), (31, 0, 1, 30, 0, 0, 0, 0, 120, 320), (34, 0, 1, 40, 0, 0, 0, 0, 184, 320),
     (8, 18, 0, 0, 4, 0, 0, 0, 536, 291), (8, 18, 0, 0, -1, 0, 0, 0, 640, 291), (10, 21, 0, 0, 0, 0, 0, 0, 800, 320),
     (2, 24, 0, 0, 0, 0, 0, 0, 856, 320), (2, 7, 0, 0, 0, 0, 0, 0, 1016, 320)],
    [(0, 0, 0, 50, 0, 0, 0, 0, 40, 288), (28, 0, 1, 30, 0, 0, 0, 0, 88, 288), (11, 0, 1, 30, 0, 0, 0, 0, 400, 288)]]
world_bin = u8(35) + u8(*animation) + u8(*flags) + u8(len(SHEETS)) + b''.join(SHEETS) + u8(len(ACTORS))
for actors in ACTORS:
    world_bin += u8(len(actors)) + b''.join(i16(*a) for a in actors)

for name, data in (('map.bin', map_bin), ('world.bin', world_bin)):
    with open('src/main/resources/' + name, 'wb') as f:
        f.write(data)
