"""Stand-in for the app's file server: the files API (POST /api/files?method=sign|add|upload|photos|
search|delete, as RijiClient calls it), the signed PUT address that sign hands out, batch_sign_asset
and the signed download addresses it hands out. Files are kept per account and named by their path."""
import re
import time
from urllib.parse import quote, unquote

from server import Resp, parse_multipart, riji_error

PAGE = 100
PHOTO_NAME = re.compile(r"(^|/)\d+_\d+_\d+-\d+\.[^./]+$")   # an asset: y_m_d-n.ext, the path's last part


def setup(args, state):
    state.db.setdefault("files", {})
    state.db.setdefault("puts", {})


def files_of(db, uid):
    return db["files"].setdefault(uid, {})


def used_bytes(db, uid):
    return sum(f["size"] for f in files_of(db, uid).values())


def file_json(req, uid, f):
    """The file object (RijiFile): id/fileid, filename/path/name, diaryid, size, mtime (epoch s), url."""
    return {"id": f["fileid"], "fileid": f["fileid"], "filename": f["path"], "path": f["path"],
            "name": f["path"], "diaryid": f["diaryid"], "size": f["size"], "mtime": int(f["mtime"]),
            "url": asset_url(req, uid, f["path"], "file")}


def keep(req, uid, path, data, diaryid=None):
    """Stores the body under the path, replacing an older file of the same path."""
    files = files_of(req.db, uid)
    old = files.get(path)
    if old:
        req.state.del_blob(old["blob"])
    f = {"fileid": old["fileid"] if old else str(req.state.next_id()), "path": path,
         "diaryid": diaryid if diaryid is not None else (old["diaryid"] if old else 0),
         "size": len(data), "blob": req.state.put_blob(data), "mtime": time.time()}
    files[path] = f
    return f


def int_or_zero(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return 0


def files_api(req):
    q = req.query
    method = q.get("method")
    files = files_of(req.db, req.uid)
    if method == "sign":
        if not q.get("path"):
            return riji_error(400, "path is missing")
        key = req.state.sign("put:%s:%s:%s" % (req.uid, q["path"], time.time()))
        req.db["puts"][key] = {"uid": req.uid, "path": q["path"], "expires": time.time() + 3600}
        return {"ok": 1, "url": "%s/riji/put/%s" % (req.base, key)}
    if method == "add":
        f = files.get(q.get("path", ""))
        if f is None:
            return {"ok": 0, "error_message": "nothing was uploaded to this path"}
        f["diaryid"] = int_or_zero(q.get("diaryid"))
        return {"ok": 1, "file": file_json(req, req.uid, f)}
    if method == "upload":
        path = q.get("path", "")
        if "%" in path:   # the client encodes path itself; undo a second encoding
            path = unquote(path)
        part = next((d for h, d in parse_multipart(req.body, req.headers.get("Content-Type"))
                     if 'name="file"' in h.get("content-disposition", "")), None)
        if not path or part is None:
            return riji_error(400, "path or file part is missing")
        return {"ok": 1, "file": file_json(req, req.uid, keep(req, req.uid, path, part, int_or_zero(q.get("diaryid"))))}
    if method == "photos":
        covers = {p.replace("mp4", "jpg") for p in files if p.endswith(".mp4")}
        ordered = sorted((f for p, f in files.items() if PHOTO_NAME.search(p) and p not in covers),
                         key=lambda f: int(f["fileid"]))
        offset = int_or_zero(q.get("offset"))
        page = ordered[offset:offset + PAGE]
        return {"ok": 1, "files": [file_json(req, req.uid, f) for f in page],
                "nextoffset": offset + len(page), "total": len(ordered), "islast": offset + PAGE >= len(ordered)}
    if method == "search":
        word = q.get("keyword", "")
        return {"ok": 1, "files": [file_json(req, req.uid, f) for f in files.values() if word in f["path"]]}
    if method == "delete":
        gone = [p for p, f in files.items()
                if (q.get("fileid") and f["fileid"] == q["fileid"]) or (q.get("filename") and p == q["filename"])]
        for p in gone:
            req.state.del_blob(files.pop(p)["blob"])
        return {"ok": 1, "deleted": len(gone)}
    return riji_error(400, "unknown method %s" % method)


def put(req):
    slot = req.db["puts"].pop(req.groups[0], None)
    if slot is None or slot["expires"] < time.time():
        return riji_error(403, "unknown or expired upload address")
    keep(req, slot["uid"], slot["path"], req.body)
    return {"ok": 1}


def asset_url(req, uid, name, kind):
    return "%s/riji/asset?u=%s&k=%s&n=%s&s=%s" % (req.base, uid, kind, quote(name, safe=""),
                                                 req.state.sign("%s:%s:%s" % (uid, kind, name)))


def batch_sign_asset(req):
    """{list:[names]} -> {url_list:[{name, url, thum, cover_url}]}; cover_url only for a .mp4 whose
    cover (the name with mp4 -> jpg) is stored. A name with no stored file still gets addresses,
    which answer 404."""
    files = files_of(req.db, req.uid)
    items = []
    for name in req.json().get("list") or []:
        name = str(name)
        cover = name.replace("mp4", "jpg") if name.endswith(".mp4") else None
        items.append({"name": name, "url": asset_url(req, req.uid, name, "file"),
                      "thum": asset_url(req, req.uid, name, "thum"),
                      "cover_url": asset_url(req, req.uid, cover, "file") if cover in files else ""})
    return {"ok": 1, "url_list": items}


def asset(req):
    """The signed download address: the stored bytes. There are no real thumbnails: thum serves the
    file itself, or for a video its cover when one is stored."""
    q = req.query
    uid, kind, name = q.get("u", ""), q.get("k", ""), q.get("n", "")
    if q.get("s") != req.state.sign("%s:%s:%s" % (uid, kind, name)):
        return riji_error(403, "bad signature")
    files = files_of(req.db, uid)
    if kind == "thum" and name.endswith(".mp4") and name.replace("mp4", "jpg") in files:
        name = name.replace("mp4", "jpg")
    f = files.get(name)
    if f is None:
        return riji_error(404, "no such file")
    ctype = "image/jpeg" if name.lower().endswith((".jpg", ".jpeg")) else "application/octet-stream"
    return Resp(200, req.state.get_blob(f["blob"]), ctype)


ROUTES = [
    ("POST", r"/api/files", files_api, "riji"),
    ("PUT", r"/riji/put/([0-9a-f]+)", put, None),
    ("POST", r"/api/batch_sign_asset", batch_sign_asset, "riji"),
    ("GET", r"/riji/asset", asset, None),
]
