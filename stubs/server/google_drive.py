"""Stand-in for Google's OAuth (a plain account-choice page and the token endpoint) and for Drive
REST v2 (files list with q, get, children, ?alt=media download, folder create, multipart upload and
update, delete), with the files kept per Google account (the account the access token belongs to)."""
import json
import re
import secrets
import time
from html import escape
from urllib.parse import urlencode

from server import Resp, html, new_token, parse_multipart

FOLDER = "application/vnd.google-apps.folder"
ARGS = None


def setup(args, state):
    global ARGS
    ARGS = args
    g = state.db.setdefault("google", {})
    for name in ("codes", "tokens", "refresh", "drive"):
        g.setdefault(name, {})


def rfc3339(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(ts)) + ".%03dZ" % (int(ts * 1000) % 1000)


def google_error(status, message, reason="invalid"):
    return Resp(status, {"error": {"errors": [{"domain": "global", "reason": reason, "message": message}],
                                   "code": status, "message": message}})


# ---- OAuth ----

def auth_page(req):
    fields = "".join("<input type='hidden' name='%s' value='%s'>" % (escape(k), escape(v))
                     for k, v in req.query.items() if k != "email")
    return html(200, "Sign in with Google",
                "<h2>Choose a Google account</h2><form method='post'>%s<p><label>Email "
                "<input type='email' name='email' id='email'></label></p>"
                "<p><button type='submit' id='allow'>Allow</button></p></form>" % fields)


def auth_post(req):
    """Any mail is accepted. The code goes to redirect_uri as ?code=&state=, or for the
    urn:ietf:wg:oauth:2.0:oob address into the page title ("Success code=...")."""
    f = req.form()
    mail = (f.get("email") or "").strip()
    if "@" not in mail:
        return html(400, "Sign in with Google", "<p id='error'>An email address is needed.</p>")
    code = secrets.token_hex(16)
    req.db["google"]["codes"][code] = {"mail": mail, "expires": time.time() + 600}
    redirect = f.get("redirect_uri", "")
    if not redirect or redirect.startswith("urn:ietf:wg:oauth:2.0:oob"):
        return html(200, "Success code=%s" % code, "<p>Code: <input id='code' value='%s'></p>" % code)
    params = {"code": code}
    if f.get("state"):
        params["state"] = f["state"]
    target = redirect + ("&" if "?" in redirect else "?") + urlencode(params)
    page = html(302, "Signed in", "<a id='continue' href='%s'>Continue</a>" % escape(target))
    page.headers["Location"] = target
    return page


def token(req):
    """Form grant_type=authorization_code (code) or refresh_token (refresh_token)."""
    f = req.form() or req.query
    g = req.db["google"]
    if f.get("grant_type") == "authorization_code":
        code = g["codes"].pop(f.get("code", ""), None)
        if code is None or code["expires"] < time.time():
            return Resp(400, {"error": "invalid_grant", "error_description": "Bad code."})
        refresh = new_token()
        g["refresh"][refresh] = code["mail"]
        reply = {"refresh_token": refresh}
        mail = code["mail"]
    elif f.get("grant_type") == "refresh_token":
        mail = g["refresh"].get(f.get("refresh_token", ""))
        if mail is None:
            return Resp(400, {"error": "invalid_grant", "error_description": "Token has been expired or revoked."})
        reply = {}
    else:
        return Resp(400, {"error": "unsupported_grant_type"})
    access = "ya29." + new_token()
    g["tokens"][access] = {"mail": mail, "expires": time.time() + ARGS.google_token_ttl}
    reply.update(access_token=access, expires_in=ARGS.google_token_ttl, token_type="Bearer",
                 scope="https://www.googleapis.com/auth/drive")
    return reply


# ---- Drive v2 ----

def drive(req):
    return req.db["google"]["drive"].setdefault(req.gmail, {})


def file_json(req, f):
    data = {"kind": "drive#file", "id": f["id"], "title": f["title"], "mimeType": f["mimeType"],
            "createdDate": rfc3339(f["created"]), "modifiedDate": rfc3339(f["modified"]),
            "labels": {"trashed": False},
            "parents": [{"kind": "drive#parentReference", "id": p, "isRoot": p == "root"} for p in f["parents"]]}
    if f["mimeType"] != FOLDER:
        data.update(fileSize=str(f["size"]), downloadUrl="%s/drive/v2/files/%s?alt=media" % (req.base, f["id"]))
    return data


def query_filter(q):
    """A test for the q clauses the app builds: title/mimeType =, != or contains 'v';
    'id' in parents; trashed = false; joined by and. None when q holds something else."""
    tests = []
    for clause in re.split(r"\s+and\s+(?=(?:[^']|'(?:[^'\\]|\\.)*')*$)", q.strip()) if q.strip() else []:
        value = r"'((?:[^'\\]|\\.)*)'"
        m = re.fullmatch(r"(title|mimeType)\s*(=|!=|contains)\s*" + value, clause.strip())
        if m:
            field, op, v = m.group(1), m.group(2), re.sub(r"\\(.)", r"\1", m.group(3))
            tests.append(lambda f, field=field, op=op, v=v: (f[field] == v) if op == "=" else
                         (f[field] != v) if op == "!=" else (v in f[field]))
            continue
        m = re.fullmatch(value + r"\s+in\s+parents", clause.strip())
        if m:
            tests.append(lambda f, p=re.sub(r"\\(.)", r"\1", m.group(1)): p in f["parents"])
            continue
        m = re.fullmatch(r"trashed\s*=\s*(true|false)", clause.strip())
        if m:
            tests.append(lambda f, t=m.group(1): t == "false")
            continue
        return None
    return lambda f: all(t(f) for t in tests)


