"""Stand-in for the app's row sync server (the calls of CloudDataHelper): rsync_pulldiaryid_v2,
rsync_pull, rsync_push, alldays and rsync_pull_days under /api/.

Each account keeps its rows per entity, as the app sends them (cursorToMap keys, without Z_PK).
Rows are matched across devices by: Diary the server id, else the date; Memorial the server id
(mid), else name and date; DiaryTag and Memo addtime; MonthPlan year and month. A pushed row
replaces the stored one only when its lastmodified is not older (newer wins); deletes travel as the
rows' delflag. rsync_pull hands out the rows whose lastmodified is above the one the device sends."""
from server import riji_error

ENTITIES = ("Diary", "Memo", "DiaryTag", "Memorial", "MonthPlan")
PAGE = 100


def setup(args, state):
    state.db.setdefault("sync", {})


def rows_of(req, entity):
    return req.db["sync"].setdefault(req.uid, {}).setdefault(entity, {})


def num(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return 0.0


def as_int(value):
    try:
        return int(float(value))
    except (TypeError, ValueError):
        return 0


def ymd(row):
    return as_int(row.get("year")), as_int(row.get("month")), as_int(row.get("day"))


def store_row(rows, key, item):
    old = rows.get(key)
    if old is None or num(item.get("lastmodified")) >= num(old.get("lastmodified")):
        rows[key] = item


def push_diary(req, rows, item):
    wanted = as_int(item.get("id"))
    key = str(wanted) if str(wanted) in rows else None
    if key is None:
        key = next((k for k, r in rows.items() if ymd(r) == ymd(item)), None)
    if key is None:
        key = str(req.state.next_id())
    item["id"] = int(key)
    store_row(rows, key, item)
    return {"lastmodified": item.get("lastmodified"), "id": int(key)}


def push_memorial(req, rows, item):
    mid = str(item.get("mid") or "")
    key = mid if mid in rows else None
    if key is None:
        same = ("dayname", "year", "month", "day", "isluna")
        key = next((k for k, r in rows.items() if all(str(r.get(f)) == str(item.get(f)) for f in same)), None)
    if key is None:
        key = str(req.state.next_id())
    item["mid"] = item["id"] = key
    store_row(rows, key, item)
    return {"lastmodified": item.get("lastmodified"), "dayname": item.get("dayname"), "id": key}


def push(req):
    """{entities:[{name, data:[rows]}]} -> {Diary:[{lastmodified,id}], Memorial:[{lastmodified,dayname,id}]}"""
    reply = {"ok": 1, "Diary": [], "Memorial": []}
    for entity in req.json().get("entities") or []:
        name = entity.get("name")
        if name not in ENTITIES:
            continue
        rows = rows_of(req, name)
        for item in entity.get("data") or []:
            if not isinstance(item, dict):
                continue
            item = {k: v for k, v in item.items() if k != "Z_PK"}
            if name == "Diary":
                reply["Diary"].append(push_diary(req, rows, item))
            elif name == "Memorial":
                reply["Memorial"].append(push_memorial(req, rows, item))
            elif name == "MonthPlan":
                store_row(rows, "%d-%d" % (as_int(item.get("year")), as_int(item.get("month"))), item)
            else:
                store_row(rows, str(item.get("addtime")), item)
    return reply


def pull(req):
    """{entities:[{name, lastmodified}]} -> {data:{Name:{next, list}}}: rows with a greater
    lastmodified, oldest first, up to PAGE rows (a run of equal lastmodified is never split)."""
    data = {}
    for entity in req.json().get("entities") or []:
        name = entity.get("name")
        if name not in ENTITIES:
            continue
        since = num(entity.get("lastmodified"))
        rows = sorted((r for r in rows_of(req, name).values() if num(r.get("lastmodified")) > since),
                      key=lambda r: num(r.get("lastmodified")))
        end = min(PAGE, len(rows))
        while 0 < end < len(rows) and num(rows[end].get("lastmodified")) == num(rows[end - 1].get("lastmodified")):
            end += 1
        data[name] = {"next": end < len(rows), "list": rows[:end]}
    return {"ok": 1, "data": data}


def pulldiaryid(req):
    """{year,month,day,lastmodified,offset}: the account's diaries (id, date, lastmodified) from the
    anchor's lastmodified on, 50 at a time, so the device can link its unlinked days to server ids;
    the diary on the anchor's own date comes first. skip when the account has no diaries."""
    body = req.json()
    rows = rows_of(req, "Diary")
    if not rows:
        return {"ok": 1, "skip": True}
    since, offset = num(body.get("lastmodified")), as_int(body.get("offset"))
    anchor = ymd(body)
    ordered = sorted(rows.values(), key=lambda r: (num(r.get("lastmodified")), r["id"]))
    later = [r for r in ordered if num(r.get("lastmodified")) >= since]
    same_day = [r for r in ordered if ymd(r) == anchor and r not in later]
    page = (same_day + later)[offset:offset + 50]
    items = [{"id": r["id"], "year": ymd(r)[0], "month": ymd(r)[1], "day": ymd(r)[2],
              "lastmodified": r.get("lastmodified")} for r in page]
    return {"ok": 1, "skip": False, "list": items, "next": offset + 50 < len(same_day + later)}


def alldays(req):
    """{} -> {data:"Y2024M010203M02..."}: every day that has a diary row (deleted ones too)."""
    text, year, month = "", None, None
    for y, m, d in sorted({ymd(r) for r in rows_of(req, "Diary").values()}):
        if y != year:
            text, year, month = text + "Y%04d" % y, y, None
        if m != month:
            text, month = text + "M%02d" % m, m
        text += "%02d" % d
    return {"ok": 1, "data": text}


def pull_days(req):
    """{days:["yyyyMMdd"]} -> {list:[diary rows]}"""
    days = set()
    for day in req.json().get("days") or []:
        day = str(day)
        if len(day) != 8 or not day.isdigit():
            return riji_error(400, "bad day %s" % day)
        days.add((int(day[:4]), int(day[4:6]), int(day[6:])))
    return {"ok": 1, "list": [r for r in rows_of(req, "Diary").values() if ymd(r) in days]}


ROUTES = [
    ("POST", r"/api/rsync_pulldiaryid_v2", pulldiaryid, "riji"),
    ("POST", r"/api/rsync_pull", pull, "riji"),
    ("POST", r"/api/rsync_push", push, "riji"),
    ("POST", r"/api/alldays", alldays, "riji"),
    ("POST", r"/api/rsync_pull_days", pull_days, "riji"),
]
