"""Stand-in for the app's small services: the version check (api/checkversion/) and the download it
points to, the font list (api/fonts, the app's FONT_API_URL) with the font files, and a weather
service (/weather) whose answers are a fixed function of city and date."""
import datetime
import glob
import hashlib
import math
import os
from urllib.parse import quote, unquote

from server import Resp

ARGS = None
FONTS = []   # (name, file name, path on this machine, vip)


def setup(args, state):
    """The fonts are this machine's own TrueType/OpenType fonts, up to four of them."""
    global ARGS
    ARGS = args
    paths = sorted(glob.glob("/usr/share/fonts/**/*.[ot]tf", recursive=True),
                   key=lambda p: ("-" in os.path.basename(p), "Math" in p, p))
    for n, path in enumerate(paths[:4]):
        name = os.path.splitext(os.path.basename(path))[0]
        FONTS.append((name, os.path.basename(path), path, n % 2 == 1))


def checkversion(req):
    """?channel= -> {appversion, versioncode, url}; the version is --app-version."""
    name, _, code = ARGS.app_version.partition(":")
    return {"appversion": name, "versioncode": int(code or 1), "channel": req.query.get("channel", ""),
            "url": "%s/download/diary.apk" % req.base}


def apk(req):
    """A stand-in package: an empty zip archive."""
    return Resp(200, b"PK\x05\x06" + b"\0" * 18, "application/vnd.android.package-archive")


def fonts(req):
    """[{name, file, url, vip}]"""
    return [{"name": name, "file": file, "url": "%s/fonts/%s" % (req.base, quote(file)), "vip": vip}
            for name, file, path, vip in FONTS]


def font_file(req):
    for name, file, path, vip in FONTS:
        if file == unquote(req.groups[0]):
            with open(path, "rb") as f:
                return Resp(200, f.read(), "font/ttf" if file.endswith("ttf") else "font/otf")
    return Resp(404, {"error": "no such font"})


def weather(req):
    """?city=NAME[&date=yyyy-MM-dd] -> {city, date, high_f, code}: the day's high in whole degrees
    Fahrenheit (a yearly curve per city plus a daily step) and a weather code 0..7 (0 none,
    1..7 the app's weather1..weather7). The date defaults to today."""
    city = (req.query.get("city") or "").strip()
    if not city:
        return Resp(400, {"error": "city is missing"})
    try:
        day = datetime.date.fromisoformat(req.query.get("date") or datetime.date.today().isoformat())
    except ValueError:
        return Resp(400, {"error": "date must be yyyy-MM-dd"})
    place = hashlib.sha256(city.lower().encode()).digest()
    daily = hashlib.sha256(("%s|%s" % (city.lower(), day.isoformat())).encode()).digest()
    yearly = math.cos(2 * math.pi * (day.timetuple().tm_yday - 200) / 365.25)
    high = 62 + place[0] % 21 - 10 + 22 * yearly + daily[0] % 11 - 5
    return {"city": city, "date": day.isoformat(), "high_f": int(round(high)), "code": daily[1] % 8}


ROUTES = [
    ("GET", r"/api/checkversion/?", checkversion, None),
    ("GET", r"/download/diary\.apk", apk, None),
    ("GET", r"/api/fonts", fonts, None),
    ("GET", r"/fonts/([^/]+)", font_file, None),
    ("GET", r"/weather", weather, None),
]
