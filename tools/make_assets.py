#!/usr/bin/python3
"""Writes the placeholder data and art every part of the game opens: tables, layouts, maps,
images and music under src/main/assets (J2ME path "/x/y" = asset "x/y"), and palnum.txt.
Run from the repository root with a Python 3 that has PIL (Debian: python3-pil):
    /usr/bin/python3 tools/make_assets.py
Formats: shared/design/resources.md (ShortTableReader grammar, .uid records, map records)."""
import os
import shutil
import struct

from PIL import Image, ImageDraw, ImageFont

A = 'src/main/assets'
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
L = 82      # stages (level = stage - 1)
K = 36      # body kinds: 0 hero, 1..27 enemies, 28..35 NPCs (npc id + 28)
S = 38      # role slots (kind + 2, hero 0)
TS = 32     # tile size in pixels
GROUND = 17  # the ground's tile row, where the story scenes place the hero


def ground_rows(s):
	"""(ground row, map rows) of stage s, as LevelLoader and StoryController place the hero: at row
	mapRows - 8 at a start (stages 55..65: mapRows - 7 or - 5), stage 2 at row 9, the openings of
	stage 1 and of the bonus stages at row 14, those of stages 48, 73..78 and 80 at row 16."""
	row = 14 if s == 1 or s in BONUS else 9 if s == 2 else 16 if s in (48, 73, 74, 75, 76, 77, 78, 80) else GROUND
	return row, row + (7 if s in (57, 59, 63, 65) else 5 if 55 <= s <= 65 else 8)


def put(path, data):
	path = os.path.join(A, path)
	os.makedirs(os.path.dirname(path), exist_ok=True)
	with open(path, 'wb') as f:
		f.write(data.encode('utf-8') if isinstance(data, str) else data)


# ---- ShortTableReader text: numbers need three nesting levels, strings one or two ----

def nums(v):
	return '{' + ','.join(nums(x) for x in v) + '}' if isinstance(v, (list, tuple)) else str(v)


def cube(path, c):
	put(path, nums(c))


def matrix(path, m):
	put(path, nums([m]))


def vector(path, v):
	put(path, nums([[v]]))


def strarray(path, items):
	put(path, '{"' + '","'.join(items) + '"}')


def strtable(path, tables):
	assert all(s and '"' not in s and '}' not in s for t in tables for s in t)
	put(path, '{' + ','.join('{"' + '","'.join(t) + '"}' for t in tables) + '}')


# ---- the stages: which bodies, doors and objects each one holds ----

DUNGEONS = [(1, 7), (8, 13), (14, 19), (20, 25), (26, 31), (32, 40)]
BOSS = {7: 19, 13: 20, 19: 21, 25: 23, 31: 26, 40: 22}   # 31: the leader (GameWorld extraEnemyLevel 30)
TOWNS = range(41, 51)
BONUS = (51, 52, 53, 54, 66)
# story stages: enemy kinds (with map extra values) and NPC ids the cutscenes look for
STORY = {70: ([4, 19], []), 71: ([19, 25, 11], []), 72: ([19], [0]), 73: ([1, 2], []),
	74: ([5], [1]), 75: ([3], []), 76: ([6], []), 77: ([25, 7], []), 78: ([8], [3, 4]),
	79: ([(9, 101), (10, 102)], []), 80: ([12], []), 81: ([13], [3, 4]), 82: ([17], [2])}
TOWN_NPCS = {46: [0, 1, 2, 3, 5, 7], 48: [0, 1, 2, 5, 7]}


def stage(s):
	"""(style, columns, enemies [(kind, extra)], npc ids) of stage s."""
	style = 1 + (s - 1) % 6 if s > 40 else next(i for i, d in enumerate(DUNGEONS) if s <= d[1]) + 1
	cols = 150 if s <= 2 else 60
	a, b = 1 + (s - 1) % 9, 10 + (s - 1) % 8
	enemies, npcs = [a, b if b != 16 else 18, a], []
	if s in BOSS:
		enemies = [BOSS[s]] + ([1] if s == 40 else [27] * 6 if s == 31 else [])
		npcs = [2] if s == 31 else []
	elif s in TOWNS:
		enemies, npcs = [], TOWN_NPCS.get(s, [0, 1, 2, 7])
	elif s in BONUS:
		npcs = [6]
	elif s in STORY:
		enemies, npcs = STORY[s]
	return style, cols, [e if isinstance(e, tuple) else (e, 0) for e in enemies], npcs


def exits(s):
	"""Doors of stage s as (x, extra, flip): extra = target stage * 10 + door digit, target 0 = map.
	The two doors of a link share its digit (1 or 2, never 0: entryDoor 0 keeps the start)."""
	right = (stage(s)[1] - 3) * TS
	d = next((d for d in DUNGEONS if d[0] <= s <= d[1]), None)
	if d is None:
		return [(right if s > 50 else 64, 9, 0)]
	digit = lambda a: 1 + a % 2
	doors = [(64, (s - 1) * 10 + digit(s - 1) if s > d[0] else 9, 0)]
	if s == 1:                                   # stage 1's back door: the first town (its door leads to the map)
		doors[0] = (64, 411, 0)
	if s < d[1]:
		doors.append((right, (s + 1) * 10 + digit(s), 1))
	if s <= 2:                                   # stages 1 and 2 are walked from their right end
		doors = [(right, doors[0][1], 1), (64, doors[1][1], 0)]
	return doors


def record(x, y, kind, extra=0, flip=0):
	"""One map record: [flip code -7..-1] [-extra] x, y, kind (LevelLoader's decoding)."""
	head = []
	if flip or 0 < extra < 8:
		head = [flip - 7] + ([-extra] if extra else [])
	elif extra:
		head = [-extra]
	return struct.pack('>%dh' % (len(head) + 2), *head, x, y) + struct.pack('>b', kind)


