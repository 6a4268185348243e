#!/usr/bin/env python3
"""Writes the placeholder binary resources under src/main/resources/.

Everything here is plain placeholder content: single-colour rectangles, silent sounds and simple
animation/stage tables sized to what the Java code reads. The text files (*.t) are written by
hand; this script only checks them.

Formats (see the Java sources for the readers):
  *.png        ordinary PNG, palette type, one colour          Image.createImage(String)
  img/*.res    pack: index records (name, '-', int32 BE offset, int32 BE size), then the blobs;
               each blob is a PngImage record                  GameScreen.readPackedEntry
  *.cif        animation sets, little-endian shorts            LevelLoader.parseAnimations
  *.dat        stage wave tables                               LevelLoader.parseWaves
  sound/*.wav  8 kHz mono 8-bit PCM silence                    SoundPlayer.loadSound

Usage: python3 scripts/make_resources.py   (standard library only)
"""
import os
import re
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources"))


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)
    return len(data)


# ---------------------------------------------------------------------------------------------
# Plain PNG files: palette image, bit depth 1, one palette entry, every pixel index 0.

def png_chunk(kind, body):
    return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)


def plain_png(w, h, rgb):
    raw = (b"\x00" + bytes((w + 7) // 8)) * h
    return (b"\x89PNG\r\n\x1a\n"
            + png_chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 1, 3, 0, 0, 0))
            + png_chunk(b"PLTE", bytes(rgb))
            + png_chunk(b"IDAT", zlib.compress(raw, 9))
            + png_chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# PngImage records (PngImage.java): s16 BE width, s16 BE height, s8 depth, u8 palette count,
# palette RGB, u8 transparent count, indices, int32 BE data length, raw rows (no filter byte).
# Depth 4, palette {colour, key}; the key (index 1, the last entry) is transparent and unused,
# so the frame is a plain opaque rectangle.

KEY = (255, 0, 255)


def record(w, h, rgb):
    depth = 4
    row = (w * depth + 7) // 8
    data = bytes(row * h)
    assert h * (row + 1) <= 65535
    return (struct.pack(">hhbB", w, h, depth, 2) + bytes(rgb) + bytes(KEY)
            + bytes([1, 1]) + struct.pack(">i", len(data)) + data)


def pack(entries):
    """entries: list of (name, blob). Identical blobs are stored once and shared by offset."""
    names = [n for n, _ in entries]
    assert len(names) == len(set(names)), "duplicate pack entry"
    index_len = 0
    for n in names:
        assert "-" not in n and n.isascii()
        index_len += len(n) + 1 + 8
    blobs, where, index = b"", {}, b""
    for n, blob in entries:
        if blob not in where:
            where[blob] = index_len + len(blobs)
            blobs += blob
        index += n.encode("ascii") + b"-" + struct.pack(">ii", where[blob], len(blob))
    assert len(index) == index_len
    return index + blobs


def read_pack(data, name):
    """Same walk as GameScreen.readPackedEntry: scan index records until the name matches."""
    pos = 0
    while True:
        end = data.index(b"-", pos)
        n = data[pos:end].decode("latin-1")
        off, size = struct.unpack(">ii", data[end + 1:end + 9])
        pos = end + 9
        if n == name:
            assert off >= pos and off + size <= len(data)
            return data[off:off + size]


# ---------------------------------------------------------------------------------------------
# Silent WAV.

def silent_wav(rate=8000, samples=400):
    body = b"\x80" * samples
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(body)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(body)) + body)


# ---------------------------------------------------------------------------------------------
# Name lists, copied from the GameScreen constructor.

MRF = ["ff_mrf_sp", "ff_mrf_sp_2", "ff_mrf_walk", "ff_mrf_walk_2", "ff_mrf_walk_3", "ff_mrf_walk_4",
       "ff_mrf_dash", "ff_mrf_dash_at", "ff_mrf_at1", "ff_mrf_at2_1", "ff_mrf_at2_2", "ff_mrf_at4_1_1",
       "ff_mrf_at4_1_2", "ff_mrf_at4_1_3", "ff_mrf_at4_2", "ff_mrf_hit", "ff_mrf_down"]
MRF_EFF = ["ff_eff_mrf_at4_1_1", "ff_eff_mrf_at4_1_2", "ff_eff_mrf_at4_2", "ff_eff_mrf_dash_at_1",
           "ff_eff_mrf_dash_at_2"]
IW = ["ff_iw_sp", "ff_iw_sp_2", "ff_iw_walk", "ff_iw_walk_2", "ff_iw_walk_3", "ff_iw_walk_4", "ff_iw_dash",
      "ff_iw_special_at", "ff_iw_at1", "ff_iw_at2_1", "ff_iw_at2_2", "ff_iw_at3_1_1", "ff_iw_at3_1_2",
      "ff_iw_at3_1_3", "ff_iw_at4_1_1", "ff_iw_at4_2_1", "ff_iw_at4_2_2", "ff_iw_hit", "ff_iw_down"]
IW_EFF = ["ff_eff_iw_at3_1_1", "ff_eff_iw_at3_1_2", "ff_eff_iw_at3_3", "ff_eff_iw_at4_1_2", "ff_eff_iw_at4_1_3",
          "ff_eff_iw_at4_2_1", "ff_eff_iw_at2"]
HT = ["ff_ht_sp", "ff_ht_sp_2", "ff_ht_walk", "ff_ht_walk_2", "ff_ht_dash", "ff_ht_dash_at", "ff_ht_at1_1",
      "ff_ht_at1_2", "ff_ht_at2_1", "ff_ht_at2_2", "ff_ht_at4_1_1", "ff_ht_at4_1_2", "ff_ht_at4_2_1",
      "ff_ht_at4_2_2", "ff_ht_hit", "ff_ht_down"]
