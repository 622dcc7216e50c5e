#!/usr/bin/env python3
"""Writes the placeholder art, fonts and music (src/main/resources/res/<id>): flat-colour images,
one colour per family, the FrameSet sheets the code opens, the four bitmap fonts rendered from
DejaVu Sans (needs python3-pil and fonts-dejavu-core) and two silent MIDI tunes.
Layouts: FrameSet.java, FramePart.java, ImageBank.java, BitmapFont.java.
Run from the project root: /usr/bin/python3 tools/graphics.py (the Debian python, for PIL)"""
import struct, zlib
from PIL import Image, ImageDraw, ImageFont

RES = 'src/main/resources/res/'
PAL, IMG = 0x160000, 0x160001          # the palette, then the raw images (format 0, palette 0)
CELL = 14                              # board cell side in pixels, as the level data assumes
COLOURS = [0, 0x000000, 0xFFFFFF, 0xFFFF00, 0xFF0000, 0x30C030, 0x107010, 0x70E070, 0xF08020,
           0xB04000, 0x80C0FF, 0xFFE040, 0xC01818, 0x505050, 0xD0D0D0, 0x20C0C0, 0xC09040,
           0x602060, 0xE040E0, 0x203060, 0x304080, 0x80A0FF, 0x808080, 0x8B5A2B, 0xC8A060,
           0xFF3030, 0xFF40C0, 0xFFD700, 0x5A3A1A, 0x40E0E0, 0xB07030, 0x405840, 0x9040C0,
           0x101010, 0x4060FF, 0x2A3A2A, 0xA0B8E0, 0x8CA8E0, 0x204040]
C = dict((name, i) for i, name in enumerate(
    'clear black white yellow red snake snakehead snaketail fish fishhead power effect marker '
    'hudoff hudon hudicon border titledark title selbg selfoot selnum grey block softwall food '
    'bonusfood item block8 pickup dynblock passage exit tunnel collect floor header body tile'
    .split()))
images, sizes = {}, {}


def out(rid, data):
    open(RES + str(rid), 'wb').write(data)


def raw(w, h, pixels):                 # ImageBank format 0: u16 width, 8 unused bytes, indices
    key = (w, h, bytes(pixels))
    if key not in images:
        images[key] = IMG + len(images)
        sizes[images[key]] = (w, h)
        out(images[key], struct.pack('>H', w) + bytes(8) + bytes(pixels))
    return images[key]


def flat(w, h, colour):
    return raw(w, h, [C[colour]] * (w * h))


def sheet(rid, parts, lengths):
    """parts: one element list per part, elements (kind 0, image id, x, y); parts equal to part 0
    link to it. The bounds enclose every element."""
    els = [e for p in parts for e in p]
    x0, y0 = min(e[2] for e in els), min(e[3] for e in els)
    w = max(e[2] + sizes[e[1]][0] for e in els) - x0
    h = max(e[3] + sizes[e[1]][1] for e in els) - y0
    compact = all(-128 <= v < 128 for e in els for v in e[2:]) and w < 256 and h < 256
    coord = (lambda v: struct.pack('>b', v)) if compact else (lambda v: struct.pack('>h', v))
    wide = any(n > 255 for n in lengths)
    links = [0xFF if i == 0 or p != parts[0] else 0 for i, p in enumerate(parts)]
    data = bytes([(0 if compact else 1) | (2 if wide else 0), len(parts), 0, 0])
    data += coord(x0) + coord(y0) + (bytes([w, h]) if compact else struct.pack('>hh', w, h))
    data += bytes([0] + links) + b''.join(struct.pack('>H' if wide else 'B', n) for n in lengths)
    data += bytes([0])                 # no effects
    for p, link in zip(parts, links):
        if link == 0xFF:
            data += bytes([len(p)]) + b''.join(
                bytes([k]) + struct.pack('>iB', i, 0) + coord(x) + coord(y) for k, i, x, y in p)
    out(rid, data)


