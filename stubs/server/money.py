"""Stand-in for the app's bill book server (MoneyApiHelper): money/add_bill, money/update_bill,
money/delete_bill and money/sync under /api/. Every reply carries "bill": the account's bills whose
mtime is at or after the time the device sent, so each device catches up on the others' changes."""
import time

from server import local_time, riji_error

CATEGORY_VERSION = 1
# (id, direction 1 income / 2 expense, icon_name = a drawable name in the app, name)
CATEGORIES = [
    (1, 2, "money_food", "Food"), (2, 2, "money_transport", "Transport"),
    (3, 2, "money_shopping", "Shopping"), (4, 2, "money_housing", "Housing"),
    (5, 2, "money_fun", "Entertainment"), (6, 2, "money_health", "Health"),
    (7, 2, "money_education", "Education"), (8, 2, "money_other", "Other"),
    (101, 1, "money_salary", "Salary"), (102, 1, "money_bonus", "Bonus"),
    (103, 1, "money_investment", "Investment"), (104, 1, "money_gift", "Gift"),
    (105, 1, "money_other_income", "Other income"),
]


def setup(args, state):
    state.db.setdefault("bills", {})


def bills_of(req):
    return req.db["bills"].setdefault(req.uid, {})


def changed_since(req, mtime):
    mtime = str(mtime or "0000-00-00 00:00:00")
    return sorted((b for b in bills_of(req).values() if b["mtime"] >= mtime), key=lambda b: b["mtime"])


def fill(bill, body):
    for key in ("year", "month", "day", "direction", "bill_category"):
        try:
            bill[key] = int(body[key])
        except (KeyError, TypeError, ValueError):
            return "%s is missing or not a number" % key
    try:
        bill["amount"] = float(body.get("amount"))
    except (TypeError, ValueError):
        return "amount is missing or not a number"
    bill["label"] = str(body.get("label") or "")
    bill["mtime"] = local_time(time.time())
    return None


def add_bill(req):
    body = req.json()
    bill = {"id": req.state.next_id(), "userid": int(req.uid), "delflag": 0, "ctime": local_time(time.time())}
    error = fill(bill, body)
    if error:
        return riji_error(400, error)
    bills_of(req)[str(bill["id"])] = bill
    return {"ok": 1, "bill": changed_since(req, body.get("last_mtime"))}


def update_bill(req):
    body = req.json()
    bill = bills_of(req).get(str(body.get("id")))
    if bill is None:
        return riji_error(404, "no such bill")
    error = fill(bill, body)
    if error:
        return riji_error(400, error)
    return {"ok": 1, "bill": changed_since(req, body.get("last_mtime"))}


def delete_bill(req):
    body = req.json()
    bill = bills_of(req).get(str(body.get("id")))
    if bill is None:
        return riji_error(404, "no such bill")
    bill["delflag"] = 1
    bill["mtime"] = local_time(time.time())
    return {"ok": 1, "bill": changed_since(req, body.get("last_mtime"))}


def sync(req):
    """{mtime, category_version} -> {category_version, category:[...], bill:[...]}"""
    body = req.json()
    category = [{"id": i, "direction": d, "icon_name": icon, "name": name, "order_number": n, "delflag": 0}
                for n, (i, d, icon, name) in enumerate(CATEGORIES)]
    return {"ok": 1, "category_version": CATEGORY_VERSION, "category": category,
            "bill": changed_since(req, body.get("mtime"))}


ROUTES = [
    ("POST", r"/api/money/add_bill", add_bill, "riji"),
    ("POST", r"/api/money/update_bill", update_bill, "riji"),
    ("POST", r"/api/money/delete_bill", delete_bill, "riji"),
    ("POST", r"/api/money/sync", sync, "riji"),
]
