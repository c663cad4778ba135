#!/usr/bin/env python3
"""Stand-in for the stations' streaming servers, which can't be had here.

Serves, for any numeric station id ID, on http://127.0.0.1:PORT (default 8780):
  /ID/live.pls       PLS playlist pointing at /ID/stream
  /ID/live.m3u       M3U playlist pointing at /ID/stream
  /ID/stream         endless silent MP3 (128 kbit/s, 44.1 kHz) at real-time pace;
                     each open connection counts as a listener of ID
  /ID/programme.mp3  finite silent MP3 (~160 KB, ID3v2 title/artist), sent in about 1.7 s
  /ID/7.html         Shoutcast v1 status from the live connections:
                     <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
Anything else is 404.  Usage: python3 stubs/radio_server.py [--port PORT]  (or env RADIO_STUB_PORT)
"""
import argparse
import collections
import os
import re
import signal
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

BITRATE = 128            # kbit/s
MAX_LISTENERS = 100
FRAME = b"\xff\xfb\x90\x64" + bytes(417 - 4)   # MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, silent
FRAME_SECONDS = 1152 / 44100                     # ~26 ms of audio per frame
PROGRAMME_FRAMES = 384                           # ~160 KB, ~10 s of audio
PROGRAMME_CHUNK = 8192
PROGRAMME_CHUNK_PAUSE = 0.085                    # ~20 chunks -> ~1.7 s per download
PATH = re.compile(r"^/(\d+)/(live\.pls|live\.m3u|stream|programme\.mp3|7\.html)$")

lock = threading.Lock()
listeners = collections.defaultdict(collections.Counter)   # station -> {client address: connections}
peaks = collections.Counter()                              # station -> peak concurrent listeners


def title(sid):
    return f"Station {sid} live"


def id3_frame(frame_id, text):
    data = b"\x00" + text.encode("latin-1")               # encoding 0 = ISO-8859-1
    return frame_id.encode() + len(data).to_bytes(4, "big") + b"\x00\x00" + data


def programme(sid):
    frames = id3_frame("TIT2", f"Programme {sid}") + id3_frame("TPE1", f"Station {sid}")
    size = len(frames)                                     # ID3v2 header size is syncsafe (7 bits a byte)
    syncsafe = bytes((size >> shift) & 0x7F for shift in (21, 14, 7, 0))
    return b"ID3\x03\x00\x00" + syncsafe + frames + FRAME * PROGRAMME_FRAMES


def status(sid):
    with lock:
        clients = listeners[sid]
        current, unique = sum(clients.values()), len(clients)
        peak = peaks[sid]
    return f"<html><body>{current},1,{peak},{MAX_LISTENERS},{unique},{BITRATE},{title(sid)}</body></html>"


class Handler(BaseHTTPRequestHandler):
    def do_HEAD(self):
        self.respond(head=True)

    def do_GET(self):
        self.respond(head=False)

    def respond(self, head):
        match = PATH.match(urlsplit(self.path).path)
        if not match:
            self.send_error(404)
            return
        sid, name = match.groups()
        base = f"http://localhost:{self.server.server_address[1]}/{sid}/stream"
        if name == "stream":
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-name", title(sid))
            self.send_header("icy-br", str(BITRATE))
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            if not head:
                self.stream(sid)
            return
        if name == "live.pls":
            body, kind = (f"[playlist]\nFile1={base}\nTitle1={title(sid)}\nLength1=-1\n"
                          f"NumberOfEntries=1\nVersion=2\n").encode(), "audio/x-scpls"
        elif name == "live.m3u":
            body, kind = f"#EXTM3U\n#EXTINF:-1,{title(sid)}\n{base}\n".encode(), "audio/x-mpegurl"
        elif name == "7.html":
            body, kind = status(sid).encode(), "text/html"
        else:
            body, kind = programme(sid), "audio/mpeg"
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if head:
            return
        try:
            if name != "programme.mp3":
                self.wfile.write(body)
                return
            for start in range(0, len(body), PROGRAMME_CHUNK):
                self.wfile.write(body[start:start + PROGRAMME_CHUNK])
                self.wfile.flush()
                time.sleep(PROGRAMME_CHUNK_PAUSE)
        except OSError:
            pass                                           # client went away (cancelled download)

    def stream(self, sid):
        address = self.client_address[0]
        with lock:
            listeners[sid][address] += 1
            peaks[sid] = max(peaks[sid], sum(listeners[sid].values()))
        try:
            started, sent = time.monotonic(), 0
            while True:
                due = int((time.monotonic() - started + 1.0) / FRAME_SECONDS)   # keep ~1 s ahead
                if due > sent:
                    self.wfile.write(FRAME * (due - sent))
                    self.wfile.flush()
                    sent = due
                time.sleep(0.1)
        except OSError:
            pass                                           # client went away
        finally:
            with lock:
                listeners[sid][address] -= 1
                if listeners[sid][address] <= 0:
                    del listeners[sid][address]

    def log_message(self, *args):
        pass                                               # quiet: the launcher prints the screen's output


def main():
    parser = argparse.ArgumentParser(description="Stand-in radio server")
    parser.add_argument("--port", type=int, default=int(os.environ.get("RADIO_STUB_PORT", 8780)))
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.block_on_close = False                          # streams never end on their own
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"stand-in radio server on http://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
