# Web pages of the replacement server: the pages the app opens in a WebView (KVP and banner links) and the TradingView chart page.
import html
import json

from web import Response
from world import now_ms

TITLES = {
    "help": "Help", "marketinfo": "Market information", "analysis": "Market analysis", "account": "Account",
    "chat": "Live chat", "account2fa": "Two-factor authentication", "personal-details": "Personal details",
    "contact-preferences": "Contact preferences", "signals-explained": "How trading signals work",
    "withdraw": "Withdraw funds", "funding": "Add funds", "recognia": "Technical analysis",
    "economic-calendar": "Economic calendar", "performance": "Performance analytics", "banner": "Trading signals",
    "upgrade": "Upgrade", "apply": "Open a live account", "details": "App details",
}
FORMS = {"open-demo-account": "Open a demo account", "apply-for-account": "Apply for a live account"}
PORTAL = "portal.example"   # the forgotten-password page (ForgottenPasswordActivity), reached through the TLS tunnel


def _page(title, body):
    return Response("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' "
                    "content='width=device-width, initial-scale=1'><title>%s</title></head><body><h1>%s</h1>%s"
                    "</body></html>" % (html.escape(title), html.escape(title), body), 200, "text/html; charset=utf-8")


def _table(rows):
    return "<table>%s</table>" % "".join("<tr><th align='left'>%s</th><td>%s</td></tr>" % (html.escape(str(k)), html.escape(str(v)))
                                         for k, v in rows)


def register(app):
    world = app.world

    def session_user(req):
        return world.session_user(req.param("session"), req.param("user"))

    def page(req):
        name = req.match.group(1).lower()
        if name not in TITLES:
            return Response("No such page", 404, "text/plain; charset=utf-8")
        title = TITLES[name]
        if name == "marketinfo":
            m = world.markets.get(req.param("market"))
            if m is None:
                return _page(title, "<p>Unknown market.</p>")
            return _page("%s: %s" % (title, m.name), _table([
                ("Bid", m.bid), ("Offer", m.offer), ("Day high", m.high), ("Day low", m.low),
                ("Currency", m.currency), ("Minimum size", m.min_size), ("Maximum size", m.max_size),
                ("Margin", "%.2f%%" % (m.margin_factor * 100)), ("Trading hours", "24 hours")]))
        if name in ("account", "withdraw", "funding"):
            user = session_user(req)
            if user is None:
                return _page(title, "<p>Your session has ended. Log in again.</p>")
            acc = user.account
            s = world.trading.summary(acc)
            rows = [("Account", acc.trading_code), ("Cash", "%.2f %s" % (s["Cash"], acc.currency)),
                    ("Net equity", "%.2f %s" % (s["NetEquity"], acc.currency)),
                    ("Available to trade", "%.2f %s" % (s["TradingResource"], acc.currency))]
            trades = "".join("<li>%s %s %s at %s</li>" % (html.escape(t["Direction"]), t["OriginalQuantity"],
                                                          html.escape(t["MarketName"]), t["Price"])
                             for t in reversed(acc.history[-20:]))
            return _page("%s (%s)" % (title, req.param("page") or name), _table(rows) + "<h2>Recent trades</h2><ul>%s</ul>" % trades)
        if name == "performance":
            acc = next((a for a in world.accounts.values() if str(a.id) == req.param("client")), None)
            if acc is None or acc.chasing is None or req.param("token") not in acc.chasing["tokens"]:
                return _page(title, "<p>This link is not valid.</p>")
            closed = [t for t in acc.history if t["RealisedPnl"] is not None]
            won = sum(1 for t in closed if t["RealisedPnl"] > 0)
            return _page(title, _table([
                ("Closed trades", len(closed)), ("Winning trades", won),
                ("Realised P&L", "%.2f %s" % (sum(t["RealisedPnl"] for t in closed), acc.currency)),
                ("Win rate", "%.0f%%" % (100.0 * won / len(closed)) if closed else "-")]))
        if name == "signals-explained":
            return _page(title, "<p>A signal appears when a market moves far in half an hour. It triggers if the move "
                                "goes on a quarter further, and ends at its stop, its target or after two hours.</p>")
        return _page(title, "<p>This page belongs to the demo server.</p>" + _table(
            (k, v[0]) for k, v in sorted(req.query_all.items()) if k not in ("session",)))

    def form_page(req):
        """The demo sign-up opens a demo account at once; the live application is kept for review."""
        name = req.match.group(1).lower()
        if req.method == "GET":
            fields = "".join("<p><label>%s<br><input name='%s' type='%s'></label></p>" % (label, key, typ) for label, key, typ in (
                ("Full name", "name", "text"), ("E-mail", "email", "email"),
                ("Password", "password", "password") if name == "open-demo-account" else ("Country", "country", "text")))
            return _page(FORMS[name], "<form method='post'>%s<p><button type='submit'>Send</button></p></form>" % fields)
        form = req.form()
        full_name, email = (form.get("name") or "").strip(), (form.get("email") or "").strip()
        if not full_name or "@" not in email:
            return _page(FORMS[name], "<p>Please give your name and e-mail address.</p>")
        if name == "apply-for-account":
            world.applications.append({"name": full_name, "email": email, "country": form.get("country")})
            return _page(FORMS[name], "<p>Thank you, %s. Your application has been received.</p>"
                                      "<script>if (window.Android && Android.af_complete_registration_live) "
                                      "Android.af_complete_registration_live();</script>" % html.escape(full_name))
        password = form.get("password") or ""
        if len(password) < 6:
            return _page(FORMS[name], "<p>The password needs at least 6 characters.</p>")
        user_name = "DEMO%d" % (max(world.accounts) + 2)
        user = world.create_user(user_name, password, False, email, full_name)
        session = world.open_session(user)
        login = json.dumps({"sessionId": session, "username": user.name, "pageKey": "dashboard"})
        return _page(FORMS[name], "<p>Your demo account is ready. Log in with the user name <b>%s</b> and your "
                                  "password.</p><p><button id='go' hidden onclick='AndroidNative.loginWithSession(%s)'>"
                                  "Start trading</button></p><script>if (window.Android && Android.af_complete_registration_demo) "
                                  "Android.af_complete_registration_demo(); if (window.AndroidNative) "
                                  "document.getElementById('go').hidden = false;</script>"
                                  % (user.name, html.escape(json.dumps(login), quote=True)))

    def forgotten_password(req):
        """Takes a user name; for a known user a reset link goes to the user's e-mail address (kept, and printed)."""
        title = "Forgotten password"
        form = ("<form method='post'><p><label>User name<br><input name='username' type='text'></label></p>"
                "<p><button type='submit'>Reset password</button></p></form>")
        if req.method == "GET":
            return _page(title, "<p>Give your user name and we send a link to reset your password to your e-mail "
                                "address.</p>" + form)
        name = (req.form().get("username") or "").strip()
        user = world.user(name)
        if user is None:
            return _page(title, "<p>No user with the name %s is known.</p>%s" % (html.escape(name or '""'), form))
        local, _, domain = user.email.partition("@")
        world.password_resets.append({"user": user.name, "email": user.email, "at": now_ms()})
        print("Password reset link for %s sent to %s" % (user.name, user.email), flush=True)
        return _page(title, "<p>A link to reset the password of %s has been sent to %s***@%s.</p>"
                            % (html.escape(user.name), html.escape(local[:1]), html.escape(domain)))

    def tradingview(req):
        return Response(TRADINGVIEW_PAGE, 200, "text/html; charset=utf-8")

    app.add_route("GET", r"/(?:pages|app)/([\w-]+)", page, auth=False)
    for method in ("GET", "POST"):
        app.add_route(method, r"/web/(%s)" % "|".join(FORMS), form_page, auth=False)
    app.add_route("GET", r"/tradingview(?:/[\w.-]*)?", tradingview, auth=False)
    for method in ("GET", "POST"):
        app.add_route(method, "/forgottenpassword/resetpassword.aspx", forgotten_password, auth=False, host=PORTAL)


