#!/usr/bin/env python3
"""Writes the game's resources into ../main/resources from texts.txt and the tables below.

/text: the 181 strings of texts.txt ("id text", one a line; ids not listed are empty), each in
DataOutputStream.writeUTF form, spaces turned into U+3000, where a text box may break a line.
/rditch and /r0: one address space (r0 starts at 9667) holding blank placeholder PNGs at the
offsets and sizes that PoolMIDlet loads, and the menu tables as big-endian ints.
/mig_logo.png: a blank placeholder logo.
Run: python3 make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "main", "resources")

# offset, byte size, width, height, colour: the images, all plain placeholders
IMAGES = [
    (3643, 172, 10, 10, 0xFFFFFF),    # message pointer, portrait not 0
    (3815, 164, 10, 10, 0xFFFFFF),    # message pointer, portrait 0
    (3979, 160, 6, 6, 0xFFFFFF),      # message frame corners: top-left,
    (4139, 159, 6, 6, 0xFFFFFF),      # top-right,
    (4298, 159, 6, 6, 0xFFFFFF),      # bottom-left,
    (4457, 160, 6, 6, 0xFFFFFF),      # bottom-right
    (11837, 593, 24, 24, 0x8A5A2B),   # menu frame pieces (LayoutMetrics.FRAME_PARTS)
    (12430, 194, 240, 20, 0x4A2A10),  # wall top
    (12624, 835, 16, 12, 0x000000),   # pocket
    (13459, 420, 120, 60, 0x303030),  # intro splash
    (13972, 3820, 120, 90, 0x303030), # credits splash
]

# offset, entries of (text id, target state or -1, mode, 1 selectable / 0 plain / 2 dimmed / 3 highlighted)
MENUS = [
    (17792, [(0, 2, 0, 1), (1, 20, 0, 1), (2, -1, 0, 1), (3, 24, 0, 1), (12, 7, 0, 1), (21, -1, 0, 1)]),
    (17888, [(4, 5, 0, 1), (5, 32, 0, 1), (6, 1, 0, 1)]),
    (17936, [(24, -1, 0, 3), (29, -1, 0, 1), (35, -1, 0, 1), (6, 2, 0, 1)]),
    (18032, [(-1, -1, 0, 1), (27, 8, 0, 1), (28, 33, 0, 1)]),
    (18128, [(25, -1, 0, 0), (26, -1, 0, 0), (0, -1, 0, 1), (6, 4, 0, 1)]),
    (18192, [(42, -1, 0, 3), (43, -1, 0, 1), (44, -1, 0, 1), (45, -1, 0, 1), (46, -1, 0, 1), (6, 2, 0, 1)]),
    (18288, [(47, 9, 0, 1), (1, -1, 0, 1), (48, -1, 0, 1), (49, 22, 0, 1), (50, 23, 0, 1), (6, -1, 0, 1)]),
    (18384, [(51, -1, 0, 3), (52, -1, 0, 1), (53, -1, 0, 1), (54, -1, 0, 1)]),
]


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(width, height, colour, size=None):
    pixel = bytes([colour >> 16, (colour >> 8) & 255, colour & 255])
    rows = b"".join(b"\0" + pixel * width for _ in range(height))
    head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    tail = chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")
    if size is not None:
        pad = size - len(head) - len(tail) - 12
        assert pad >= 0, (width, height, size)
        head += chunk(b"pLAC", b"\0" * pad)  # ancillary chunk that pads the image to its size
    return head + tail


def main():
    texts = [""] * 181
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "texts.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line and not line.startswith("#"):
                number, _, text = line.partition(" ")
                texts[int(number)] = text.replace(" ", "\u3000")
    data = b""
    for text in texts:
        encoded = text.encode("utf-8")
        data += struct.pack(">H", len(encoded)) + encoded
    assert sum(len(t) for t in texts) <= 4500
    blob = bytearray(9667 + 8781)
    for offset, size, width, height, colour in IMAGES:
        blob[offset:offset + size] = png(width, height, colour, size)
    for offset, entries in MENUS:
        ints = [value for entry in entries for value in entry]
        blob[offset:offset + 4 * len(ints)] = struct.pack(">%di" % len(ints), *ints)
    for name, content in (("text", data), ("rditch", blob[:9667]), ("r0", blob[9667:]),
                          ("mig_logo.png", png(100, 40, 0x303030))):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(content)


if __name__ == "__main__":
    main()
