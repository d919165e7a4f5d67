#!/usr/bin/env python3
"""Writes the campaign's level files /level1 .. /level18 into src/main/resources (stdlib only).

Run from anywhere:  python3 res/levels.py
Layout, read by GameCanvas.loadLevel (big-endian bytes):
  W H, H rows of W terrain bytes, pieces (x y template owner), 3 relations (0-1, 0-2, 1-2; 1 = allied),
  squad 1 and squad 2 (UnitAi: count, {index, unit record, order [+ args]}), victory and defeat records,
  closing script (bank 1), deployment cells; then (read on every load) camp flag, battle flag,
  joining player units (Player2 block), gold/50, learnable item ids, opening script (bank 0).
Unit record: x y squad class name p {stat level}*p 6 slots.  Names: 22+name in texts.txt (party 13..25).
Ids used: items of res/tables.py (row = id), texts of res/texts.txt (chapter L: caption 284+4(L-1),
intro pages +1..+2, end page +3; messages 480+a), piece templates 0..11 of GameCanvas.pieceTemplates.
"""
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Terrain: one tile of each category of /3.png (GameCanvas.terrainTable {defence, move cost}).
TILE = {'.': 0, ',': 2, 's': 5, 'M': 10, '^': 14, '=': 19, '~': 21, 'b': 28, '_': 35, 'f': 37, '#': 47}
# plain {0,1}, sand/marsh {-1,2}, mountain/hills {3,3} (no knights, riders), road {0,1}, water blocked,
# bridge {0,1}, floor {0,1}, forest {1,2}, wall blocked.

# Class kits (6 slots: 2 weapons, armour, 3 items) matching the class skills of Unit.STAT_TABLE.
# Item ids (res/tables.py): 0 Short Sword, 6 Spear, 10 Javelin, 12 Hatchet, 13 Battle Axe, 16 Hand Axe,
# 22 Knife, 23 Dagger, 26 Throwing Knives, 28 Leather, 30 Chain Mail, 33 Robe, 36 Short Bow, 56 Sling,
# 58 Heal Staff, 62 Fire; 67 Herb, 68 Tonic, 69 Potion, 71 Elixir. A 6-long item list replaces the kit.
KIT = {0: [0, 16, 30], 1: [6, 10, 28], 2: [12, 26, 30], 3: [36, 22, 28], 4: [0, 56, 28],
       5: [58, -1, 33], 6: [62, -1, 33], 7: [6, -1, 28], 8: [23, 36, 28], 9: [6, 13, 28]}
# Orders: E explore 1, ('M',x,y) move 2, A attack 3, J move+attack 4, ('G',x,y,turns,fallback..) guard 5,
# F focus 8. Item use: units holding item 69 or 71 in slots 3-5 drink it when low (UnitAi order 9).
ORD = {'E': [1], 'A': [3], 'J': [4], 'F': [8]}
OPS = 'SRVWECDMKAP'   # script opcodes 0..10: spawn remove move wait end camera dialogue message caption act pause


def unit(i, x, y, cls, name, squad, items=(), lv=()):
    slots = list(items) if len(items) == 6 else (KIT[cls] + list(items) + [-1] * 6)[:6]
    return [i, x, y, squad, cls, name, len(lv)] + [b for p in lv for b in p] + slots


def order(o):
    if isinstance(o, str):
        return ORD[o]
    return {'M': [2], 'G': [5]}[o[0]] + list(o[1:])


def squad(n, units):  # units: (index, x, y, class, name, order, items, levels)
    out = [len(units)]
    for u in units:
        i, x, y, c, nm, o = u[:6]
        out += unit(i, x, y, c, nm, n, *u[6:]) + ([] if n == 0 else order(o))
    return out


def script(text, base):  # "C4,3 K0 D1,2 M17,-1 E": D/K text ids relative to the chapter's 284+base
    out = []
    for tok in text.split():
        op, args = OPS.index(tok[0]), [int(a) for a in tok[1:].split(',') if a]
        if op in (6, 8):
            args = [a + base for a in args]
        out += [op] + args
    return [len(out)] + out


def records(recs):  # ('d',u) unit down, ('o',piece,squad) piece owned, ('t',n) turn counter >= n
    out = [len(recs)]
    for r in recs:
        body = []
        for c in r:
            body += {'d': [1], 'o': [2], 't': [4]}[c[0]] + list(c[1:])
        out += [len(body)] + body
    return out