# The chart page: draws the bars of the server's price history and the positions and orders the app pushes in.
TRADINGVIEW_PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>Chart</title><style>body{margin:0;font:12px sans-serif}canvas{width:100%;height:70vh}</style></head>
<body><div id="title"></div><canvas id="chart" width="600" height="300"></canvas><div id="positions"></div><div id="orders"></div>
<script>
var q = new URLSearchParams(location.search);
var params = {interval: q.get("interval") || "15", pricetype: q.get("pricetype") || "MID", charttype: q.get("charttype") || "1"};
window.savedChartSettings = window.savedChartSettings || null;
function barQuery() {
  var iv = String(params.interval).toUpperCase(), interval = "MINUTE", span = parseInt(iv, 10) || 1;
  if (/D$/.test(iv)) interval = "DAY"; else if (/W$/.test(iv)) interval = "WEEK"; else if (/M$/.test(iv)) interval = "MONTH";
  var pt = {"1": "BID", "2": "ASK"}[String(params.pricetype)] || "MID";  // the app's server price types: 0 mid, 1 bid, 2 ask
  return "/TradingAPI/market/" + encodeURIComponent(q.get("market")) + "/barhistory?interval=" + interval + "&span=" + span +
    "&pricebars=100&pricetype=" + pt + "&session=" + encodeURIComponent(q.get("session") || "") +
    "&UserName=" + encodeURIComponent(q.get("user") || "");
}
function draw(bars) {
  var c = document.getElementById("chart"), g = c.getContext("2d");
  g.clearRect(0, 0, c.width, c.height);
  if (!bars.length) return;
  var lo = Math.min.apply(null, bars.map(function (b) { return b.Low; })), hi = Math.max.apply(null, bars.map(function (b) { return b.High; }));
  g.beginPath();
  bars.forEach(function (b, i) {
    var x = i * c.width / bars.length, y = c.height - (b.Close - lo) / ((hi - lo) || 1) * c.height;
    if (i) g.lineTo(x, y); else g.moveTo(x, y);
  });
  g.stroke();
  document.getElementById("title").textContent = "Market " + q.get("market") + " (" + params.interval + "): " + bars[bars.length - 1].Close;
}
function load() {
  var r = new XMLHttpRequest();
  r.open("GET", barQuery());
  r.onload = function () {
    if (r.status === 200) { var d = JSON.parse(r.responseText); draw(d.PriceBars.concat(d.PartialPriceBar ? [d.PartialPriceBar] : [])); }
  };
  r.send();
}
function list(id, items, text) {
  document.getElementById(id).innerHTML = items.map(function (p) { return "<div>" + text(p) + "</div>"; }).join("");
}
function updateChartParameters(p) {
  for (var k in p) params[k] = p[k];
  load();
}
function updatePositions(ps) { list("positions", ps || [], function (p) { return p.direction + " " + p.quantity + " at " + p.price; }); }
function updateKnockoutPositions(ps) { list("positions", ps || [], function (p) { return p.direction + " " + p.quantity + " at " + p.price + " KO " + p.koLevel; }); }
function updateOrders(os) { list("orders", os || [], function (o) { return o.direction + " " + o.quantity + " at " + o.price; }); }
load();
setInterval(load, 5000);
if (window.AndroidNative && AndroidNative.chartLoaded) AndroidNative.chartLoaded(1);
</script></body></html>
"""
