#!/usr/bin/env python3
"""Builds src/main/resources/fnt and src/main/resources/texts.res from texts.txt.

Run: python3 res/texts.py   (stdlib only; paths are taken from this file's folder)
Layouts: GameCanvas loadFont (fnt) and loadFontData / drawBytes (texts.res).
"""
import os, re, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# Glyphs: the character, then one base-32 digit per pixel row from y = 1 down;
# bit 16 >> x is the pixel in column x. The game draws a glyph as 1-px strokes.
FONT = """0ciiiiic 18o88888 2ci248gu 3s22c22s 44ckku44 5ugs22ic 6cggsiic 7u244888 8ciiciic 9ciie22c +044v44 -000s %op248j3 ×00k8k .000000g /44888gg Aciiuiii Bsiisiis Ccigggic Dsiiiiis Euggsggu Fuggsggg Gcigmiie Hiiiuiii Is88888s J62222ic Kiikokii Lggggggu Mhrllhhh Niqqmmii Ociiiiic Psiisggg Qciiiika Rsiiskii Scigc2ic Tv444444 Uiiiiiic Vhhhaaa4 Whhhllrh Xhha4ahh Yhha4444 Zu2248gu a00c2eie bggsiiis c00cgggc d22eiiie e00ciuge f48s8888 g00eiiie2c hggsiiii ig0ggggg j80888888g kggikoki lgggggg8 m00ullll n00siiii o00ciiic p00siiisgg q00eiiie22 r00koggg s00egc2s t88s8884 u00iiiie v00hhaa4 w00hhlla x00iicii y00iiiie2c z00u2cgu ,0000008g !ggggg0g ?ci24808 'gg :00g00g (8ggggg8 )g88888g "kk #0avava *04lel4"""
FIXED = {'+': 10, '-': 11, '%': 12, '\u00d7': 35, '.': 50, '/': 54}
FIXED.update((str(d), d) for d in range(10))
MARK = 255          # first byte of texts.res is 0, so the control marker is -1
SPACE, END = 0x7f, 0x7e


def glyphs():
    """Returns {char: id} and the row masks of each glyph, by id."""
    ids, out = {}, {}
    free = (i for i in range(127) if i not in FIXED.values())
    for item in FONT.split():
        c, rows = item[0], [int(d, 32) for d in item[1:]]
        gid = FIXED[c] if c in FIXED else next(free)
        ids[c] = gid
        out[gid] = rows
    assert sorted(out) == list(range(len(out))), 'glyph ids must have no gaps'
    return ids, [out[i] for i in range(len(out))]


def strokes(rows):
    """Covers the pixels with horizontal and vertical runs, longest gain first."""
    px = {(x, y + 1) for y, m in enumerate(rows) for x in range(5) if m & (16 >> x)}
    runs = []
    for vert in (0, 1):
        for (x, y) in sorted(px):
            step = (0, 1) if vert else (1, 0)
            if (x - step[0], y - step[1]) in px:
                continue            # not the start of a run
            run = [(x, y)]
            while (run[-1][0] + step[0], run[-1][1] + step[1]) in px:
                run.append((run[-1][0] + step[0], run[-1][1] + step[1]))
            runs.append((vert, run))
    left, chosen = set(px), []
    while left:
        vert, run = max(runs, key=lambda r: (len(left & set(r[1])), len(r[1]), -r[0]))
        left -= set(run)
        chosen.append((run[0][0], run[0][1], len(run) - 1, vert))
    return sorted(chosen, key=lambda s: (s[1], s[0]))


def build_font(glist):
    body = b''
    size = 0
    for rows in glist:
        st = strokes(rows)
        width = max(x for x, _, ln, v in st for x in (x + (0 if v else ln),)) + 1
        assert 1 <= len(st) <= 16 and width <= 16 and len(rows) <= 10
        body += bytes([(len(st) - 1) << 4 | (width - 1)])
        for x, y, ln, v in st:
            body += bytes([x << 4 | y, ln << 1 | v])
        size += 1 + 2 * len(st)
    return struct.pack('>hb', size, len(glist)) + body


def row_bytes(tok, ids):
    if tok == '|':
        return bytes([MARK])
    brk = tok.endswith('|')
    tok = tok[:-1] if brk else tok
    out = bytearray()
    for code, room, ch in re.findall(r'\{(\d+)\}|#(\d+)|(.)', tok):
        if code:
            out += bytes([MARK, int(code)])
        elif room:
            out += bytes([END]) * int(room)
        else:
            out.append(SPACE if ch == '~' else ids[ch])
    return bytes(out + (bytes([MARK]) if brk else b''))


def build_texts(ids):
    entries = {}
    for line in open(os.path.join(HERE, 'texts.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            key, text = line.rstrip('\n').split(' ', 1)
            a, _, b = key.partition('-')
            for i in range(int(a), int(b or a) + 1):
                entries[i] = text.split()
    assert sorted(entries) == list(range(len(entries))) and len(entries) >= 541
    rows, index, cells = [], {}, []
    for i in range(len(entries)):
        cell = []
        for tok in entries[i]:
            if tok == '_':
                cell.append(-1)
                continue
            data = row_bytes(tok, ids)
            assert 0 < len(data) <= 127, tok
            if data not in index or END in data:   # rows the game writes stay unshared
                index[data] = len(rows)
                rows.append(data)
            cell.append(index[data])
        assert len(cell) <= 127
        cells.append(cell)
    out = struct.pack('>bhhh', 0, sum(map(len, rows)), sum(map(len, cells)), len(rows))
    out += b''.join(bytes([len(r)]) + r for r in rows)
    out += struct.pack('>h', len(cells))
    for c in cells:
        out += bytes([len(c)]) + b''.join(struct.pack('>h', r) for r in c)
    assert sum(map(len, rows)) + 40 * 30 < 32768 and sum(map(len, cells)) + 60 < 32768
    return out


def main():
    ids, glist = glyphs()
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'fnt'), 'wb') as f:
        f.write(build_font(glist))
    with open(os.path.join(OUT, 'texts.res'), 'wb') as f:
        f.write(build_texts(ids))


if __name__ == '__main__':
    main()