def list_files(req):
    test = query_filter(req.query.get("q", ""))
    if test is None:
        return google_error(400, "Invalid Value", "invalid")
    items = [file_json(req, f) for f in sorted(drive(req).values(), key=lambda f: f["created"]) if test(f)]
    return {"kind": "drive#fileList", "items": items[:int(req.query.get("maxResults") or 1000)]}


def get_file(req):
    f = drive(req).get(req.groups[0])
    if f is None:
        return google_error(404, "File not found: %s" % req.groups[0], "notFound")
    if req.query.get("alt") == "media":
        if f["mimeType"] == FOLDER:
            return google_error(400, "Only files with binary content can be downloaded.", "fileNotDownloadable")
        return Resp(200, req.state.get_blob(f["blob"]), f["mimeType"])
    return file_json(req, f)


def children(req):
    folder = req.groups[0]
    test = query_filter(req.query.get("q", ""))
    if test is None:
        return google_error(400, "Invalid Value", "invalid")
    if folder != "root" and folder not in drive(req):
        return google_error(404, "File not found: %s" % folder, "notFound")
    return {"kind": "drive#childList",
            "items": [{"kind": "drive#childReference", "id": f["id"],
                       "childLink": "%s/drive/v2/files/%s/children/%s" % (req.base, folder, f["id"])}
                      for f in sorted(drive(req).values(), key=lambda f: f["created"])
                      if folder in f["parents"] and test(f)]}


def apply_meta(req, f, meta):
    f["title"] = str(meta.get("title") or f.get("title") or "Untitled")
    f["mimeType"] = str(meta.get("mimeType") or f.get("mimeType") or "application/octet-stream")
    if isinstance(meta.get("parents"), list) and meta["parents"]:
        f["parents"] = [p.get("id") if isinstance(p, dict) else str(p) for p in meta["parents"]]
    f.setdefault("parents", ["root"])
    f["modified"] = time.time()


def set_content(req, f, data):
    if f.get("blob"):
        req.state.del_blob(f["blob"])
    f["blob"], f["size"] = req.state.put_blob(data), len(data)


def split_upload(req):
    parts = parse_multipart(req.body, req.headers.get("Content-Type"))
    if len(parts) < 2:
        return None, None
    try:
        meta = json.loads(parts[0][1] or b"{}")
    except ValueError:
        return None, None
    return meta if isinstance(meta, dict) else {}, parts[1][1]


def new_file(req, meta, data):
    t = time.time()
    f = {"id": "0B" + secrets.token_hex(12), "created": t, "blob": None, "size": 0}
    apply_meta(req, f, meta)
    if f["mimeType"] != FOLDER:
        set_content(req, f, data or b"")
    drive(req)[f["id"]] = f
    return file_json(req, f)


def create(req):
    """POST /drive/v2/files with JSON metadata: a folder (or an empty file)."""
    return new_file(req, req.json(), b"")


def upload(req):
    if req.query.get("uploadType") != "multipart":
        return google_error(400, "uploadType=multipart is the only one here", "badRequest")
    meta, data = split_upload(req)
    if meta is None:
        return google_error(400, "Bad multipart body", "badRequest")
    return new_file(req, meta, data)


def update(req):
    f = drive(req).get(req.groups[0])
    if f is None:
        return google_error(404, "File not found: %s" % req.groups[0], "notFound")
    meta, data = split_upload(req)
    if meta is None:
        return google_error(400, "Bad multipart body", "badRequest")
    apply_meta(req, f, meta)
    set_content(req, f, data)
    return file_json(req, f)


def delete(req):
    """Deletes the file and, for a folder, everything under it; 204 as Drive answers."""
    files = drive(req)
    if req.groups[0] not in files:
        return google_error(404, "File not found: %s" % req.groups[0], "notFound")
    doomed = [req.groups[0]]
    for fid in doomed:
        doomed.extend(f["id"] for f in files.values() if fid in f["parents"] and f["id"] not in doomed)
    for fid in doomed:
        f = files.pop(fid)
        if f.get("blob"):
            req.state.del_blob(f["blob"])
    return Resp(204, b"")


AUTH_PATHS = r"/o/oauth2/auth|/o/oauth2/v2/auth|/google/auth"
ROUTES = [
    ("GET", AUTH_PATHS, auth_page, None),
    ("POST", AUTH_PATHS, auth_post, None),
    ("POST", r"/token|/o/oauth2/token|/oauth2/v4/token|/google/token", token, None),
    ("GET", r"/drive/v2/files", list_files, "google"),
    ("POST", r"/drive/v2/files", create, "google"),
    ("GET", r"/drive/v2/files/([^/]+)", get_file, "google"),
    ("GET", r"/drive/v2/files/([^/]+)/children", children, "google"),
    ("DELETE", r"/drive/v2/files/([^/]+)", delete, "google"),
    ("POST", r"/upload/drive/v2/files", upload, "google"),
    ("PUT", r"/upload/drive/v2/files/([^/]+)", update, "google"),
]
