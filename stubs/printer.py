#!/usr/bin/env python3
"""Stand-in printer: a plain replacement for the printer device, not a printer.

    python3 stubs/printer.py PORT OUT

Makes a pseudo-terminal, links PORT to it and appends every byte it prints to OUT. It answers the
status query GS r 1 (1D 72 01) with two bytes, 0x72 and the code of its state. The state file
PORT.state holds that code: 0 ready, 1 out of paper, 2 cover open, 4 overheated; "0 N" is ready
with paper for N more bytes, after which the state turns to 1. While the state is not ready, the
bytes it receives are dropped. A raster image (GS v 0) is taken whole, so its dots are never read
as a query.
"""
import os
import pty
import signal
import sys
import tty

QUERY = b"\x1d\x72\x01"
RASTER = b"\x1d\x76\x30"

port, out_path = sys.argv[1], sys.argv[2]
state_path = port + ".state"
master, slave = pty.openpty()
tty.setraw(slave)
out = open(out_path, "ab")
if not os.path.exists(state_path):
    with open(state_path, "w") as f:
        f.write("0")
if os.path.lexists(port):
    os.remove(port)
os.symlink(os.ttyname(slave), port)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))


def state():
    with open(state_path) as f:
        return f.read().split()


def set_state(text):
    with open(state_path, "w") as f:
        f.write(text)


def feed(data):
    code = state()
    if code[0] != "0":
        return
    if len(code) > 1:
        left = int(code[1])
        if len(data) >= left:
            data = data[:left]
            set_state("1")
        else:
            set_state("0 %d" % (left - len(data)))
    out.write(data)
    out.flush()


def take(buf):
    """Prints or answers what buf holds whole and returns the rest, which waits for more bytes."""
    while buf:
        gs = buf.find(b"\x1d")
        if gs != 0:
            feed(buf if gs == -1 else buf[:gs])
            buf = b"" if gs == -1 else buf[gs:]
        elif buf.startswith(QUERY):
            os.write(master, b"\x72" + state()[0].encode())
            buf = buf[3:]
        elif buf.startswith(RASTER):
            if len(buf) < 8:
                return buf
            size = 8 + (buf[4] + buf[5] * 256) * (buf[6] + buf[7] * 256)
            if len(buf) < size:
                return buf
            feed(buf[:size])
            buf = buf[size:]
        elif len(buf) < 3 and (QUERY.startswith(buf) or RASTER.startswith(buf)):
            return buf
        else:
            feed(buf[:1])
            buf = buf[1:]
    return buf


try:
    rest = b""
    while True:
        rest = take(rest + os.read(master, 65536))
finally:
    os.remove(port)