def box(w, h, colour, x=None, y=None):   # one image element, centred unless placed
    return (0, flat(w, h, colour), -(w // 2) if x is None else x, -(h // 2) if y is None else y)


def anim(rid, el, parts=1, length=0):   # the same element in every part; length 0 = unbounded
    sheet(rid, [[el]] * parts, [length] * parts)


# Board and Piece: one cell, centred; 8 parts of 50 ms (played once they end after 400 ms)
board = [131147, 131143, 131129, 131130, 131122, 131117, 131144, 131136, 131120, 131119, 131124,
         131126, 131163, 131164, 131137, 131152, 131151, 131154, 131155, 131153, 131121, 131125,
         131116, 131123, 131113, 131127, 131128, 131118, 131298, 131297]
fish = [131168, 131180, 131193, 131167, 131178, 131190, 131187, 131170, 131179, 131186, 131184,
        131189, 131192, 131182, 131177, 131174, 131171, 131172, 131191, 131194, 131165, 131188,
        131169, 131166, 131175, 131183, 131181, 131173, 131303, 131304]
families = [(board[:24], 'snake'), (board[24:], 'snakehead'), (fish[:24], 'fish'),
            (fish[24:], 'fishhead'),
            ([131293, 131284, 131287, 131288, 131286, 131289, 131290, 131285, 131277, 131276,
              131282, 131281], 'snaketail'),
            ([131211, 131212, 131213, 131206, 131246, 131247, 131249, 131248], 'snakehead'),
            ([131263, 131265, 131262, 131264, 131254, 131261, 131260, 131259], 'fishhead'),
            ([131240, 131238, 131241, 131242, 131250, 131251, 131258, 131256], 'power')]
for ids, colour in families:
    for rid in ids:
        anim(rid, box(CELL, CELL, colour), 8, 50)
anim(131162, box(6, 6, 'effect'), 4, 100)           # bonus-ready glow on the head (loops)
anim(131302, box(8, 8, 'white'), 2, 750)            # bonus / ready mark: 1.5 s, then ends
anim(131291, box(10, 10, 'marker'), 5, 100)         # death marker / fish bonus bar: 0.5 s

# Generic cells by cell value for BoardView / GroupTable: 0x150000 + value
cells = {0: 'floor', 1: 'block', 2: 'softwall', 4: 'grey', 5: 'food', 6: 'bonusfood', 7: 'item',
         8: 'block8', 9: 'pickup', 10: 'dynblock', 11: 'passage', 12: 'exit', 14: 'white',
         15: 'tunnel', 16: 'collect'}
# Blocks 1, 8, 10 and the exit 12 (BoardView.isOpen): part 0 closed (the shut exit a wall with an
# exit-coloured centre), part 1 open (a block sunk to a small box, the exit whole)
for value, colour in cells.items():
    side = 8 if value in (5, 6, 7, 9, 14, 16) else CELL
    if value in (1, 8, 10):
        sheet(0x150000 + value, [[box(side, side, colour)], [box(6, 6, colour)]], [1, 1])
    elif value == 12:
        sheet(0x150000 + value, [[box(side, side, 'grey'), box(6, 6, colour)], [box(side, side, colour)]], [1, 1])
    else:
        anim(0x150000 + value, box(side, side, colour))

# HUD (GameScreen): bar empty/full drawn top-left, icon, gauge/markers, cursor, dialog border
sheet(65634, [[box(64, 10, 'hudoff', 0, 0)], [box(64, 10, 'hudon', 0, 0)]], [1, 1])
anim(131157, box(10, 10, 'effect', 0, 0), 4, 100)
anim(131269, box(10, 10, 'hudoff', 0, 0), 4, 100)
anim(131270, box(10, 10, 'hudicon', 0, 0), 4, 100)
anim(131306, box(16, 8, 'white', -8, -8), 3, 100)
sheet(131268, [[box(8, 8, 'title' if i % 2 == 0 else 'border')] for i in range(8)], [1] * 8)

# Menus (ItemList): bar caps and middles drawn top-left, title bar; title, splash, wipe logo.
# A menu row is the body bar's height + 2 (DCCoil: ItemList.bodyHeight), at least the selected font's
# line (65538: 17 px), so a 15 px body bar keeps rows at 17 px and ten main-menu rows on the screen.
for ids, colour, h in (((65557, 65559, 65558), 'header', 18), ((65560, 65562, 65561), 'body', 15)):
    for rid, w in zip(ids, (4, 4, 8)):
        anim(rid, box(w, h, colour, 0, 0))
anim(131234, box(120, 20, 'border', 0, 0))
anim(65555, box(176, 220, 'titledark'), 3, 500)     # title: 1.5 s, then ends
anim(131301, box(176, 220, 'selbg'), 3, 500)        # splash: 1.5 s, then ends
sheet(131305, [[box(120, 40, 'titledark')], [box(120, 40, 'title')]], [1, 1])
anim(131215, box(176, 220, 'white'), 4, 100)        # best-scores background, screen-sized (GameScreen.drawLogo)

# Level select (Difficulty state 37), all drawn at the screen centre
anim(131202, box(176, 220, 'selbg'))
anim(131205, box(176, 24, 'selfoot', -88, -24))
anim(131204, box(24, 16, 'selnum', -12, -70), 4, 100)
anim(131197, box(8, 8, 'white', -4, -50))
star = [(-40, -10), (-20, -30), (0, -40), (20, -30), (40, -10), (40, 10), (20, 30), (0, 40),
        (-20, 30), (-40, 10), (-48, 0), (-30, -20)]
sheet(131199, [[box(12, 12, 'yellow', x - 6, y - 6)] for x, y in star], [1] * 12)
anim(131201, box(100, 100, 'selfoot'), 4, 1)
anim(131274, box(12, 16, 'white', -80, -8))
anim(131279, box(12, 16, 'grey', -80, -8))
anim(131280, box(12, 16, 'white', 68, -8), 4, 100)
anim(131271, box(12, 16, 'grey', 68, -8))
anim(131295, box(44, 16, 'snake', -22, 60), 4, 100)
anim(131296, box(44, 16, 'red', -22, 60))
anim(131294, box(44, 16, 'white', -22, 60), 3, 100)  # start cursor: 0.3 s, then ends

# AdLinks arrows: loadFrame references (scale byte, image id, format)
out(65544, struct.pack('>BiB', 0, flat(8, 12, 'grey'), 0))
out(65545, struct.pack('>BiB', 0, flat(8, 12, 'grey'), 0))


def png(w, h, rgb):                    # Frame(int): an encoded PNG
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = b''.join(b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


out(65537, png(16, 16, COLOURS[C['tile']]))

# Fonts: sheet (loadFrame reference to a 128-wide indexed image) and glyph table, per font
DEJAVU = '/usr/share/fonts/truetype/dejavu/DejaVuSans%s.ttf'
RUNS = [(0x20, 95), (0x7F, 127)]       # 0x7F..0x9F blank
for sheet_id, table_id, style, size, colour, outline in (
        (65550, 65538, '-Bold', 12, 'yellow', 'black'), (65551, 65539, '-Bold', 11, 'white', 'black'),
        (65552, 65540, '', 11, 'black', None), (65553, 65541, '-Bold', 11, 'red', 'black')):
    font = ImageFont.truetype(DEJAVU % style, size)
    ascent, descent = font.getmetrics()
    m = 1 if outline else 0
    lh = ascent + descent + 2 * m
    chars = [chr(c) for start, n in RUNS for c in range(start, start + n)]
    img = Image.new('L', (128, lh * 24), 0)
    draw = ImageDraw.Draw(img)
    draw.fontmode = '1'
    x = y = 0
    glyphs = {}
    for ch in chars:
        if ch in glyphs:
            continue
        if 0x7F <= ord(ch) < 0xA0:
            glyphs[ch] = glyphs[' ']
            continue
        adv = int(round(font.getlength(ch))) + 2 * m
        if x + max(adv, 1) > 128:
            x, y = 0, y + lh
        if outline:
            for dx, dy in ((0, 1), (2, 1), (1, 0), (1, 2), (0, 0), (2, 2), (0, 2), (2, 0)):
                draw.text((x + dx, y + dy), ch, font=font, fill=C[outline])
        draw.text((x + m, y + m), ch, font=font, fill=C[colour])
        glyphs[ch] = (x, y, adv)
        x += adv
    height = y + lh
    pixels = list(img.crop((0, 0, 128, height)).getdata())
    out(sheet_id, struct.pack('>BiB', 0, raw(128, height, pixels), 0))
    table = struct.pack('>HBBB', len(chars), 0, ascent + m, descent + m)
    for start, n in RUNS:
        table += struct.pack('>bBB', n, start >> 8, start & 255)
        for c in range(start, start + n):
            gx, gy, adv = glyphs[chr(c)]
            table += struct.pack('>bHBBB', gx, gy, adv, lh, ascent + m)
    out(table_id, table)

# Music 65542 (menus) and 65543 (game): one silent beat, then the end of the track
track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\0'
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track
out(65542, midi)
out(65543, midi)

# The palette index 1114217 names the one palette; its entry 0 is transparent
out(1114217, struct.pack('>i', PAL))
out(PAL, b''.join(struct.pack('>I', c)[1:] for c in COLOURS))