HT_EFF = ["ff_eff_explosion1", "ff_eff_explosion1_2", "ff_eff_explosion1_3", "ff_eff_explosion1_big",
          "ff_eff_explosion1_big2"]
TH = ["ff_th_sp", "ff_th_walk_1", "ff_th_walk_2", "ff_th_walk_3", "ff_th_dash", "ff_th_dash_at", "ff_th_at1_1",
      "ff_th_at1_3", "ff_th_at2_1", "ff_th_at2_2", "ff_th_at2_3", "ff_th_at3_1_1", "ff_th_at3_1_3", "ff_th_hit",
      "ff_th_down"]
TH_EFF = ["ff_eff_th_act1", "ff_eff_th_act2_2", "ff_eff_th_act3_a", "ff_eff_th_act3_b", "ff_eff_th_act4_2_2"]
ENEMY = ["ff_bomb_01", "ff_bomb_02",
         "ff_en_01", "ff_en_01_walk", "ff_en_01_at", "ff_en_01_hit", "ff_en_01_down",
         "ff_en_02", "ff_en_02_walk", "ff_en_02_at_1", "ff_en_02_at_2", "ff_en_02_hit", "ff_en_02_down",
         "ff_en_03", "ff_en_03_walk", "ff_en_03_at_1", "ff_en_03_at_2", "ff_en_03_hit", "ff_en_03_down",
         "ff_en_04", "ff_en_04_walk", "ff_en_04_at", "ff_en_04_hit", "ff_en_04_down",
         "ff_en_05", "ff_en_05_walk", "ff_en_05_at_1", "ff_en_05_at_2", "ff_en_05_hit", "ff_en_05_down",
         "ff_en_06", "ff_en_06_walk", "ff_en_06_at", "ff_en_06_hit", "ff_en_06_down",
         "ff_en_07", "ff_en_08", "ff_en_08_walk", "ff_en_09", "ff_en_09_hit"]
ENEMY_OVL = ["ff_eff_bomb_at", "ff_eff_en_02_at_2", "ff_eff_en_03_at_2", "ff_eff_en_05_at", "ff_eff_en_06_at_1",
             "ff_eff_en_07_at", "ff_eff_en_08_at", "ff_eff_en_08_at_2", "ff_eff_en_09_walk", "ff_eff_en_09_at_1",
             "ff_eff_en_09_at_2", "ff_eff_en_7_9_down", "ff_eff_en_07_at_2", "ff_eff_en_07_at_3",
             "ff_eff_explosion1", "ff_eff_explosion1_2", "ff_eff_explosion1_3", "ff_eff_explosion1_big",
             "ff_eff_explosion1_big2"]
BONUS = [1, 1, 5, 6, 6, 5, 6, 5, 1, 2, 2]            # images per enemy kind 4..14
OFFSET = {k: sum(BONUS[:k - 4]) for k in range(4, 15)}
assert sum(BONUS) == len(ENEMY) == 40 and len(ENEMY_OVL) == 19
assert OFFSET == {4: 0, 5: 1, 6: 2, 7: 7, 8: 13, 9: 19, 10: 24, 11: 30, 12: 35, 13: 36, 14: 38}

# Boss images (/img/boss/<name>.png), as initBoss loads them.
BOSS_IMAGES = {
    1: ["ff_boss_5-1", "ff_boss_5-2", "ff_boss_5-3"],
    2: ["ff_boss_3-1", "ff_boss_3-at-2", "ff_boss_3-at-3"],
    3: ["ff_boss_4-1", "ff_boss_4-2a", "ff_boss_4-2b", None, "ff_boss_4-4", "ff_boss_4-hit", "ff_eff_boss_4-2b_2"],
}
BOSS_EFFECTS = {  # effect slot -> file name (None = slot stays null); "img:N" = boss image N
    1: ["ff_boss_5a", "ff_boss_5b", "ff_boss_5c", "ff_boss_5d", "ff_boss_5e", "ff_boss_5-hit",
        "ff_eff_boss_5-at1", "ff_eff_boss_5-at3", "ff_eff_boss_5-hit", "img:1", "img:2"],
    2: ["ff_boss_3-1a", "ff_boss_3-at", "ff_boss_3-at-1", "ff_boss_3-hit", "ff_eff_boss_3-at",
        "ff_eff_boss_3-at-1", None, "img:1", "img:2", "ff_eff_boss_3-down", "ff_eff_boss_3-down2"],
    3: ["ff_eff_boss_4-1a", "ff_eff_boss_4-1b", "ff_eff_boss_4-1c", "ff_eff_boss_4-1d", "ff_eff_boss_4-2b_1",
        "img:6", None, None, "img:4", None, None, None],
}

# ---------------------------------------------------------------------------------------------
# Sizes and colours.

HERO_W, HERO_H = 24, 40
EFF_W, EFF_H = 16, 16
ENEMY_W, ENEMY_H = 24, 40
BOMB_W, BOMB_H = 16, 16
BOSS_W, BOSS_H = 32, 48

HERO_COL = [(70, 110, 160), (120, 150, 190), (190, 110, 60), (150, 120, 80)]
ENEMY_COL = {4: (90, 90, 90), 5: (110, 100, 90), 6: (100, 130, 90), 7: (130, 110, 140), 8: (90, 120, 130),
             9: (140, 130, 90), 10: (120, 90, 90), 11: (90, 100, 140), 12: (140, 100, 120), 13: (100, 140, 120),
             14: (130, 120, 110)}
BOSS_COL = {1: (80, 120, 90), 2: (120, 100, 70), 3: (100, 90, 130)}


