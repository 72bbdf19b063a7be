# Replacement server for the app's hosts: trading, streaming, push, web pages, and news, videos, crash logs and the forgotten-password page (through CONNECT); start: python3 stubs/server/server.py [--port N].
import sys

sys.dont_write_bytecode = True

import argparse
import importlib
import json
import re
import signal
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import tls
from trading import CI
from web import Response, Stream, error, json_response
from world import World

DEFAULT_PORT = 18765
# Modules that add routes: each has register(app); routes may be bound to a Host header (app.add_route(..., host=
# "name")). Requests for the hosts the app names itself arrive through CONNECT and the TLS tunnel of tls.py.
PLUGINS = ["api", "pages", "rkd", "kaltura", "appcenter"]


class Request:
    def __init__(self, handler, method, body):
        self.method = method
        parts = urlsplit(handler.path)
        self.path = re.sub("/+", "/", parts.path)
        if len(self.path) > 1:
            self.path = self.path.rstrip("/")
        self.query_all = {}
        for k, v in parse_qs(parts.query, keep_blank_values=True).items():
            self.query_all.setdefault(k.lower(), []).extend(v)
        self.headers = handler.headers
        self.body = body
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        self.base_url = "http://%s" % (handler.headers.get("Host") or "127.0.0.1:%d" % handler.server.server_port)
        self.match = None
        self.user = None
        self.token = None

    def param(self, name, default=None):
        """A query parameter, the name matched without regard to case."""
        values = self.query_all.get(name.lower())
        return values[0] if values else default

    def json(self):
        if not self.body.strip():
            return CI()
        return CI.wrap(json.loads(self.body.decode("utf-8")))

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}


class Route:
    def __init__(self, method, pattern, handler, auth, host, locked):
        self.method = method
        self.regex = re.compile(pattern + r"\Z", re.IGNORECASE)
        self.handler = handler
        self.auth = auth
        self.host = host
        self.locked = locked


class App:
    """The route table. Routes are tried in the order added; the first whose method, path and host fit answers."""

    def __init__(self, world):
        self.world = world
        self.routes = []

    def add_route(self, method, pattern, handler, auth=True, host=None, locked=True):
        """pattern: a regular expression over the whole path (groups go to req.match); auth: the call needs a
        CIAPI session (session/UserName query parameters or Session/UserName headers); host: only for this
        Host header name; locked: runs under the world lock."""
        self.routes.append(Route(method, pattern, handler, auth, host, locked))

    def dispatch(self, req):
        allowed = False
        for r in self.routes:
            m = r.regex.match(req.path)
            if not m or (r.host and r.host != req.host):
                continue
            if r.method != req.method:
                allowed = True
                continue
            req.match = m
            with self.world.lock:
                if r.auth and not self.authenticate(req):
                    return error(401, 4011, "Session is not valid")
            if r.locked:
                with self.world.lock:
                    out = r.handler(req)
            else:
                out = r.handler(req)
            return out if isinstance(out, (Response, Stream)) else json_response(out)
        if allowed:
            return error(405, 4005, "Method not allowed")
        return error(404, 4004, "No such resource: %s" % req.path)

    def authenticate(self, req):
        token = req.param("session") or req.headers.get("Session")
        name = req.param("UserName") or req.headers.get("UserName")
        req.user = self.world.session_user(token, name)
        req.token = token
        return req.user is not None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "ReplacementServer/1"

    def _body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def _handle(self, method):
        app = self.server.app
        req = Request(self, method, self._body())
        try:
            out = app.dispatch(req)
        except (ValueError, KeyError, TypeError) as e:
            traceback.print_exc()
            out = error(400, 4000, "Invalid request: %s" % e)
        except Exception as e:  # a fault of the server itself
            traceback.print_exc()
            out = error(500, 5000, "Server error: %s" % e)
        if self.server.verbose:
            sys.stderr.write("%s %s -> %s\n" % (method, self.path, getattr(out, "status", "stream")))
        if isinstance(out, Stream):
            self.send_response(200)
            self.send_header("Content-Type", "text/plain; charset=utf-8")
            self.send_header("Cache-Control", "no-cache")
            self.send_header("Connection", "close")
            self.end_headers()
            self.close_connection = True

            def write(line):
                self.wfile.write((line + "\r\n").encode("utf-8"))
                self.wfile.flush()
            out.run(write)
            return
        self.send_response(out.status)
        self.send_header("Content-Type", out.content_type)
        self.send_header("Content-Length", str(len(out.body)))
        for k, v in out.headers.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(out.body)

    def do_GET(self):
        self._handle("GET")

    def do_POST(self):
        self._handle("POST")

    def do_CONNECT(self):
        tls.tunnel(self, Handler)

    def log_message(self, fmt, *args):
        pass


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def build(port, seed=None, verbose=False, latest_version=None, min_version=None):
    world = World(seed, latest_version, min_version)
    app = App(world)
    for name in PLUGINS:
        importlib.import_module(name).register(app)
    server = Server(("127.0.0.1", port), Handler)
    server.app = app
    server.verbose = verbose
    return server, app


def main():
    parser = argparse.ArgumentParser(description="Replacement server of the trading app (127.0.0.1 only).")
    parser.add_argument("--port", type=int, default=DEFAULT_PORT)
    parser.add_argument("--seed", type=int, default=None, help="seed of the price moves (default: random)")
    parser.add_argument("--verbose", action="store_true", help="log every request to stderr")
    parser.add_argument("--tls", default=tls.default_dir(), help="folder of the TLS key pair (made if missing)")
    parser.add_argument("--latest-version", metavar="X.Y", help="the app's latest version (default: the app's own)")
    parser.add_argument("--min-version", metavar="X.Y", help="the lowest version that may still log in (default: the "
                                                              "app's own)")
    args = parser.parse_args()
    server, app = build(args.port, args.seed, args.verbose, args.latest_version, args.min_version)
    server.tls = tls.context(args.tls)

    def stop(signum, frame):
        threading.Thread(target=server.shutdown, daemon=True).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    app.world.start()
    base = "http://127.0.0.1:%d" % server.server_port
    print("Replacement server listening on %s (trading API %s/TradingAPI, streaming %s/streaming, push %s/push/, "
          "TradingView %s/tradingview/)" % (base, base, base, base, base), flush=True)
    try:
        server.serve_forever(poll_interval=0.2)
    finally:
        app.world.stop()
        server.server_close()
        print("Replacement server stopped", flush=True)


if __name__ == "__main__":
    main()
