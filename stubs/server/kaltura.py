# Video service of the replacement server (host www.kaltura.com, API v3 in JSON): widget and app-token sessions, and
# the media list of market videos made from the newsroom's stories, with thumbnails and videos the server draws itself.
import hashlib
import secrets
import time

import media
from markets import MINUTE
from newsroom import newsroom
from web import Response

HOST = "www.kaltura.com"
PARTNER_ID = 100
WIDGETS = {"_WIDGET_ID": PARTNER_ID}   # the widget id the app asks for
# App tokens: id -> (token, hash type, privileges of the sessions it starts); the app hashes the widget session with
# the token (its KALTURA_SESSION_ID_POSTFIX).
APP_TOKENS = {"APP_TOKEN_ID": ("KALTURA_SESSION_ID_POSTFIX_PLACEHOLDER", "SHA256", "list:*,view:*")}
RESPONSE_PROFILES = {"INSIDER_CAAS": ("id", "name", "description", "dataUrl", "thumbnailUrl", "startDate", "createdAt",
                                      "duration", "mediaType", "objectType")}
PAGE_SIZE = 30
WIDTH, HEIGHT = 160, 96
BACKGROUND, UP, DOWN = (245, 245, 245), (0, 140, 70), (200, 40, 40)


def _error(code, message):
    return {"code": code, "message": message, "objectType": "KalturaAPIException", "args": {}}


def _entry_id(story):
    return "1_" + hashlib.sha1(story.id.encode()).hexdigest()[:8]


def _chart(story):
    """pixel(x, y) of the market's minute closes over the hour before the story, a line on a plain ground."""
    m = story.market
    closes = [b[4] for b in m.minute_bars if story.ms - 60 * MINUTE <= b[0] < story.ms] or [m.mid]
    low, high = min(closes), max(closes)
    margin = 8

    def row(x):
        v = closes[round(x * (len(closes) - 1) / (WIDTH - 1))]
        return margin + round((1 - ((v - low) / (high - low) if high > low else 0.5)) * (HEIGHT - 1 - 2 * margin))
    rows = [row(x) for x in range(WIDTH)]
    spans = [(min(rows[x], rows[max(x - 1, 0)]) - 1, max(rows[x], rows[max(x - 1, 0)]) + 1) for x in range(WIDTH)]
    colour = UP if story.up else DOWN
    return lambda x, y: colour if spans[x][0] <= y <= spans[x][1] else BACKGROUND


