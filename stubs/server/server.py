"""Stand-in for every server the diary app talks to: its own cloud (sign-in, accounts, sync, files,
money, store, fonts, version check), Google's OAuth and Drive v2, and a weather service.

One process on 127.0.0.1 serves all paths of all hosts (the app keeps each URL's path and swaps the
host through Settings.serverURL). Start: python3 stubs/server/server.py --port 0 [--data DIR]
[--user mail:password ...]; the first stdout line is "LISTENING <port>". See README.md.
"""
import argparse
import atexit
import hashlib
import hmac
import json
import os
import re
import secrets
import shutil
import signal
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Resp:
    """A reply other than a plain 200 JSON object."""

    def __init__(self, status=200, body=b"", ctype="application/json", headers=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        self.status = status
        self.body = body.encode() if isinstance(body, str) else body
        self.ctype = ctype
        self.headers = headers or {}


def riji_error(status, message, code=None):
    """The app's server answers errors with error_code/error_message (RijiClient.apiPost reads them)."""
    return Resp(status, {"error_code": code or str(status), "error_message": message})


def html(status, title, body):
    page = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' " \
           "content='width=device-width'><title>%s</title></head><body>%s</body></html>" % (title, body)
    return Resp(status, page, "text/html; charset=utf-8")


def now():
    return time.time()


def local_time(ts):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(ts))


def new_token():
    return secrets.token_hex(20)