def group(records):
	return struct.pack('>h', len(records)) + b''.join(records)


# traps, switches with their gates and moving platforms (raw trigger kind: 0 vertical and 2 horizontal
# platform, 8 spikes, 9 blinking flame, 11 gate of triggerAttributes[11] tiles, 13 switch; the extra
# value links a switch to its gate and times a flame); y is counted from the ground's top
TRIGGERS = {1: [(4000, 0, 13, 1), (3840, 0, 8), (3750, -192, 11, 1, 4)],
	2: [(3800, 0, 8), (3300, -104, 2), (2600, 0, 13, 2), (2400, -192, 11, 2, 4)],
	3: [(1500, 0, 9, 20), (1000, -72, 0)], 8: [(1400, 0, 8), (1000, -104, 2)],
	14: [(1500, 0, 13, 3), (1300, -192, 11, 3, 4), (900, 0, 8)]}


def write_map(s):
	style, cols, enemies, npcs = stage(s)
	row, rows = ground_rows(s)
	floor = row * TS
	tiles = [record(c * TS, floor, 0) for c in range(0, cols, 10)]
	back = [record(c * TS, floor - 64, 0) for c in range(4, cols, 12)]
	decor = [record(c * TS, floor, 0) for c in range(9, cols, 12)]
	ground = [record(c * TS, floor + TS, 1) for c in range(cols)]
	span = (cols - 12) * TS // max(1, len(enemies))
	bodies = [record(10 * TS + i * span, floor, k, e) for i, (k, e) in enumerate(enemies)]
	objects = [record(x, floor - 16, 5, e, f) for x, e, f in exits(s)]
	if s <= 40 and s not in BOSS:
		objects.append(record((cols // 2) * TS, floor, 4))               # a chest
	if s in BONUS:
		objects.append(record((cols - 8) * TS, floor, 6, 8 + BONUS.index(s)))  # hidden bonus weapon
	people = [record(6 * TS + i * 3 * TS, floor, n, 0, i % 2) for i, n in enumerate(npcs)]
	traps = [record(t[0], floor + t[1], *t[2:]) for t in TRIGGERS.get(s, [])]
	put('map%d.map' % s, struct.pack('>hhhi', cols * TS, rows * TS, 8, 0) + group(tiles) + group(back)
		+ group(decor) + group(ground) + group(traps) + group(bodies) + group(objects) + group(people))


def roles(s):
	"""levelRoles row of stage s: body kinds (enemy kind, npc id + 28)."""
	_, _, enemies, npcs = stage(s)
	spawned = {16} if s == 31 else set()    # the leader calls kind-16 minions in
	return sorted({k for k, _ in enemies} | {n + 28 for n in npcs} | spawned)


# ---- bodies: frame cubes, click and attack tables, sheets ----

BOSSES = range(19, 27)
# files that several slots share (LevelLoader's remaps); the image remap adds 3, 4, 5 -> 2
FILE_OF = {3: 2, 5: 4, 14: 13, 26: 25, 29: 8}
IMAGE_OF = {**FILE_OF, 4: 2, 5: 2}
CELLS = 5   # sheet cells: 0 idle, 1 walk, 2 attack, 3 hurt, 4 effect


def cell_size(slot):
	slot = IMAGE_OF.get(slot, slot)
	if slot == 36:                               # image slot 36 is the weapon's (/wq/N), rebound by Player.drawFrame
		return (16, 64)
	return (40, 80) if slot == 0 or slot >= 30 else (96, 112) if slot - 2 in BOSSES else (48, 80)


# sheet cell shown at each step of actions 0..24: idle, walk, jump, fall, hurt, death, pose, 7..14, attacks 15..24
CLICKS = [[0, 0, 0, 0], [1, 1, 0, 0], [1], [0], [3, 3], [3, 3, 3, 3], [0, 0]] + [[0, 1]] * 8 + [[0, 2, 2, 2, 0]] * 10


def actions(slot):
	"""actionTable rows {loop, next}: idle and walk loop, jump and death hold their last frame, the
	hero's attacks chain into the next combo entry while the key is held."""
	rows = [[0, -1], [0, -1], [1, -1], [0, 0], [0, 0], [1, -1], [0, 0], [0, 0] if slot == 0 else [2, -1]] + [[0, 0]] * 7
	return rows + [[0, 1 if slot == 0 else 0]] * 10


# the hero's combo swings: frames 5..7 add the effect cell in front as a slash, one reach each;
# actions 15..17, 19..21 (the other weapon) and the chain 22..24 show them in turn
SWINGS = [(-28, -80), (-36, -96), (-48, -80)]


def role_files(slot):
	w, h = cell_size(slot)
	f = FILE_OF.get(slot, slot)
	# an enemy's charge (action 7) winds up four steps, then runs on its last two
	frames, clicks = [[[155 + c, 0, -h, 0]] for c in range(CELLS)], CLICKS[:7] + [[1] * 6] + CLICKS[8:]
	if slot == 0:
		frames = frames + [[[157, 0, -h, 0], [159, dx, dy, 0]] for dx, dy in SWINGS]
		# the held weapon: a part on sheet 10 (frameMap[7][4] = 36), the equipped weapon's cell
		frames = [f + [[155 + (i if i < CELLS else 2), 32, -h + 4, 0, 10]] for i, f in enumerate(frames)]
		clicks = CLICKS[:15] + [[0] + [5 + (a - 15) % 4 if a < 22 else a - 17] * 3 + [0] if a != 18 else CLICKS[a]
			for a in range(15, 25)]
	cube('rw%d.txt' % f, frames)    # frame c: one part, sheet cell c
	matrix('rwclick%d.txt' % f, clicks)
	if slot < 30:
		# per action: attack box {left, top, right, bottom} from (x, feet y) facing right; hitting steps
		matrix('attack%d.txt' % f, [[] if a < 15 else [8, -h + 8, w + 32, 0] for a in range(25)])
		matrix('isattack%d.txt' % f, [[] if a < 15 else [0, 1, 1, 1, 0] for a in range(25)])


# ---- images: one solid shape each, optional short label ----

def font(size):
	return ImageFont.truetype(FONT, size)


def shape(d, box, color, kind):
	x0, y0, x1, y1 = box
	if kind == 'ellipse':
		d.ellipse(box, fill=color)
	elif kind == 'triangle':
		d.polygon([(x0, y1), (x1, y1), ((x0 + x1) // 2, y0)], fill=color)
	else:
		d.rectangle(box, fill=color)


def label(d, box, text, color):
	x0, y0, x1, y1 = box
	size = min(y1 - y0 - 1, 22)
	while size > 6 and d.textlength(text, font=font(size)) > x1 - x0 - 1:
		size -= 1
	d.text(((x0 + x1 + 1) / 2, (y0 + y1 + 1) / 2), text, fill=color, font=font(size), anchor='mm')


def png(path, w, h, color, kind='rect', text=None, ink=(255, 255, 255), cells=1):
	"""A picture of `cells` equal cells side by side; cell i gets color(i) (or color) and text(i)."""
	im = Image.new('RGBA', (w * cells, h), (0, 0, 0, 0))
	d = ImageDraw.Draw(im)
	for i in range(cells):
		box = (i * w, 0, i * w + w - 1, h - 1)
		shape(d, box, color(i) if callable(color) else color, kind)
		if text is not None:
			label(d, box, text(i) if callable(text) else text, ink)
	os.makedirs(os.path.dirname(os.path.join(A, path)), exist_ok=True)
	im.save(os.path.join(A, path), optimize=True)


def digits(path, w, h, color, ink=(255, 255, 255)):
	png(path, w, h, color, text=str, ink=ink, cells=10)


def shade(rgb, i, step=18):
	return tuple(max(0, min(255, c + (i % 5 - 2) * step)) for c in rgb)


HERO, NPC, ITEM, HEX, STEEL = (40, 90, 220), (40, 160, 70), (230, 200, 40), (140, 60, 190), (190, 195, 205)
FX, UI, DARK, GROUND_RGB = (255, 140, 20), (70, 80, 110), (40, 40, 55), (130, 90, 50)


def enemy_rgb(kind):
	return (110 + kind * 5, 15 + (kind * 37) % 70, 25) if kind not in BOSSES else (90, 0, 10)


def sheet(path, slot, rgb):
	"""Body sheet: idle, walk, attack, hurt cells in shades of rgb, then an orange effect cell."""
	w, h = cell_size(slot)
	colors = [rgb, shade(rgb, 4, 25), shade(rgb, 0, 35), (230, 230, 230), FX]
	png(path, w, h, lambda i: colors[i], kind='rect', cells=CELLS)


# ---- .uid layouts (WidgetLoader records, 640x360 design size, one Form first) ----

PANEL, EDGE, INK, BUTTON, PICKED, FRAME = 0xF4ECD8, 0x5A4030, 0x202020, 0x9CB4D8, 0xFFB030, 0xD02020


def utf(s):
	b = s.encode('utf-8')
	return struct.pack('>H', len(b)) + b


def widget(kind, name, x, y, w, h, text='', fill=None, border=False, ink=INK, focus=0, align=0, focused=PICKED):
	"""A record; fill colours the widget (drawn for a disabled item), `focused` is its focused fill."""
	return (utf(kind) + struct.pack('>4h', x, y, w, h) + utf(name) + utf(text) + utf(name if kind == 'Button' else '')
		+ struct.pack('>i??4ih', fill or 0, fill is None, border, EDGE, ink, FRAME, focused, focus)
		+ utf('') + utf('') + struct.pack('>2h2b', 0, 0, align, 1))


def lab(name, x, y, w, h, text='', align=0, ink=INK):
	return widget('Label', name, x, y, w, h, text, align=align, ink=ink)


def labels(first, last, x, y, w, h, dx=0, dy=0):
	return [lab('label%d' % n, x + i * dx, y + i * dy, w, h) for i, n in enumerate(range(first, last + 1))]


def panel(x, y, w, h):
	return widget('Label', 'panel', x, y, w, h, fill=PANEL, border=True, focused=PANEL)


def buttons(words, x, y, w, h, pitch):
	return [widget('Button', 'button%d' % i, x, y + i * pitch, w, h, t, BUTTON, True, focus=i, align=1)
		for i, t in enumerate(words)]


def textbox(name, x, y, w, h, focus=0, text=''):
	return widget('TextBox', name, x, y, w, h, text, border=True, focus=focus)


def uid(name, *parts):
	body = b''.join(p if isinstance(p, bytes) else b''.join(p) for p in parts)
	put('ui/' + name, utf('') + struct.pack('>2b2h', 0, 0, 640, 360) + widget('Form', 'form0', 0, 0, 640, 360)
		+ body + utf(''))


def cells(first, n, x, y, size, per_row):
	"""Labels first..first+n-1 on a grid of size x size cells (icons are centred)."""
	return [lab('label%d' % (first + i), x + i % per_row * (size + 4), y + i // per_row * (size + 4), size, size)
		for i in range(n)]


def list_screen(name, title, weapons):
	"""Item or weapon lists: cursor cells 45..64 under icon cells 70..89, then the details."""
	grid = cells(45, 20, 34, 58, 52, 5) + cells(70, 20, 34, 58, 52, 5)
	if weapons:
		more = labels(91, 91, 326, 58, 280, 24) + cells(92, 4, 326, 86, 28, 4)
	else:   # two digit cells per item: tens 90 + 2i, ones 91 + 2i
		more = [lab('label%d' % (90 + 2 * i + j), 34 + i % 5 * 56 + 28 + j * 12, 58 + i // 5 * 56 + 36, 12, 16)
			for i in range(20) for j in range(2)]
	uid(name, panel(20, 20, 600, 320), [lab('label23', 30, 26, 200, 26, title)], grid, more,
		labels(67, 69, 326, 122, 280, 24, dy=26), [textbox('textbox0', 326, 204, 280, 126)])


def layouts():
	white = 0xFFFFFF
	uid('loading.uid', [lab('caption', 220, 300, 200, 30, 'Loading', 1, white)])
	uid('status.uid')
	uid('sound.uid', panel(170, 100, 300, 160), [lab('caption', 180, 110, 280, 30, 'Sound', 1),
		lab('hint', 180, 228, 280, 26, '< volume >', 1)])
	uid('help.uid', panel(20, 20, 600, 320))
	uid('smspause.uid', panel(210, 32, 232, 296),
		buttons(['SMS', 'Shop', 'Resume', 'Map', 'Sound', 'Help', 'Title'], 224, 44, 204, 32, 40))
	uid('smsmenu.uid', panel(172, 48, 280, 268),
		buttons(['Gold', 'Level', 'Magic', 'Pack', 'Gift 1', 'Gift 2', 'Gift 3'], 186, 60, 252, 31, 37))
	uid('gamemenu.uid', panel(172, 96, 300, 258),
		buttons(['Weapons', 'Items', 'Status', 'Magic', 'Hexagram', 'Awards'], 190, 106, 264, 26, 32),
		[textbox('textbox1', 180, 300, 284, 48, 99)])
	uid('itemshop.uid', panel(210, 50, 220, 300), buttons(['Buy', 'Learn', 'Sell'], 229, 60, 182, 85, 95))
	uid('buysell.uid', panel(210, 56, 220, 230), buttons(['Buy', 'Sell'], 229, 74, 182, 89, 105))
	for name, weapons in (('item.uid', 0), ('buy2.uid', 0), ('sell.uid', 0),
			('buy1.uid', 1), ('wuqi.uid', 1), ('wuqisell.uid', 1)):
		list_screen(name, '', weapons)
	uid('wuqi_menu.uid', panel(196, 38, 256, 304), buttons(['Equip', 'Inlay', 'Split', 'View'], 212, 50, 224, 33, 41),
		labels(91, 91, 212, 214, 224, 22), cells(92, 4, 212, 238, 22, 4), labels(67, 69, 212, 264, 224, 24, dy=25))
	uid('wuqishow.uid', panel(40, 30, 560, 310), [lab('label25', 60, 40, 48, 48)], labels(30, 32, 120, 40, 300, 24, dy=24),
		[lab('label%d' % (26 + i), 84, 128 + 44 * i, 32, 32) for i in range(4)],
		labels(33, 36, 124, 122, 300, 22, dy=44), labels(37, 40, 124, 144, 300, 22, dy=44),
		[lab('label%d' % (42 + i), 48, 128 + 44 * i, 28, 32) for i in range(4)])
	uid('fenjie.uid', panel(120, 40, 400, 280), labels(91, 91, 140, 50, 360, 24), cells(92, 4, 140, 78, 24, 4),
		labels(67, 69, 140, 110, 360, 24, dy=26), [lab('label107', 140, 200, 32, 32), lab('label108', 180, 200, 140, 32),
		lab('label110', 140, 240, 32, 32), lab('label109', 180, 240, 140, 32), lab('label111', 140, 280, 360, 24)])
	caps = ['Level', 'Exp', 'HP', 'MP', 'Attack', 'Magic', 'Defence', 'Resist', 'Crit dmg', 'Crit', '', 'Gold']
	uid('hstate.uid', panel(40, 30, 560, 300),
		[lab('cap%d' % i, 60, 40 + 24 * i, 110, 22, c) for i, c in enumerate(caps) if c],
		[lab('label%d' % (35 + i), 180, 40 + 24 * i, 160, 22) for i in range(12) if i != 10],
		[widget('Progress', 'progress%d' % i, 350, 64 + 24 * i, 220, 18, fill=0xD8D0C0, ink=0x30A030) for i in range(3)])
	icons = [0, 1, 2, 2, 3, 4, 5, 5]      # MenuScreen's frame labels: 50, 51, 52, 52, 53, 54, 55, 55
	uid('magic.uid', panel(20, 20, 600, 320), [lab('label25', 340, 30, 260, 22)],
		*[[lab('label%d' % (base + i), 40 + i % 4 * 70, 60 + i // 4 * 70, 60, 60) for i in range(8)] for base in (34, 42)],
		[lab('label%d' % (50 + i), 40 + icons.index(i) % 4 * 70, 60 + icons.index(i) // 4 * 70, 60, 60) for i in range(6)],
		labels(57, 61, 340, 56, 260, 24, dy=26), [textbox('textbox0', 340, 190, 260, 140)])
	rows = lambda first, x, w: [lab('label%d' % (first + i), x, 44 + 39 * i, w, 39) for i in range(4)]
	uid('zhouyi.uid', panel(70, 30, 500, 310), rows(45, 84, 32), rows(29, 120, 32), rows(33, 160, 200), rows(41, 360, 190),
		[textbox('textbox0', 90, 206, 460, 124)])
	uid('xiangqian.uid', panel(70, 30, 500, 310), [lab('label29', 90, 44, 32, 32)], labels(33, 33, 130, 44, 400, 32),
		labels(41, 41, 90, 84, 440, 26), [lab('label56', 90, 116, 32, 32), lab('label53', 130, 116, 160, 32),
		lab('label57', 300, 116, 32, 32), lab('label54', 340, 116, 160, 32), lab('label55', 90, 154, 400, 26)],
		[textbox('textbox0', 90, 190, 460, 140)])
	uid('chengjiu.uid', panel(40, 30, 560, 310), labels(27, 28, 60, 40, 520, 24, dy=26),
		labels(29, 34, 100, 100, 480, 36, dy=38), [lab('label%d' % (38 + i), 60, 100 + 38 * i, 36, 36) for i in range(6)])
	uid('learnmagic.uid', panel(40, 30, 560, 310), rows(140, 60, 32), rows(144, 100, 40), rows(136, 150, 100),
		rows(149, 260, 120), [lab('cap', 400, 44, 80, 30, 'Gold'), lab('label154', 480, 44, 100, 30)],
		labels(67, 67, 60, 206, 500, 26), [textbox('textbox0', 60, 236, 520, 94)])
	uid('task.uid', panel(80, 40, 480, 280), labels(41, 42, 100, 50, 440, 26, dy=28), labels(44, 46, 100, 106, 440, 26, dy=28),
		[textbox('textbox0', 100, 196, 440, 112)])
	uid('stginfo.uid', panel(120, 50, 400, 260), [lab('caption', 140, 56, 360, 28, 'Stage drops', 1)],
		[lab('label%d' % (39 + i), 140, 90 + 40 * i, 32, 32) for i in range(5)],
		[lab('label%d' % (29 + 2 * i + j), 180 + 180 * j, 90 + 40 * i, 170, 32) for i in range(5) for j in range(2)])
	# the offer's prompt: SmsController overwrites it with the answer, a reload brings it back
	uid('smsstate.uid', panel(80, 60, 480, 240),
		[textbox('textbox0', 100, 80, 440, 200, text='左软键确认，右软键返回。')])
	uid('smswuqi.uid', panel(80, 40, 480, 280), [lab('label32', 100, 56, 48, 48)], labels(24, 27, 160, 52, 380, 24, dy=26),
		labels(33, 33, 160, 156, 380, 24), [textbox('textbox0', 100, 190, 440, 110)])


# ---- tables MenuScreen, QuestTracker and LevelLoader read ----

ITEMS = ['HP pill S', 'HP pill M', 'HP pill L', 'MP pill S', 'MP pill M', 'MP pill L', 'Yang jade', 'Yin jade', 'Key']
# towns in quest order and the world-map spots: [spot + 1, x, y, w, h, stage]
SPOTS = [41, 1, 42, 43, 8, 44, 51, 45, 14, 52, 46, 46, 20, 53, 47, 26, 48, 49, 32, 54, 50]


def menu_tables():
	names = ITEMS + ['Book %d' % i for i in range(9, 89)] + ['Hex %d' % i for i in range(1, 65)] \
		+ ['Sword %d' % i for i in range(1, 49)]
	strarray('rwjx/dNamestr.txt', names)                                     # ids 0..200
	strarray('rwjx/gxsmstr.txt', names[89:153])                              # hexagram names
	strarray('rwjx/gxgystr.txt', ['Hex %d: +%d%% power' % (i + 1, 2 + i % 8) for i in range(64)])
	strtable('rwjx/daoju.txt', [['Heals 20% HP'], ['Heals 50% HP'], ['Heals 70% HP'], ['Restores 20% MP'],
		['Restores 50% MP'], ['Restores 70% MP'], ['Inlay stone'], ['Inlay stone'], ['Opens a chest']]
		+ [['Spell book, page %d' % p] for p in range(1, 9)])
	matrix('rwjx/gxxhshu.txt', [[1 + i // 16, 1 + i // 16, 100 * (1 + i // 8)] for i in range(64)])
	vector('rwjx/sellwuqiprice.txt', [100 * (1 + i // 4) for i in range(48)])
	matrix('rwjx/sellwqid.txt', [[1 + (4 * r + i) % 48 for i in range(4)] for r in range(L - 40)])
	matrix('rwjx/mapshowjz.txt', [[i % 80] for i in range(21)])
	# main quests: one per town, handed in to its elder (npc 0); [8] = the spot it unlocks
	matrix('thing.txt', [[q, 2 if q == 0 else 0, 0, 0, 0, -1, -1, t, min(20, SPOTS.index(t) + 1)]
		for q, t in enumerate(TOWNS)])
	matrix('thingjl.txt', [[q, q % 6, 2] for q in range(len(TOWNS))])
	side = [[0 if q in (6, 10, 11) else 1, 41 + q % 10, 1, 0, 55 + q, 0, 9 + q] for q in range(12)]
	matrix('rwjx/thingFList.txt', side)
	strtable('t/rwStr.txt', [['Quest %d' % (q + 1), 'From: shopkeeper', 'Go to stage %d' % row[4],
		'Reward: ' + names[row[6]], 'Clear stage %d and come back.' % row[4]] for q, row in enumerate(side)])


def effect_tables():
	"""Effect, magic and bullet tables: clip rows {image, x, y, w, h} into the effect cell of the
	hero sheet, and two-step click rows."""
	clip = [0, 4 * 40, 0, 40, 40]
	two = [clip, [0, 4 * 40, 24, 40, 40]]
	for name in ('sui', 'tBullet', 'tx', 'dztx', 'xiantx', 'baotx', 'bossjdtx', 'zhtx ', 'jumptx ', 'xulip'):
		cube(name + '.txt', [two] * 6)
	for name in ('txclick', 'dztxclick', 'xiantxclick', 'baotxclick', 'bossjdtxclick', 'zhtxclick', 'jumptxclick',
			'xuliclick'):
		matrix(name + '.txt', [[0, 1]] * 6)
	for m in range(8):
		cube('magic/magic%d.txt' % m, [two] * 6)
		matrix('magic/magic%dclick.txt' % m, [[0, 1, 0, 1]])
		if m < 3 or m > 5:
			matrix('magic/magic%dattack.txt' % m, [[0, -64, 160, 0]])


# ---- GameWorld's own tables (/gw/, the contract in GameWorld's loader) ----

def gw_tables():
	gw = lambda f: 'gw/' + f + '.txt'
	stages = range(1, L + 1)
	enemy = lambda k: 1 <= k <= 27
	per_kind = lambda f: [f(k) for k in range(K)]
	vector(gw('levelStyles'), [stage(s)[0] for s in stages])
	matrix(gw('levelRoles'), [roles(s) for s in stages])
	vector(gw('backTileCounts'), [23] * 6)
	vector(gw('frontTileCounts'), [2] * 6)
	vector(gw('chapterMusic'), [1 + (s - 1) % 7 for s in stages])
	row = lambda k: 2 if k in BOSSES else 3 if k >= 28 or k == 0 else 1 if k >= 10 else 0
	cube(gw('enemyStats'), [
		[[100, 160, 400, 10], [6, 10, 20, 1], [0, 0, 0, 0], [10, 20, 200, 0], [1, 1, 2, 0], [1, 2, 2, 0], [2, 3, 5, 0], [1, 2]],
		[per_kind(row)] * 4 + [[0 if s <= 40 else 1 for s in stages]]])
	# back tiles 18 platform, 19 spikes, 20 flame, 21 gate, 22 block; attribute: platform travel px, gate tiles
	vector(gw('triggerSprites'), [18] * 8 + [19, 20, 20, 21, 22, 16])
	vector(gw('triggerAttributes'), [64, 64, 96, 96, 0, 64, 96, 96, 0, 0, 96, 4, 0, 0])
	vector(gw('spriteHeights'), [64] * 16 + [32, 32, 24, 24, 38, 64, 64])
	matrix(gw('enemyEffectGroups'), [[0, 1, 2]])
	matrix(gw('roleEffectIds'), [[3 + k % 15] if enemy(k) else [] for k in range(S - 2)])
	vector(gw('tints'), [0, 2, 1, 3, 5, 6, 4])
	vector(gw('shakeOffsets'), [4, -4, 3, -3, 2, -2, 0])
	cube(gw('actionTable'), [actions(slot) for slot in range(S)])
	matrix(gw('animEvents'), per_kind(lambda k: [1, 2, 0] if enemy(k) else [0, 0, 0]))
	cube(gw('transitionsA'), per_kind(lambda k: [[7, 4], [10, 1]] if enemy(k) else [[10, 1]]))
	cube(gw('bossTransitions'), per_kind(lambda k: [[12, 12, 12, 120], [6, 4], [10, 5]] if k in BOSSES else [[0, 0, 0, 0]]))
	cube(gw('phaseTransitions'), [[[5, 4], [10, 5]]] * 8)
	for name, f in (('bounceFlag', enemy), ('pushFlag', lambda k: enemy(k) and k not in BOSSES), ('checkContact', 0),
			('climbFlag', 0), ('dropFlag', 0), ('grabFlag', 0), ('resetFlag', 0), ('kindRangeX', 0), ('verticalRange', 0)):
		vector(gw(name), per_kind(lambda k: int(f(k)) if f else 0))
	vector(gw('moveSpeed'), per_kind(lambda k: 3 if k in BOSSES else 2))
	vector(gw('pauseTimes'), [10] * K)
	vector(gw('triggerRange'), per_kind(lambda k: 160 if k in BOSSES else 96))
	matrix(gw('hitRanges'), [[0, 1]] * K)
	vector(gw('frameWidth'), [cell_size(slot)[0] for slot in range(S)])
	vector(gw('frameHeight'), [cell_size(slot)[1] for slot in range(S)])
	# row 7 [spriteSet - 6]: 4 the weapon slot, 5 + slot the body sheet of that role slot
	matrix(gw('frameMap'), [[0]] * 7 + [[0, 0, 0, 0, 36] + list(range(S))])
	matrix(gw('effectImageMap'), [[0]] * 6)
	cube(gw('fxIndex'), [[[0, 1], [0, 1, 0, 1]]] * 6)
	steps = [[[0, -20, -40, 0]], [[1, -20, -40, 0]]]
	for e in range(6):
		cube(gw('fxTable%d' % e), steps)
	cube(gw('swirlFrames'), steps)
	vector(gw('swirlIndex'), [0, 1])
	matrix(gw('swirlImages'), [[0, 160, 0, 40, 40], [0, 160, 24, 40, 40]])
	matrix(gw('comboTable'), [[1, 2, 3], [5, 6, 7], [8, 9, 10]])
	matrix(gw('heroStats'), [[0, 0, 0, 0, 2]])
	vector(gw('itemFlags'), [0] * 15)
	vector(gw('slotIndex'), list(range(7, 13)))
	matrix(gw('slotPos'), [[200 + 64 * i, GROUND * TS] for i in range(13)])
	matrix(gw('spawnPoints'), [[160, 400], [320, 360], [480, 400], [320, 440]])
	matrix(gw('animTable'), [[0]] * 9 + [[1, 0]])
	town = lambda s: s in TOWNS
	matrix(gw('headDrops'), [[] if town(s) else [1 + s % 64] + ([1 + (s + 9) % 64] if s in BOSS else []) for s in stages])
	matrix(gw('bodyDrops'), [[1 + s % 47] if s % 3 == 0 and not town(s) else [] for s in stages])
	# the stage-1 chest holds book 49, which opens a magic (MenuScreen): a new game's way to a hotkey spell
	matrix(gw('chestDrops'), [[40, 40] if s == 1 else [s % 80, (s + 7) % 80] for s in stages])
	# weapon types 0..47: category (odd types are blades in MenuScreen.weaponMap), quality, level, attacks, slots
	matrix(gw('weaponTable'), [[t % 2, 1 + t // 12, 1 + 2 * t, 10 + 5 * t, 6 + 4 * t, 1 + t // 12]
		+ [i % 4 for i in range(1 + t // 12)] for t in range(48)])
	# stats: growth of maxStats 0..9 per level; passive skill of weapon category 0 / 1 per skill level
	matrix(gw('statGrowth'), [[0, 20, 10, 3, 3, 4, 4, 2, 0, 0], [30, 0, 4, 0, 6, 0, 5, 0], [0, 15, 0, 4, 0, 6, 0, 1]])
	vector(gw('hexagramPower'), [2 + i % 8 for i in range(64)])                # % as in gxgystr.txt
	matrix(gw('skillCosts'), [[0] * 4 if m in (3, 7) else [10 + 5 * m, 2, 20 + 10 * m, 10] for m in range(8)])
	matrix(gw('sequences'), [[0, 0, 1, 1, 0, 0, 1, 1], [0, 1]])
	cube(gw('frameTable'), [[[0, -64, -64, 0]], [[1, -64, -64, 0]]])
	cube(gw('frameData'), [[[0, 0, 0, 128, 128], [0, 128, 0, 128, 128]]])
	matrix(gw('mapRegions'), [[i + 1, 96 + 60 * (i % 7 if i // 7 != 1 else 6 - i % 7), 100 + 62 * (i // 7), 48, 56, s]
		for i, s in enumerate(SPOTS)])
	# strings
	strarray(gw('equipNames'), ['Sword', 'Blade'])
	goal = [1] * 5 + [100, 100, 10, 10, 999, 50, 15] + [50] * 6 + [100] * 4 + [40]
	strtable(gw('statTemplates'), [['Award %d:' % (i + 1) for i in range(23)], ['Award %d' % (i + 1) for i in range(23)],
		['Reach %d' % g for g in goal], ['/%d' % g for g in goal]])
	who = ['Elder', 'Grocer', 'Innkeeper', 'Scout', 'Monk', 'Maid', 'Hermit', 'Smith']
	# talk: one row per NPC id / story scene; speakers per line: a head 0..6 on the right, 20 = the hero on the left
	strtable(gw('dialogTexts'), [['%s: Welcome, traveller.' % n, 'Hero: Thank you.'] for n in who])
	matrix(gw('hotkeysAlt'), [[n, 20] for n in range(8)])
	# a box line holds 38 characters
	opening = [['Hero: The road ends at this cliff.', 'Hero: A village lies to the west.'],
		['Hero: Smoke to the west. Hurry!']]
	for g, scenes in ((10, 24), (11, 12), (12, 16), (13, 12)):
		texts = [['Elder: This is scene %d-%d.' % (g, i), 'Hero: I see. On we go.'] for i in range(scenes)]
		strtable(gw('dialogTexts%d' % g), opening + texts[2:] if g == 10 else texts)
		matrix(gw('hotkeys%d' % g), [[20, 20], [20]] + [[0, 20]] * (scenes - 2) if g == 10 else [[0, 20]] * scenes)


# ---- every picture the code loads ----

def rgb(hexcolor):
	return (hexcolor >> 16, hexcolor >> 8 & 255, hexcolor & 255)


def images():
	dark_ink = (30, 20, 10)
	png('logo.png', 240, 120, (200, 170, 40), 'ellipse', 'LOGO', dark_ink)
	png('splash.png', 400, 200, (60, 40, 120), text='Welcome')
	png('title/16.png', 640, 360, (25, 35, 70))
	for i, word in enumerate(['New game', 'Continue', 'Sound', 'Help', 'Info', 'Exit']):
		png('title/%d.png' % (3 + i), 640, 36, rgb(PICKED), text=word, ink=dark_ink)
		png('title/%d.png' % (9 + i), 640, 36, (60, 70, 110), text=word)
	png('title/0.png', 128, 128, lambda i: [HEX, ITEM][i], 'ellipse', cells=2)
	for i in (1, 2, 15):
		png('title/%d.png' % i, 32, 32, UI)
	# UI arrays of the menus (ImageResolver: jm, wenzi, daoju, smallMap, head, number1)
	jm = {3: (200, 32, DARK, 'rect'), 7: (64, 64, HERO, 'rect'), 10: (44, 44, rgb(PICKED), 'rect'),
		11: (24, 24, rgb(PICKED), 'triangle'), 16: (22, 22, HEX, 'ellipse'), 17: (22, 22, (150, 150, 150), 'ellipse'),
		23: (16, 54, GROUND_RGB, 'rect'), 24: (16, 54, shade(GROUND_RGB, 4), 'rect'), 34: (16, 16, rgb(PICKED), 'triangle'),
		57: (40, 40, (235, 235, 235), 'ellipse'), 59: (40, 40, (170, 170, 170), 'ellipse')}
	for i in range(60):
		w, h, c, k = jm.get(i, (40, 40, shade(HEX, i, 20), 'rect') if 25 <= i <= 32 else (32, 32, shade(UI, i), 'rect'))
		png('jm/%d.png' % i, w, h, c, k)
	words = {0: 'OK', 1: 'Back', 18: 'Weapons', 24: 'Items', 41: 'Sell weapons', 43: 'Sell items'}   # 41, 43: the sell screen's headers
	for i in range(44):
		png('wenzi/%d.png' % i, 120, 24, (90, 60, 40), text=words.get(i, 'Text %d' % i))
	for i in range(37):
		color = HEX if i == 11 else STEEL if 12 <= i <= 23 else shade(ITEM, i)
		png('daoju/%d.png' % i, 32, 32, color, 'triangle' if i == 11 else 'ellipse' if i < 8 else 'rect')
	png('smallMap/0.png', 640, 360, (60, 90, 60))
	for i in range(1, 13):
		png('smallMap/%d.png' % i, 24, 24, shade(FX, i, 20) if i >= 8 else rgb(PICKED), 'triangle' if i in (4, 5) else 'ellipse')
	for i in range(8):
		png('head/%d.png' % i, 48, 48, HERO if i == 7 else shade(NPC, i), 'ellipse')
		png('npc/%d.png' % i, 40, 64, shade(NPC, i))
	for i in range(24):
		png('num/%d.png' % i, 24, 24, (60, 60, 60), text=str(i))
	for i in range(4):
		png('arrow/%d.png' % i, 16, 16, (250, 250, 250), 'triangle')
	for i in range(14):
		png('popup/%d.png' % i, 16 if i == 13 else 24, 16 if i == 13 else 24, rgb(PICKED) if i == 13 else shade(UI, i), 'triangle')
	for i in range(10):
		png('digit/%d.png' % i, 7, 11, (20, 20, 20), text=str(i))
	# stage pictures
	png('hun.png', 16, 16, (230, 60, 220), 'ellipse')
	digits('num1.png', 10, 14, (180, 30, 30))
	digits('num2.png', 10, 14, (30, 60, 180))
	digits('num.png', 10, 14, (150, 120, 10))
	png('jian.png', 10, 14, STEEL, text='-', ink=(0, 0, 0))
	for i in [i for i in range(22) if i not in (4, 5)]:   # 4 and 5 below
		png('qt/%d.png' % i, 48 if i == 2 else 32, 64 if i == 2 else 32, GROUND_RGB if i == 2 else shade(ITEM, i),
			'rect' if i == 2 else 'ellipse')
	png('qt/4.png', 24, 24, ITEM, 'ellipse', '$', (90, 60, 0))              # dropped gold
	png('qt/5.png', 28, 28, (90, 200, 230), text='?', ink=(0, 40, 60))     # dropped item
	for i in range(15):
		png('flower/%d.png' % i, 8, 8, (250, 180, 200), 'ellipse')
	for i in range(6):
		png('magicname/%d.png' % i, 120, 28, HEX, text='Magic %d' % (i + 1))
	for i in range(12):
		# a blade per weapon, each its own colour
		png('wq/%d.png' % i, 16, 64, (90 + i * 97 % 166, 200 - i * 53 % 150, 120 + i * 31 % 136), 'triangle', cells=CELLS)
	for g in range(2):
		png('guang%d.png' % g, 40, 64, FX, 'ellipse', cells=CELLS)
		png('eguang%d.png' % g, 40, 64, (220, 40, 200), 'ellipse', cells=CELLS)
	digits('rwTxEnemy/0.png', 9, 11, (240, 240, 240), (200, 0, 0))      # floating numbers, styles 2+
	digits('rwTxEnemy/1.png', 21, 31, (250, 200, 30), (120, 0, 0))      # big hit numbers
	digits('rwTxEnemy/2.png', 15, 21, (250, 120, 20), (255, 255, 255))
	for i in range(3, 18):
		png('rwTxEnemy/%d.png' % i, 48, 48, shade(FX, i, 25) if i % 2 else (220, 40, 200), 'ellipse')
	for style in range(1, 7):
		back = shade(DARK, style, 8)
		for i in range(16):
			png('b%d/%d.png' % (style, i), 64, 64, shade(back, i, 6), 'triangle' if i % 2 else 'rect')
		png('b%d/16.png' % style, 32, 32, (120, 120, 120))                 # switch off
		png('b%d/17.png' % style, 32, 32, (60, 200, 60))                   # switch on
		png('b%d/18.png' % style, 96, 24, (150, 105, 60))                  # moving platform
		png('b%d/19.png' % style, 64, 24, (220, 30, 30), 'triangle')       # spikes
		png('b%d/20.png' % style, 32, 38, FX, 'ellipse')                   # flame
		png('b%d/21.png' % style, 32, 64, STEEL)                           # gate
		png('b%d/22.png' % style, 64, 64, (110, 100, 90))                  # pushable block
		png('f%d/0.png' % style, 320, 8 * TS, shade(GROUND_RGB, style, 10))
		png('f%d/1.png' % style, 32, 32, (120, 110, 100))
	# body sheets: hero, enemies (red shades, bosses dark), NPCs (green)
	sheet('hero.png', 0, HERO)
	for slot in sorted({IMAGE_OF.get(k + 2, k + 2) for s in range(1, L + 1) for k in roles(s)} - {36}):
		sheet('%d.png' % slot, slot, shade(NPC, slot) if slot >= 30 else enemy_rgb(slot - 2))


def midi(n):
	"""A small Standard MIDI File: one instrument, eight notes of a tune of its own."""
	events = bytes([0, 0xC0, n * 9 % 128])
	for i in range(8):
		note = 57 + (n * 5 + i * (2 + n % 3)) % 19
		events += bytes([0, 0x90, note, 90, 60, 0x80, note, 0])
	events += bytes([0, 0xFF, 0x2F, 0])
	put('%d.mid' % n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events)


KEEP = ('device.properties', 'META-INF', 'superPayTools.apk')   # written by hand, not here


def main():
	for name in os.listdir(A):
		if name not in KEEP:
			path = os.path.join(A, name)
			shutil.rmtree(path) if os.path.isdir(path) else os.remove(path)
	menu_tables()
	effect_tables()
	gw_tables()
	layouts()
	images()
	for slot in sorted({0} | {k + 2 for s in range(1, L + 1) for k in roles(s)}):
		role_files(slot)
	for s in range(1, L + 1):
		write_map(s)
	for n in range(8):
		midi(n)
	with open('src/main/resources/palnum.txt', 'w', encoding='utf-8') as f:
		f.write('0\n')


if __name__ == '__main__':
	main()
