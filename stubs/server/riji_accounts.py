"""Stand-in for the app's own account server: the sign-in page (/login), the code and token
exchange (/accesstoken, /refreshtoken, /logout), and the account API under /api/ (dashboard,
changepassword, changeaccountname, client_* settings, eventlog, newuser)."""
import hashlib
import secrets
from html import escape
from urllib.parse import urlsplit, urlencode

import riji_files
import store
from server import html, new_token, now, riji_error

ARGS = None


def setup(args, state):
    global ARGS
    ARGS = args
    db = state.db
    for name in ("accounts", "codes", "tokens", "refresh"):
        db.setdefault(name, {})
    db.setdefault("events", [])
    for spec in args.user:
        mail, _, password = spec.partition(":")
        if find(db, mail) is None and create(state, mail, password)[1]:
            raise SystemExit("--user %s: %s" % (spec, create(state, mail, password)[1]))


def pw_hash(salt, password):
    return hashlib.sha256((salt + password).encode()).hexdigest()


def find(db, mail):
    for uid, acc in db["accounts"].items():
        if acc["mail"].lower() == (mail or "").strip().lower():
            return uid
    return None


def create(state, mail, password):
    mail = (mail or "").strip()
    if "@" not in mail or not password:
        return None, "A mail address and a password are needed."
    if find(state.db, mail):
        return None, "An account with this mail exists already."
    uid = str(state.next_id())
    salt = secrets.token_hex(8)
    state.db["accounts"][uid] = {"mail": mail, "salt": salt, "pw": pw_hash(salt, password),
                                 "created": now(), "settings": {}, "vip_expire": 0, "vip_plan": "",
                                 "have_bought": False}
    return uid, None


def check_password(acc, password):
    return pw_hash(acc["salt"], password or "") == acc["pw"]


def issue_tokens(db, uid):
    access, refresh = new_token(), new_token()
    db["tokens"][access] = {"uid": uid, "refresh": refresh,
                            "expires": now() + ARGS.token_ttl if ARGS.token_ttl else 0}
    db["refresh"][refresh] = uid
    return {"accesstoken": access, "refreshtoken": refresh, "mail": db["accounts"][uid]["mail"]}


def login_form(fields, message=""):
    hidden = "".join("<input type='hidden' name='%s' value='%s'>" % (escape(k), escape(v))
                     for k, v in fields.items() if k not in ("mail", "password", "action"))
    return ("<h2>Sign in</h2>%s<form method='post' action='/login'>%s"
            "<p><label>Mail <input type='email' name='mail' id='mail' value='%s'></label></p>"
            "<p><label>Password <input type='password' name='password' id='password'></label></p>"
            "<p><button type='submit' name='action' value='signin' id='signin'>Sign in</button> "
            "<button type='submit' name='action' value='create' id='create'>Create account</button></p>"
            "</form>") % ("<p id='error' style='color:red'>%s</p>" % escape(message) if message else "",
                          hidden, escape(fields.get("mail", "")))


def login_page(req):
    return html(200, "Sign in", login_form(req.query))


def login_post(req):
    """Checks the password (or creates the account) and sends the browser to the redirect address
    with a one-time code. An app address (such as tenyeardiary://authcode/) gets the code appended,
    as the app reads the rest of the address as the code; an http(s) address gets ?code=&state=."""
    f = req.form()
    db = req.db
    if f.get("action") == "create":
        uid, error = create(req.state, f.get("mail"), f.get("password"))
    else:
        uid = find(db, f.get("mail"))
        error = None if uid and check_password(db["accounts"][uid], f.get("password")) \
            else "Wrong mail or password."
    if error:
        return html(401, "Sign in", login_form(f, error))
    code = secrets.token_hex(16)
    redirect = f.get("redirect_uri") or f.get("redirect_url") or ""
    db["codes"][code] = {"uid": uid, "client_id": f.get("client_id", ""), "expires": now() + 600}
    if urlsplit(redirect).scheme in ("http", "https"):
        params = {"code": code}
        if f.get("state"):
            params["state"] = f["state"]
        target = redirect + ("&" if "?" in redirect else "?") + urlencode(params)
    else:
        target = redirect + code
    page = html(302, "Signed in", "<a id='continue' href='%s'>Continue</a>" % escape(target))
    page.headers["Location"] = target
    return page