def parse_multipart(body, content_type):
    """Parts of a multipart body as (headers with lower-case names, data)."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        return []
    parts = []
    for chunk in body.split(b"--" + m.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.partition(b"\r\n\r\n")
        headers = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            if ":" in line:
                k, v = line.split(":", 1)
                headers[k.strip().lower()] = v.strip()
        parts.append((headers, data[:-2] if data.endswith(b"\r\n") else data))
    return parts


class State:
    """All server data: one JSON document plus a directory of stored file bodies."""

    def __init__(self, data_dir):
        if data_dir is None:
            data_dir = tempfile.mkdtemp(prefix="tenyear-server-")
            atexit.register(shutil.rmtree, data_dir, True)
        self.dir = data_dir
        self.blobs = os.path.join(data_dir, "blobs")
        os.makedirs(self.blobs, exist_ok=True)
        self.file = os.path.join(data_dir, "state.json")
        self.lock = threading.RLock()
        self.db = {}
        if os.path.exists(self.file):
            with open(self.file) as f:
                self.db = json.load(f)
        self.db.setdefault("seq", 1000)
        self.db.setdefault("secret", secrets.token_hex(16))

    def save(self):
        tmp = self.file + ".tmp"
        with open(tmp, "w") as f:
            json.dump(self.db, f)
        os.replace(tmp, self.file)

    def next_id(self):
        self.db["seq"] += 1
        return self.db["seq"]

    def sign(self, text):
        return hmac.new(self.db["secret"].encode(), text.encode(), hashlib.sha256).hexdigest()[:32]

    def put_blob(self, data):
        key = secrets.token_hex(16)
        with open(os.path.join(self.blobs, key), "wb") as f:
            f.write(data)
        return key

    def get_blob(self, key):
        with open(os.path.join(self.blobs, key), "rb") as f:
            return f.read()

    def del_blob(self, key):
        try:
            os.remove(os.path.join(self.blobs, key))
        except OSError:
            pass


class Req:
    def __init__(self, handler, path, query, body):
        self.method = handler.command
        self.path = path
        self.query = query
        self.headers = handler.headers
        self.body = body
        self.base = "http://" + (handler.headers.get("Host") or "127.0.0.1:%d" % handler.server.server_port)
        self.state = STATE
        self.db = STATE.db
        self.uid = None      # account id, set for routes that need the app's token
        self.gmail = None    # Google account, set for Drive routes
        self.groups = ()

    def json(self):
        try:
            value = json.loads(self.body or b"{}")
            return value if isinstance(value, dict) else {}
        except ValueError:
            return {}

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace"), keep_blank_values=True).items()}


STATE = None
ROUTES = []   # (method, compiled path pattern, function, auth kind: None, "riji" or "google")
VERBOSE = False
FAILS = {}    # path -> the error its next request answers (set through POST /test/fail)


def test_fail(req):
    """Test hook: {path, status, code, message} makes the next request to path answer that error."""
    body = req.json()
    FAILS[body.get("path")] = riji_error(int(body.get("status") or 500), body.get("message") or "", body.get("code"))
    return {"ok": 1}


def riji_auth(req):
    """The app sends its access token as the raw Authorization value. Unknown: 403; expired or
    revoked by a password change: 413 (the app asks to sign in again)."""
    token = req.headers.get("Authorization") or ""
    rec = req.db.get("tokens", {}).get(token)
    if rec is None:
        return riji_error(403, "not logged in")
    if rec.get("revoked") or (rec.get("expires") and rec["expires"] < now()):
        return riji_error(413, "login expired")
    req.uid = rec["uid"]
    return None


def google_auth(req):
    auth = req.headers.get("Authorization") or ""
    rec = req.db.get("google", {}).get("tokens", {}).get(auth[7:] if auth.startswith("Bearer ") else "")
    if rec is None or rec["expires"] < now():
        return Resp(401, {"error": {"errors": [{"domain": "global", "reason": "authError",
                                                "message": "Invalid Credentials"}],
                                    "code": 401, "message": "Invalid Credentials"}})
    req.gmail = rec["mail"]
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if VERBOSE:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def serve(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        req = Req(self, url.path, query, self.read_body())
        with STATE.lock:
            result = FAILS.pop(url.path, None)
            for method, pattern, fn, auth in ROUTES if result is None else ():
                m = pattern.fullmatch(url.path)
                if m and method == self.command:
                    req.groups = m.groups()
                    result = {"riji": riji_auth, "google": google_auth}.get(auth, lambda r: None)(req)
                    if result is None:
                        result = fn(req)
                        if self.command != "GET":
                            STATE.save()
                    break
            else:
                if result is None:
                    result = riji_error(404, "no such path: %s %s" % (self.command, url.path))
        if not isinstance(result, Resp):
            result = Resp(200, result)
        self.send_response(result.status)
        self.send_header("Content-Type", result.ctype)
        self.send_header("Content-Length", str(len(result.body)))
        for k, v in result.headers.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(result.body)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = serve


def main():
    global STATE, VERBOSE
    p = argparse.ArgumentParser(description="Stand-in for the diary app's servers")
    p.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    p.add_argument("--data", help="directory that keeps the data between runs (default: a temp dir)")
    p.add_argument("--user", action="append", default=[], metavar="MAIL:PASSWORD",
                   help="create this account at start (repeatable)")
    p.add_argument("--token-ttl", type=int, default=0,
                   help="seconds an app access token lives (0: no expiry); expired tokens get 413")
    p.add_argument("--google-token-ttl", type=int, default=3600, help="seconds a Google access token lives")
    p.add_argument("--app-version", default="1.0:1", metavar="NAME:CODE", help="what checkversion reports")
    p.add_argument("--verbose", action="store_true", help="log each request to stderr")
    args = p.parse_args()
    VERBOSE = args.verbose
    STATE = State(args.data)

    import google_drive, misc, money, riji_accounts, riji_files, riji_sync, store
    ROUTES.append(("POST", re.compile(r"/test/fail"), test_fail, None))
    for module in (riji_accounts, riji_sync, riji_files, money, store, google_drive, misc):
        module.setup(args, STATE)
        ROUTES.extend((m, re.compile(p), fn, auth) for m, p, fn, auth in module.ROUTES)
    with STATE.lock:
        STATE.save()

    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    print("LISTENING %d" % httpd.server_address[1], flush=True)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    # Run as the module "server", the one the part modules import; leave no __pycache__ behind.
    sys.dont_write_bytecode = True
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import server
    server.main()