def level(n, m, pieces, rel, s1, s2, win, lose, deploy, intro, outro,
          camp=1, battle=1, party=(), gold=0, learn=()):
    rows = m.split()
    assert all(len(r) == len(rows[0]) for r in rows), n
    base = 4 * (n - 1)
    b = [len(rows[0]), len(rows)] + [TILE[c] for r in rows for c in r]
    b += [len(pieces)] + [v & 255 for p in pieces for v in p] + list(rel)
    b += squad(1, s1) + squad(2, s2) + records(win) + records(lose) + script(outro, base)
    b += [len(deploy)] + [v for d in deploy for v in d]
    b += [camp, battle] + squad(0, party) + [gold, len(learn)] + list(learn) + script(intro, base)
    return bytes(v & 255 for v in b)


HOSTILE, ALLY2, ALLWAR, PEACE = (0, 0, 1), (0, 1, 0), (0, 0, 0), (1, 1, 1)
DOWN1 = [[('d', 1)]]   # Aldo (unit 1) must not fall
A = lambda *us: [[('d', u) for u in us]]
# Party (unit index, name 13..25): Aldo 1, Brena 2, Cato 3, Dara 4, Edric 5, Fenna 6, Garin 7, Hela 8,
# Ivo 9, Jora 10, Kael 11, Lina 12, Moro 13. Computer units use 14..38; units 0 and 39 are never placed.
LEVELS = [
 # 1 The Border Fort: defeat the three raiders; the fort must not fall
 dict(m='ff..MM..ff f........f ...f...... .......... .M....f... .......... ...====... ...=..=... '
        'f..=..=..f ...====... .......... ff......ff',
      pieces=[(4, 8, 3, 0), (8, 2, 4, 1), (1, 3, 8, -1)], rel=HOSTILE,
      s1=[(14, 3, 3, 7, -1, ('M', 4, 8)), (15, 6, 2, 7, -1, 'E')],
      s2=[(16, 8, 4, 4, -1, 'J', [-1, 71])],
      win=A(14, 15, 16), lose=DOWN1 + [[('o', 0, 1)]], deploy=[(4, 9), (5, 9), (3, 10), (6, 10)],
      intro='C4,3 K0 D1,2 M17,-1 C4,8 E', outro='C4,8 D3,3 M5,-1 E', camp=0,
      party=[(1, 4, 9, 0, 13, 0, [69]), (2, 5, 9, 1, 14, 0, [69]), (3, 3, 10, 3, 15, 0, [68])],
      gold=4, learn=[6, 12, 36, 69]),
 # 2 The North Road: defeat Rusk
 dict(m='MMM..=..MM M....=...M .f...=..f. .....=.... ff...=...f .....=.... ..s..=..s. .sss.=.ss. '
        '.....=.... .f...=..f. .....=.... .....=.... ff...=..ff f....=...f',
      pieces=[(4, 1, 2, 1), (7, 10, 0, -1)], rel=HOSTILE,
      s1=[(20, 5, 1, 1, 1, ('G', 5, 1, 3, 4), [8, 10, 29, -1, 69, -1], [(7, 2)]), (21, 3, 3, 1, -1, 'J'),
          (22, 7, 4, 7, -1, ('M', 5, 11))],
      s2=[(23, 1, 5, 3, -1, 'A'), (24, 8, 5, 4, -1, 'E')],
      win=A(20), lose=DOWN1, deploy=[(4, 12), (5, 11), (6, 12), (4, 13), (6, 13)],
      intro='C5,1 K0 D1,2 M0,-1 C5,12 E', outro='C5,2 S30,5,2,1,1 D3,3 V30,5,0 W R30 M16,-1 E'),
 # 3 Elm Village (story): Dara joins
 dict(m='ffff..ffff f........f ..__..__.. ..__..__.. ....==.... ====..==== ....==.... .s..==..s. '
        'f...==...f ff..==..ff',
      pieces=[(4, 3, 4, -1), (1, 1, 0, -1)], rel=ALLY2,
      s1=[(25, 8, 8, 2, -1, ('G', 8, 8, 5, 1))],
      s2=[(26, 5, 4, 7, 2, 'E'), (27, 3, 6, 7, -1, 'A')],
      win=[], lose=[], deploy=[], camp=0, battle=0,
      intro='C5,4 K0 D1,1 A26,3 D2,2 E', outro='C5,2 D3,3 P10 M3,-1 E',
      party=[(4, 4, 9, 5, 16, 0, [71])], gold=4, learn=[58, 28, 23, 67]),
 # 4 The River Village: capture the village (piece 0)
 dict(m='ff....MMffff f.........ff ....,....... ............ ..f.....f... ~~b~~~~~~b~~ ~~b~~~~~~b~~ '
        '............ .f....f..... ............ ............ ff........ff',
      pieces=[(6, 2, 4, 1), (10, 9, 0, -1)], rel=HOSTILE,
      s1=[(30, 6, 3, 2, -1, ('G', 6, 3, 1, 3)), (31, 2, 3, 1, -1, ('M', 2, 8)),
          (32, 9, 3, 3, -1, 'A', [-1, 69])],
      s2=[(33, 4, 1, 7, -1, 'E'), (34, 11, 3, 4, -1, 'J')],
      win=[[('o', 0, 0)]], lose=DOWN1, deploy=[(4, 9), (5, 9), (7, 9), (4, 10), (5, 10), (6, 10)],
      intro='C6,2 K0 D1,2 C5,9 M19,-1 E', outro='C6,2 D3,3 M7,-1 E',
      party=[(5, 5, 10, 9, 17, 0), (6, 6, 10, 4, 18, 0)], gold=4, learn=[10, 29, 18, 1]),
 # 5 Forest Ambush: defeat Sir Orlen
 dict(m='ffff..ffff ff.f..f.ff f...==...f .f..==.f.. ..f.==..f. f...==...f .ff.==.ff. ....==.... '
        'f.f.==.f.f ....==.... .f..==..f. ff..==..ff',
      pieces=[(2, 3, 8, -1), (7, 1, 0, 1)], rel=HOSTILE,
      s1=[(35, 5, 1, 9, 3, ('G', 5, 1, 1, 4), [7, 16, 30, -1, 69, -1], [(7, 2)]), (36, 2, 2, 9, -1, 'J'),
          (37, 7, 2, 9, -1, ('M', 5, 9))],
      s2=[(38, 1, 4, 3, -1, 'A'), (16, 8, 5, 8, -1, 'E')],
      win=A(35), lose=DOWN1, deploy=[(4, 10), (5, 10), (4, 11), (5, 11), (3, 9), (6, 9)],
      intro='C5,1 K0 D1,2 M10,-1 C5,10 E', outro='C5,3 S30,5,3,1,9 D3,3 V30,5,0 W R30 M5,-1 E'),
 # 6 River Crossing: hold the bridge until turn 8 (turn counter 7); the fort must not fall. Garin joins
 dict(m='ffff....ffff f..........f ..f......f.. ............ ~~~~~bb~~~~~ ~~~~~bb~~~~~ ....s..s.... '
        '.f........f. ....====.... ....=..=.... f...====...f ff........ff',
      pieces=[(5, 9, 3, 0), (2, 3, 7, 1)], rel=HOSTILE,
      s1=[(17, 5, 1, 1, -1, ('M', 5, 9)), (18, 6, 1, 1, -1, 'J'), (19, 3, 2, 0, -1, ('M', 6, 8)),
          (20, 8, 3, 3, -1, 'A')],
      s2=[(21, 1, 1, 7, -1, 'E'), (22, 10, 1, 9, -1, 'E')],
      win=[[('t', 7)]], lose=DOWN1 + [[('o', 0, 1)]],
      deploy=[(5, 6), (6, 6), (4, 7), (7, 7), (5, 8), (6, 8)],
      intro='C5,4 K0 D1,2 M4,-1 C5,8 E', outro='C5,4 D3,3 M14,-1 E',
      party=[(7, 5, 8, 2, 19, 0)]),
 # 7 The Hill Fort: capture the fort (piece 0) held by Grell. Hela joins
 dict(m='MMMMM..MMMMM M^^^....^^^M M^.......^^M ^^.......^^^ ^....ff...^^ ...........^ .f...^^....f '
        '.....^^..... ............ .f........f. ............ ff........ff',
      pieces=[(5, 2, 3, 1), (9, 8, 1, -1), (2, 9, 2, -1)], rel=HOSTILE,
      s1=[(23, 5, 2, 2, 4, ('G', 5, 2, 1, 3), [14, 26, 30, -1, 69, -1], [(8, 2)]), (24, 3, 3, 3, -1, 'A'),
          (25, 7, 3, 0, -1, 'J'), (26, 6, 4, 2, -1, ('G', 6, 4, 2, 2, 6, 8))],
      s2=[(27, 1, 5, 3, -1, 'A'), (28, 10, 5, 7, -1, 'E')],
      win=[[('o', 0, 0)]], lose=DOWN1, deploy=[(4, 10), (5, 10), (6, 10), (7, 10), (5, 11), (6, 11)],
      intro='C5,2 K0 D1,2 M17,-1 C5,10 E', outro='C5,2 D3,3 M12,-1 E',
      party=[(8, 5, 10, 6, 20, 0)]),
 # 8 The Council (story)
 dict(m='########## #________# #__####__# #________# #________# #________# ##__##__## .......... '
        '.f..==..f. ff..==..ff',
      pieces=[(5, 4, 3, 2)], rel=PEACE,
      s1=[(30, 5, 3, 4, 6, ('G', 5, 3, 9, 3))], s2=[(29, 4, 3, 0, 5, 'A'), (31, 2, 5, 2, -1, 'A')],
      win=[], lose=[], deploy=[], camp=0, battle=0,
      intro='C5,3 K0 D1,1 A30,3 D2,2 E', outro='C5,3 D3,3 M13,-1 E', gold=6, learn=[59, 13, 7, 30]),
 # 9 The Marsh Road: everyone else is an enemy; defeat them all. Jora joins
 dict(m='ffss~~ssff.. fsss~~sss... ss.ss~~ss.s. s..ss..sss.. ~~s...s..~~s ~ss.ff.ss~~s s..s..s....s '
        '..s~~s..s... .ss~~ss.s... ....ss.....f .f.......s.. ..ss...ss... ............ ff........ff',
      pieces=[(6, 3, 11, -1), (10, 10, 4, -1)], rel=ALLWAR,
      s1=[(31, 2, 2, 1, -1, 'J'), (32, 10, 2, 8, -1, ('M', 6, 11)), (33, 4, 6, 4, -1, 'E', [-1, 71])],
      s2=[(34, 8, 6, 7, -1, 'A'), (35, 11, 1, 3, -1, 'E')],
      win=A(31, 32, 33, 34, 35), lose=DOWN1,
      deploy=[(4, 12), (5, 12), (6, 12), (7, 12), (5, 11), (6, 11)],
      intro='C6,4 K0 D1,2 M15,-1 C5,12 E', outro='C5,6 D3,3 M16,-1 E',
      party=[(10, 5, 12, 8, 22, 0)]),
 # 10 Night Camp (story): Sabine leaves
 dict(m='ff......ff f........f ..........  ....==.... .f..==..f. ....==.... ..........  f........f '
        '.........f ff......ff',
      pieces=[(2, 2, 2, -1), (7, 2, 2, -1)], rel=HOSTILE,
      s1=[(32, 8, 1, 9, -1, 'A'), (33, 1, 1, 9, -1, 'A')], s2=[(30, 5, 5, 4, 6, 'E')],
      win=[], lose=[], deploy=[], camp=0, battle=0,
      intro='C5,5 K0 M13,-1 D1,2 E', outro='C5,5 D3,3 R30 P15 M18,-1 E', gold=4, learn=[37, 63, 24]),
 # 11 The Mines: capture the forge (piece 0). Ivo joins
 dict(m='##########MM #____#___#MM #____#___#^^ #__________^ ###_####_### ...........^ .f..^^...f.. '
        '....^^...... ............ .f..==..f... ....==...... ff..==....ff',
      pieces=[(2, 2, 1, 1), (7, 2, 5, 1), (10, 8, 0, -1)], rel=HOSTILE,
      s1=[(36, 2, 2, 0, 7, ('G', 2, 2, 1, 3), [2, 16, 30, -1, 69, -1], [(6, 2)]), (37, 3, 3, 2, -1, 'A'),
          (38, 7, 2, 1, -1, 'J'), (14, 8, 3, 3, -1, 'E')],
      s2=[(15, 1, 5, 7, -1, ('M', 5, 9)), (16, 10, 5, 7, -1, 'E')],
      win=[[('o', 0, 0)]], lose=DOWN1,
      deploy=[(4, 10), (5, 10), (6, 10), (4, 11), (5, 11), (6, 11), (7, 10)],
      intro='C2,2 K0 D1,2 C5,10 M17,-1 E', outro='C2,2 D3,3 M3,-1 E',
      party=[(9, 5, 10, 7, 21, 0)]),
 # 12 Temple of Light: defeat the attackers; Ysolde's healers (squad 2) are allies. Lina joins.
 # Unit 21 is last in squad 1 (order row 0): a guard whose fallback is guard, so it also sets that row's
 # bytes 7, 8 (focus target 0, weapon -1) that level 13's focus order reads.
 dict(m='ff..____..ff f..#____#..f ...#____#... ...##__##... ............ .f..f..f..f. ............ '
        '..s......s.. ............ .f........f. ............ ff........ff',
      pieces=[(5, 1, 6, 2), (1, 7, 4, 1)], rel=ALLY2,
      s1=[(17, 4, 4, 0, -1, 'J'), (18, 7, 4, 1, -1, 'J'), (19, 2, 6, 6, -1, 'A', [-1, 69]),
          (20, 9, 6, 3, -1, 'E'), (21, 6, 5, 2, -1, ('G', 6, 5, 2, 5, 6, 5, 0, -1))],
      s2=[(22, 5, 2, 5, 8, 'A'), (23, 6, 2, 5, -1, 'A')],
      win=A(17, 18, 19, 20, 21), lose=DOWN1,
      deploy=[(4, 10), (5, 10), (6, 10), (7, 10), (5, 11), (6, 11), (4, 9)],
      intro='C5,2 K0 D1,2 M11,-1 C5,10 E', outro='C5,2 D3,3 M8,8 E',
      party=[(12, 5, 10, 5, 24, 0)]),
 # 13 The Twin Towers: capture both towers. Unit 27 (last, row 0) has the focus order; cell (0,0) is
 # water, so its target (unit 0, never placed) is never found and it falls back to explore.
 dict(m='~MM......MMM M..........M ..~~....~~.. ..~~....~~.. ............ .f..ffff..f. ............ '
        '...s....s... ............ .f........f. ............ ff........ff',
      pieces=[(1, 3, 7, 1), (10, 3, 7, 1), (6, 8, 2, -1)], rel=HOSTILE,
      s1=[(24, 1, 2, 3, 9, 'A', [39, 22, 28, -1, 69, -1], [(15, 3)]), (25, 10, 2, 3, -1, 'A'),
          (26, 5, 4, 1, -1, ('M', 5, 9)), (27, 6, 1, 0, -1, 'F')],
      s2=[(28, 4, 1, 9, -1, 'J'), (29, 8, 1, 4, -1, 'E')],
      win=[[('o', 0, 0), ('o', 1, 0)]], lose=DOWN1,
      deploy=[(4, 10), (5, 10), (6, 10), (7, 10), (5, 11), (6, 11)],
      intro='C1,3 K0 D1,1 C10,3 D2,2 M10,-1 C5,10 E', outro='C5,3 D3,3 M16,-1 E'),
 # 14 The Long Pass: defeat Kessa. Kael joins with stat 15 at 0, which the camp's Restore (245) gives back
 dict(m='MMM....MMM MM......MM MM..ff..MM MMM....MMM MMM....MMM MM^....^MM MM^....^MM MMM....MMM '
        'MMM..f.MMM MM......MM MM......MM M........M .......... .f......f. .......... ff......ff',
      pieces=[(4, 1, 0, 1), (6, 8, 8, -1)], rel=HOSTILE,
      s1=[(30, 5, 1, 9, 10, ('G', 5, 1, 1, 4), [9, 16, 30, -1, 69, -1], [(7, 2)]), (31, 4, 3, 9, -1, 'J'),
          (32, 6, 4, 9, -1, ('M', 5, 12))],
      s2=[(33, 3, 9, 3, -1, 'A'), (34, 6, 10, 4, -1, 'E')],
      win=A(30), lose=DOWN1, deploy=[(3, 13), (4, 14), (5, 14), (6, 13), (4, 12), (5, 12)],
      intro='C5,2 K0 D1,2 C5,13 M19,-1 E', outro='C5,2 D3,3 M5,-1 E',
      party=[(11, 4, 14, 9, 23, 0, (), [(15, 0)])]),
 # 15 The Siege Camp: capture the camp (piece 0); squad 2 are sellswords fighting everyone. Moro joins
 dict(m='ff....==....ff f.....==.....f ..__..==..__.. ..__......__.. ......__...... .f....__....f. '
        '.............. ...s......s... ......==...... .f....==....f. ......==...... ff....==....ff',
      pieces=[(7, 4, 2, 1), (2, 2, 5, 1), (11, 3, 1, 2)], rel=ALLWAR,
      s1=[(35, 6, 3, 0, -1, ('G', 6, 3, 3, 4)), (36, 8, 3, 1, -1, 'J'), (37, 3, 3, 3, -1, 'A', [-1, 69]),
          (38, 7, 1, 6, -1, 'A')],
      s2=[(14, 11, 2, 9, -1, 'E'), (15, 12, 6, 1, -1, ('M', 7, 9))],
      win=[[('o', 0, 0)]], lose=DOWN1,
      deploy=[(5, 10), (6, 10), (7, 10), (8, 10), (6, 11), (7, 11), (5, 9), (8, 9)],
      intro='C7,4 K0 D1,2 M0,-1 C7,10 E', outro='C7,4 D3,3 M12,-1 E',
      party=[(13, 6, 10, 6, 25, 0)], gold=6, learn=[2, 38, 19, 64, 70]),
 # 16 The Outer Walls: defeat Baron Vask. A gate (9) and a barricade (10) in the wall
 dict(m='ff__________ f___________ ____________ ####_##_#### ............ .f..~~~~..f. ....~~~~.... '
        '............ ..s......s.. ............ .f........f. ............ ............ ff........ff',
      pieces=[(4, 3, 9, -1), (7, 3, 10, -1), (6, 1, 3, 1)], rel=HOSTILE,
      s1=[(16, 6, 1, 2, 11, ('G', 6, 1, 1, 3), [14, 26, 31, -1, 69, -1], [(8, 2)]), (17, 3, 2, 3, -1, 'A'),
          (18, 8, 2, 0, -1, 'J'), (19, 4, 4, 1, -1, ('M', 6, 11))],
      s2=[(20, 1, 7, 7, -1, 'E'), (21, 10, 7, 8, -1, 'A')],
      win=A(16), lose=DOWN1,
      deploy=[(4, 11), (5, 11), (6, 11), (7, 11), (4, 12), (5, 12), (6, 12), (7, 12)],
      intro='C6,1 K0 D1,2 C6,11 M10,-1 E', outro='C6,1 D3,3 M2,-1 E'),
 # 17 The Castle Gate: defeat the gate's defenders; Lord Hale's men (squad 2) fight on your side
 dict(m='############ #____##____# #__________# ####____#### ............ .f........f. ....=..=.... '
        '....=..=.... .f..====..f. ............ ............ ff........ff',
      pieces=[(5, 3, 9, -1), (3, 2, 3, 1)], rel=ALLY2,
      s1=[(22, 5, 2, 2, -1, 'A'), (23, 8, 2, 0, -1, 'J', [-1, 69]), (24, 2, 1, 3, -1, 'A'),
          (25, 9, 1, 6, -1, 'E')],
      s2=[(26, 1, 9, 0, 5, ('M', 5, 4)), (27, 10, 9, 1, -1, 'J')],
      win=A(22, 23, 24, 25), lose=DOWN1,
      deploy=[(4, 10), (5, 10), (6, 10), (7, 10), (5, 11), (6, 11), (4, 9), (7, 9)],
      intro='C5,4 K0 D1,2 M1,-1 E', outro='C5,3 D3,3 M2,-1 E'),
 # 18 The Throne: defeat the Regent; the closing script ends the game (caption 356 "The End")
 dict(m='########## #________# #_##__##_# #________# #________# #_#____#_# #________# #________# '
        '#_##__##_# #________# #________# ####__####',
      pieces=[(4, 1, 3, 1), (5, 1, 6, 1)], rel=HOSTILE,
      s1=[(28, 4, 2, 0, 0, ('G', 4, 2, 2, 4), [4, 16, 31, -1, 69, 71], [(6, 3)]), (29, 3, 3, 2, -1, 'A'),
          (30, 6, 3, 6, -1, 'A'), (31, 1, 1, 3, -1, 'A')],
      s2=[(32, 8, 4, 0, -1, 'J'), (33, 2, 6, 2, -1, ('M', 4, 9))],
      win=A(28), lose=DOWN1,
      deploy=[(4, 10), (5, 10), (3, 10), (6, 10), (4, 11), (5, 11), (2, 9), (7, 9)],
      intro='C4,2 K0 D1,2 M19,-1 C4,10 E', outro='C4,2 D3,3 K4 M14,-1 E'),
]

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for n, d in enumerate(LEVELS, 1):
        with open(os.path.join(OUT, 'level%d' % n), 'wb') as f:
            f.write(level(n, **d))
    print('wrote level1..level%d' % len(LEVELS))
