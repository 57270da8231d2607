#!/usr/bin/env python3
"""Stand-in for MiniTV's update server (UpdateChecker.INFO_URL), an outside host that can't be
reached here. It serves the update JSON (the fields of UpdateInfo) from a file over HTTP on this
machine, at any path, reading the file anew on every request; a missing file answers 404.

Usage: python3 stubs/update_server.py [--port 8765] [--file stubs/update.json]
Point the app at it with the system property minitv.updateUrl=http://127.0.0.1:8765/android.json
"""
import argparse
import http.server
import os

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8765)
parser.add_argument("--file", default=os.path.join(os.path.dirname(__file__), "update.json"))
args = parser.parse_args()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        try:
            with open(args.file, "rb") as f:
                body = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
        except FileNotFoundError:
            body = b"not found"
            self.send_response(404)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
