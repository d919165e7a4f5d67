#!/usr/bin/env python3
"""Makes blank placeholder art and silent-ish placeholder sounds for the game.

Run from anywhere:  python3 res/images.py   (writes into src/main/resources; stdlib only)
Every picture is a flat colour rectangle (an outline, a class digit on unit sprites, a letter on icons);
every sound is a short quiet tone (WAV) or a few soft notes (MIDI). Layouts follow the
readers in GameCanvas.java.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- Grids that /tu.dat and /bu.dat must match (all rectangles are x, y, w, h) ----
TU_W, TU_H, TU_CELL = 66, 88, 22    # tu.png sets 0..9: frame f at (f%3*22, f//3*22, 22, 22), f = 0..11
HID_W, HID_H = 110, 44              # images[105] (sprite set 10): frame c at (c%5*22, c//5*22, 22, 22), c = 0..9
LPP_W, LPP_H, LPP_CELL = 120, 80, 40  # lpp_<class>.png: cell k at (k%3*40, k//3*40, 40, 40), k = 0..5
TILE = 22                           # /3.png: tile t at (t%5*22, t//5*22), tiles 0..54 (110 x 242)

SQUAD = [(40, 90, 230), (220, 40, 40), (40, 170, 60)]   # squads 0, 1, 2
NEUTRAL = (200, 170, 90)                                 # sets 7..9 (never recoloured)
KEY, INK, WHITE = (255, 0, 255), (20, 20, 20), (255, 255, 255)
# terrain categories 0..9 (GameCanvas.terrainTable): plain, sand, mountain, road, water, bridge, floor, forest, wall, void
TERRAIN = [(120, 200, 80), (210, 190, 120), (140, 110, 80), (215, 205, 165), (60, 110, 220),
           (160, 120, 70), (185, 185, 185), (30, 120, 40), (90, 90, 90), (0, 0, 0)]
DIGITS = [0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF]  # 3x5 font
LETTERS = dict(zip('ABCDEFGHIKMNOPRSTVWX<>+', (int(m, 8) for m in (  # 3x5, octal digit = row
    '25755', '65656', '34443', '65556', '74647', '74644', '34553', '55755', '72227', '55655', '57555',
    '65555', '75557', '65644', '65655', '34216', '72222', '55552', '55775', '55255', '12421', '42124', '02720'))))


def category(t):
    for cat, top in enumerate((4, 9, 18, 20, 27, 34, 36, 46, 49)):
        if t <= top:
            return cat
    return 9


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def raw_rows(w, h, px):  # filter byte 0 before every row
    return b''.join(b'\0' + bytes(px[y * w:(y + 1) * w]) for y in range(h))


def stored(raw):  # zlib header + one stored deflate block + Adler-32
    return (b'\x78\x01\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xFFFF) + raw
            + struct.pack('>I', zlib.adler32(raw)))


def plte(pal):
    return chunk(b'PLTE', b''.join(bytes(c) for c in pal))


def png(w, h, px, pal, store=False):
    """8-bit indexed PNG; PLTE right after IHDR (offset 33), index 0 transparent."""
    raw = raw_rows(w, h, px)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + plte(pal) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', stored(raw) if store else zlib.compress(raw, 9)) + chunk(b'IEND', b''))


class Canvas:
    def __init__(self, w, h, c=0):
        self.w, self.h, self.px = w, h, bytearray([c]) * (w * h)

    def rect(self, x, y, w, h, c):
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                self.px[yy * self.w + xx] = c

    def box(self, x, y, w, h, fill, edge):
        self.rect(x, y, w, h, edge)
        self.rect(x + 1, y + 1, w - 2, h - 2, fill or 0)  # None leaves it hollow (transparent)

    def digit(self, x, y, d, c, s=1):  # d: a digit 0-9 or a key of LETTERS
        for i in range(15):
            if (LETTERS[d] if isinstance(d, str) else DIGITS[d]) >> (14 - i) & 1:
                self.rect(x + i % 3 * s, y + i // 3 * s, s, s, c)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def unit_pal(colour):  # palette shared by tu.png, lpp_*.png and bu.plt patches (4 colours)
    return [KEY, colour, INK, WHITE]


def sprite_sheet(w, h, cols, cls_of, frames, facing=False):
    """Unit sheets: 22x22 cells, a 16x18 bottom-aligned body (1 px bob) with the class digit;
    with facing, a white notch on the side faced: frames 0-2 up, 3-5 down, 6-8 left, 9-11 right."""
    cv = Canvas(w, h)
    for f in range(frames):
        x, y = f % cols * TU_CELL, f // cols * TU_CELL
        bob = f % 3 == 1
        cv.box(x + 3, y + 4 + bob, 16, 18 - bob, 1, 2)
        cv.digit(x + 8, y + 8 + bob, cls_of(f), 3, 2)
        if facing:
            nx, ny, nw, nh = ((9, 5 + bob, 4, 2), (8, 20, 6, 1), (4, 11, 2, 4), (16, 11, 2, 4))[f // 3]
            cv.rect(x + nx, y + ny, nw, nh, 3)
    return cv


# ---- /0.png /1.png /2.png /3.png ----
def plain_pngs():
    for name, (w, h, col) in {'0': (100, 40, (40, 90, 230)), '1': (100, 40, (220, 40, 40)),
                              '2': (176, 220, (30, 40, 90))}.items():
        cv = Canvas(w, h, 1)
        cv.box(2, 2, w - 4, h - 4, 1, 2)
        write(name + '.png', png(w, h, cv.px, [KEY, col, WHITE]))
    cv = Canvas(5 * TILE, 11 * TILE)
    for t in range(55):
        cv.rect(t % 5 * TILE, t // 5 * TILE, TILE, TILE, 1 + category(t))
    write('3.png', png(cv.w, cv.h, cv.px, [KEY] + TERRAIN))


# ---- /p.hdr + /p.pak (loadBitmaps) ----
PAL = [KEY, INK, WHITE, (240, 200, 40), (150, 150, 150), (160, 110, 60), (90, 200, 220),
       (110, 170, 90)] + SQUAD + [(200, 200, 200), (230, 60, 60), (60, 200, 60)]
K, W, YELLOW, GREY, BROWN, CYAN, FLOOR, BLUE, RED, GREEN, PALE, DOWN, UP = range(1, 14)  # PAL indices


# Letters that tell the kinds apart. Soft keys 1-11: back, close/no, end turn, gear, menu, next unit,
# next page, ok/yes, to shop, fast forward, to stock; 13-17 skill stars 1-5; map pieces by template
# (stable, forge, camp, fort, village, armory, temple, tower, ruins, gate, barricade); item types
# (sword, spear, axe, mace, dagger, armour, healing staff, tome, bow, elixir, potion, other item, gold);
# damage types crush, slash, magic, pierce.
LABEL = dict(zip((1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), '<XEGMN>OBFS'))
LABEL.update((13 + n, n + 1) for n in range(5))
LABEL.update(zip((76, 69, 78, 22, 77, 70, 26, 80, 41, 68, 79, 0), 'SFCKVATIRGBG'))
LABEL.update(zip((57, 43, 56, 44, 45, 42, 49, 46, 55, 47, 48, 54, 50), 'SPAMDRHTBE+IG'))
LABEL.update(zip((72, 73, 74, 75), 'CSMP'))


def pak_images():
    spec = {i: (15, 15, YELLOW) for i in range(0, 81)}             # default; soft-key / message icons 1..11
    spec.update({i: (15, 15, YELLOW if i == 50 else CYAN) for i in range(42, 58)})  # item types; 50 gold
    spec.update({i: (12, 12, YELLOW) for i in range(13, 18)})      # filled stars
    spec.update({12: (12, 12, GREY), 18: (9, 9, DOWN), 19: (9, 9, DOWN), 20: (9, 9, UP), 21: (9, 9, UP)})
    spec.update({i: (20, 20, BROWN) for i in (0, 22, 26, 41, 68, 69, 70, 76, 77, 78, 79, 80)})  # pieces
    spec.update({27: (20, 20, BROWN), 28: (90, 30, FLOOR)})        # battle backdrop parts
    spec.update({58: (16, 5, GREY), 61: (16, 5, GREY), 59: (5, 16, GREY), 60: (5, 16, GREY),
                 62: (7, 7, GREY), 63: (6, 9, W), 64: (24, 6, GREY), 65: (24, 6, GREY),
                 66: (40, 10, GREY), 67: (40, 10, GREY)})          # frame / menu ornaments, arrow
    spec.update({i: (11, 11, c) for i, c in zip(range(71, 76), (RED, YELLOW, CYAN, GREEN, PALE))})
    out = {}
    for i, (w, h, c) in spec.items():
        cv = Canvas(w, h)
        if 23 <= i <= 25:                                          # cursor frames: hollow 24x24
            cv = Canvas(24, 24)
            cv.box(0, 0, 24, 24, None, (W, YELLOW, DOWN)[i - 23])
        elif 29 <= i <= 40:                                        # 3-frame flags, 8x10, pole + cloth
            cv = Canvas(8, 10)
            cv.rect(0, 0, 1, 10, K)
            cv.box(1, (i - 29) % 3, 7, 5, {0: BLUE, 2: RED, 1: GREEN, 3: PALE}[(i - 29) // 3], K)
        else:
            cv.box(0, 0, w, h, None if 51 <= i <= 53 else c, K)    # 51-53 empty slots: hollow
            if i in LABEL:                                         # letter or digit, centred
                s = 1 + (w > 12)
                cv.digit((w - 3 * s) // 2, (h - 5 * s) // 2, LABEL[i], K, s)
        out[i] = png(cv.w, cv.h, cv.px, PAL)
    hid = sprite_sheet(HID_W, HID_H, 5, lambda f: f, 10)          # 105: hidden units, frame = class
    out[105] = png(HID_W, HID_H, hid.px, unit_pal((150, 150, 150)))
    order = sorted(out, key=lambda i: -len(out[i]))                # largest first (one shared buffer)
    assert len(out[order[0]]) <= 32767
    write('p.hdr', struct.pack('>h', len(order))
          + b''.join(struct.pack('>hqh', i, 0, len(out[i])) for i in order))
    write('p.pak', b''.join(out[i] for i in order))


# ---- /tu.png and /bu.plt (loadImages) ----
def sheets():
    tu = b''
    for s in range(10):
        colours = SQUAD if s < 7 else [NEUTRAL]
        cv = sprite_sheet(TU_W, TU_H, 3, lambda f, s=s: s, 12, True)
        base = png(TU_W, TU_H, cv.px, unit_pal(colours[0]))
        tu += struct.pack('>I', len(base)) + base
        for col in colours[1:]:                                    # same-length PLTE patches at 33
            patch = plte(unit_pal(col))
            tu += struct.pack('>I', len(patch)) + patch
    write('tu.png', tu)
    pl = [plte(unit_pal(SQUAD[v])) for s in range(7) for v in range(3)]
    write('bu.plt', b''.join(struct.pack('>I', len(p)) + p for p in pl))


# ---- /lpp_<c>.png (loadImage, mirrorRows) ----
def battle_sheet(c):
    cv = Canvas(LPP_W, LPP_H)
    for k in range(6):
        x, y = k % 3 * LPP_CELL, k // 3 * LPP_CELL
        cv.box(x + 9, y + 4, 22, 36, 1, 2)
        cv.digit(x + 17, y + 10, c, 3, 2)
        cv.rect(x + 31, y + 8 + 5 * k, 8, 3, 2)                    # "weapon" bar moves per cell
    col = SQUAD[0] if c < 7 else NEUTRAL
    body = png(LPP_W, LPP_H, cv.px, unit_pal(col), store=True)
    mirrored = bytearray()
    for y in range(LPP_H):
        mirrored += cv.px[y * LPP_W:(y + 1) * LPP_W][::-1]
    mraw = raw_rows(LPP_W, LPP_H, mirrored)
    trailer = (body[-20:-12]                                       # natural Adler-32 + IDAT CRC (unused)
               + struct.pack('>II', zlib.adler32(mraw), zlib.crc32(b'IDAT' + stored(mraw))))
    assert len(body) + 16 <= 12300 and (LPP_W + 1) * LPP_H <= 65535 and LPP_W <= 120
    write('lpp_%d.png' % c, struct.pack('>I', len(body) + 16) + body + trailer)


# ---- sounds (loadStep) ----
def wav(freq, secs):
    n = int(8000 * secs)
    data = bytes(128 + int(24 * math.sin(2 * math.pi * freq * i / 8000) * (1 - i / n)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + data)


def midi(notes, program):
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])   # 120 bpm, instrument
    for note in notes:
        ev += bytes([0, 0x90, note, 48, 96, 0x80, note, 0])         # quarter note at soft velocity
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def sounds():
    # 0,1 move; 2,4,5,6,8,10 attack kinds; 3 message; 7 level-up; 9 impact; 11 level load
    for i in range(12):
        write('%d.wav' % i, wav(220 + 60 * i, (0.1, 0.3)[i in (7, 11)]))
    write('12.mid', midi([60, 64, 67, 72], 0))     # title, played once
    write('13.mid', midi([57, 60, 64, 60], 0))     # camp, looped


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    plain_pngs(); pak_images(); sheets(); sounds()
    for c in range(10):
        battle_sheet(c)
    print('wrote', len(os.listdir(OUT)), 'files to', os.path.normpath(OUT))
