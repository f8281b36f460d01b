#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources (Python 3 standard library only).

The pictures are placeholders (flat-coloured rectangles, box glyphs) and the music is silent MIDI.
The formats are those GameCanvas, BitmapFont, Sprite and Actor read; see ../shared/DESIGN.md.
Run from the project root: python3 tools/makedata.py
"""
import lzma
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
CAPS = {'string': 3483, 'FL12': 15500, 'tiles': 8609, 'image': 43899, 'anim': 36956, 'actors': 16942,
        'map0': 3392, 'map1': 2532, 'map2': 4579, 'map3': 3301, 'map5': 4095, 'map6': 5960}


def u8(v):
    return struct.pack('>B', v)


def u16(v):
    return struct.pack('>H', v)


def s16(v):
    return struct.pack('>h', v)


def utf(text):
    data = text.encode('utf-8')
    return u16(len(data)) + data


def lzma_pack(data):
    packed = lzma.compress(data, format=lzma.FORMAT_ALONE)
    # The decoder reads the real uncompressed size from bytes 5-12, where Python writes -1.
    return packed[:5] + struct.pack('<Q', len(data)) + packed[13:]


def png(width, height, rects):
    """A transparent picture with the given (x, y, w, h, argb) rectangles painted in order."""
    pixels = [[b'\0\0\0\0'] * width for _ in range(height)]
    for x, y, w, h, rgba in rects:
        colour = struct.pack('>I', (rgba & 0xFFFFFF) << 8 | rgba >> 24)
        for row in range(y, y + h):
            pixels[row][x:x + w] = [colour] * w
    raw = b''.join(b'\0' + b''.join(row) for row in pixels)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    header = struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def sprite(palettes, modules, frames, marked=False):
    """palettes: lists of colours, one per module; modules: (w, h), laid out left to right;
    frames: lists of (module, dx, dy); marked puts a lighter mark in each module's top-left corner
    (tiles, so that their flips show)."""
    xs = []
    x = 0
    for w, h in modules:
        xs.append(x)
        x += w
    height = max(h for w, h in modules)
    out = u8(len(palettes))
    for colours in palettes:
        rects = [(xs[i], 0, w, h, colours[i]) for i, (w, h) in enumerate(modules)]
        if marked:
            rects += [(xs[i], 0, 4, 2, 0xFF000000 | colours[i] + 0x303030) for i in range(len(modules))]
        picture = png(x, height, rects)
        out += u16(len(picture)) + picture
    out += u8(len(modules))
    for i, (w, h) in enumerate(modules):
        out += s16(xs[i]) + s16(0) + s16(w) + s16(h)
    out += u8(len(frames))
    for parts in frames:
        out += u8(len(parts)) + b''.join(u8(m) + s16(dx) + s16(dy) for m, dx, dy in parts)
    return out


def anims(steps):
    out = u8(len(steps))
    for frames in steps:
        out += u8(len(frames)) + bytes(frames)
    return out


def darker(colour):
    return 0xFF000000 | (colour & 0xFEFEFE) >> 1


def person(body, head):
    """Player, guard and speaker: animation n is the pose with action n (0 stand, 1 walk, 2 jump,
    5 down, 11 crouch)."""
    modules = [(12, 30), (12, 8), (12, 16), (28, 8), (4, 4)]
    frames = [[(0, -6, -30), (1, -6, -30), (4, 4, -26)],
              [(0, -6, -29), (1, -6, -29), (4, 4, -25)],
              [(0, -6, -32), (1, -6, -32), (4, 4, -28)],
              [(3, -14, -8)],
              [(2, -6, -16), (1, -6, -16), (4, 4, -12)]]
    steps = [[0]] * 12
    steps[1] = [0, 0, 1, 1]
    steps[2] = [2]
    steps[5] = [3]
    steps[11] = [4]
    return sprite([[body, head, darker(body), darker(body), 0xFFFFFFFF]], modules, frames), anims(steps)


def icon(colours, w, h, count, anim):
    """A small picture of `count` frames, all in animation `anim`."""
    modules = [(w, h)] * len(colours[0])
    frames = [[(i % len(colours[0]), -w // 2, -h // 2)] for i in range(count)]
    steps = [[0]] * anim + [list(range(count))]
    return sprite(colours, modules, frames), anims(steps)


def interface():
    """Sprite 18: the HUD strip (0), health frame (14) and bar (2), alarm lamp (8, 9), the message
    box portrait frames (16) and portraits (17, 19), and the retry (25), lost (26), overlay (30)
    and skip-hint (31) pictures."""
    modules = [(176, 28), (60, 8), (10, 10), (10, 10), (26, 26), (22, 22), (22, 22), (80, 60), (40, 40),
               (7, 4), (8, 8)]
    colours = [0xFF202830, 0xFF808080, 0xFF606060, 0xFFFF2020, 0xFF304050, 0xFFC09060, 0xFF60A0C0,
               0xFF405060, 0xFF802020, 0xFF20C020, 0xFFE0E0E0]
    frames = [[(0, -88, 0)], [(1, -84, 6)], [(2, 35, 4)], [(3, 35, 4)], [(4, -2, -1)], [(5, 0, 0)], [(6, 0, 0)],
              [(7, -40, -30)], [(10, -4, -4)], [(8, -20, -20)]]
    steps = [[0]] * 32
    steps[14] = steps[13] = [1]
    steps[8] = [2]
    steps[9] = [2, 3]
    steps[16] = [4, 4]
    steps[17] = [5]
    steps[19] = [6]
    steps[25] = steps[30] = [7]
    steps[31] = [8]
    steps[15] = steps[20] = [9, 8, 9]
    # Health: eight frames, from empty to seven segments.
    steps[2] = list(range(len(frames), len(frames) + 8))
    frames += [[(9, -82 + 8 * j, 8) for j in range(k)] for k in range(8)]
    # Lost: a red square falls over six frames.
    steps[26] = list(range(len(frames), len(frames) + 6))
    frames += [[(8, -20, -60 + 8 * k)] for k in range(6)]
    return sprite([colours], modules, frames), anims(steps)


def tiles():
    """The tile file: layer 1 (background: wall, bricks, shadow) then layer 0 (floor, platform,
    wall), two palettes each; mission 5 draws palette 1."""
    back = sprite([[0xFF3A4048, 0xFF444C56, 0xFF101418], [0xFF202C48, 0xFF28345A, 0xFF080C18]],
                  [(16, 16)] * 3, [], True)
    front = sprite([[0xFF7A5A3A, 0xFF9A8A6A, 0xFF5A5A62], [0xFF4A4A6A, 0xFF6A6A8A, 0xFF3A3A52]],
                   [(16, 16)] * 3, [], True)
    return lzma_pack(back + front)


SPRITE_MASK = sum(1 << i for i in (0, 1, 2, 3, 4, 6, 21, 23, 25, 26))
GROUND, PLATFORM, WALL = 2, 2, 0x81
SHADOW = 0x20


def level_map(width, platforms, shadows):
    """A room of width x 14 tiles: walls round it, a floor two tiles deep, platforms (column,
    row, length) and shadow cells (column, length) on the floor."""
    height = 14
    size = width * height
    types = [0] * size
    front = [255] * size
    back = [(x + y) % 2 for y in range(height) for x in range(width)]
    for y in range(height):
        for x in range(width):
            if x == 0 or x == width - 1 or y == 0:
                types[y * width + x] = WALL
                front[y * width + x] = 2
            elif y >= height - 2:
                types[y * width + x] = GROUND
                front[y * width + x] = 0
    for x0, y, length in platforms:
        for x in range(x0, x0 + length):
            types[y * width + x] = PLATFORM
            front[y * width + x] = 1
    for x0, length in shadows:
        for x in range(x0, x0 + length):
            for y in (height - 3, height - 4):
                types[y * width + x] |= SHADOW
                back[y * width + x] = 2
    data = struct.pack('>qq', SPRITE_MASK, SPRITE_MASK) + u16(width) + u16(height) + b'\0' * 4
    # Flip nibbles, two cells a byte: the background of every odd cell is mirrored.
    data += bytes(back) + bytes(front) + b'\x08' * ((size >> 1) + size % 2) + bytes(types)
    for layer in (1, 0):
        data += u8(1) + u8(0) + utf('tiles') + u16(6) + s16(0) + s16(1) + s16(2)
    return lzma_pack(data)


FLOOR = 12 * 16 - 1


def actor(state, x, sprite_id, params, flags=0, y=FLOOR):
    return u8(state) + s16(x) + s16(y) + u8(sprite_id) + u8(flags) + u8(len(params)) + b''.join(
        s16(p) for p in params)


PLAYER, GUARD, ITEM, OBJECTIVE, TRIGGER, SPEAKER = 2, 3, 4, 5, 6, 40
ANY_KEY = 0x7FFF


def mission(width, guards, items, item_kind, objective, scene_x, speaker_portrait, hint, work=0):
    """Actors: the player first, then guards (x1, x2), items, the objective near the end, the
    scene's trigger and speaker, and a hint trigger when asked; one script, the scene."""
    speaker_x = scene_x + 112
    body = [actor(PLAYER, 40, 0, [3])]
    body += [actor(GUARD, (a + b) // 2, 1, [a, b]) for a, b in guards]
    body += [actor(ITEM, x, 2 if item_kind == 5 else 3, [item_kind], y=y) for x, y in items]
    body += [actor(OBJECTIVE, objective, 4, [4, 1024, item_kind if items else 0, work])]
    body += [actor(TRIGGER, scene_x, 255, [0, -1, 32, 48])]
    speaker = len(body)
    body += [actor(SPEAKER, speaker_x, 6, [speaker_portrait], flags=0x20)]
    if hint:
        body += [actor(TRIGGER, 64, 255, [-1, 1027, 32, 48])]
    stop = speaker_x - 48
    lead = [speaker, 3, speaker_x, FLOOR, 0, 0, stop, FLOOR, 0, 11, stop, FLOOR, 1025, 17, stop, FLOOR, ANY_KEY,
            12, stop, FLOOR, 1026, 0, speaker_x, FLOOR, 0]
    walker = [0, 2, scene_x, FLOOR, 0, 0, scene_x + 40, FLOOR, 0]
    script = u8(2) + b''.join(u16(2 * len(e)) + b''.join(s16(v) for v in e) for e in (lead, walker))
    return u8(len(body)) + b''.join(body) + u16(0) + u8(1) + script


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}

    # Texts: table 0 (ids 0-99), table 1 (menus, 1024-1061), then one table per mission.
    table0 = [''] * 100
    for i, text in {
        18: 'Main menu', 19: 'Sound: on', 20: 'Sound: off', 21: 'Exit', 22: 'Paused', 23: 'Resume',
        24: 'Retry', 35: 'Collect ', 36: 'more items', 37: 'Objective', 38: 'Hint', 41: 'All items found',
        42: 'Mission stats', 43: 'Non-lethal', 44: 'Killed', 45: 'Items', 46: 'Alarms', 47: 'Retries',
        48: 'Time', 49: 'Total', 50: 'Press a key', 52: 'Loading', 54: 'Mission complete',
        55: 'Objective', 56: 'All items found', 57: 'Get into the harbour office.',
        58: 'Find the five keys in the depot.', 59: 'Bonus: cross the roofs.',
        60: 'Collect three files in the lab.', 61: 'Reach the tower.', 62: 'Bonus: crack the vault.',
        63: 'Bonus: crack the vault.', 64: 'Spotted', 65: 'Alert', 73: 'Too many alarms', 78: 'Spotted',
        82: 'Alert', 86: 'Select', 87: 'High scores', 88: 'Congratulations', 89: 'Back', 90: 'Yes',
        91: 'No', 92: 'Are you sure?', 93: 'Help', 94: 'Left/right or 4/6 walk, up or 2 jumps.',
        95: 'Down or 8 crouches; in the shadows guards cannot see you.',
        96: 'Select or 5: knock out a guard from behind, else shoot.', 97: 'Retries left:', 98: 'Menu',
        99: 'No retries left',
    }.items():
        table0[i] = text
    table1 = [''] * 38
    for i, text in {
        0: 'New game', 1: 'Missions', 2: 'About', 4: 'High scores', 5: 'Difficulty',
        6: 'Choose a mission', 7: 'Easy', 8: 'Normal', 9: 'Hard', 10: 'Expert', 11: 'Not finished',
        12: 'Not finished', 13: 'Not finished', 14: 'Not finished', 15: 'Finished', 16: 'Harbour',
        17: 'Depot', 18: 'Roofs', 19: 'Lab', 20: 'Tower', 21: 'Vault',
        23: 'Shadow stealth game|Version x.x.x||A placeholder build with blank art.',
        24: 'Press any key', 26: 'Well done', 27: 'Thanks for playing', 28: 'Press any key',
        29: 'Games', 30: 'Portal', 31: 'Shop', 32: 'Operator', 34: 'More games',
        36: 'Left/right choose, 5 selects', 37: 'Erase your progress?',
    }.items():
        table1[i] = text
    strings = u8(0) + utf('~'.join(table0)) + u8(1) + utf('~'.join(table1))
    missions = [
        # id, width, guards, items, item kind, objective x, scene x, portrait, hint, work
        (0, 36, [(200, 320), (420, 520)], [], 0, 540, 120, 5, True, 0),
        (1, 40, [(220, 340), (460, 580)], [(100, FLOOR), (260, 9 * 16 - 1), (380, FLOOR), (480, FLOOR),
                                          (440, 9 * 16 - 1)], 5, 600, 150, 4, False, 0),
        (2, 34, [(240, 380)], [], 0, 500, 120, 5, False, 0),
        (3, 40, [(200, 300), (420, 560)], [(140, FLOOR), (280, 9 * 16 - 1), (500, FLOOR)], 3, 600, 160, 4,
         False, 0),
        (5, 38, [(180, 280), (380, 520)], [], 0, 560, 110, 5, False, 0),
        (6, 40, [(220, 360), (440, 560)], [], 0, 600, 130, 4, False, 1),
    ]
    texts = {
        0: ['Open the office door.', 'Quiet now. Guards on the quay.', 'Stay in the shadows. Good luck.',
            'Crouch in dark corners to hide.'],
        1: ['Depot door: it needs five keys.', 'The keys are spread round the depot.', 'Bring all five.'],
        2: ['The roof hatch.', 'One guard up here.', 'Cross quickly.'],
        3: ['The lab safe: three files.', 'The files are in the lab.', 'Bring three back.'],
        4: ['The tower door.', 'Last stretch.', 'Do not raise the alarm.'],
        5: ['The vault: hold down to crack it.', 'The vault is at the end.', 'Crouch at it to work.'],
    }
    actors = b''
    for table, (mid, width, guards, items, kind, goal, scene, portrait, hint, work) in enumerate(missions):
        block = mission(width, guards, items, kind, goal, scene, portrait, hint, work) + u8(2 + table)
        actors += u8(mid) + u16(len(block)) + block
        strings += u8(2 + table) + utf('~'.join(texts[table]))
        platforms = [(6, 9, 4), (15, 9, 5), (26, 9, 4)] if width >= 38 else [(8, 9, 4), (20, 9, 4)]
        files['map%d' % mid] = level_map(width, platforms, [(4, 2), (12, 2), (width - 10, 2)])
    files['string'] = lzma_pack(strings)
    files['actors'] = lzma_pack(actors)
    files['tiles'] = tiles()

    # Sprites: 0 player, 1 guard, 2 and 3 items (5 and 3 kinds), 4 objective, 5 and 8 effects
    # (two palettes), 6 speaker, 18 interface, 21 and 25 HUD item icons, 23 overlay, 26 ammunition.
    blank = (sprite([[0]], [(1, 1)], [[(0, 0, 0)]]), anims([[0]]))
    table = [blank] * 29
    table[0] = person(0xFF3060C0, 0xFFE0B090)
    table[1] = person(0xFF40703A, 0xFFD0A080)
    table[2] = icon([[0xFFE0C020]], 8, 8, 1, 0)
    table[3] = icon([[0xFF20C0E0]], 8, 10, 1, 0)
    table[4] = icon([[0xFFC04080]], 16, 24, 1, 0)
    table[5] = icon([[0xFFFFFF80, 0xFFFFC040], [0xFF80FFFF, 0xFF40C0FF]], 12, 12, 4, 0)
    table[6] = person(0xFF905020, 0xFFE0C0A0)
    table[8] = icon([[0xFFFFFFFF, 0xFFFFA040], [0xFF80C0FF, 0xFF4080FF]], 8, 8, 3, 0)
    table[18] = interface()
    table[21] = icon([[0xFF20C0E0, 0xFF107080]], 10, 12, 2, 11)
    table[23] = icon([[0xFFFFFFFF, 0xFF808080]], 40, 10, 2, 8)
    table[25] = icon([[0xFFE0C020, 0xFF806010]], 10, 10, 2, 5)
    table[26] = icon([[0xFFC0C0C0]], 6, 8, 1, 5)
    files['image'] = lzma_pack(u16(len(table)) + b''.join(u16(len(s)) + s for s, a in table))
    files['anim'] = lzma_pack(b''.join(u16(len(a)) + a for s, a in table))

    # Font: a box for each character above 127 (but 169) in GameCanvas's own strings.
    source = open(os.path.join(ROOT, 'src', 'main', 'java', 'GameCanvas.java'), encoding='utf-8').read()
    chars = sorted({int(h, 16) for h in re.findall(r'(?<!\\)\\u([0-9a-fA-F]{4})', source)} - {169})
    chars = [c for c in chars if c > 127]
    box = [0x3FF] + [0x201] * 10 + [0x3FF]
    files['FL12'] = struct.pack('>ii', 12, len(chars)) + b''.join(u16(c) for c in chars) + b''.join(
        u16(row) for c in chars for row in box)

    # Silent MIDI: a tempo and the end of the track.
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xff\x2f\x00'
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    files['sound'] = u8(15) + (u16(len(midi)) + midi) * 15
    files['mm.mid'] = midi

    files['mobileLogo.png'] = png(176, 52, [(0, 0, 40, 41, 0xFF2050A0), (40, 0, 36, 41, 0xFF3070C0),
                                            (76, 0, 50, 22, 0xFF5090E0), (126, 0, 50, 52, 0xFF2050A0)])
    files['back.png'] = png(176, 220, [])
    files['next.png'] = png(8, 8, [(0, 0, 8, 8, 0xFF20C020)])
    files['skip.png'] = png(8, 8, [(0, 0, 8, 8, 0xFFC0C020)])
    files['splash_.png'] = png(132, 80, [(0, 0, 132, 80, 0xFF203040), (10, 10, 112, 60, 0xFF304860)])
    files['newAskSound.png'] = png(176, 204, [(0, 0, 176, 204, 0xFF101820), (2, 186, 40, 14, 0xFF20C020),
                                              (134, 186, 40, 14, 0xFFC02020)])
    files['exit.png'] = png(176, 204, [(0, 0, 176, 204, 0xFF181018), (2, 186, 40, 14, 0xFF2060C0),
                                       (134, 186, 40, 14, 0xFFC02020)])
    files['net.png'] = png(8, 8, [(0, 0, 8, 8, 0xFF808080)])

    for name, data in sorted(files.items()):
        assert len(data) <= CAPS.get(name, len(data)), name
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
