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
        38: 'NEW HIGH SCORE!', 39: 'WELL DONE',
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
# Every level shares one map file, one tile image and the player's sprite set. The loader and
# TileMap read them as follows (GameCore.loadLevel, TileMap.loadLayer, GameCore.loadSpriteTable).
MAP_W, MAP_H = 12, 40       # tiles of 16x16; a wrapped flat grid needs at least 11x12
POINTS = range(2, 28)       # 'T' point values the mission routes use (Game.8 configureLevel)
PLAYER_FRAMES = 5           # Game.5 shows frame tilt/2 = 0..4 of animation key 1
PLAYER_SCRIPT, LEVEL_SCRIPT = 1, 2


def u16(n):
    return struct.pack('<h', n)


def z(s):
    return s.encode('ascii') + b'\0'


def map_bin():
    # Entry 0: the main map (id 0, drawn layer 7, flat grid). Entry 1: the point table (id 1, 'T',
    # sparse x, y, value triples). No animated tiles.
    grid = bytes(1 + (x + y) % 2 for y in range(MAP_H) for x in range(MAP_W))
    points = b''.join(bytes([1 + v * 5 % 10, 1 + v, v]) for v in POINTS)
    return (u16(MAP_W) + u16(MAP_H) + bytes([2])
            + bytes([0]) + b'G' + bytes([7]) + b'F' + u16(len(grid))
            + bytes([1]) + b'T' + bytes([0]) + b'S' + u16(len(points))
            + bytes([0]) + grid + points)


def tiles_png():
    cv = Canvas(32, 16, (20, 30, 60, 255))
    cv.fill(16, 0, 16, 16, (30, 40, 75, 255))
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


def sasff_bin():
    # One set, sprite type 0 (the player): key 1 (the tilt frames) and the turn keys 3 and 4.
    frames = list(range(PLAYER_FRAMES))
    anims = [(1, 1, frames), (3, 2, frames), (4, 2, frames[::-1])]
    b = u16(1) + u16(0) + bytes([len(anims)])
    for key, delay, fr in anims:
        b += u16(key) + z('player.png') + bytes([delay, len(fr)] + fr)
    return b


def level_script():
    # Spawns the player (type 0) at the bottom middle of the map on draw layer 3, running the
    # player script, then ends.
    return b'P' + b''.join(u16(v) for v in (0, MAP_W * 8, MAP_H * 16 - 80, 3, 1, PLAYER_SCRIPT)) + b'E'


def player_script():
    # Full health (600, the HUD gauge's full scale; 0 counts as a lost life), animation key 1
    # (mode 1, delay 0, repeat -1), then runs the player every frame.
    return b'H' + u16(600) + b'N' + b''.join(u16(v) for v in (1, 1, 0, -1)) + b'U'


def level_file():
    cmds = [b'L' + bytes([2]),                      # layer entries in the level
            b'M' + bytes([64] * 8),                 # capacity of each draw layer
            b'A' + u16(0), b'F',                    # the player's sprite set, before any image
            b'B' + z('map.bin') + z('tiles.png') + bytes([0]),
            b'I' + z('player.png') + bytes([0, 0]),
            b'R' + bytes([0]), b'V' + u16(0x100),
            b'S' + z('player.bin') + u16(PLAYER_SCRIPT),
            b'S' + z('level.bin') + u16(LEVEL_SCRIPT)]
    # The loading bar fills at 255 commands; 0 is an unknown command that reads nothing.
    pad = bytes(255 - len(cmds) - 2)
    return b''.join(cmds) + pad + b'T' + u16(LEVEL_SCRIPT) + b'E'


def level_members():
    members = [('map.bin', map_bin()), ('tiles.png', tiles_png().png()),
               ('player.png', player_png().png()), ('player.fr', player_fr()),
               ('sasff.bin', sasff_bin()), ('level.bin', level_script()), ('player.bin', player_script())]
    # Missions 0..22, and phase 1 (b) of mission 14.
    for name in ['levRes%d.bin' % n for n in range(MISSIONS)] + ['levRes14b.bin']:
        members.append((name, level_file()))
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