def accesstoken(req):
    code = req.db["codes"].pop(req.query.get("authcode", ""), None)
    if code is None or code["expires"] < now() or \
            (code["client_id"] and code["client_id"] != req.query.get("client_id")):
        return riji_error(400, "invalid authcode")
    reply = issue_tokens(req.db, code["uid"])
    req.state.save()
    return reply


def refreshtoken(req):
    uid = req.db["refresh"].get(req.query.get("refreshtoken", ""))
    if uid is None:
        return riji_error(400, "invalid refreshtoken")
    token = req.query["refreshtoken"]
    access = new_token()
    req.db["tokens"][access] = {"uid": uid, "refresh": token,
                                "expires": now() + ARGS.token_ttl if ARGS.token_ttl else 0}
    req.state.save()
    return {"accesstoken": access, "refreshtoken": token, "mail": req.db["accounts"][uid]["mail"]}


def logout(req):
    rec = req.db["tokens"].pop(req.query.get("accesstoken", ""), None)
    if rec:
        req.db["refresh"].pop(rec["refresh"], None)
    req.state.save()
    return {"ok": 1}


def dashboard(req):
    acc = req.db["accounts"][req.uid]
    data = {"ok": 1, "mail": acc["mail"], "userid": int(req.uid),
            "s_used": (riji_files.used_bytes(req.db, req.uid) + 999) // 1000,
            "settings": dict(acc["settings"])}
    data.update(store.premium_fields(acc))
    return data


def changepassword(req):
    body = req.json()
    acc = req.db["accounts"][req.uid]
    new = body.get("newpassword") or ""
    if not check_password(acc, body.get("oldpassword")):
        return {"ok": 0, "error_message": "The old password is wrong."}
    if not new or new != body.get("newpassword_confirm"):
        return {"ok": 0, "error_message": "The new passwords are empty or differ."}
    acc["salt"] = secrets.token_hex(8)
    acc["pw"] = pw_hash(acc["salt"], new)
    for token, rec in req.db["tokens"].items():
        if rec["uid"] == req.uid:
            rec["revoked"] = True
            req.db["refresh"].pop(rec["refresh"], None)
    reply = issue_tokens(req.db, req.uid)
    reply["ok"] = 1
    return reply


def changeaccountname(req):
    body = req.json()
    acc = req.db["accounts"][req.uid]
    mail = (body.get("newname") or "").strip()
    if not check_password(acc, body.get("password")):
        return {"ok": 0, "error_message": "The password is wrong."}
    if "@" not in mail:
        return {"ok": 0, "error_message": "This is not a mail address."}
    other = find(req.db, mail)
    if other and other != req.uid:
        return {"ok": 0, "error_message": "An account with this mail exists already."}
    acc["mail"] = mail
    return {"ok": 1, "mail": mail}


def client_setting(req):
    """client_template {template}, client_startyear {startyear}, client_userpic {userpic}: kept in
    the account and sent back in dashboard.settings."""
    key = req.groups[0]
    value = req.json().get(key)
    if value is None:
        return riji_error(400, "%s is missing" % key)
    req.db["accounts"][req.uid]["settings"][key] = value
    return {"ok": 1}


def eventlog(req):
    req.db["events"] = (req.db["events"] + [{"uid": req.uid, "time": now(), "path": req.path,
                                             "text": req.body.decode("utf-8", "replace")}])[-500:]
    return {"ok": 1}


ROUTES = [
    ("GET", r"/login", login_page, None),
    ("POST", r"/login", login_post, None),
    ("GET", r"/accesstoken", accesstoken, None),
    ("GET", r"/refreshtoken", refreshtoken, None),
    ("GET", r"/logout", logout, None),
    ("POST", r"/api/dashboard", dashboard, "riji"),
    ("POST", r"/api/changepassword", changepassword, "riji"),
    ("POST", r"/api/changeaccountname", changeaccountname, "riji"),
    ("POST", r"/api/client_(template|startyear|userpic)", client_setting, "riji"),
    ("POST", r"/api/eventlog", eventlog, "riji"),
    ("POST", r"/api/newuser", eventlog, None),
]
