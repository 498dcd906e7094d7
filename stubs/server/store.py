"""Stand-in for the app's store server (StoreGoogleHelper, StoreWechatHelper, WXPayEntryActivity):
last_valid_google_purchase, verify_google_purchase, wxpay_products, wxpay_unifiedorder and
wxpay_queryorder under /api/; plus the two outside parties the real server trusts: Google Play's
record of purchases (/play/purchases, where a test records a purchase before it hands the same
sku and token to the billing stand-in) and the WeChat payment of an order (/wxpay/pay). An
account is premium only after a verified Play purchase or a paid WeChat order."""
import secrets
import time

from server import local_time, riji_error

YEAR = 365 * 24 * 3600
FREE_STORAGE_MB = 500
# plan -> (storage limit in MB, the product ids naming it)
PLANS = {1: (5000, ("inapp.diary.prime", "wx.diary.prime.plan1")),
         2: (50000, ("inapp.diary.prime.plan2", "wx.diary.prime.plan2")),
         3: (200000, ("inapp.diary.prime.plan3", "wx.diary.prime.plan3"))}
WX_PRODUCTS = [{"product": "wx.diary.prime.plan1", "title": "Premium 5G, one year", "price": "¥30"},
               {"product": "wx.diary.prime.plan2", "title": "Premium 50G, one year", "price": "¥68"},
               {"product": "wx.diary.prime.plan3", "title": "Premium 200G, one year", "price": "¥128"}]


def setup(args, state):
    state.db.setdefault("play", {})
    state.db.setdefault("orders", {})


def plan_of(product):
    return next((n for n, (mb, ids) in PLANS.items() if product in ids), None)


def premium_fields(acc):
    """The dashboard's premium fields (documented in README.md)."""
    vip = acc["vip_expire"] > time.time()
    return {"vip": vip, "vip_expire": local_time(acc["vip_expire"]) if acc["vip_expire"] else "",
            "vip_plan": acc["vip_plan"], "have_bought": acc["have_bought"],
            "storage_limit": PLANS[plan_of(acc["vip_plan"])][0] if vip else FREE_STORAGE_MB,
            "removead": "removead" if vip else ""}


def grant(acc, product):
    """One year of the product's plan, counted from the end of a premium time still running."""
    acc["vip_expire"] = max(acc["vip_expire"], time.time()) + YEAR
    acc["vip_plan"] = product
    acc["have_bought"] = True


def play_purchase(req):
    """Google Play's side: {sku, [token]} -> {sku, token, order_id, purchase_time (ms)}. The billing
    stand-in reports each purchase here (with its own token, or takes the one made here)."""
    body = req.json()
    sku = body.get("sku")
    if plan_of(sku) is None or not str(sku).startswith("inapp."):
        return riji_error(400, "unknown sku %s" % sku)
    token = str(body.get("token") or secrets.token_hex(24))
    rec = req.db["play"].setdefault(token, {"sku": sku, "token": token, "uid": None, "applied": False,
                                            "order_id": "GPA.%04d-%s" % (len(req.db["play"]), secrets.token_hex(4)),
                                            "purchase_time": int(time.time() * 1000)})
    if rec["sku"] != sku:
        return riji_error(409, "this token belongs to another sku")
    return {k: rec[k] for k in ("sku", "token", "order_id", "purchase_time")}


def verify_google_purchase(req):
    """{sku, token, payload}: 200 when Play knows the purchase; the first verification gives the
    account a year of the plan. A token bought for another account is refused."""
    body = req.json()
    rec = req.db["play"].get(str(body.get("token")))
    if rec is None or rec["sku"] != body.get("sku"):
        return riji_error(400, "Google Play does not know this purchase")
    if rec["uid"] not in (None, req.uid):
        return riji_error(409, "this purchase belongs to another account")
    acc = req.db["accounts"][req.uid]
    if not rec["applied"]:
        rec.update(uid=req.uid, applied=True, verified=time.time())
        grant(acc, rec["sku"])
    reply = {"ok": 1}
    reply.update(premium_fields(acc))
    return reply


def last_valid_google_purchase(req):
    """{} -> {sku, token} of the account's last verified Play purchase while premium runs, else {}."""
    acc = req.db["accounts"][req.uid]
    mine = sorted((r for r in req.db["play"].values() if r["uid"] == req.uid), key=lambda r: r["verified"])
    if not mine or acc["vip_expire"] <= time.time():
        return {"ok": 1}
    return {"ok": 1, "sku": mine[-1]["sku"], "token": mine[-1]["token"]}


def wxpay_products(req):
    return {"ok": 1, "data": WX_PRODUCTS}


def wxpay_unifiedorder(req):
    """{plan} -> the fields the WeChat SDK's PayReq takes, plus trade_no."""
    plan = req.json().get("plan")
    if plan_of(plan) is None or not str(plan).startswith("wx."):
        return riji_error(400, "unknown plan %s" % plan, "PLAN_NOT_FOUND")
    trade_no = time.strftime("%Y%m%d%H%M%S") + secrets.token_hex(4)
    order = {"trade_no": trade_no, "uid": req.uid, "plan": plan, "paid": False,
             "prepayid": "wx" + secrets.token_hex(14), "created": time.time()}
    req.db["orders"][trade_no] = order
    reply = {"appid": "YOUR_WECHAT_APP_ID", "partnerid": "1900000000", "prepayid": order["prepayid"],
             "package": "Sign=WXPay", "noncestr": secrets.token_hex(16), "timestamp": str(int(time.time()))}
    reply["sign"] = req.state.sign("&".join("%s=%s" % kv for kv in sorted(reply.items()))).upper()
    reply["trade_no"] = trade_no
    return reply


def wxpay_queryorder(req):
    """{trade_no} -> {trade_no, trade_state SUCCESS | NOTPAY | NOTEXIST, trade_state_desc}"""
    trade_no = str(req.json().get("trade_no"))
    order = req.db["orders"].get(trade_no)
    if order is None or order["uid"] != req.uid:
        return {"ok": 1, "trade_no": trade_no, "trade_state": "NOTEXIST", "trade_state_desc": "订单不存在"}
    if order["paid"]:
        return {"ok": 1, "trade_no": trade_no, "trade_state": "SUCCESS", "trade_state_desc": "支付成功"}
    return {"ok": 1, "trade_no": trade_no, "trade_state": "NOTPAY", "trade_state_desc": "订单未支付"}


def wxpay_pay(req):
    """WeChat's side: the user pays the order {trade_no} or {prepayid}; the account gets the plan."""
    body = req.json()
    order = next((o for o in req.db["orders"].values()
                  if o["trade_no"] == body.get("trade_no") or o["prepayid"] == body.get("prepayid")), None)
    if order is None:
        return riji_error(404, "no such order")
    if not order["paid"]:
        order.update(paid=True, paid_time=time.time())
        grant(req.db["accounts"][order["uid"]], order["plan"])
    return {"ok": 1, "trade_no": order["trade_no"], "trade_state": "SUCCESS"}


ROUTES = [
    ("POST", r"/api/last_valid_google_purchase", last_valid_google_purchase, "riji"),
    ("POST", r"/api/verify_google_purchase", verify_google_purchase, "riji"),
    ("POST", r"/api/wxpay_products", wxpay_products, "riji"),
    ("POST", r"/api/wxpay_unifiedorder", wxpay_unifiedorder, "riji"),
    ("POST", r"/api/wxpay_queryorder", wxpay_queryorder, "riji"),
    ("POST", r"/play/purchases", play_purchase, None),
    ("POST", r"/wxpay/pay", wxpay_pay, None),
]
