#!/usr/bin/env python3
"""Writes the flow resource src/main/resources/res/65536 that Stage2 runs, from the description below.

Format (all values signed 16-bit big-endian words):
  file   = start-action, state count, states
  state  = id, flags (1 = menu), align, layout, title text, soft key 0, soft key 1, slots,
           item count, items, handler count, handlers
  item   = id, type (0 row, 1 plain text), text, font, choice count, choice texts, action
  handler= kind (0 result of Difficulty.handleKey, 1 menu command), code, action
  action = op count, ops of 4 words: opcode, a, b, c
Run: python3 tools/flow.py
"""
import os
import struct

FADE, WIPE = 1, 2          # goto flags: fade out and in / load one step a frame behind drawWipe


def cmd(n):                 # Difficulty.runCommand(n)
    return [(1, n, 0, 0)]


def sel(state, choice):     # Difficulty.onMenuSelect(state, choice)
    return [(2, state, choice, 0)]


def when(cond, then, orelse=()):   # checkCondition(cond); a negative cond means "not"
    then, orelse = list(then), list(orelse)
    if orelse:
        then += [(4, len(orelse), 0, 0)]   # jump over the else ops
    return [(3, cond, len(then), 0)] + then + orelse


def load(kind, first, last=None):  # loadResources(kind, first..last), after the fade out
    return [(5, kind, first, first if last is None else last)]


def unload(kind):           # unloadResources(kind), after the fade out
    return [(6, kind, 0, 0)]


def goto(state, flags=0):
    return [(7, state, flags, 0)]


def do(*parts):
    return [op for part in parts for op in part]


def item(id, text, action=(), type=0, font=0, choices=()):
    return (id, type, text, font, list(choices), list(action))


def on(code, *ops):         # a result of Difficulty.handleKey(state, delta)
    return (0, code, do(*ops))


def oncmd(command, *ops):   # a menu command ({0, cmd} from ItemList.update)
    return (1, command, do(*ops))


def state(id, name, *handlers):    # a screen drawn by Difficulty.paintState
    return (id, 0, 0, 0, -1, -1, -1, 0, [], list(handlers))


def menu(id, name, title, items=(), handlers=(), keys=(0, -1), align=3, layout=4):
    slots = max([i[0] for i in items]) + 1 if items else 0
    return (id, 1, align, layout, title, keys[0], keys[1], slots, list(items), list(handlers))


PLAY = do(load(2, 0, 47), goto(28, FADE | WIPE))   # the game's 48 load steps, then the game
TO_LEVELS = do(load(7, 0), goto(37, FADE))

START = do(load(0, 0), load(3, 0), load(3, 3), load(4, 0, 1), goto(20, FADE))

