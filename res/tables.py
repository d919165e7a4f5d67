#!/usr/bin/env python3
"""Writes /bt.d, /tu.dat, /bu.dat and /bu.frm into src/main/resources (stdlib only).

Run from anywhere:  python3 res/tables.py
Readers: GameCanvas loadStep stages 1 and 3, readBlock/loadFrames/paintSide,
drawLayout/drawSprite, Unit.java applyEffects. Big-endian throughout.
Sheet grids are the ones res/images.py draws (TU_CELL 22, 3 frames a row; LPP_CELL 40, 3 cells a row).
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- Items and abilities ----
# Names (text 48+id) are in res/texts.txt. Categories (text 183+cat; the code fixes 5, 8 and 9 in
# selectCategory): 0 swords, 1 spears, 2 axes, 3 maces, 4 daggers, 5 armour (slot 2), 6 staves (class 5,
# targets allies), 7 tomes (class 6), 8 items (slots 3-5, used on oneself), 9 bows. Thrown: 10 (anim key
# 101, classes with cat-1 skill), 16 and 21 (key 100, cat-2 skill); 37, 38, 40 (names 85, 86, 88) are
# crossbows (battle sound 5 instead of 6).
# Ops (Unit.applyEffects; labels text 121+op): 0 dodge, 1 aim, 2 move, 3 crit %, 4 stun %, 5 first-strike %,
# 6 defence, 7 attack, 8 damage-type bits, 9 weak-against bits (armour), 10..13 resist slash/pierce/crush/
# magic, 17 heal % of max HP, 20 damage. Bits: 1 slash, 2 pierce, 4 crush, 8 magic. Aim and dodge are small
# numbers (class 0..2 + skill level - 1 + terrain, P2 hitChance), not percentages.
# price = [2] (x50 gold); skill = required level 0..5 (stars 13..17); lo/hi = range; uses 0 = unlimited;
# rb 1 = range high + modifiers[14].
SL, PI, CR, MG = 1, 2, 4, 8
ITEMS = [  # name, cat, price, skill, lo, hi, uses, rb, ops
    ('Short Sword', 0, 1, 1, 1, 1, 0, 0, [(7, 5), (8, SL), (1, 1)]),           # 0
    ('Broadsword', 0, 3, 1, 1, 1, 0, 0, [(7, 7), (8, SL)]),
    ('Long Sword', 0, 5, 2, 1, 1, 0, 0, [(7, 8), (8, SL), (3, 5)]),
    ('Rapier', 0, 5, 2, 1, 1, 0, 0, [(7, 6), (8, PI), (1, 1), (3, 10)]),
    ('Claymore', 0, 8, 3, 1, 1, 0, 0, [(7, 11), (8, SL), (1, -1)]),
    ('Rune Blade', 0, 12, 4, 1, 1, 0, 0, [(7, 10), (8, SL | MG), (3, 10)]),   # 5
    ('Spear', 1, 1, 1, 1, 1, 0, 0, [(7, 6), (8, PI)]),
    ('Pike', 1, 3, 1, 1, 1, 0, 0, [(7, 8), (8, PI), (5, 10)]),
    ('Halberd', 1, 5, 2, 1, 1, 0, 0, [(7, 9), (8, SL | PI)]),
    ('Glaive', 1, 6, 2, 1, 1, 0, 0, [(7, 10), (8, SL), (1, -1)]),
    ('Javelin', 1, 2, 1, 1, 2, 10, 0, [(7, 5), (8, PI)]),                     # 10: thrown (anim key 101)
    ('Trident', 1, 8, 3, 1, 1, 0, 0, [(7, 11), (8, PI), (3, 5)]),
    ('Hatchet', 2, 1, 1, 1, 1, 0, 0, [(7, 7), (8, SL), (1, -1)]),
    ('Battle Axe', 2, 3, 1, 1, 1, 0, 0, [(7, 9), (8, SL), (1, -1)]),
    ('Great Axe', 2, 6, 2, 1, 1, 0, 0, [(7, 12), (8, SL), (1, -2)]),
    ('War Axe', 2, 8, 3, 1, 1, 0, 0, [(7, 13), (8, SL), (1, -1), (3, 5)]),   # 15
    ('Hand Axe', 2, 2, 1, 1, 2, 10, 0, [(7, 6), (8, SL), (1, -1)]),           # 16: thrown (key 100)
    ('Club', 3, 1, 1, 1, 1, 0, 0, [(7, 6), (8, CR)]),
    ('Mace', 3, 3, 1, 1, 1, 0, 0, [(7, 8), (8, CR)]),
    ('Morning Star', 3, 5, 2, 1, 1, 0, 0, [(7, 10), (8, CR), (4, 10)]),
    ('War Hammer', 3, 8, 3, 1, 1, 0, 0, [(7, 12), (8, CR), (4, 15), (1, -1)]),  # 20
    ('Francisca', 2, 5, 2, 1, 2, 10, 0, [(7, 8), (8, SL)]),                   # 21: thrown (key 100)
    ('Knife', 4, 1, 1, 1, 1, 0, 0, [(7, 4), (8, PI), (3, 10)]),
    ('Dagger', 4, 2, 1, 1, 1, 0, 0, [(7, 5), (8, PI), (3, 15)]),
    ('Stiletto', 4, 4, 2, 1, 1, 0, 0, [(7, 6), (8, PI), (3, 20)]),
    ('Kris', 4, 6, 2, 1, 1, 0, 0, [(7, 7), (8, SL), (3, 20), (4, 5)]),        # 25
    ('Throwing Knives', 4, 3, 1, 1, 2, 12, 0, [(7, 5), (8, PI), (3, 10)]),
    ('Parrying Dagger', 4, 5, 2, 1, 1, 0, 0, [(7, 5), (8, PI), (5, 20)]),
    ('Leather Armour', 5, 1, 1, 0, 0, 0, 0, [(6, 1), (9, PI)]),
    ('Padded Coat', 5, 2, 1, 0, 0, 0, 0, [(6, 1), (10, 1)]),
    ('Chain Mail', 5, 4, 2, 0, 0, 0, 0, [(6, 3), (0, -1), (9, PI)]),          # 30
    ('Scale Mail', 5, 5, 2, 0, 0, 0, 0, [(6, 4), (0, -1), (9, CR)]),
    ('Plate Armour', 5, 8, 3, 0, 0, 0, 0, [(6, 6), (0, -2), (9, CR | MG)]),
    ('Robe', 5, 2, 1, 0, 0, 0, 0, [(0, 1), (13, 2)]),
    ('Mage Cloak', 5, 5, 2, 0, 0, 0, 0, [(6, 1), (13, 4)]),
    ('Elven Mail', 5, 9, 3, 0, 0, 0, 0, [(6, 4), (0, 1)]),                    # 35
    ('Short Bow', 9, 1, 1, 2, 2, 0, 1, [(7, 5), (8, PI)]),
    ('Light Crossbow', 9, 3, 1, 2, 2, 0, 1, [(7, 7), (8, PI), (1, 1)]),       # 37
    ('Crossbow', 9, 5, 2, 2, 2, 0, 1, [(7, 9), (8, PI), (1, 1)]),             # 38
    ('Long Bow', 9, 5, 2, 2, 3, 0, 1, [(7, 7), (8, PI)]),
    ('Arbalest', 9, 8, 3, 2, 2, 0, 1, [(7, 11), (8, PI), (3, 5)]),            # 40
    ('Composite Bow', 9, 8, 3, 2, 3, 0, 1, [(7, 9), (8, PI), (3, 5)]),
    ('Silver Sword', 0, 9, 3, 1, 1, 0, 0, [(7, 10), (8, SL), (1, 1)]),
    ('Silver Spear', 1, 9, 3, 1, 1, 0, 0, [(7, 11), (8, PI), (1, 1)]),
    ('Silver Axe', 2, 9, 3, 1, 1, 0, 0, [(7, 13), (8, SL)]),
    ('Silver Mace', 3, 9, 3, 1, 1, 0, 0, [(7, 11), (8, CR), (1, 1)]),         # 45
    ('Silver Dagger', 4, 8, 3, 1, 1, 0, 0, [(7, 8), (8, PI), (3, 20)]),
    ('Silver Bow', 9, 10, 3, 2, 3, 0, 1, [(7, 10), (8, PI), (1, 1)]),
    ('Silver Mail', 5, 9, 3, 0, 0, 0, 0, [(6, 5), (13, 2), (9, CR)]),
    ('Flame Sword', 0, 11, 4, 1, 1, 0, 0, [(7, 9), (8, MG), (4, 10)]),
    ('Storm Lance', 1, 12, 4, 1, 1, 0, 0, [(7, 12), (8, PI | MG), (3, 5)]),   # 50
    ('Executioner', 2, 12, 4, 1, 1, 0, 0, [(7, 15), (8, SL), (1, -2), (3, 15)]),
    ('Holy Hammer', 3, 12, 4, 1, 1, 0, 0, [(7, 12), (8, CR | MG), (4, 10)]),
    ("Assassin's Blade", 4, 11, 4, 1, 1, 0, 0, [(7, 9), (8, PI), (3, 30)]),
    ('Elven Bow', 9, 13, 4, 2, 3, 0, 1, [(7, 11), (8, PI), (1, 1), (3, 10)]),
    ('Dragon Mail', 5, 14, 4, 0, 0, 0, 0, [(6, 7), (10, 2), (11, 2), (13, 3)]),  # 55
    ('Sling', 9, 1, 1, 1, 2, 0, 0, [(7, 4), (8, CR)]),
    ('Quarterstaff', 3, 1, 1, 1, 1, 0, 0, [(7, 4), (8, CR), (0, 1)]),
    # 58..71: categories 6..8, described by fixed texts 135+(id-58)
    ('Heal Staff', 6, 2, 1, 1, 1, 15, 0, [(17, 40)]),                         # 58: needs a wounded ally
    ('Ward Staff', 6, 4, 2, 1, 1, 10, 0, [(6, 2)]),
    ('Mend Staff', 6, 6, 3, 1, 2, 10, 0, [(17, 80)]),                         # 60: needs a wounded ally
    ('Bless Staff', 6, 7, 3, 1, 2, 8, 0, [(1, 1), (0, 1)]),
    ('Fire', 7, 2, 1, 1, 2, 20, 0, [(20, 8)]),
    ('Thunder', 7, 4, 2, 1, 2, 15, 0, [(20, 11)]),
    ('Blizzard', 7, 6, 2, 1, 2, 12, 0, [(20, 13)]),
    ('Lightning', 7, 8, 3, 1, 3, 10, 0, [(20, 15)]),                          # 65
    ('Meteor', 7, 12, 4, 2, 3, 5, 0, [(20, 20)]),
    ('Herb', 8, 1, 0, 0, 0, 3, 0, [(17, 25)]),
    ('Tonic', 8, 2, 0, 0, 0, 2, 0, [(2, 1), (1, 1)]),
    ('Potion', 8, 2, 0, 0, 0, 3, 0, [(17, 50)]),                              # 69: AI heal item, icon 48
    ('War Horn', 8, 5, 0, 0, 0, 2, 0, [(7, 2), (6, 1)]),                      # 70: user + adjacent allies
    ('Elixir', 8, 6, 0, 0, 0, 1, 0, [(17, 100)]),                             # 71: AI heal item, icon 47
]

# ---- Shop: buy-list group of each stage (stageOf 1..15); rebuildLists adds the first N groups ----
SHOP = [[0, 6, 22, 28, 36, 58, 62, 67, 69], [12, 17, 29, 33, 56, 57], [1, 7, 23, 10],
        [13, 18, 30, 16, 59], [37, 26, 63, 68], [2, 8, 24, 34, 39], [14, 19, 31, 21, 60],
        [3, 9, 38, 64, 70], [25, 27, 35, 61], [15, 20, 41, 32], [4, 11, 40, 65, 71],
        [42, 43, 44, 45], [46, 47, 48], [5, 49, 50, 51, 52, 53], [54, 55, 66]]

# ---- Layout tables (drawLayout): row = kind, value, x, y, a, b, c ----
# kinds: 0 box (a,b = w,h; c outline palette; value 2 = filled), 1 image (c anchor), 2 text (b palette,
# c align), 4 wrapped text (a,b = w,h), 5/6 number (b palette, c align), 8 line (a,b = x2,y2; c palette),
# 9 spare text row baseIndex+value (b palette), 10 HP plate, 11 image + arrow (a), 12 bar (a,b; c palette),
# 14 unit sprite (c anchor). Anchor/align index into alphaModes {4,8,1,20,24,36,40,3}:
L, RT, C, TL, TR, BL, CC = 3, 1, 2, 3, 4, 5, 7
PANEL = 9                      # palette 9 outlines, palette 8 fill
def rows(n, f): return [f(k) for k in range(n)]
Y = lambda k: 47 + 17 * k      # list rows: drawCursorBar boxes at y 47+17k

def preview(x0, o):            # layouts 12 / 13, panel origin (x0, 0) after translate(12, 42)
    return [[10, -1, x0 + 8, 3, 0, 0, 0], [14, -1, x0 + 25, 38, 0, 0, BL],
            [11, -1, x0 + 4, 44, 0, 0, 0], [9, 5 + o, x0 + 22, 47, 0, 0, 0],
            [11, -1, x0 + 4, 61, 0, 0, 0], [9, 4 + o, x0 + 22, 64, 0, 0, 0],
            [1, -1, x0 + 4, 78, 0, 0, TL], [9, 3 + o, x0 + 22, 81, 0, 0, 0]] + \
        rows(3, lambda i: [9, i + o, x0 + 4, 96 + 12 * i, 0, 0, 0])

LAYOUTS = [
    # 0 common background: top panel, header bar, list box (row 2 = gauge box), detail box
    [[0, 2, 0, 0, 176, 27, PANEL], [0, 2, 0, 27, 176, 18, PANEL], [0, 2, 2, 45, 172, 105, PANEL],
     [0, 2, 2, 152, 172, 52, PANEL]],
    # 1 unit header: sprite, name, class, level lines 153/154 (wrapped, right), HP plate in the header bar
    [[14, -1, 4, 25, 0, 0, BL], [2, -1, 30, 3, 0, 0, L], [2, -1, 30, 15, 0, 4, L],
     [4, -1, 172, 3, 84, 12, RT], [10, -1, 120, 31, 0, 0, 0]],
    # 2 header bar: text 155+tab / 183+cat / 525+squad (b = palette 0 or 2), category icon
    [[2, -1, 88, 31, 0, 0, C], [1, -1, 6, 28, 0, 0, TL]],
    # 3 item detail: name row baseIndex+6, category icon, skill stars 12+n, effect lines hoverIndex+1
    [[9, -1, 8, 155, 0, 0, 0], [1, -1, 170, 154, 0, 0, TR], [1, -1, 152, 155, 0, 0, TR],
     [4, -1, 8, 168, 160, 24, L]],
    # 4 tab 0: six slot icons, six names (48+id / 158)
    rows(6, lambda k: [1, -1, 10, Y(k), 0, 0, TL]) + rows(6, lambda k: [2, -1, 30, Y(k) + 3, 0, 0, L]),
    # 5 learn/buy list: six text rows baseIndex+k, six signed prices
    rows(6, lambda k: [9, -1, 14, Y(k) + 3, 0, 0, 0]) + rows(6, lambda k: [6, 0, 160, Y(k) + 3, 0, 1, RT]),
    # 6 title (159/160/501...), gold, gold icon 50
    [[2, -1, 6, 8, 0, 1, L], [5, -1, 150, 8, 0, 0, RT], [1, -1, 154, 6, 0, 0, TL]],
    # 7 tab 2: labels 161..166, values (row 7 = weapon range row baseIndex+3), type-icon rows +5, +4
    rows(6, lambda k: [2, 161 + k, 12, Y(k) + 3, 0, 0, L]) +
    rows(6, lambda k: [9, -1, 157, Y(k) + 3, 0, 1, 0] if k == 1 else [5, -1, 164, Y(k) + 3, 0, 1, RT]) +
    [[9, 5, 90, Y(0) + 2, 0, 0, 0], [9, 4, 90, Y(2) + 2, 0, 0, 0]],
    # 8 description (173+cat on tab 1, 167+row on tab 2)
    [[4, -1, 8, 155, 160, 36, L]],
    # 9 tab 1: six (icon, level, progress bar) triples
    sum(rows(6, lambda k: [[1, -1, 10, Y(k), 0, 0, TL], [5, -1, 30, Y(k) + 3, 0, 0, L],
                          [12, -1, 60, Y(k) + 3, 0, 0, 3]]), []),
    # 10 battle rewards: two triples (weapon skill, armour skill), hidden until filled
    sum(rows(2, lambda k: [[1, -1, 30, 140 + 17 * k, 0, 0, TL], [5, -1, 50, 143 + 17 * k, 0, 0, L],
                          [12, -1, 66, 143 + 17 * k, 0, 0, 3]]), []),
    # 11 attack preview, drawn only (translated by 12, 42): a rule under each panel's header
    [[8, 0, 2, 41, 70, 41, PANEL], [8, 0, 81, 41, 149, 41, PANEL]],
    preview(0, 0),             # 12 left side (attacker): spare rows baseIndex+0..5
    preview(79, 6),            # 13 right side (target): spare rows baseIndex+6..11
    # 14 territory screen 513: piece names 1+t (a = t, -518 when empty), counts
    rows(6, lambda k: [2, -1, 30, Y(k) + 3, -518, 0, L]) + rows(6, lambda k: [5, -1, 160, Y(k) + 3, 0, 1, RT]),
    # 15 piece description 517+t and piece image
    [[4, -1, 34, 155, 134, 36, L], [1, -1, 16, 167, 0, 0, CC]],
    # 16 objective screen 210: boxes and the stage objective 502+stage-1
    [[0, 2, 0, 0, 176, 27, PANEL], [0, 2, 0, 27, 176, 177, PANEL], [4, -1, 8, 34, 160, 156, L]],
]

# ---- Map sprites: /tu.dat, 11 blocks of (rects, frames) ----
# Sets 0..9: frame f = rect f at (f%3*22, f//3*22); frames 0-2 face up (direction 1), 3-5 down (3),
# 6-8 left (2), 9-11 right (0) (Unit.ranges). Set 10 (hidden units, image 105): frame = class.
def grid(n, cols, cell): return [(k % cols * cell, k // cols * cell, cell, cell) for k in range(n)]
TU = [(grid(12, 3, 22), [(f, 0, 0) for f in range(12)]) for s in range(10)] + \
     [(grid(10, 5, 22), [(c, 0, 0) for c in range(10)])]

# ---- Battle: /bu.dat placements and /bu.frm rows ----
# lpp_<c>.png cells 0..5 (40x40): 0 stand, 1 ready, 2 wind-up, 3 strike, 4 follow-through, 5 aim;
# rect 6 is the small bar of cell 5 (a missile). Scene y 63 puts the feet on the floor at 103.
RECTS = grid(6, 3, 40) + [(111, 73, 8, 3)]
SPAWN = [[(100, 10), (9, 6), (2, 10), (0, 10)], [(1, 10), (9, 6), (3, 10), (0, 10), (101, 10)],
         [(4, 8), (100, 10), (9, 6), (2, 10)], [(4, 8), (9, 6)], [(0, 10), (9, 6), (3, 10)], [(6, 2)],
         [(7, 4)], [(1, 10), (0, 10), (101, 10)], [(4, 8), (9, 6), (3, 10), (0, 10)],
         [(1, 10), (100, 10), (9, 6), (2, 10), (101, 10)]]      # GameCanvas attackAnims: (key, sound)
# frame = (pieces, value): value 1 = impact; > 10 = sound (loops = value//10) then wait value%10 * 80 ms
MELEE = [([(0, 30)], 3), ([(1, 36)], 12), ([(2, 50)], 2), ([(3, 74)], 1), ([(4, 68)], 4), ([(1, 40)], 3)]
RANGED = [([(0, 30)], 3), ([(5, 30)], 12), ([(5, 32)], 2), ([(1, 30), (6, 110)], 1), ([(1, 30)], 4),
          ([(0, 30)], 3)]

def battle():
    bu, frm = [], b''
    for spawn in SPAWN:
        places, group = [], struct.pack('>b', len(spawn))
        for key, sound in spawn:
            anim = MELEE if key < 5 else RANGED
            group += struct.pack('>b', len(anim) + 1)
            for pieces, value in anim:
                group += struct.pack('>hb', len(places), value)
                places += [(r, x, 80 if r == 6 else 63) for r, x in pieces]
            group += struct.pack('>hb', len(places), 0)       # end offset only
        bu.append((RECTS, places))
        frm += group
    return bu, frm

def block(rects, frames):
    return struct.pack('>hh', len(rects), len(frames)) + bytes(v for r in rects for v in r) + \
        bytes(v for f in frames for v in f)

def bt():
    out = struct.pack('>h', len(ITEMS))
    for i, (name, cat, price, skill, lo, hi, uses, rb, ops) in enumerate(ITEMS):
        row = [cat, 48 + i, price, skill, lo, hi, uses, rb, len(ops)] + [v for p in ops for v in p]
        out += struct.pack('>h', len(row)) + struct.pack('>%db' % len(row), *row)
    extra = [v for g in SHOP for v in g + [-128]]
    out += struct.pack('>h%db' % len(extra), len(extra), *extra)
    out += struct.pack('>h', len(LAYOUTS))
    for t in LAYOUTS:
        out += struct.pack('>h', len(t))
        for r in t:
            out += struct.pack('>h%dh' % len(r), len(r), *r)
    return out

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    bu, frm = battle()
    for name, data in (('bt.d', bt()), ('tu.dat', b''.join(block(*b) for b in TU)),
                       ('bu.dat', b''.join(block(*b) for b in bu)), ('bu.frm', frm)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