def shade(rgb, f):
    return tuple(max(0, min(255, int(c * f))) for c in rgb)


def role_colour(name, base):
    """Attack frames lighter, hurt/down frames darker, everything else the base colour."""
    if re.search(r"_(hit|down)$", name):
        return shade(base, 0.7)
    if "_at" in name or "special" in name:
        return shade(base, 1.3)
    return base


# ---------------------------------------------------------------------------------------------
# .cif animation files (LevelLoader.parseAnimations). A frame is
#   flags, b1 dx, b2 dy, b3 image (remapForward), b4 x anchor, b5 foot offset,
#   [flags&8]  attack box list A: n, n x (s16 left, top, right, bottom)  little-endian
#   [flags&16] body box list B:   n, n x (s16 left, top, right, bottom)
#   [flags&1]  overlay layers:    n, n x (s16 x, s16 y, s8 effect index (remapBackward))

LEVEL_ID = {"/mrf_lgt.cif": 1, "/iw_lgt.cif": 2, "/ht_lgt.cif": 3, "/thing_lgt.cif": 4, "/boss-5_lgt.cif": 5}


def remap_forward(level_id, v):
    if level_id == 1:
        if 11 <= v <= 13:
            return v - 3
        if 20 <= v <= 25:
            return v - 9
    elif level_id == 2:
        if v >= 19:
            return v - 5
    elif level_id == 3:
        if 7 <= v <= 10:
            return v - 1
        if v >= 17:
            return v - 7
    elif level_id == 4:
        if 8 <= v <= 13:
            return v - 1
        if v == 18:
            return 13
        if v == 19:
            return 14
    return v


def remap_backward(level_id, v):
    if level_id == 2:
        if v == 4:
            return 2
        if v >= 7:
            return v - 4
    elif level_id == 3:
        if v >= 5:
            return v - 2
    elif level_id == 4:
        if v == 5:
            return 4
    elif level_id == 5:
        if 6 <= v <= 8:
            return v - 1
        if 11 <= v <= 13:
            return v - 3
    return v


def raw_for(remap, level_id, final):
    """The byte to write so that the loader's remap yields `final` (identity preferred)."""
    if final < 0 or remap(level_id, final) == final:
        return final
    for raw in range(128):
        if remap(level_id, raw) == final:
            return raw
    raise AssertionError("no raw byte remaps to %d (levelId %d)" % (final, level_id))


def F(img, atk=None, body=None, ovl=(), dx=0, foot=None):
    return {"img": img, "atk": atk, "body": body, "ovl": list(ovl), "dx": dx, "foot": foot}


def encode_cif(path, actions, foot, body):
    level_id = LEVEL_ID.get(path, 0)
    out = bytearray([len(actions)])
    for frames in actions:
        out.append(len(frames))
        for fr in frames:
            b = fr["body"] or body
            flags = (1 if fr["ovl"] else 0) | (8 if fr["atk"] else 0) | (16 if b else 0)
            raw_img = raw_for(remap_forward, level_id, fr["img"])
            assert remap_forward(level_id, raw_img) == fr["img"]
            out += struct.pack("<Bbbbbb", flags, fr["dx"], 0, raw_img, 0, fr["foot"] or foot)
            if fr["atk"]:
                out += struct.pack("<B4h", 1, *fr["atk"])
            if b:
                out += struct.pack("<B4h", 1, *b)
            if fr["ovl"]:
                out.append(len(fr["ovl"]))
                for x, y, e in fr["ovl"]:
                    raw_e = raw_for(remap_backward, level_id, e)
                    assert remap_backward(level_id, raw_e) == e
                    out += struct.pack("<hhb", x, y, raw_e)
    return bytes(out)


def act(names, frames, atk_on=(), ovl=None, atk=None, dx=0):
    """frames: image names; atk_on: frame numbers carrying the attack box; ovl: {frame: [(x,y,eff)]}."""
    idx = {n: i for i, n in enumerate(names)}
    out = []
    for i, f in enumerate(frames):
        img = idx[f] if isinstance(f, str) else f
        out.append(F(img, atk=atk if i in atk_on else None, ovl=(ovl or {}).get(i, ()), dx=dx))
    return out


HERO_BODY = (0, 0, HERO_W, HERO_H)
HERO_ATK = (4, 8, 44, 30)


