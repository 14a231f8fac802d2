#!/usr/bin/env python3
"""Builds src/main/resources/1.pkg from pack/texts.txt in the layout MahjongCanvas.loadGameData reads.

Tables: 0 and 1 the texts (ids below the split in table 0), 2 the message pages, 3 the message
sequences, 4 one record of constants. Strings are a big-endian length, then UTF-16 low byte first.
Usage: python3 pack/make_pack.py
"""
import os
import struct

here = os.path.dirname(os.path.abspath(__file__))
entries = {"text": {}, "page": {}, "sequence": {}, "constant": {}}
split = 0
with open(os.path.join(here, "texts.txt"), encoding="utf-8") as source:
    for line in source:
        line = line.rstrip("\n")
        if not line.strip() or line.startswith("#"):
            continue
        key, _, value = line.partition(":")
        value = value[1:] if value.startswith(" ") else value
        if key == "split":
            split = int(value)
            continue
        kind, number = key.split()
        entries[kind][int(number)] = value.replace("\\n", "\n")


def string(text):
    return struct.pack(">h", len(text)) + text.encode("utf-16-le")


def ordered(kind):
    return [entries[kind][i] for i in range(len(entries[kind]))]


texts = ordered("text")
tables = [
    [string(t) for t in texts[:split]],
    [string(t) for t in texts[split:]],
    [b"\0\0" + string(p) for p in ordered("page")],
    [struct.pack(">h", len(s.split())) + b"".join(struct.pack(">h", int(n)) for n in s.split())
     for s in ordered("sequence")],
    [b"".join(struct.pack(">h", int(c)) for c in ordered("constant"))],
]
offsets, firsts, blobs = [], [], []
rest = b""
for number, records in enumerate(tables):
    firsts.append(len(offsets))
    blob = b""
    for record in records:
        offsets.append(len(blob) if number == 0 else len(rest) + len(blob))
        blob += record
    blobs.append(blob)
    if number > 0:
        rest += blob
size = len(rest) + 2 * (len(offsets) + len(tables)) + len(blobs[0])
out = struct.pack(">hhh", size, len(tables), len(offsets))
out += b"".join(struct.pack(">hh", first, len(blob)) for first, blob in zip(firsts, blobs))
out += b"".join(struct.pack(">h", offset) for offset in offsets)
out += blobs[0] + rest
with open(os.path.join(here, "..", "src", "main", "resources", "1.pkg"), "wb") as pack:
    pack.write(out)