def register(app):
    news = newsroom(app.world)
    sessions = {}   # ks -> {"partner", "expiry" (s), "privileges", "app_token"}
    drawn = {}      # (entry id, kind) -> bytes

    def session(ks):
        s = sessions.get(ks or "")
        return s if s is not None and s["expiry"] > time.time() else None

    def new_session(partner, expiry, privileges, app_token=None):
        now = time.time()
        for k in [k for k, s in sessions.items() if s["expiry"] <= now]:
            del sessions[k]
        ks = secrets.token_hex(24)
        sessions[ks] = {"partner": partner, "expiry": int(expiry), "privileges": privileges, "app_token": app_token}
        return ks

    def entry(story):
        eid = _entry_id(story)
        base = "https://%s/p/%d/sp/%d00" % (HOST, PARTNER_ID, PARTNER_ID)
        return {"id": eid, "name": story.headline, "description": story.paragraphs[0], "partnerId": PARTNER_ID,
                "dataUrl": "%s/playManifest/entryId/%s/format/url/protocol/https/a.mp4" % (base, eid),
                "thumbnailUrl": "%s/thumbnail/entry_id/%s" % (base, eid), "startDate": story.ms // 1000,
                "createdAt": story.ms // 1000, "duration": 1, "mediaType": 1, "tags": ", ".join(story.topics),
                "objectType": "KalturaMediaEntry"}

    def api(req):
        service, action = (req.param("service") or "").lower(), (req.param("action") or "").lower()
        if (service, action) == ("session", "startwidgetsession"):
            partner = WIDGETS.get(req.param("widgetId") or "")
            if partner is None:
                return _error("INVALID_WIDGET_ID", "Invalid widget id [%s]" % req.param("widgetId"))
            expiry = time.time() + int(req.param("expiry") or 86400)
            return {"partnerId": partner, "ks": new_session(partner, expiry, "widget:1,view:*"), "userId": 0,
                    "objectType": "KalturaStartWidgetSessionResponse"}
        if (service, action) == ("apptoken", "startsession"):
            widget = session(req.param("ks"))
            if widget is None:
                return _error("INVALID_KS", "Invalid KS \"%s\"" % req.param("ks"))
            token = APP_TOKENS.get(req.param("id") or "")
            if token is None:
                return _error("APP_TOKEN_ID_NOT_FOUND", "Application token id [%s] not found" % req.param("id"))
            secret, hash_type, privileges = token
            expected = hashlib.new(hash_type.lower(), (req.param("ks") + secret).encode()).hexdigest()
            if (req.param("hashType") or "SHA1").upper() != hash_type or (req.param("tokenHash") or "").lower() != expected:
                return _error("INVALID_APP_TOKEN_HASH", "Invalid application token hash")
            expiry = min(widget["expiry"], time.time() + 86400)
            ks = new_session(widget["partner"], expiry, privileges, req.param("id"))
            return {"ks": ks, "userId": "", "partnerId": widget["partner"], "expiry": int(expiry), "sessionType": 0,
                    "privileges": privileges, "objectType": "KalturaSessionInfo"}
        if (service, action) == ("media", "list"):
            s = session(req.param("ks"))
            if s is None:
                return _error("INVALID_KS", "Invalid KS \"%s\"" % req.param("ks"))
            if "list:*" not in s["privileges"].split(","):
                return _error("SERVICE_FORBIDDEN", "The access to service [media->list] is forbidden")
            order = req.param("filter:orderBy") or "-createdAt"
            field = order.lstrip("+-")
            if field not in ("startDate", "createdAt", "name"):
                return _error("PROPERTY_VALIDATION_NOT_UPDATABLE", "Order by [%s] is not supported" % order)
            profile = req.param("responseProfile[systemName]")
            if profile is not None and profile not in RESPONSE_PROFILES:
                return _error("RESPONSE_PROFILE_NAME_NOT_FOUND", "Response profile [%s] not found" % profile)
            news.refresh(int(time.time() * 1000))
            entries = sorted((entry(st) for st in news.stories), key=lambda e: e[field], reverse=order.startswith("-"))
            if profile is not None:
                entries = [{k: e[k] for k in RESPONSE_PROFILES[profile]} for e in entries]
            return {"objects": entries[:PAGE_SIZE], "totalCount": len(entries), "objectType": "KalturaMediaListResponse"}
        return _error("SERVICE_DOES_NOT_EXISTS", "Service or action [%s.%s] does not exist" % (service, action))

    def picture(req, kind):
        eid = req.match.group(1)
        if (eid, kind) not in drawn:
            story = next((st for st in news.stories if _entry_id(st) == eid), None)
            if story is None:
                return Response("Entry not found", 404, "text/plain; charset=utf-8")
            pixel = _chart(story)
            if len(drawn) > 200:
                drawn.clear()
            drawn[(eid, kind)] = media.png(WIDTH, HEIGHT, pixel) if kind == "png" else media.mp4(WIDTH, HEIGHT, pixel)
        return Response(drawn[(eid, kind)], 200, "image/png" if kind == "png" else "video/mp4")

    base = r"/p/%d/sp/%d00/" % (PARTNER_ID, PARTNER_ID)
    app.add_route("GET", "/api_v3/index.php", api, auth=False, host=HOST)
    app.add_route("GET", base + r"thumbnail/entry_id/([\w]+)", lambda req: picture(req, "png"), auth=False, host=HOST)
    app.add_route("GET", base + r"playManifest/entryId/([\w]+)/format/url/protocol/https/a\.mp4",
                  lambda req: picture(req, "mp4"), auth=False, host=HOST)