FLOW = [
    state(20, 'splash 1', on(-2, goto(21, FADE))),
    state(21, 'splash 2', on(-2, unload(4), goto(25, FADE))),
    state(25, 'trial screen at start', on(-2, when(39, goto(8), goto(7)))),
    menu(8, 'language, first start', 12, handlers=[oncmd(0, cmd(36), goto(7))]),
    menu(7, 'sound question', 14, [
        item(0, 15, do(cmd(34), goto(0, FADE))),
        item(1, 16, do(cmd(35), goto(0, FADE)))]),
    menu(0, 'main menu', 1, [
        item(0, 48, do(sel(27, 1), goto(27))),                   # trial builds: buy
        item(1, 49, do(cmd(2), sel(24, 1), goto(24))),          # more games, first visit
        item(2, 2, do(cmd(3), PLAY)),                           # continue
        item(3, 3, do(cmd(22), when(42, goto(29), do(when(52, []), TO_LEVELS)))),   # adventure
        item(4, 4, do(cmd(23), when(43, goto(30), goto(2)))),   # arcade
        item(6, 56, goto(5)),                                   # best scores
        item(7, 49, do(cmd(2), sel(24, 1), goto(24))),          # more games, visited
        item(9, 5, goto(4)),                                    # options
        item(10, 6, goto(14)),                                  # help
        item(12, 7, goto(15)),                                  # about
        item(13, 8, when(40, goto(26), goto(34, FADE)))]),      # exit
    state(27, 'trial link screen', on(-3, goto(0))),
    state(26, 'trial screen at exit', on(-2, goto(34, FADE))),
    state(29, 'trial screen before adventure', on(-2, TO_LEVELS)),
    state(30, 'trial screen before arcade', on(-2, goto(2))),
    state(24, 'more games', on(-3, sel(24, 2), goto(0))),
    menu(2, 'arcade speed', 17, [
        item(k, 19 + k, do(cmd(18 + k), cmd(25), PLAY)) for k in range(4)],
        [oncmd(5, goto(0))], keys=(0, 5)),
    menu(5, 'best scores', 56, [
        item(0, 3, do(cmd(26), load(8, 0, 5), goto(22))),
        item(1, 4, do(cmd(27), load(8, 6, 9), goto(38)))],
        [oncmd(5, goto(0))], keys=(0, 5)),
    state(22, 'adventure best scores', on(-3, unload(8), goto(5))),
    state(38, 'arcade best scores', on(-3, unload(8), goto(5))),
    menu(4, 'options', 5, [
        item(0, 9, cmd(28), choices=[10, 11]),                  # sound (toggle 0)
        item(4, 12, goto(9)),                                   # language
        item(5, 13, goto(16))],                                 # reset progress
        [oncmd(5, goto(0))], keys=(0, 5)),
    menu(9, 'language, from options', 12, handlers=[oncmd(0, cmd(32), goto(4)), oncmd(5, goto(4))],
         keys=(0, 5)),
    menu(16, 'reset confirmation', 28, [
        item(0, 15, do(cmd(12), goto(4))),
        item(1, 16, goto(4))],
        [oncmd(5, goto(4))], keys=(0, 5)),
    menu(14, 'help', 6, [item(0, 29, type=1)], [oncmd(5, goto(0))], keys=(-1, 5), align=0, layout=5),
    menu(15, 'about', 7, [item(0, 30, type=1), item(1, 54, type=1)], [oncmd(5, goto(0))],
         keys=(-1, 5), align=1, layout=5),
    state(37, 'level select',
          on(-2, cmd(16), unload(7), PLAY),                   # 16: prepareLevel
          on(17, unload(7), goto(0, FADE))),
    state(28, 'game',
          on(5, cmd(9), goto(10)),
          on(7, when(50, do(unload(2), when(55, TO_LEVELS, goto(0, FADE))))),
          on(8, unload(2), TO_LEVELS),
          on(9, cmd(9), unload(2), goto(2, FADE))),          # 9: saveGame keeps the speed's best
    menu(10, 'pause', 24, [
        item(0, 25, do(cmd(10), goto(28))),                     # resume
        item(1, 9, cmd(11), choices=[10, 11]),                  # sound (toggle 1)
        item(5, 26, do(cmd(24), goto(28))),                     # restart
        item(6, 27, do(unload(2), when(51, TO_LEVELS, goto(2, FADE))))],   # quit
        [oncmd(5, cmd(10), goto(28))], keys=(0, 5)),
    state(34, 'exit'),
]


def words_of_action(ops):
    out = [len(ops)]
    for op in ops:
        out += list(op)
    return out


def check():
    ids = [s[0] for s in FLOW]
    assert len(set(ids)) == len(ids), 'a state is described twice'
    actions = [START] + [i[5] for s in FLOW for i in s[8]] + [h[2] for s in FLOW for h in s[9]]
    for ops in actions:
        for op in ops:
            assert op[0] != 7 or op[1] in ids, 'goto to an undescribed state %d' % op[1]


def build():
    check()
    out = words_of_action(START) + [len(FLOW)]
    for (id, flags, align, layout, title, key0, key1, slots, items, handlers) in FLOW:
        out += [id, flags, align, layout, title, key0, key1, slots, len(items)]
        for (iid, type, text, font, choices, action) in items:
            out += [iid, type, text, font, len(choices)] + choices + words_of_action(action)
        out += [len(handlers)]
        for (kind, code, action) in handlers:
            out += [kind, code] + words_of_action(action)
    return struct.pack('>%dh' % len(out), *out)


if __name__ == '__main__':
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res', '65536')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(build())
