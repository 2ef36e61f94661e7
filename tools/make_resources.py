#!/usr/bin/env python3
"""Generates the data files of the game into src/main/resources.

Plain formats only (see GameCore.java loaders):
  jar root : FullBuildResourcesHeader.bin, res0.bin.., text.bin, sfont.bin, font.png,
             loadingScreen.png, sound files named in platform.bin
  pack     : platform.bin, numbers.png, missionScreen.png, menuScreen.png,
             universalLogo.png, infusioLogo.png, dmLogo.png, hud.png
             + the levels levRes0.bin..levRes22.bin, levRes14b.bin, their map, tiles, sprite
             set, frames and scripts, and every file found in the extra directories

usage: make_resources.py [--out DIR] [--chunk N] [--extra DIR]...
"""
import os
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
EXTRA = []
CHUNK_ARG = 0x7FFF
args = sys.argv[1:]
while args:
    a = args.pop(0)
    if a == '--out':
        OUT = args.pop(0)
    elif a == '--chunk':
        CHUNK_ARG = int(args.pop(0))
    elif a == '--extra':
        EXTRA.append(args.pop(0))
    else:
        sys.exit('unknown argument ' + a)


# ---------------------------------------------------------------- PNG ----
class Canvas:
    def __init__(self, w, h, rgba=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [list(rgba) for _ in range(w * h)]

    def set(self, x, y, rgba):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = list(rgba)

    def fill(self, x, y, w, h, rgba):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.set(i, j, rgba)

    def frame(self, x, y, w, h, rgba, t=1):
        self.fill(x, y, w, t, rgba)
        self.fill(x, y + h - t, w, t, rgba)
        self.fill(x, y, t, h, rgba)
        self.fill(x + w - t, y, t, h, rgba)

    def png(self):
        opaque = all(p[3] == 255 for p in self.px)
        raw = bytearray()
        for y in range(self.h):
            raw.append(0)
            for x in range(self.w):
                p = self.px[y * self.w + x]
                raw.extend(p[:3] if opaque else p)

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        ihdr = struct.pack('>IIBBBBB', self.w, self.h, 8, 2 if opaque else 6, 0, 0, 0)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
                + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


# ------------------------------------------------------- 5x7 glyphs ----
GLYPHS = {
    '!': "..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..",
    '"': ".#.#. .#.#. ..... ..... ..... ..... .....",
    '#': ".#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
    '$': "..#.. .#### #.#.. .###. ..#.# ####. ..#..",
    '%': "##... ##..# ...#. ..#.. .#... #..## ...##",
    '&': ".##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
    "'": "..#.. ..#.. ..... ..... ..... ..... .....",
    '(': "...#. ..#.. .#... .#... .#... ..#.. ...#.",
    ')': ".#... ..#.. ...#. ...#. ...#. ..#.. .#...",
    '*': "..... ..#.. #.#.# .###. #.#.# ..#.. .....",
    '+': "..... ..#.. ..#.. ##### ..#.. ..#.. .....",
    ',': "..... ..... ..... ..... .##.. ..#.. .#...",
    '-': "..... ..... ..... ##### ..... ..... .....",
    '.': "..... ..... ..... ..... ..... .##.. .##..",
    '/': "..... ....# ...#. ..#.. .#... #.... .....",
    '0': ".###. #...# #..## #.#.# ##..# #...# .###.",
    '1': "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
    '2': ".###. #...# ....# ...#. ..#.. .#... #####",
    '3': "##### ...#. ..#.. ...#. ....# #...# .###.",
    '4': "...#. ..##. .#.#. #..#. ##### ...#. ...#.",
    '5': "##### #.... ####. ....# ....# #...# .###.",
    '6': "..##. .#... #.... ####. #...# #...# .###.",
    '7': "##### ....# ...#. ..#.. .#... .#... .#...",
    '8': ".###. #...# #...# .###. #...# #...# .###.",
    '9': ".###. #...# #...# .#### ....# ...#. .##..",
    ':': "..... .##.. .##.. ..... .##.. .##.. .....",
    ';': "..... .##.. .##.. ..... .##.. ..#.. .#...",
    '<': "...#. ..#.. .#... #.... .#... ..#.. ...#.",
    '=': "..... ..... ##### ..... ##### ..... .....",
    '>': ".#... ..#.. ...#. ....# ...#. ..#.. .#...",
    '?': ".###. #...# ....# ...#. ..#.. ..... ..#..",
    '@': ".###. #...# ....# .##.# #.#.# #.#.# .###.",
    'A': ".###. #...# #...# ##### #...# #...# #...#",
    'B': "####. #...# #...# ####. #...# #...# ####.",
    'C': ".###. #...# #.... #.... #.... #...# .###.",
    'D': "###.. #..#. #...# #...# #...# #..#. ###..",
    'E': "##### #.... #.... ####. #.... #.... #####",
    'F': "##### #.... #.... ####. #.... #.... #....",
    'G': ".###. #...# #.... #.### #...# #...# .####",
    'H': "#...# #...# #...# ##### #...# #...# #...#",
    'I': ".###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
    'J': "..### ...#. ...#. ...#. ...#. #..#. .##..",
    'K': "#...# #..#. #.#.. ##... #.#.. #..#. #...#",
    'L': "#.... #.... #.... #.... #.... #.... #####",
    'M': "#...# ##.## #.#.# #.#.# #...# #...# #...#",
    'N': "#...# #...# ##..# #.#.# #..## #...# #...#",
    'O': ".###. #...# #...# #...# #...# #...# .###.",
    'P': "####. #...# #...# ####. #.... #.... #....",
    'Q': ".###. #...# #...# #...# #.#.# #..#. .##.#",
    'R': "####. #...# #...# ####. #.#.. #..#. #...#",
    'S': ".#### #.... #.... .###. ....# ....# ####.",
    'T': "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    'U': "#...# #...# #...# #...# #...# #...# .###.",
    'V': "#...# #...# #...# #...# #...# .#.#. ..#..",
    'W': "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
    'X': "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
    'Y': "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
    'Z': "##### ....# ...#. ..#.. .#... #.... #####",
    '[': ".###. .#... .#... .#... .#... .#... .###.",
    '\\': "..... #.... .#... ..#.. ...#. ....# .....",
    ']': ".###. ...#. ...#. ...#. ...#. ...#. .###.",
    '^': "..#.. .#.#. #...# ..... ..... ..... .....",
    '_': "..... ..... ..... ..... ..... ..... #####",
    '`': ".#... ..#.. ..... ..... ..... ..... .....",
    '{': "...#. ..#.. ..#.. .#... ..#.. ..#.. ...#.",
    '}': ".#... ..#.. ..#.. ...#. ..#.. ..#.. .#...",
    '~': "..... ..... .#... #.#.# ...#. ..... .....",
}
for _c in 'abcdefghijklmnopqrstuvwxyz':
    GLYPHS[_c] = GLYPHS[_c.upper()]

CELL_W = 6          # glyph advance: 5 pixels + 1 spacing
CELL_H = 10         # font lineHeight; text height = lineHeight - 2 = 8
SPACE_W = 4         # advance of ' '
MAX_INDEX = 126     # charCount 127; '|' (124) is left undefined so its advance is 0
PER_ROW = 16
WHITE = (255, 255, 255, 255)
BLACK = (0, 0, 0, 255)


def draw_glyph(cv, ch, x, y, color=WHITE, shadow=BLACK):
    rows = GLYPHS[ch].split()
    for pass_color, d in ((shadow, 1), (color, 0)):
        if pass_color is None:
            continue
        for j, row in enumerate(rows):
            for i, b in enumerate(row):
                if b == '#':
                    cv.set(x + i + d, y + j + d, pass_color)


def draw_text(cv, s, x, y, color=WHITE, shadow=BLACK):
    for ch in s:
        if ch == ' ':
            x += SPACE_W
            continue
        draw_glyph(cv, ch, x, y, color, shadow)
        x += CELL_W


def text_width(s):
    return sum(SPACE_W if ch == ' ' else CELL_W for ch in s)


def font_files():
    atlas = Canvas(PER_ROW * CELL_W, ((MAX_INDEX - 32) // PER_ROW + 1) * CELL_H)
    recs = bytearray()
    for c in range(33, MAX_INDEX + 1):
        ch = chr(c)
        if ch not in GLYPHS:
            continue
        k = c - 32
        ax, ay = (k % PER_ROW) * CELL_W, (k // PER_ROW) * CELL_H
        draw_glyph(atlas, ch, ax, ay + 1)
        recs += bytes([c, ax, ay, CELL_W])
    sfont = b'/font.png\0' + bytes([CELL_H, SPACE_W, MAX_INDEX]) + recs + b'\0'
    return sfont, atlas.png()


# ------------------------------------------------------------- texts ----
MISSIONS = 23           # missions 0..22; 21 and 22 are the bonus missions
NO_BONUS = (0, 7, 12, 13, 18, 21, 22)   # missions that show texts[256] as bonus status


def mission_label(n):
    if n == 0:
        return 'Training'
    if n >= 21:
        return 'Bonus mission %d' % (n - 20)
    return 'Mission %d' % n


def texts():
    t = {
        0: 'LOADING...',
        1: 'ENABLE SOUND?',
        2: 'PRESENTS',
        3: 'PLAY', 4: 'HELP', 5: 'HIGH SCORES', 6: 'OPTIONS', 7: 'ABOUT', 8: 'EXIT',
        9: 'Fly your ship through each mission. Use the joystick or 2, 4, 6, 8 to steer '
           'and 5 to fire. Complete the objective of a mission to unlock the next one.',
        10: 'BSG. Version:',
        11: 'ON', 12: 'OFF', 13: 'SOUND', 14: 'HINTS',
        15: 'BACK',
        16: 'Press 5 to select.',
        17: 'Press 5 to change a setting.',
        18: 'QUIT GAME?',
        19: 'Press 5 to quit the game.',
        20: 'START A NEW GAME?',
        21: 'CONTINUE', 22: 'NEW GAME',
        23: 'Press 5 to start.',
        24: 'Use left and right to choose.',
        25: 'SELECT MISSION',
        26: 'Press 5 to play the mission.',
        27: 'TRAINING', 28: 'MISSION ', 29: 'BONUS MISSION ',
        30: 'MISSION ', 31: 'TRAINING', 32: 'BONUS MISSION ',
        33: 'Text 33',
        34: 'YES', 35: 'NO',
        36: 'RESTART', 37: 'QUIT MISSION',
        38: 'GAME OVER', 39: 'NEW HIGH SCORE!',
        40: 'ENTER YOUR NAME',
        41: 'Use the keys to choose letters.',
        42: 'DELETE', 43: 'OK',
        44: ' LEFT', 45: '(FAILED)',
        46: 'TIME OUT!', 47: 'ALL TARGETS DONE!',
        48: 'SPEED UP!', 49: 'ENERGY UP!', 50: 'EXTRA LIFE!', 51: 'BONUS +3!',
        52: 'WEAPON UP!', 53: 'GAUGE UP!', 54: 'FIRE RATE UP!', 55: 'HIT!',
        57: 'TO GO!', 58: 'TARGETS LEFT', 59: 'TARGET LEFT', 60: 'LEFT', 61: 'LAST ONE',
        105: 'ENERGY HALF!', 106: 'ENERGY LOW!', 115: 'POINT REACHED!',
        196: 'MISSION REPORT',
        197: 'Mission complete.',
        198: 'Bonus mission complete.',
        199: 'Mission 20 complete.',
        200: 'Bonus mission unlocked.',
        201: 'Next mission unlocked.',
        202: '% TARGETS', 203: '% COLLECTED', 204: '% BONUS',
        205: 'All missions complete!',
        206: 'Press 5 to continue.',
        207: 'OBJECTIVE: ', 208: 'BONUS: ',
        232: 'Objective for mission 14, part 2.',
        256: 'NONE', 257: 'NOT DONE', 258: 'DONE',
        259: 'BONUS!', 260: 'GREAT!', 261: 'SUPER!',
        262: 'RESUME',
    }
    for n in range(MISSIONS):
        t[150 + n] = mission_label(n)
        t[173 + n] = 'Briefing for %s.' % mission_label(n).lower()
        t[209 + n] = 'Objective for %s.' % mission_label(n).lower()
        t[233 + n] = 'None.' if n in NO_BONUS else 'Bonus objective for %s.' % mission_label(n).lower()
    count = 263
    out = []
    for i in range(count):
        s = t.get(i, 'Message %d' % i)
        assert '\0' not in s and all(32 <= ord(c) < 127 for c in s), i
        out.append(s)
    return out


def text_bin(strings):
    return struct.pack('<H', len(strings)) + b''.join(s.encode('ascii') + b'\0' for s in strings)


# ------------------------------------------------------------ sounds ----
def vlq(n):
    b = [n & 0x7f]
    n >>= 7
    while n:
        b.insert(0, 0x80 | (n & 0x7f))
        n >>= 7
    return bytes(b)


def midi(notes, program=0, tempo_us=500000, tpq=96):
    """Format 0 SMF, one track: tempo, program change, (note, ticks) list, end of track."""
    trk = bytearray()
    trk += vlq(0) + b'\xff\x51\x03' + tempo_us.to_bytes(3, 'big')
    trk += vlq(0) + bytes([0xc0, program])
    for note, ticks in notes:
        trk += vlq(0) + bytes([0x90, note, 100])
        trk += vlq(ticks) + bytes([0x80, note, 0])
    trk += vlq(0) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, tpq)
            + b'MTrk' + struct.pack('>I', len(trk)) + bytes(trk))


SOUNDS = [
    # name, volume, data                      request -> sound (platform.bin map)
    ('music.mid', 100, midi([(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (64, 48), (60, 96)], 80)),
    ('pickup.mid', 100, midi([(76, 12), (84, 24)], 80)),
    ('shot1.mid', 100, midi([(48, 12)], 81)),
    ('shot2.mid', 100, midi([(43, 12)], 81)),
]


def platform_bin():
    b = bytearray([16, 16])                 # tileWidth, tileHeight
    b += bytes([4, 0, 1, 2, 3])             # sound request map: requests 0..3 (255 -> 2 or 3)
    b.append(len(SOUNDS))
    for name, vol, _ in SOUNDS:
        b += name.encode('ascii') + b'\0' + bytes([vol])
    return bytes(b)


# ------------------------------------------------------------ images ----
def background(w, h, top, bottom):
    cv = Canvas(w, h)
    for y in range(h):
        f = y / (h - 1)
        c = tuple(int(top[i] + (bottom[i] - top[i]) * f) for i in range(3)) + (255,)
        cv.fill(0, y, w, 1, c)
    cv.frame(0, 0, w, h, (90, 90, 120, 255), 2)
    return cv


def loading_screen():
    # Drawn over the progress effect (paint mode 0/13), so the middle stays transparent.
    cv = Canvas(176, 208)
    cv.frame(0, 0, 176, 208, (60, 60, 90, 255), 3)
    return cv


def logo(name, color):
    w, h = 120, 48
    cv = Canvas(w, h)
    cv.fill(0, 0, w, h, color + (255,))
    cv.frame(0, 0, w, h, BLACK, 2)
    return cv


def numbers_png():
    # Vertical strip of 11 cells (digitHeight = height / 11); cells 0..9 hold the digits.
    cw, ch = 7, 9
    cv = Canvas(cw, ch * 11)
    for d in range(10):
        draw_glyph(cv, str(d), 0, d * ch + 1)
    return cv


def hud_png():
    cv = Canvas(64, 124)
    # compass arrows: 8 frames of 16x16, 4 per row, frame f points to 45*f degrees
    import math
    for f in range(8):
        ox, oy = (f % 4) * 16, (f // 4) * 16
        a = math.radians(f * 45)
        for r in range(7):
            x = ox + int(round(8 + math.sin(a) * r))
            y = oy + int(round(8 - math.cos(a) * r))
            cv.fill(x - 1, y - 1, 2, 2, (255, 255, 0, 255))
    cv.fill(0, 32, 49, 10, (0, 200, 0, 255))        # top bar full
    cv.frame(0, 32, 49, 10, BLACK)
    cv.fill(0, 42, 49, 10, (60, 60, 60, 255))       # top bar empty
    cv.frame(0, 42, 49, 10, BLACK)
    cv.fill(49, 32, 9, 14, (255, 160, 0, 255))      # timer badge
    cv.frame(49, 32, 9, 14, BLACK)
    cv.fill(0, 52, 49, 16, (0, 120, 255, 255))      # left gauge full
    cv.frame(0, 52, 49, 16, BLACK)
    cv.fill(0, 68, 49, 16, (60, 60, 60, 255))       # left gauge empty
    cv.frame(0, 68, 49, 16, BLACK)
    cv.fill(0, 84, 24, 24, (120, 120, 160, 255))    # message panel portrait
    cv.frame(0, 84, 24, 24, WHITE)
    cv.fill(24, 84, 29, 13, (200, 0, 0, 255))       # route-counter icons
    cv.fill(24, 97, 22, 14, (200, 0, 200, 255))
    cv.fill(0, 108, 20, 16, (0, 200, 200, 255))
    return cv


# ------------------------------------------------------------ levels ----
# Two maps share one tile image: a long one for the scrolling and hover missions and a square
# field for free flight. Sprites come from the player's set and one sheet of small sprites. The
# loader and TileMap read them as follows (GameCore.loadLevel, TileMap.loadLayer,
# GameCore.loadSpriteTable); the scripts are run by Effects.update (op letters listed there).
LONG_W, LONG_H = 24, 360    # tiles of 16x16; a wrapped flat grid needs at least 11x12
FIELD_W, FIELD_H = 40, 40
POINTS = range(2, 28)       # 'T' point values the mission routes use (Game.configureLevel)
ZONE_POINTS = range(40, 53)  # points that mission 8 disables during a round's end (Game.updateStages)
ZONE_DIM, ZONE_LIT = 3, 4   # tile values of the zone cells: the second row of tiles.png
RING = ((-1, -1), (0, -1), (1, -1), (1, 0), (1, 1), (0, 1), (-1, 1), (-1, 0))
PLAYER_FRAMES = 5           # Game.updateHover/updateCamera show frame tilt/2 = 0..4 of animation key 1
FREE_FLIGHT = (2, 3, 4, 6, 8, 13, 19)           # mode 1 on the field map
HOVER = (10, 18)                                # mode 3
NO_VERTICAL = (7, 21)                           # mode 2
ESCORTS = {5: 'shooter', 12: 'pair', 20: 'shooter', '14b': 'shooter'}
# Missions that end when their kill counter runs out (Game.checkLevelTimers); the others end
# after their waves (op Z 0x100) or by their own rule.
COUNTER_ENDS = (9, 15, 16, 22)
ROUTES = {2: [(51, range(3, 15))], 4: [(53, range(2, 7))], 19: [(53, range(2, 7))],
          6: [(51, range(3, 10)), (64, range(20, 26))], 13: [(75, range(20, 28))]}
SCROLL = 0x100              # 'V': scroll speed 1.0
DROPS = (60, 60, 20, 80, 60, 30, 40, 40, 30)    # per-1000 weights of the nine pickups (Game.loadDropTable)

# script ids: the code spawns 124..207 itself; 1..10 are the level's own
PLAYER, LEVEL, FIGHTER, BEACON, SHOOTER, TARGET, WAVES, ALLY_L, ALLY_R, GUARD = range(1, 11)
SHOT, ESHOT, SPECIAL, EXTRA_SHOT, PUFF, TRAIL = 124, 127, 160, 197, 136, 207
PICKUP, ROCK, FALLING = 206, 192, 173
RING_MINE = 142         # Game.spawnRing's shots
# the level's own scripts that only some missions register (MISSION_SCRIPTS)
(TURRET, SPINNER, SWARM, ESCORT, CARRIER, CURVER, COMPANION, RUNNER, WINGMAN, SHADOW, LEADER,
 PART_SEEN, PART_KEPT, SEEKER, MINE) = range(11, 26)
P0, P1, P2, P4, TID = 0x7FF0, 0x7FF1, 0x7FF2, 0x7FF4, 0x7FF8     # script values: param i, target id


def u16(n):
    return struct.pack('<H', n & 0xFFFF)


def z(s):
    return s.encode('ascii') + b'\0'


def op(letter, *values):
    return letter.encode('ascii') + b''.join(u16(v) for v in values)


def when(condition, *ops):
    block = b''.join(ops)
    return op('Q', condition, len(block)) + block


def J(routine, a=0, b=0, c=0, d=0, e=0):
    return op('J', routine, a, b, c, d, e)


DESTROYED, BELOW_VIEW, TIMED_OUT, ANIM_DONE, PARKED, CURVE_DONE = range(6)
# Routines reached through 'J' (Effects.callRoutine)
(UPDATE_TARGET, SET_TARGET, SPAWN_EDGE, WANDER, INTERPOLATE, SHOOTER_AI, SPAWNER, TARGETS, STAGES,
 SPAWN_TIMER, APPLY_HIT, REFRESH_SLOTS, BURST, DROP, ADJUST_BONUS, STEER, ROTATE, SPAWN_RING, SPARKS,
 SHOOT, STEER_TOWARD, RANDOM_HEADING, WOBBLE, MOVE, SWARM_AI, ADD_SLOTS, REMOVE_SLOT, ATTACH, LINK,
 BLOCKED, EXISTS, VISIBILITY, TRACKED, CLEAR_BOARD, CURVE, ADVANCE, REMOVE_BY_TYPE, LAYER_OFFSET,
 LAYER_SPEED, SELECT_LAYER, MARK_LAYER) = range(41)


def map_bin(w, h, zone=False, clouds=False):
    # Entry 0: the main map (id 0, drawn layer 7, flat grid). Entry 1: the point table (id 1, 'T',
    # sparse x, y, value triples) within the field's size. No animated tiles, except in the zone
    # map (zone=True). The hover missions' map (clouds=True) has a cloud layer over the map.
    grid = bytearray(1 + (x + y) % 2 for y in range(h) for x in range(w))
    values = list(POINTS)
    entries = 2
    anims = bytes([0])
    if zone:
        # Mission 8 (Game.updateStages) also needs: an animation block whose lists 2..9 it stops
        # and starts, the entry with id 4 that it hides (TileMap.setFlag(4, 1)), and points 40..52
        # that it disables and enables. Each of points 2 and 3 gets a ring of the eight cells
        # around it, one cell per list 2..9 (value 255 - list), whose light runs round the ring
        # once the round has 20 s left; its centre shows list 0 or 1, which stay lit.
        values += ZONE_POINTS
        lists = [(0, 1, [ZONE_LIT]), (0, 1, [ZONE_LIT])]
        lists += [(0, 4, [ZONE_LIT if j == k else ZONE_DIM for j in range(8)]) for k in range(8)]
        anims = bytes([len(lists)]) + b''.join(bytes([mode, ticks, len(fr)] + fr) for mode, ticks, fr in lists)
        for centre, v in enumerate((2, 3)):
            cx, cy = (3 + v * 13 % 34, 3 + v * 7 % 34)
            grid[cy * w + cx] = 255 - centre
            for k, (dx, dy) in enumerate(RING):
                grid[(cy + dy) * w + cx + dx] = 255 - (2 + k)
        entries = 3
    cloud = b''
    if clouds:
        # id 5: sparse lit cells drawn over the map (draw layer 6); the level script sets how it
        # follows the view and drifts (TileMap.setOffset, TileMap.setSpeed)
        cloud = b''.join(bytes([i * 7 % w, i * 37 % 250, ZONE_LIT]) for i in range(60))
        entries = 3
    points = b''.join(bytes([3 + v * 13 % 34, 3 + v * 7 % 34, v]) for v in values)
    b = (u16(w) + u16(h) + bytes([entries])
         + bytes([0]) + b'G' + bytes([7]) + b'F' + u16(len(grid))
         + bytes([1]) + b'T' + bytes([0]) + b'S' + u16(len(points)))
    if zone:
        # id 4: an empty sparse layer drawn over the map (draw layer 6)
        b += bytes([4]) + b'G' + bytes([6]) + b'S' + u16(0)
    if clouds:
        b += bytes([5]) + b'G' + bytes([6]) + b'S' + u16(len(cloud))
    return b + anims + bytes(grid) + points + cloud


def point(v):
    return (3 + v * 13 % 34) * 16, (3 + v * 7 % 34) * 16


def tiles_png():
    # Row 0: the two map tiles (values 1, 2). Row 1: mission 8's zone cells, dim and lit (3, 4).
    cv = Canvas(32, 32, (20, 30, 60, 255))
    cv.fill(16, 0, 16, 16, (30, 40, 75, 255))
    cv.fill(0, 16, 16, 16, (40, 90, 60, 255))
    cv.fill(16, 16, 16, 16, (120, 255, 140, 255))
    return cv


def player_png():
    cv = Canvas(16 * PLAYER_FRAMES, 16)
    for f in range(PLAYER_FRAMES):
        cv.fill(16 * f + 4 + f // 2, 2, 8, 12, (200, 200, 220, 255))
        cv.frame(16 * f + 4 + f // 2, 2, 8, 12, BLACK)
    return cv


def player_fr():
    # 7-byte records: x, y, w, h, anchor x, anchor y, direction.
    return b''.join(bytes([16 * f, 0, 16, 16, 8, 8, 0]) for f in range(PLAYER_FRAMES))


# The sprite sheet: (name, width, height, colour), packed in rows; a frame's number is its index.
FRAMES = [('fighter', 14, 14, (220, 40, 40)), ('shot', 3, 7, (255, 255, 80)),
          ('special', 7, 7, (80, 255, 255)), ('extra', 5, 9, (120, 255, 80)),
          ('eshot', 4, 4, (255, 140, 0)), ('trail', 4, 4, (120, 160, 255)),
          ('puff0', 6, 6, (255, 220, 80)), ('puff1', 10, 10, (255, 140, 40)),
          ('puff2', 14, 14, (120, 120, 120)), ('beacon', 12, 12, (230, 0, 230)),
          ('reached', 12, 12, (0, 230, 0)), ('rock', 14, 14, (150, 110, 70)),
          ('ally', 40, 24, (110, 130, 170)), ('turret', 14, 14, (160, 160, 60)),
          ('spinner', 14, 14, (200, 90, 200)), ('mine', 6, 6, (255, 60, 60)),
          ('boss', 30, 20, (180, 30, 30)), ('escort', 12, 12, (240, 120, 120)),
          ('curver', 12, 12, (255, 90, 40)), ('wing', 10, 10, (170, 170, 230)),
          ('part', 8, 8, (200, 60, 60)), ('seeker', 5, 5, (255, 255, 0))]
PICKUP_COLOURS = [(255, 0, 0), (0, 160, 255), (255, 255, 255), (0, 255, 0), (255, 200, 0),
                  (255, 100, 0), (160, 0, 255), (0, 255, 200), (255, 0, 160)]
FRAMES += [('pickup%d' % k, 10, 10, c) for k, c in zip(range(102, 111), PICKUP_COLOURS)]


def sheet_layout():
    x = y = row_h = 0
    out = []
    for name, w, h, colour in FRAMES:
        if x + w > 128:
            x, y, row_h = 0, y + row_h, 0
        out.append((name, x, y, w, h, colour))
        x, row_h = x + w, max(row_h, h)
    return out, y + row_h


def sprites_png():
    layout, height = sheet_layout()
    cv = Canvas(128, height)
    for _, x, y, w, h, colour in layout:
        cv.fill(x, y, w, h, colour + (255,))
        cv.frame(x, y, w, h, BLACK)
    return cv


def sprites_fr():
    return b''.join(bytes([x, y, w, h, w // 2, h // 2, 0]) for _, x, y, w, h, _ in sheet_layout()[0])


def frame_no(name):
    return [f[0] for f in FRAMES].index(name)


# sprite type -> animations (key, delay, frame names); key 1 is the one the scripts start
SPRITE_SETS = {
    9: [(1, 1, ['fighter'])], 24: [(1, 1, ['fighter'])], 33: [(1, 1, ['fighter'])],
    20: [(1, 1, ['shot'])], 61: [(1, 1, ['special'])], 94: [(1, 1, ['extra'])],
    27: [(1, 1, ['eshot'])], 40: [(1, 2, ['trail', 'puff0'])], 42: [(1, 3, ['puff0', 'puff1', 'puff2'])],
    69: [(1, 1, ['rock'])], 79: [(1, 1, ['ally'])],
    101: [(k, 1, ['pickup%d' % k]) for k in range(102, 111)],
    # Game.steerSprite shows one of 16 headings; updateVisibility and linkSprite copy a
    # followed sprite's frame (the player's tilt frames 0..4)
    44: [(1, 1, ['turret'] * 16)], 15: [(1, 1, ['spinner'])], 49: [(1, 1, ['mine'])],
    56: [(1, 1, ['boss'])], 96: [(1, 1, ['escort'])], 90: [(1, 1, ['curver'])],
    84: [(1, 1, ['wing'])], 118: [(1, 1, ['wing'] * PLAYER_FRAMES)],
    58: [(1, 1, ['wing'] * PLAYER_FRAMES)], 111: [(1, 1, ['part'])], 18: [(1, 1, ['seeker'])],
}
for _t in (51, 53, 64, 75):
    SPRITE_SETS[_t] = [(1, 1, ['beacon']), (77, 1, ['reached'])]   # 77: Game.updateWander


def sasff_bin():
    # Set 0 is the player: key 1 (the tilt frames) and the turn keys 3 and 4.
    frames = list(range(PLAYER_FRAMES))
    sets = [(0, [(1, 1, 'player.png', frames), (3, 2, 'player.png', frames),
                 (4, 2, 'player.png', frames[::-1])])]
    for t, anims in sorted(SPRITE_SETS.items()):
        sets.append((t, [(k, d, 'sprites.png', [frame_no(n) for n in names]) for k, d, names in anims]))
    b = u16(len(sets))
    for t, anims in sets:
        b += u16(t) + bytes([len(anims)])
        for key, delay, image, fr in anims:
            b += u16(key) + z(image) + bytes([delay, len(fr)] + fr)
    return b


# -- scripts --
def player_script():
    # Full health (600, the HUD gauge's full scale; 0 costs a life), animation key 1, a box that
    # tests enemies, their shots (category 8) and pickups (256) and rams for 300; then every
    # frame takes its hits and runs the player (Game.updateVehicle).
    return (op('H', 600) + op('N', 1, 1, 0, -1) + op('C', -5, -6, 10, 12, 8 | 256, 6, 300)
            + op('F') + op('K') + op('U') + op('Y'))


def shot_script(mask, damage):
    # Params from Game.spawnProjectile: direction, speed, counter type. It waits a frame to be
    # drawn once, so that 'O' sees whether it is in view.
    return (op('C', -2, -3, 4, 6, mask, 2, damage) + op('M', P0, P1, 0) + op('N', 1, 1, 0, -1)
            + op('D', 1) + op('F') + op('O', P2) + op('Y'))


def puff_script():
    return op('N', 1, 1, 1, 1) + op('F') + when(ANIM_DONE, op('L')) + op('Y')


def pickup_script():
    # Params from Game.spawnPickup: 1, 0, kind (its animation key), count, stateFlags bit.
    return (op('C', -5, -5, 10, 10, 0, 1, 0) + op('N', P2, 1, 0, -1) + op('T', 400)
            + op('F') + op('G', P4) + op('B') + when(TIMED_OUT, op('L')) + op('Y'))


ARM = op('W', P0, 0x200, 60 * 256, 200, 0x400, 0x180)
# An escorted craft's attackers reload in 120 frames, so that a ship flying at them can shoot them
# down before they fire on the craft.
ESCORT_ARM = op('W', P0, 0x200, 120 * 256, 200, 0x400, 0x180)


def fighter_script(scrolling, arm=ARM):
    # A fighter: shoots by behaviour param 0 (Game.shootAt: 7 aimed single, 8 pair, 9
    # triple, 3 ring) at speed 2 every 60 frames, guards 200 pixels around home, turn 4 and speed
    # 1.5; shootable (flags 4) and rams for 150. A scrolling mission's fighter that falls below
    # the view has been left behind and leaves; a field fighter that Game.updateChase parked
    # out of view (aiState 2) guards its home again.
    parked = when(BELOW_VIEW, op('L')) if scrolling else when(PARKED, ARM)
    return (op('H', 300) + op('N', 1, 1, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 150) + arm
            + op('F') + op('K') + J(UPDATE_TARGET, 0)
            + when(DESTROYED, J(BURST, 2), op('R', 50, 0)) + parked + op('Y'))


def target_script():
    # A still target of Game.updateTargets, which is told when it is destroyed.
    return (op('H', 300) + op('N', 1, 1, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 150)
            + op('F') + op('K') + when(DESTROYED, J(TARGETS, 2, TID), J(BURST, 2), op('R', 100, 0))
            + op('Y'))


def rock_script():
    # Params from Game.spawnEdgeEnemy: angle, speed, variant. Leaves after 900 frames; either way
    # spawnEdgeEnemy(false) gives its place back.
    return (op('H', 100) + op('N', 1, 1, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 200)
            + op('M', P0, P1, 0) + op('T', 900) + op('F') + op('K') + op('B')
            + when(DESTROYED, J(SPAWN_EDGE, 0), J(BURST, 2), op('R', 20, 0))
            + when(TIMED_OUT, J(SPAWN_EDGE, 0), op('L')) + op('Y'))


def falling_script():
    # Params from Game.updateSpawnTimer (variant, dx, dy) or Game.applyHit's fragments;
    # Game.applyHit wears the bar when it falls past the view and bursts it when destroyed.
    return (op('H', 100) + op('N', 1, 1, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 200)
            + op('F') + op('K') + op('V', P1, P2)
            + when(DESTROYED, J(APPLY_HIT, 1, P0), op('R', 20, 0))
            + when(BELOW_VIEW, J(APPLY_HIT, 0, P0)) + op('Y'))


def beacon_script():
    # A waypoint of a route (Game.loadRoute): it wanders the map (Game.updateWander; its groupId, the
    # waypoint id, comes as param 0) and is marked reached when the player comes near.
    return (op('N', 1, 1, 0, -1) + op('I', P0) + op('M', 0, 0x100, 0x400) + J(WANDER, 0, -1)
            + op('F') + J(WANDER, 1, -1) + op('Y'))


ALLY_HEALTH = 600
PAIR_HEALTH = 1000          # each of mission 12's two craft, of which the attackers go for one


def ally_script(move, health=ALLY_HEALTH):
    # The escorted craft whose health the top bar shows (Game.updateShooter, interpolate); enemy
    # shots wear it down, it smokes as it weakens (Game.updateSpawner), and losing it sets 0x8000.
    return (op('H', health) + op('N', 1, 1, 0, -1) + op('C', -20, -12, 40, 24, 0, 4, 0)
            + op('F') + op('K') + move + J(SPAWNER, health, 20, 20)
            + when(DESTROYED, J(BURST, 0), op('R', 0, 0x8000)) + op('Y'))


def gun_script(anim_mode, aim):
    # A shootable gun left behind below the view: a turret (Game.steerSprite turns toward the
    # player by 2 a frame and, once it faces it, fires an aimed shot at speed 1.5 every 60 frames,
    # showing one of 16 headings) or a spinner (Game.rotateSprite spins 5 degrees a frame and
    # fires along its heading every 20 frames).
    return (op('H', 200) + op('N', 1, anim_mode, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 150)
            + op('F') + op('K') + aim
            + when(DESTROYED, J(BURST, 2), op('R', 40, 0)) + when(BELOW_VIEW, op('L')) + op('Y'))


def ring_mine_script():
    # Game.spawnRing's mines (param: the index round the ring) hold their place for 120 frames;
    # one that hits the player is used up.
    return (op('C', -3, -3, 6, 6, 2, 2, 100) + op('N', 1, 1, 0, -1) + op('T', 120) + op('D', 1)
            + op('F') + op('O', 3) + op('B') + when(TIMED_OUT, op('L')) + op('Y'))


def swarm_script():
    # Game.updateSwarm: a boss gliding along the bottom of the view, its health on the top bar;
    # from 500 down it drops debris. It brings a group of four escorts (Game.addSlotIds), which
    # go with it (Sprite.removeByType), and leaves a ring of mines. The compass follows it (id 29,
    # Game.updateTrackedTarget in the level script).
    escorts = b''.join(op('P', 96, x, -40, 4, 60 + i, ESCORT, 0) for i, x in enumerate((-48, -16, 16, 48)))
    return (op('H', 1000) + op('N', 1, 1, 0, -1) + op('C', -15, -10, 30, 20, 0, 4, 200)
            + J(SWARM_AI, 1000) + escorts + J(ADD_SLOTS, 60, 61, 62, 63) + op('F') + op('K')
            + J(SWARM_AI, 1000)
            + when(DESTROYED, J(REMOVE_BY_TYPE, 96), J(SPAWN_RING, 24), J(BURST, 0), op('R', 500, 0))
            + op('Y'))


def escort_script():
    # One of the boss's group: holds its place spraying shots round it (Game.shoot 10), bursts
    # in sparks (Game.spawnSparks), and the last one of the group drops a bonus
    # (Game.removeSlotAndDrop).
    return (op('H', 200) + op('N', 1, 1, 0, -1) + op('C', -6, -6, 12, 12, 0, 4, 150)
            + op('F') + op('K') + J(SHOOT, 10)
            + when(DESTROYED, J(REMOVE_SLOT), J(SPARKS, 0, 0, 4, 16, 16), op('R', 60, 0)) + op('Y'))


def carrier_script():
    # Sends three craft down a curve path as its children, then drifts off; destroying it recalls
    # those still flying (Sprite.removeByType).
    launch = b''.join(op('P', 90, 0, 8, 4, 20, CURVER, o) + op('D', 25) for o in (0, 1, 0))
    return (op('H', 300) + op('N', 1, 1, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 150)
            + op('M', 0, SCROLL, 0) + launch + op('M', 0, 0, 0) + op('F') + op('K')
            + when(DESTROYED, J(REMOVE_BY_TYPE, 90), J(BURST, 2), op('R', 100, 0))
            + when(BELOW_VIEW, op('L')) + op('Y'))


def curver_script():
    # Loops out to the side and back up along curve shape 4 (Sprite.setCurve, Sprite.advance),
    # to the left when param 0 is 1.
    return (op('H', 100) + op('N', 1, 1, 0, -1) + op('C', -6, -6, 12, 12, 0, 4, 150)
            + J(CURVE, 4, P0) + op('F') + op('K') + J(ADVANCE, 4, 0x80)
            + when(DESTROYED, J(BURST, 2), op('R', 30, 0))
            + when(CURVE_DONE, op('L')) + when(BELOW_VIEW, op('L')) + op('Y'))


def companion_script():
    # Game.steerTowardTarget: flies with the player, matching its heading close up and closing
    # in from afar, and fires at enemies ahead of it.
    return op('N', 1, 1, 0, -1) + op('M', 0, 0x200, 0x600) + op('F') + J(STEER_TOWARD) + op('Y')


def runner_script():
    # Game.wobblePosition: makes for the map's top left corner, where it can be hunted down.
    return (op('H', 150) + op('N', 1, 1, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 150) + op('F')
            + op('K') + J(WOBBLE) + when(DESTROYED, J(BURST, 2), op('R', 200, 0)) + op('Y'))


def wingman_script():
    # Kept behind the player (id 1, Game.attachToSprite), showing its tilt and hidden with it
    # (Game.updateVisibility).
    return op('N', 1, 0, 0, -1) + op('F') + J(ATTACH, 1) + J(VISIBILITY, 1) + op('Y')


def shadow_script():
    # Kept behind the wingman (id 40), copying its frame (Game.linkSprite).
    return op('N', 1, 0, 0, -1) + op('F') + J(ATTACH, 40) + J(LINK, 40) + op('Y')


def leader_script():
    # A craft of group 10 with two parts beside it (id 50).
    return (op('H', 300) + op('N', 1, 1, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 150) + op('I', 10)
            + op('F') + op('K') + when(DESTROYED, J(BURST, 2), op('R', 100, 0))
            + when(BELOW_VIEW, op('L')) + op('Y'))


def part_seen_script():
    # Stays while the leader (id 50) is in view (Game.checkSpriteBlocked), from the frame after
    # the leader is first drawn.
    return op('N', 1, 0, 0, -1) + op('D', 2) + op('F') + J(BLOCKED, 50) + op('Y')


def part_kept_script():
    # Stays while the first part (id 51) is there (Game.checkSpriteExists).
    return op('N', 1, 0, 0, -1) + op('D', 2) + op('F') + J(EXISTS, 51) + op('Y')


def seeker_script():
    # Game.randomizeHeading: homes on the nearest of the player's kind (category 2), turning 6
    # a frame; used up on a hit or out of view, gone after 300 frames.
    return (op('C', -2, -2, 5, 5, 2, 2, 100) + op('N', 1, 1, 0, -1) + op('M', 180, 0x180, 0)
            + op('T', 300) + op('D', 1) + op('F') + J(RANDOM_HEADING, 2) + op('O', 3) + op('B')
            + when(TIMED_OUT, op('L')) + op('Y'))


def mine_script():
    # Game.moveSprite: drifts round the point it was placed at, 40 pixels out.
    return (op('H', 100) + op('N', 1, 1, 0, -1) + op('C', -7, -7, 14, 14, 0, 4, 200)
            + J(MOVE, 0, 8, 40) + op('F') + op('K') + J(MOVE, 1, 8, 40)
            + when(DESTROYED, J(BURST, 2), op('R', 20, 0)) + when(BELOW_VIEW, op('L')) + op('Y'))


# The scripts that only some missions register, beside SCRIPTS.
MISSION_SCRIPTS = {
    1: [('turret.bin', TURRET, gun_script(0, J(STEER, 2, 60, 150, 1, 0))),
        ('spinner.bin', SPINNER, gun_script(1, J(ROTATE, 1, 100, 150)))],
    4: [('companion.bin', COMPANION, companion_script()), ('runner.bin', RUNNER, runner_script())],
    7: [('carrier.bin', CARRIER, carrier_script()), ('curver.bin', CURVER, curver_script())],
    10: [('swarm.bin', SWARM, swarm_script()), ('group.bin', ESCORT, escort_script()),
         ('ringmine.bin', RING_MINE, ring_mine_script())],
    21: [('wingman.bin', WINGMAN, wingman_script()), ('shadow.bin', SHADOW, shadow_script()),
         ('leader.bin', LEADER, leader_script()), ('partseen.bin', PART_SEEN, part_seen_script()),
         ('partkept.bin', PART_KEPT, part_kept_script()), ('seeker.bin', SEEKER, seeker_script()),
         ('mine.bin', MINE, mine_script())],
}


def mission_mode(m):
    n = m if isinstance(m, int) else 14
    return 1 if n in FREE_FLIGHT else 3 if n in HOVER else 2 if n in NO_VERTICAL else 0


# Pickups the training mission hands out (Game.spawnPickup): kind, count, stateFlags bit index.
PRIZES = [(105, 3, 5), (107, 3, 13), (104, 3, 4), (102, 3, 1), (108, 3, 23), (109, 1, 22), (103, 3, 3),
          (110, 3, 24), (106, 3, 6)]


def waves_script(m):
    """A sprite that moves up with the view's top centre (scrolling modes) and sends enemies:
    fighters just above the view and rocks from its edges (Game.spawnEdgeEnemy). In training it
    also drops a pickup ahead of the player now and then."""
    n = m if isinstance(m, int) else 14
    scrolling = mission_mode(m) in (0, 2)
    kinds = (24, 33) if n == 20 else (9,)
    body = op('M', 0, SCROLL, 0) if scrolling else b''
    body += J(SPAWN_EDGE, 1, 0, 1, 3)
    waves = []
    for w in range(16 if n == 1 else 8 if n == 17 else len(PRIZES) if n == 0 else 3):
        wave = b''
        if n == 0:
            wave += op('D', 30) + J(DROP, *PRIZES[w % len(PRIZES)])
        elif n == 10:
            # each wave arms the extra weapon (Game.adjustBonus 1); the boss comes with the
            # second, and the scroll slows for it (adjustBonus 2)
            wave += J(ADJUST_BONUS, 1)
            if w == 1:
                wave += op('P', 56, 0, 0, 4, 29, SWARM, 0) + J(ADJUST_BONUS, 2)
        elif n == 7:
            wave += op('P', 24, 0, 24, 4, 44, CARRIER, 0)
        elif n == 21:
            wave += (op('P', 24, 0, 24, 4, 50, LEADER, 0) + op('P', 111, -14, 24, 4, 51, PART_SEEN, 0)
                     + op('P', 111, 14, 24, 4, 52, PART_KEPT, 0) + op('P', 18, 30, 0, 4, 20, SEEKER, 0)
                     + op('P', 69, -40, 60, 4, 20, MINE, 0))
        for i, (x, behaviour) in enumerate(((-44, 7), (44, 7), (0, 8), (-64, 7), (64, 9), (-20, 3))):
            wave += op('D', 100) + J(SPAWN_EDGE, 1, 1, 1, 3)
            if scrolling:
                wave += op('P', kinds[i % len(kinds)], x, -16, 4, 20, FIGHTER, behaviour)
        waves.append(wave)
    if n in COUNTER_ENDS or n in (3, 8, 11) or n in ROUTES:
        return body + op('F') + waves[0] + op('Y')
    return body + b''.join(waves) + op('D', 300) + op('Z', 0x100) + op('E')


def level_script(m):
    n = m if isinstance(m, int) else 14
    mode = mission_mode(m)
    w, h = (FIELD_W, FIELD_H) if mode == 1 else (LONG_W, LONG_H)
    px, py = w * 8, h * 16 - 80
    if mode == 1:
        py = h * 8
    s = op('P', 0, px, py, 3, 1, PLAYER, 0)
    # Enemies aim at the player (target id 1); the waves sprite starts at the view's top centre.
    s += J(SET_TARGET, 1, 1)
    s += op('P', 200, px, py - 142, 0, 30, WAVES, 0)
    if mode == 1:
        # fighters guarding the field's corners and top, out of reach of the start
        for x, y in ((-250, -250), (250, -250), (250, 250), (-250, 250), (0, -290)):
            s += op('P', 9, px + x, py + y, 4, 20, GUARD, 7)
    elif mode == 3:
        # and along the hover missions' map
        for i in range(8):
            s += op('P', 9, 60 + (i * 97) % (w * 16 - 120), py - 400 - i * 500, 4, 20, GUARD, 8)
    for route_type, ids in ROUTES.get(n, []):
        for v in ids:
            x, y = point(v)
            s += op('P', route_type, x, y, 4, 100 + v, BEACON, v)
    if n == 1:
        # turrets and spinners along the way
        for i in range(6):
            s += op('P', (44, 15)[i % 2], 40 + i * 61 % (w * 16 - 80), py - 300 - i * 350, 4, 20,
                     (TURRET, SPINNER)[i % 2], 0)
    elif n == 4:
        s += op('P', 84, px + 24, py + 16, 3, 41, COMPANION, 0) + op('P', 33, px, py - 120, 4, 42, RUNNER, 0)
    elif n == 21:
        s += op('P', 118, px, py + 10, 3, 40, WINGMAN, 0) + op('P', 58, px, py + 20, 3, 43, SHADOW, 0)
    elif n == 8:
        # the zone rings start dark (Game.clearBoardFlags)
        s += J(CLEAR_BOARD)
    elif mode == 3:
        # the main map is the one the view follows, drawn through the scroll buffer; the clouds
        # move at 1.5 times the view and drift sideways
        s += (J(SELECT_LAYER, 0) + J(MARK_LAYER, 0, 0) + J(LAYER_OFFSET, 5, 0x180, 0x180)
              + J(LAYER_SPEED, 5, 0x40, 0))
    escort = ESCORTS.get(m)
    if escort == 'pair':
        s += op('P', 79, px - 40, py, 3, 9, ALLY_L, 0) + op('P', 79, px + 40, py, 3, 10, ALLY_R, 0)
    elif escort:
        s += op('P', 79, px, py, 3, 9, SHOOTER, 0)
    tick = b''
    if n == 3:
        for i in range(5):
            s += op('P', 9, 60 + i * 120, 80 + (i * 211) % 480, 4, 4 + i, TARGET, 0)
        s += J(TARGETS, 0)
        tick = J(TARGETS, 1)
    elif n == 8:
        s += J(STAGES, 0)
        tick = J(STAGES, 1)
    elif n == 11:
        s += J(SPAWN_TIMER, 0)
        tick = J(SPAWN_TIMER, 1)
    elif escort:
        # enemies go for a visible escorted craft (ids 9..16), else the player
        tick = J(REFRESH_SLOTS, 0)
    elif n == 10:
        tick = J(TRACKED)
    if tick:
        return s + op('F') + tick + op('Y')
    return s + op('E')


def level_file(m):
    mode = mission_mode(m)
    name = 'lev%s.bin' % m
    mapfile = 'zone.bin' if m == 8 else 'field.bin' if mode == 1 else 'sky.bin' if mode == 3 else 'map.bin'
    cmds = [b'L' + bytes([3 if m == 8 or mode == 3 else 2]),     # layer entries in the level
            b'M' + bytes([64] * 8)]                 # capacity of each draw layer
    cmds += [b'A' + u16(t) for t in [0] + sorted(SPRITE_SETS)]
    cmds += [b'F',                                  # the sprite sets, before any image
             b'B' + z(mapfile) + z('tiles.png') + bytes([0]),
             b'I' + z('player.png') + bytes([0, 0]), b'I' + z('sprites.png') + bytes([0, 0]),
             b'R' + bytes([mode]), b'V' + u16(SCROLL),
             b'D' + b''.join(u16(d) for d in DROPS),
             b'S' + z(name) + u16(LEVEL), b'S' + z('wav%s.bin' % m) + u16(WAVES)]
    cmds += [b'S' + z(f) + u16(i) for f, i in SCRIPTS]
    cmds += [b'S' + z(f) + u16(i) for f, i, _ in MISSION_SCRIPTS.get(m, [])]
    if m in ESCORTS:
        cmds.append(b'S' + z('escort.bin') + u16(FIGHTER))     # registered over fighter.bin
    # The loading bar fills at 255 commands; 0 is an unknown command that reads nothing.
    pad = bytes(255 - len(cmds) - 2)
    return b''.join(cmds) + pad + b'T' + u16(LEVEL) + b'E'


SCRIPTS = [('player.bin', PLAYER), ('fighter.bin', FIGHTER), ('guard.bin', GUARD),
           ('beacon.bin', BEACON), ('shooter.bin', SHOOTER), ('target.bin', TARGET),
           ('allyl.bin', ALLY_L), ('allyr.bin', ALLY_R), ('shot.bin', SHOT), ('eshot.bin', ESHOT),
           ('special.bin', SPECIAL), ('extra.bin', EXTRA_SHOT), ('puff.bin', PUFF),
           ('trail.bin', TRAIL), ('pickup.bin', PICKUP), ('rock.bin', ROCK),
           ('falling.bin', FALLING)]


def level_members():
    levels = list(range(MISSIONS)) + ['14b']
    members = [('map.bin', map_bin(LONG_W, LONG_H)), ('field.bin', map_bin(FIELD_W, FIELD_H)),
               ('zone.bin', map_bin(FIELD_W, FIELD_H, zone=True)),
               ('sky.bin', map_bin(LONG_W, LONG_H, clouds=True)),
               ('tiles.png', tiles_png().png()),
               ('player.png', player_png().png()), ('player.fr', player_fr()),
               ('sprites.png', sprites_png().png()), ('sprites.fr', sprites_fr()),
               ('sasff.bin', sasff_bin()), ('player.bin', player_script()),
               ('fighter.bin', fighter_script(True)), ('guard.bin', fighter_script(False)), ('beacon.bin', beacon_script()),
               ('escort.bin', fighter_script(True, ESCORT_ARM)),
               ('shooter.bin', ally_script(J(SHOOTER_AI, ALLY_HEALTH))), ('target.bin', target_script()),
               ('allyl.bin', ally_script(J(INTERPOLATE, 0, PAIR_HEALTH), PAIR_HEALTH)),
               ('allyr.bin', ally_script(J(INTERPOLATE, 1, PAIR_HEALTH), PAIR_HEALTH)),
               ('shot.bin', shot_script(16 | 32, 100)), ('eshot.bin', shot_script(2, 100)),
               ('special.bin', shot_script(16 | 32, 400)), ('extra.bin', shot_script(16 | 32, 250)),
               ('puff.bin', puff_script()), ('trail.bin', puff_script()),
               ('pickup.bin', pickup_script()), ('rock.bin', rock_script()),
               ('falling.bin', falling_script())]
    members += [(f, data) for scripts in MISSION_SCRIPTS.values() for f, _, data in scripts]
    for m in levels:
        members.append(('lev%s.bin' % m, level_script(m)))
        members.append(('wav%s.bin' % m, waves_script(m)))
        members.append(('levRes%s.bin' % m, level_file(m)))
    return members


# -------------------------------------------------------------- pack ----
CHUNK = CHUNK_ARG       # size of every /resN.bin except the last; must be 1..32767


def pack(members):
    """members: list of (name, bytes). Returns (header bytes, [chunk bytes...])."""
    blob = bytearray()
    hdr = bytearray(struct.pack('<HH', CHUNK, len(members)))
    for name, data in members:
        assert data, name + ' is empty (length 0 reads as not found)'
        assert '/' not in name[:1] and all(32 < ord(c) < 127 for c in name), name
        pos = len(blob)
        hdr += name.encode('ascii') + b'\0'
        hdr += struct.pack('<iBH', len(data), pos // CHUNK, pos % CHUNK)
        assert pos // CHUNK < 128
        blob += data
    chunks = [bytes(blob[i:i + CHUNK]) for i in range(0, len(blob), CHUNK)]
    return bytes(hdr), chunks


def main():
    assert 1 <= CHUNK <= 32767
    os.makedirs(OUT, exist_ok=True)
    files = {}
    sfont, atlas = font_files()
    files['sfont.bin'] = sfont
    files['font.png'] = atlas
    files['text.bin'] = text_bin(texts())
    files['loadingScreen.png'] = loading_screen().png()
    for name, _, data in SOUNDS:
        files[name] = data

    members = [
        ('platform.bin', platform_bin()),
        ('numbers.png', numbers_png().png()),
        ('missionScreen.png', background(176, 208, (10, 20, 60), (0, 0, 0)).png()),
        ('menuScreen.png', background(176, 208, (40, 10, 10), (0, 0, 0)).png()),
        ('universalLogo.png', logo('', (40, 60, 160)).png()),
        ('infusioLogo.png', logo('', (160, 40, 40)).png()),
        ('dmLogo.png', logo('', (40, 140, 40)).png()),
        ('hud.png', hud_png().png()),
    ] + level_members()
    names = {n for n, _ in members}
    for d in EXTRA:
        for n in sorted(os.listdir(d)):
            p = os.path.join(d, n)
            if os.path.isfile(p):
                with open(p, 'rb') as f:
                    data = f.read()
                if n in names:
                    members = [(m, data if m == n else b) for m, b in members]
                else:
                    members.append((n, data))
                    names.add(n)
    hdr, chunks = pack(members)
    files['FullBuildResourcesHeader.bin'] = hdr
    for i, c in enumerate(chunks):
        files['res%d.bin' % i] = c
    # drop chunk files left over from an earlier, larger pack
    for n in os.listdir(OUT):
        if n.startswith('res') and n.endswith('.bin') and n not in files:
            os.remove(os.path.join(OUT, n))
    for n, data in sorted(files.items()):
        with open(os.path.join(OUT, n), 'wb') as f:
            f.write(data)
        print('%-30s %6d bytes' % (n, len(data)))
    print('pack members:')
    for n, data in members:
        print('   %-27s %6d bytes' % (n, len(data)))


if __name__ == '__main__':
    main()