def hero_actions(hero):
    """14 actions. Slots: walk 0, dash 1, idle 2, dash attack 3, attack2 4, attack1 5, special 13;
    hero 0/1: combo3 6, hurt 7, down 8, combo4 9; hero 2: combo4 6, hurt 7, down 8, combo3 9;
    hero 3: combo4 6, combo3 7, hurt 8, down 9. Actions 10..12 are unused (one frame)."""
    A = HERO_ATK
    prefix = ["ff_mrf_", "ff_iw_", "ff_ht_", "ff_th_"][hero]
    n = [x[len(prefix):] for x in HERO_NAMES[hero]]
    assert all(x.startswith(prefix) for x in HERO_NAMES[hero])
    if hero == 0:
        acts = {
            0: act(n, ["walk", "walk_2", "walk_3", "walk_4"]),
            1: act(n, ["dash", "dash"]),
            2: act(n, ["sp", "sp_2"]),
            3: act(n, ["dash_at", "dash_at"], {0}, {0: [(20, 10, 3)], 1: [(20, 10, 4)]}, A),
            4: act(n, ["at2_1", "at2_2"], {1}, atk=A),
            5: act(n, ["at1", "at1"], {0}, atk=A),
            6: act(n, ["at4_1_1", "at4_1_2", "at4_1_3"], {1}, {1: [(20, 8, 0)], 2: [(20, 8, 1)]}, A),
            7: act(n, ["hit", "hit"]),
            8: act(n, ["hit", "down"]),
            9: act(n, ["at4_2", "at4_2"], {0}, {0: [(20, 12, 2)]}, A),
            13: act(n, ["at4_1_1", "at4_1_2", "at4_1_3", "at4_2"], {1, 2, 3}, {3: [(20, 12, 2)]}, A),
        }
    elif hero == 1:
        acts = {
            0: act(n, ["walk", "walk_2", "walk_3", "walk_4"]),
            1: act(n, ["dash", "dash"]),
            2: act(n, ["sp", "sp_2"]),
            3: act(n, ["dash", "at1"], {1}, atk=A),
            4: act(n, ["at2_1", "at2_2"], {1}, {1: [(20, 10, 6)]}, A),
            5: act(n, ["at1", "at1"], {0}, atk=A),
            6: act(n, ["at3_1_1", "at3_1_2", "at3_1_3"], {1}, {1: [(20, 8, 0)], 2: [(20, 8, 1)]}, A),
            7: act(n, ["hit", "hit"]),
            8: act(n, ["hit", "down"]),
            9: act(n, ["at4_1_1", "at4_2_1", "at4_2_2"], {1, 2}, {0: [(20, 8, 3)], 1: [(20, 8, 4)], 2: [(20, 8, 5)]}, A),
            13: act(n, ["special_at", "special_at", "special_at"], {1, 2}, {1: [(20, 10, 2)]}, A),
        }
    elif hero == 2:
        acts = {
            0: act(n, ["walk", "walk_2"]),
            1: act(n, ["dash", "dash", "dash", "dash"]),
            2: act(n, ["sp", "sp_2"]),
            3: act(n, ["dash_at", "dash_at"], {0}, atk=A),
            4: act(n, ["at2_1", "at2_2"], {1}, atk=A),
            5: act(n, ["at1_1", "at1_2"], {1}, atk=A),
            6: act(n, ["at4_2_1", "at4_2_2"], {1}, {1: [(22, 10, 1)]}, A),
            7: act(n, ["hit", "hit"]),
            8: act(n, ["hit", "down"]),
            9: act(n, ["at4_1_1", "at4_1_2"], {1}, {1: [(22, 10, 0)]}, A),
            13: act(n, ["at4_2_1", "at4_2_2", "at4_2_2"], {1, 2}, {1: [(22, 8, 3)], 2: [(22, 8, 4)]}, A),
        }
    else:
        acts = {
            0: act(n, ["walk_1", "walk_2", "walk_3"]),
            1: act(n, ["dash", "dash"]),
            2: act(n, ["sp", "sp"]),
            3: act(n, ["dash_at", "dash_at"], {0}, atk=A),
            4: act(n, ["at2_1", "at2_2", "at2_3"], {1}, {1: [(20, 10, 1)]}, A),
            5: act(n, ["at1_1", "at1_3"], {1}, {1: [(20, 10, 0)]}, A),
            6: act(n, ["at2_3", "at3_1_3"], {1}, {1: [(20, 8, 4)]}, A),
            7: act(n, ["at3_1_1", "at3_1_3"], {1}, {1: [(20, 8, 2)]}, A),
            8: act(n, ["hit", "hit"]),
            9: act(n, ["hit", "down"]),
            13: act(n, ["at3_1_1", "at3_1_3", "at3_1_3"], {1, 2}, {2: [(20, 8, 3)]}, A),
        }
    for a in (10, 11, 12):
        acts[a] = [F(0)]
    return [acts[a] for a in range(14)]


HERO_FILES = ["/mrf_lgt.cif", "/iw_lgt.cif", "/ht_lgt.cif", "/thing_lgt.cif"]
HERO_FALLBACK = [910, 1167, 1069, 1020]
HERO_NAMES = [MRF, IW, HT, TH]
HERO_EFFECTS = [MRF_EFF, IW_EFF, HT_EFF, TH_EFF]
HERO_ATTACKS = [  # dash attack 3, attack2 4, attack1 5, the two combo slots, special 13
    [3, 4, 5, 6, 9, 13], [3, 4, 5, 6, 9, 13], [3, 4, 5, 6, 9, 13], [3, 4, 5, 6, 7, 13]]

# Enemies, kinds 5..14: 8 actions, 0 idle, 1 walk, 2..4 attacks, 5 hurt, 6 down, 7 special/death.
ENEMY_ATK = (4, 8, 44, 30)
BLAST = (-12, -12, 28, 28)          # bomb blast around a 16x16 body
DEATH_BLAST = (-10, 0, 34, 40)      # kinds 12..14 burst around a 24x40 body


def enemy_actions(kind):
    base = OFFSET[kind]
    names = ENEMY[base:base + BONUS[kind - 4]]
    g = {n[len(names[0]):] or "idle": base + i for i, n in enumerate(names)}  # suffix -> global index
    idle = g["idle"]
    walk = g.get("_walk", idle)
    at1 = g.get("_at_1", g.get("_at", idle))
    at2 = g.get("_at_2", at1)
    hit = g.get("_hit", idle)
    down = g.get("_down", hit)
    A = ENEMY_ATK
    if kind == 5:
        acts = [[F(idle)], [F(idle), F(idle)], [F(idle, A)], [F(idle, A)], [F(idle, A)], [F(idle)], [F(idle)],
                [F(idle, BLAST if 1 <= i <= 4 else None, ovl=[(0, 0, 14 + min(i // 3, 2))] if i else [])
                 for i in range(8)]]
    else:
        acts = [
            [F(idle), F(idle)],
            [F(walk), F(idle)],
            [F(idle), F(at1, A), F(at1)],
            [F(at2, A), F(at2)] + ([F(idle)] if kind == 11 else []),
            [F(at1), F(at2, A), F(idle)],
            [F(hit)],
            [F(hit), F(down)],
        ]
        if kind in (12, 13, 14):
            acts.append([F(down, DEATH_BLAST if 2 <= i <= 4 else None,
                           ovl=[(4, 12, 11)] if i < 2 else [(4, 12, 14 + min((i - 2) // 2, 2))])
                         for i in range(8)])
        else:
            acts.append([F(down)])
    return acts


ENEMY_FILES = {5: "/bomb.cif", 6: "/en_01.cif", 7: "/en_02.cif", 8: "/en_03.cif", 9: "/en_04.cif",
               10: "/en_05.cif", 11: "/en_06.cif", 12: "/en_07.cif", 13: "/en_08.cif", 14: "/en_09.cif"}

# Bosses: image indices are into BOSS_IMAGES[kind], overlays into BOSS_EFFECTS[kind].
BOSS_BODY = (0, 0, BOSS_W, BOSS_H)
# Bosses keep facing right but stand right of the hero and strike to their left (the AIs close
# in on the hero's right edge), so the attack box reaches out from the image's left edge.
BOSS_ATK = (-90, 10, 8, 40)


def boss_actions(kind):
    A = BOSS_ATK

    def seq(imgs, atk_on=(), ovl=None, dx=0):
        return [F(img, A if i in atk_on else None, ovl=(ovl or {}).get(i, ()), dx=dx) for i, img in enumerate(imgs)]

    if kind == 1:   # /boss-5_lgt.cif, kinds 1 and 4
        return [
            seq([0, 0]),                                        # 0 idle
            seq([0, 1]),                                        # 1 walk
            seq([1, 2, 2], {1}, {1: [(-20, 12, 6)]}),            # 2 attack
            seq([2, 1, 2, 2], {2, 3}, {2: [(-20, 10, 7)]}),      # 3 skill
            seq([1, 1, 1], dx=-8),                              # 4 run (toward the hero, on the left)
            seq([0, 1, 0, 1], dx=8),                            # 5 escape (moves right)
            seq([2, 2], ovl={0: [(8, 10, 5)]}),                 # 6 hurt
            seq([2, 2], ovl={0: [(8, 10, 8)]}),                 # 7 pushed
        ]
    if kind == 2:   # /boss-3.cif
        return [
            seq([0, 0], ovl={1: [(8, 4, 0)]}),                  # 0 idle
            seq([1, 1, 2], {1}, {1: [(-20, 12, 4)]}),            # 1 attack
            seq([1, 1, 2, 2, 2, 2, 2, 1, 0], {5}, {5: [(-20, 20, 1)]}),  # 2 skill (leap)
            seq([1, 1, 2, 2, 2], {2, 3}, {2: [(-20, 12, 5)], 3: [(-20, 12, 2)]}),  # 3 skill2
            seq([2, 2, 1, 1, 0], {1, 2}, {1: [(-20, 28, 9)], 2: [(-20, 28, 10)]}),  # 4 skill3
            seq([0, 0], ovl={0: [(8, 10, 3)]}),                 # 5 hurt
            seq([0, 0, 0], ovl={2: [(8, 32, 9)]}),              # 6 defeat
        ]
    return [        # kind 3, /boss-4.cif
        seq([0, 0]),                                            # 0 idle
        seq([1, 1, 2], {2}, {2: [(-20, 12, 0)]}),                # 1 attack
        seq([1, 1, 2, 2, 2, 2, 2, 1, 0], {6}, {6: [(-20, 30, 4)], 7: [(-20, 30, 5)]}),  # 2 skill (leap)
        seq([4, 4, 0], {1}, {1: [(-20, 12, 1)]}),                # 3 skill2
        seq([1, 2, 4, 4, 2, 1, 0], {2, 3}, {2: [(-20, 12, 2)]}),  # 4 skill3
        seq([4, 1, 4, 1, 4, 1, 4, 1, 0], {2, 4, 6, 8}, {4: [(-20, 12, 3)]}),  # 5 skill4
        seq([2, 4, 2], {1}, {1: [(-20, 12, 8)]}),                # 6 skill5
        seq([5, 5]),                                            # 7 hurt
    ]


BOSS_FILES = {1: "/boss-5_lgt.cif", 2: "/boss-3.cif", 3: "/boss-4.cif"}


# ---------------------------------------------------------------------------------------------
# Stage files (LevelLoader.parseWaves): group count; per group: cell count, 12-byte cells
# (type, level, lives+1, drop item, s16 x, s16 y, s32 delay; little-endian), boss index byte.
# Boss index: 2 -> kind 1 (kind 4 on /stage5.dat), 3 -> kind 2, 4 -> kind 3.

def C(kind, level, x, y, lives=1, drop=0):
    return (kind - 4, level, lives, drop, x, y)


STAGES = {
    "/stage2.dat": [   # difficulty 1
        ([C(6, 1, 300, 240), C(6, 1, 420, 262)], 0),
        ([C(7, 1, 330, 230), C(5, 1, 460, 250), C(6, 2, 540, 266, drop=1)], 2),
        ([C(6, 1, 300, 250)], 0),
    ],
    "/stage3.dat": [   # difficulty 2
        ([C(8, 2, 320, 236), C(9, 2, 440, 256), C(7, 2, 520, 268, drop=2)], 0),
        ([C(10, 2, 300, 244), C(8, 2, 420, 230, lives=2), C(9, 2, 560, 262, drop=1)], 0),
        ([C(11, 2, 340, 250), C(10, 2, 480, 232)], 3),
        ([C(8, 1, 300, 250)], 0),
    ],
    "/stage4.dat": [   # difficulty 3
        ([C(11, 3, 320, 240), C(12, 2, 460, 258), C(10, 2, 540, 232, drop=1)], 0),
        ([C(13, 3, 300, 236), C(14, 3, 430, 262), C(5, 2, 520, 250)], 0),
        ([C(12, 3, 360, 246), C(11, 3, 480, 230, drop=2), C(13, 3, 560, 266)], 4),
        ([C(9, 1, 300, 250)], 0),
    ],
    "/stage5.dat": [   # difficulty 4
        ([C(13, 4, 300, 240), C(14, 4, 420, 260), C(10, 4, 540, 232)], 0),
        ([C(11, 5, 320, 236), C(12, 5, 450, 262), C(5, 4, 520, 250, drop=1)], 3),
        ([C(6, 1, 300, 250)], 0),
        ([C(14, 5, 300, 244), C(13, 5, 420, 228), C(8, 5, 500, 266), C(9, 5, 580, 250, drop=2)], 4),
        ([C(6, 1, 300, 250)], 0),
        ([C(12, 6, 320, 238), C(11, 6, 420, 262), C(10, 5, 500, 230), C(6, 5, 580, 256, drop=1)], 2),
        ([C(6, 1, 300, 250)], 0),
    ],
    "/infinitymode.dat": [   # difficulty 5
        ([C(6, 3, 300, 240), C(7, 3, 420, 258), C(8, 3, 540, 232)], 0),
        ([C(9, 4, 320, 250), C(10, 4, 440, 234, drop=1), C(5, 3, 520, 262), C(14, 4, 580, 244)], 0),
        ([C(11, 5, 340, 236), C(13, 5, 460, 262, drop=2), C(12, 5, 560, 248)], 2),
        ([C(6, 1, 300, 250)], 0),
    ],
}


def encode_stage(groups):
    out = bytearray([len(groups)])
    for cells, boss in groups:
        out.append(len(cells))
        for t, lv, lives, drop, x, y in cells:
            out += struct.pack("<bbbbhhi", t, lv, lives, drop, x, y, 0)
        out.append(boss)
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Checks on the animation data (frame counts the code indexes, image ranges, boxes).

def check_common(path, actions):
    # every frame gets the actor's body box at encode time (F() leaves body None)
    for a, frames in enumerate(actions):
        assert len(frames) >= 1, (path, a)
        assert all(fr["body"] is None for fr in frames)


def has_atk(frames):
    return any(fr["atk"] for fr in frames)


# (action, frame) pairs that GameScreen.loadActionSounds writes sound cues into; they must exist.
HERO_CUES = [[(6, 0), (9, 0), (3, 0), (7, 0)], [(6, 0), (9, 0), (3, 0), (7, 0)],
             [(9, 0), (6, 1), (1, 3), (3, 1), (7, 0)], [(6, 1), (3, 0), (8, 0)]]
ENEMY_CUES = {5: [(5, 0), (7, 7)], 12: [(5, 0), (7, 7)], 13: [(5, 0), (7, 7)], 14: [(2, 0), (4, 0), (5, 0), (7, 7)],
              11: [(2, 0), (3, 2), (4, 0), (5, 0)]}
BOSS_CUES = {1: [(4, 0), (5, 1), (6, 0), (7, 0)], 2: [(3, 4), (4, 4), (5, 0), (6, 2)],
             3: [(1, 0), (2, 0), (3, 2), (4, 6), (5, 8), (6, 2), (7, 0), (2, 7)]}  # (2, 7): exit hold frame


def check_cues(path, actions, cues):
    for a, f in cues:
        assert a < len(actions) and f < len(actions[a]), (path, a, f)


def check_hero(h, actions):
    path = HERO_FILES[h]
    check_common(path, actions)
    assert len(actions) == 14
    for a, frames in enumerate(actions):
        if a not in (10, 11, 12):
            assert len(frames) >= 2, (path, a)
        for fr in frames:
            assert 0 <= fr["img"] < len(HERO_NAMES[h]), (path, a, fr["img"])
            for _, _, e in fr["ovl"]:
                assert 0 <= e < len(HERO_EFFECTS[h])
    assert actions[2][0]["img"] >= 0
    for a in HERO_ATTACKS[h]:
        assert has_atk(actions[a]), (path, a)
    check_cues(path, actions, HERO_CUES[h])
    # hurt/down images are the *_hit / *_down frames
    hurt, down = (8, 9) if h == 3 else (7, 8)
    assert HERO_NAMES[h][actions[hurt][0]["img"]].endswith("_hit")
    assert HERO_NAMES[h][actions[down][-1]["img"]].endswith("_down")
    assert HERO_NAMES[h][actions[2][0]["img"]].endswith("_sp")


def check_enemy(kind, actions):
    path = ENEMY_FILES[kind]
    check_common(path, actions)
    assert len(actions) == 8
    lo, hi = OFFSET[kind], OFFSET[kind] + BONUS[kind - 4]
    for frames in actions:
        for fr in frames:
            assert lo <= fr["img"] < hi, (path, fr["img"])
            for _, _, e in fr["ovl"]:
                assert 0 <= e < len(ENEMY_OVL)
    for a in (2, 3, 4):
        assert has_atk(actions[a]), (path, a)
    assert len(actions[5]) >= 1
    if kind in (5, 12, 13, 14):
        assert len(actions[7]) >= 8
    if kind == 11:
        assert len(actions[3]) >= 3
    check_cues(path, actions, ENEMY_CUES.get(kind, [(5, 0)]))


def check_boss(kind, actions):
    path = BOSS_FILES[kind]
    check_common(path, actions)
    imgs, effs = BOSS_IMAGES[kind], BOSS_EFFECTS[kind]
    for frames in actions:
        for fr in frames:
            assert 0 <= fr["img"] < len(imgs) and imgs[fr["img"]] is not None, (path, fr["img"])
            assert not imgs[fr["img"]].startswith("ff_eff"), (path, fr["img"])  # bodies only
            for _, _, e in fr["ovl"]:
                assert 0 <= e < len(effs) and effs[e] is not None, (path, e)
    if kind == 1:
        assert len(actions) == 8
        assert len(actions[5]) >= 2 and all(fr["dx"] > 0 for fr in actions[5])
        assert all(len(actions[a]) >= 1 for a in (4, 6, 7))
        attacks = (2, 3)
    elif kind == 2:
        assert len(actions) == 7
        assert len(actions[3]) >= 5 and len(actions[4]) >= 5 and len(actions[6]) >= 3
        attacks = (1, 2, 3, 4)
    else:
        assert len(actions) == 8
        need = {2: 9, 3: 3, 4: 7, 5: 9, 6: 3}
        assert all(len(actions[a]) >= n for a, n in need.items())
        attacks = (1, 2, 3, 4, 5, 6)
    for a in attacks:
        assert has_atk(actions[a]), (path, a)
    check_cues(path, actions, BOSS_CUES[kind])


def check_stages():
    kinds, bosses = set(), set()
    for path, groups in STAGES.items():
        last_story = path == "/stage5.dat"
        for g, (cells, boss) in enumerate(groups):
            assert 1 <= len(cells) <= 127
            for t, lv, lives, drop, x, y in cells:
                assert 1 <= t <= 10 and lv >= 1 and lives >= 1 and drop in (0, 1, 2)
                assert 0 <= x <= 600 and 220 <= y <= 270
            assert boss in (0, 2, 3, 4)
            if boss:
                kind = {2: 4 if last_story else 1, 3: 2, 4: 3}[boss]
                bosses.add(kind)
                # the group after a boss is never spawned: a one-cell placeholder with index 0
                nxt = groups[g + 1]
                assert len(nxt[0]) == 1 and nxt[1] == 0, (path, g)
            if g == 0 or not groups[g - 1][1]:
                kinds.update(t + 4 for t, *_ in cells)
        # the last spawned wave carries the stage-ending boss, then comes a placeholder
        assert groups[-1][1] == 0 and len(groups[-1][0]) == 1
        if last_story:
            assert groups[-2][1] == 2
        else:
            assert groups[-2][1] in (2, 3, 4) and [b for _, b in groups].count(0) == len(groups) - 1
    assert kinds == set(range(5, 15)), kinds
    assert bosses == {1, 2, 3, 4}, bosses


# ---------------------------------------------------------------------------------------------
# Text checks (the .t files are hand-written; these rules come from GameScreen2.loadTextRecord,
# GameScreen.loadScriptLine and GameCanvas.drawWrappedText).

SECTION = re.compile(r"(\d+)=\[([^\]]*)\]")


def check_text(path, keys, limit):
    with open(os.path.join(ROOT, path.lstrip("/")), "rb") as f:
        raw = f.read()
    assert not raw.startswith(b"\xef\xbb\xbf"), path
    text = raw.decode("utf-8")
    assert len(text) <= limit, (path, len(text), limit)
    found = [(int(k), v) for k, v in SECTION.findall(text)]
    assert [k for k, _ in found] == list(keys), (path, [k for k, _ in found])
    for k, v in found:
        # extraction as the code does it: first "k=", skip one char, up to the next ']'
        start = text.index("%d=" % k)
        got = text[start + len(str(k)) + 2:text.index("]", start)]
        assert got == v, (path, k)
        assert len(v) >= 2 and v[0] not in " ;,." and not re.search(r"\d=", v), (path, k, v)
        assert ";;" not in v and ";" not in v[-3:], (path, k)
    return len(text)


BOSS_SCRIPTS = {1: (6, 576), 2: (2, 296), 3: (6, 738), 40: (2, 155), 41: (6, 3000), 42: (2, 197),
                43: (3, 96), 44: (6, 862), 50: (2, 77), 51: (4, 183), 52: (2, 38), 53: (2, 97)}


# ---------------------------------------------------------------------------------------------

def main():
    sizes = {}

    # Splash, menu, title, opening and HUD images.
    plain = {
        "/l/0.png": (120, 60, (60, 70, 90)), "/l/1.png": (120, 60, (70, 90, 70)),
        "/l/2.png": (120, 60, (90, 70, 60)), "/l/3.png": (120, 60, (80, 80, 80)),
        "/img/menu/title/mf1.png": (100, 30, (110, 80, 80)),
        "/img/menu/title/activision.png": (100, 30, (80, 90, 120)),
        "/img/menu/title/marvel.png": (100, 30, (130, 70, 70)),
        "/img/menu/title/fox.png": (100, 30, (90, 100, 80)),
        "/img/menu/title/main.png": (160, 70, (60, 80, 120)),
        "/img/menu/title/logo.png": (100, 30, (120, 100, 60)),
        "/img/menu/title/smalllogo.png": (60, 16, (100, 100, 110)),
        "/img/mainmenu_bg.png": (43, 16, (40, 50, 70)),
        "/img/menu/coin.png": (10, 10, (200, 170, 60)),
        "/img/ff_mrf_sp.png": (30, 40, HERO_COL[0]), "/img/ff_iw_sp.png": (30, 40, HERO_COL[1]),
        "/img/ff_ht_sp.png": (30, 40, HERO_COL[2]), "/img/ff_th_sp.png": (30, 40, HERO_COL[3]),
        "/img/menu/opening/op1.png": (120, 60, (70, 80, 100)),
        "/img/menu/opening/op2.png": (120, 60, (90, 80, 70)),
        "/img/menu/opening/op4.png": (120, 60, (70, 95, 85)),
        "/img/bg/bg.png": (43, 16, (50, 55, 60)),
        "/img/bg/goMark.png": (20, 12, (200, 190, 80)),
        "/img/bg/stage_02_1.png": (240, 25, (90, 90, 100)),
        "/img/bg/stage_03_1.png": (240, 25, (70, 100, 70)),
        "/img/bg/stage_04_1.png": (240, 25, (80, 75, 95)),
        "/img/bg/stage_05_1.png": (240, 25, (105, 90, 75)),
        "/img/hitToEnemy_01.png": (24, 24, (230, 220, 150)),
        "/img/potion.png": (12, 12, (190, 70, 70)),
        "/img/potion_sp.png": (12, 12, (70, 110, 190)),
        "/img/energy_bar.png": (40, 6, (80, 160, 200)),
        "/img/soft_l.png": (30, 12, (120, 120, 120)),
        "/img/soft_r1.png": (30, 12, (120, 120, 120)),
    }
    for kind, names in BOSS_IMAGES.items():
        for n in names:
            if n:
                size = (EFF_W, EFF_H) if n.startswith("ff_eff") else (BOSS_W, BOSS_H)
                plain["/img/boss/%s.png" % n] = size + (role_colour(n, BOSS_COL[kind]),)
        for n in BOSS_EFFECTS[kind]:
            if n and not n.startswith("img:"):
                plain["/img/boss/%s.png" % n] = (EFF_W, EFF_H, shade(BOSS_COL[kind], 1.5))
    for path, (w, h, rgb) in plain.items():
        sizes[path] = write(path, plain_png(w, h, rgb))

    # Packs.
    for h, (pack_name, names, effects) in enumerate(zip(["mrf", "iw", "ht", "thing"], HERO_NAMES, HERO_EFFECTS)):
        entries = [(n, record(HERO_W, HERO_H, role_colour(n, HERO_COL[h]))) for n in names]
        entries += [(n, record(EFF_W, EFF_H, shade(HERO_COL[h], 1.6))) for n in effects]
        data = pack(entries)
        for n, blob in entries:
            assert read_pack(data, n) == blob
        sizes["/img/%s.res" % pack_name] = write("/img/%s.res" % pack_name, data)
    entries = []
    for i, n in enumerate(ENEMY):
        kind = max(k for k in OFFSET if OFFSET[k] <= i and BONUS[k - 4] > 0)
        w, hgt = (BOMB_W, BOMB_H) if n.startswith("ff_bomb") else (ENEMY_W, ENEMY_H)
        entries.append((n, record(w, hgt, role_colour(n, ENEMY_COL[kind]))))
    for n in ENEMY_OVL:
        w = 24 if "_big" in n else EFF_W
        entries.append((n, record(w, w, (210, 170, 90) if "explosion" in n else (170, 170, 190))))
    data = pack(entries)
    for n, blob in entries:
        assert read_pack(data, n) == blob
    sizes["/img/enemy.res"] = write("/img/enemy.res", data)

    # Animation files.
    for h in range(4):
        actions = hero_actions(h)
        check_hero(h, actions)
        data = encode_cif(HERO_FILES[h], actions, HERO_H, HERO_BODY)
        assert len(data) < HERO_FALLBACK[h], (HERO_FILES[h], len(data))
        sizes[HERO_FILES[h]] = write(HERO_FILES[h], data)
    for kind, path in ENEMY_FILES.items():
        actions = enemy_actions(kind)
        check_enemy(kind, actions)
        bomb = kind == 5
        data = encode_cif(path, actions, BOMB_H if bomb else ENEMY_H,
                          (0, 0, BOMB_W, BOMB_H) if bomb else (0, 0, ENEMY_W, ENEMY_H))
        assert len(data) < 2000
        sizes[path] = write(path, data)
    for kind, path in BOSS_FILES.items():
        actions = boss_actions(kind)
        check_boss(kind, actions)
        data = encode_cif(path, actions, BOSS_H, BOSS_BODY)
        assert len(data) < 2000
        sizes[path] = write(path, data)

    # Stages.
    check_stages()
    for path, groups in STAGES.items():
        sizes[path] = write(path, encode_stage(groups))

    # Sounds: ids from sendActionCodes, file = id + 1; 13.wav is always loaded, 4.wav is the
    # kill sound (id 3); title/opening/ending are ids 20..22.
    ids = {1, 13, 14, 9, 5, 6, 17, 18, 2, 3, 4, 7, 8, 19, 12}
    for name in ["title", "opening", "ending"] + sorted(i + 1 for i in ids):
        path = "/sound/%s.wav" % name
        sizes[path] = write(path, silent_wav())

    # Text checks.
    check_text("/helps.t", range(13), 1070)
    check_text("/question.t", range(10), 1070)
    check_text("/opening.t", range(14), 1070)
    for sid, (count, limit) in BOSS_SCRIPTS.items():
        n = check_text("/bossScript_%d.t" % sid, range(count), limit)
        assert n <= limit * 3 // 4, (sid, n, limit)
    assert not os.path.exists(os.path.join(ROOT, "file.t"))
    assert not os.path.exists(os.path.join(ROOT, "stage1.dat"))

    total = sum(sizes.values())
    print("wrote %d files, %d bytes, under %s" % (len(sizes), total, ROOT))


if __name__ == "__main__":
    main()
