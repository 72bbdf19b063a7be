# REST side of the replacement server: the trading API calls of ServiceMethodsImpl and the Retrofit interfaces, push registration, feedback, performance analytics and streaming.
import json
import math
import secrets

from web import Response, Stream, error
from streaming import Streaming
from trading import APPLICABILITY_IDS, CANCELLED, CLOSED, I_NO_ACCOUNT, I_OK, OPEN, REJECTED, TYPE_IDS, wcf
from world import CULTURE_ID, now_ms

T = "/TradingAPI/"
DMA = "/DMATradingAPI/"   # the DMA connection's trading API: the dma/* calls and the order calls of DMA markets


def _int(value, default=None):
    try:
        return int(float(value))
    except (TypeError, ValueError):
        return default


def _bool(value):
    return str(value).lower() == "true"


def kvps(base):
    """The key-value pairs of message/translationWithInterestingItems; the pages they name are served by pages.py."""
    page = base + "/pages/"
    tv = ("session={1}&user={2}&interval={3}&timezone={4}&market={5}&language={6}&theme={7}&closebutton={8}"
          "&hidename={9}&charttype={10}&pricetype={11}&fifo={12}")
    values = {
        "popular_markettag": "80",
        "contactus_customerservicesemail": "support@example.com",
        "contactus_customerservicesphone": "+44 20 7946 0000",
        "feedback_process_url": base + "/feedback/",
        "DefaultPriceToleranceValues": "0,5,10,20",
        "marketGrid_selectedView": "0",
        "marketSearch_filterCFDs": "CFDs", "marketSearch_filterSpreads": "Spreads",
        "marketSearch_showFilterOptions": "false",
        "CalcPnL_NonIFX": "false", "multipleAccounts": "false", "allowAOP": "false", "Allow_Hedge": "true",
        "Allow_Trailing_Stop": "false", "AccountSetting_IsMT4": "false", "Show_Margin": "true",
        "Show_Price_Alerts": "true", "Show_Account_Funding": "true", "Show_Personal_Details": "true",
        "Show_View_Statements": "true", "Email_Price_Alerts": "true", "show_order_alerts": "true",
        "ENABLE_GA_ANDROID": "false", "allowNewsPanel": "true", "TRInsider": "true",
        "EnableFXRateConversion": "true", "showESTcalculation": "true", "CostOfTrade_Commissions": "false",
        "CostOfTrade_SpreadCost": "true", "ExpandClosingOrders": "false", "PlatformPIIMessage": "false",
        "PlatformBanners": "true", "NfaTargetClose": "false", "ForexJP": "false", "ShowKOtext": "false",
        "KOMarginSimulation": "FALSE", "EnableSignalsComponent": "true", "ShowChartDisplaySettings": "true",
        "NewsRegion": "UK", "NewsRefreshPeriod": "5", "Mini_Chart_Type": "1", "marketInfo_Cache": "60",
        "FXConversionRateRefreshTime": "30",
        "DemoAccountExpiryDays": "7", "DemoAccountExpiryTitle": "Your demo account is ending",
        "DemoAccountExpiryMessage": "Your demo account ends in {0} days. Open a live account to keep trading.",
        "DemoAccountExpiryButtonText": "Open live account", "DemoAccountExpiryButtonLater": "Later",
        "DemoAccountExpiryApply": page + "apply",
        "androidPhone_HelpURL": page + "help",
        "MarketInfoLITE_url": page + "marketinfo?market={1}&session={2}&account={3}&culture={4}&user={5}&theme={6}",
        "Mobile_AnalysisLink": page + "analysis",
        "HTML_Account_Page": page + "account?account={1}&session={2}&culture={3}&theme={4}&user={5}&x={6}&page={7}",
        "Mobile_Chat_URL": page + "chat?user={0}&email={1}",
        "mobile_Account2FA": page + "account2fa?session={0}&user={1}",
        "Mobile_MyAccount_PII": page + "personal-details?session={0}&user={1}",
        "Mobile_Contact_Preferences": page + "contact-preferences?session={0}&user={1}&account={2}",
        "ExplanatorySignal": page + "signals-explained",
        "mobile_withdrawfundsbutton": json.dumps({"link": page + "withdraw?session={0}&account={1}&user={2}", "available": True}),
        "mobile_accountfundingbutton": json.dumps({"link": page + "funding?session={0}&account={1}&user={2}", "available": True}),
        "Recognia_1": "[title:Technical insight],[link:%srecognia?view=insight&user={0}&date={1}&lang={2}&mode={3}]" % page,
        "Recognia_2": "[title:Featured ideas],[link:%srecognia?view=ideas&user={0}&date={1}&lang={2}&mode={3}]" % page,
        "Recognia_3": "[title:Analyst views],[link:%srecognia?view=analysts&user={0}&date={1}&lang={2}&mode={3}]" % page,
        "EconomicCalendar_Link": json.dumps({"data": {"title": "Economic calendar", "link": page + "economic-calendar"}}),
        "PerformanceAnalytics": json.dumps({
            "Tc_Text": "Performance analytics looks at the trades of your account. Continue to turn it on.",
            "Web_Url": page + "performance?client={1}&token={2}&tz={3}&culture={4}&styling={5}&currency={6}",
            "Api_Url": base + "/PerformanceAnalytics/Clients/{1}"}),
        "Signal_TCs_Text": json.dumps({"title": "Trading signals", "subheading": "Terms of use",
                                       "text": "Signals come from a study of recent prices. They are not advice."}),
        "mobileHostName": base + "/tradingview/",
        "mobileURLSimple": "?mode=simple&" + tv,
        "mobileURLExtended": "?mode=extended&" + tv,
        "studyId_1": "<span>{0}</span> moved <span>{16}</span> ({15}%) in the {1} minutes since {2}, over {3} one-minute bars.",
        "tradeType_1": "Buy if the price rises <span>{7}</span> further, to <span>{6}</span>.",
        "tradeType_2": "Sell if the price falls <span>{7}</span> further, to <span>{6}</span>.",
    }
    return values


def kvp_value(key, values):
    if key in values:
        return values[key]
    if key.startswith("newsFilterQuery_"):
        category = key[len("newsFilterQuery_"):].split("_")[0]
        return '<MetaDataConstraint class="Topics"><Value>%s</Value></MetaDataConstraint>' % category
    return None


class Api:
    def __init__(self, app):
        self.world = app.world
        self.trading = self.world.trading
        self.markets = self.world.markets
        self.streaming = Streaming(self.world)

    # --- session -------------------------------------------------------------------------------

    def _logon_ok(self, user):
        return {"Session": self.world.open_session(user), "PasswordChangeRequired": user.password_change_required,
                "Is2FAEnabled": False, "TwoFAToken": None, "Additional2FAMethods": [], "UserType": user.user_type}

    def logon(self, req):
        body = req.json()
        user = self.world.user(body.get("UserName"))
        if user is None or body.get("Password") != user.password:
            return error(401, 4010, "The user name or password is not valid")
        if user.twofa:
            token = secrets.token_hex(12)
            self.world.twofa[token] = {"user": user, "code": None}
            return {"Session": None, "PasswordChangeRequired": False, "Is2FAEnabled": True, "TwoFAToken": token,
                    "Additional2FAMethods": [{"ContactId": 1, "ContactCategoryId": 1,
                                              "Value": user.email[0] + "***" + user.email[user.email.index("@"):]}],
                    "UserType": 1}
        return self._logon_ok(user)

    def send_2fa_code(self, req):
        pending = self.world.twofa.get(req.match.group(1))
        if pending is None:
            return error(404, 4041, "The verification token is not valid")
        pending["code"] = "%06d" % secrets.randbelow(1_000_000)
        print("2FA code for %s: %s" % (pending["user"].name, pending["code"]), flush=True)
        return {"ScheduledUTC": wcf(now_ms())}

    def verify_2fa(self, req):
        body = req.json()
        pending = self.world.twofa.get(body.get("Token") or "")
        if pending is None or pending["code"] is None or body.get("Code") != pending["code"]:
            return error(401, 4002, "The verification code is not valid")
        del self.world.twofa[body.get("Token")]
        return self._logon_ok(pending["user"])

    def delete_session(self, req):
        body = req.json()
        token = body.get("session") or req.token
        if self.world.session_user(token, body.get("userName") or req.user.name) is None:
            return error(401, 4011, "Session is not valid")
        return {"LoggedOut": self.world.close_session(token)}

    def change_password(self, req):
        body = req.json()
        user = req.user
        if str(body.get("UserName") or "").lower() != user.name.lower() or body.get("Password") != user.password:
            return error(401, 4010, "The user name or password is not valid")
        new = body.get("NewPassword") or ""
        if len(new) < 6 or new == user.password:
            return error(400, 5001, "The new password must have at least 6 characters and differ from the old one")
        user.password = new
        user.password_change_required = False
        return {"IsPasswordChanged": True}

    def account(self, req):
        return self._account_info(req.user)

    def _account_info(self, user):
        acc = user.account
        return {
            "AccountHolders": [{"LegalPartyId": acc.legal_party_id, "Name": acc.full_name}], "AccountOperatorId": 3347,
            "ClientAccountCurrency": acc.currency, "ClientAccountId": acc.id, "ClientTypeId": 1, "CultureId": CULTURE_ID,
            "DaysUntilExpiryForDemo": max(0, math.ceil((acc.demo_ends - now_ms()) / 86_400_000)) if acc.demo_ends else 0,
            "HasMultipleEmailAddresses": False, "Is2FAEnabledAO": user.twofa,
            "IsDMAClient": user.dma, "IsFifo": False, "IsNfaEnabledClient": False,
            "LegalPartyUniqueReference": acc.legal_party_id,
            "LinkedClientAccounts": [self._account_info(u) for u in user.linked], "LogonUserName": user.name,
            "PersonalEmailAddress": acc.email,
            "Regulatory": {"IsMiFIDRegulator": True, "IsPiisProvided": user.piis_provided,
                           "ClientAccountCreationDate": wcf(acc.created)},
            "TradingAccounts": [{"TradingAccountId": t.trading_id, "TradingAccountCode": t.trading_code,
                                 "TradingAccountStatus": "Open", "TradingAccountType": "CFD"} for t in acc.trading_accounts]}

    def margin(self, req):
        return self.trading.client_summary(req.user.account)

    def version(self, req):
        """The app compares the last part of its versionName (28 of 2.21.28) with the last part of these, as numbers."""
        return {"MinimumRequiredVersion": self.world.min_version.split(".")[-1],
                "LatestVersion": self.world.latest_version.split(".")[-1], "UpgradeUrl": req.base_url + "/pages/upgrade"}

    # --- messages, translations, banners, statistics -------------------------------------------

    def translations(self, req):
        body = req.json()
        values = dict(kvps(req.base_url), **req.user.kvps)
        pairs = []
        for key in body.get("InterestedTranslationKeys") or []:
            value = kvp_value(key, values)
            if value is not None:
                pairs.append({"Key": key, "Value": value})
        return {"TranslationKeyValuePairs": pairs}

    def messages(self, req):
        return {"ClientCommunicationMessages": req.user.account.messages}

    def message_response(self, req):
        body = req.json()
        mid = _int(body.get("ClientCommunicationId"))
        acc = req.user.account
        found = [m for m in acc.messages if m["Id"] == mid]
        if found and (body.get("Accepted") or body.get("OtherResponse")):
            acc.messages.remove(found[0])
        return {"Success": bool(found), "ClientCommunicationId": mid or 0}

    def banners(self, req):
        return {"Banners": [{"Id": 1, "Text": "Trading signals", "Order": 1,
                             "MobileLink": req.base_url + "/pages/banner?session={0}&user={1}"}]}

    def performance_stats(self, req):
        body = req.json()
        kpis = body.get("profileEntry") or body.get("kpis") or []
        self.world.performance_kpis += len(kpis)
        return {"Received": len(kpis)}

    # --- markets -------------------------------------------------------------------------------

    def market_information(self, req):
        ids = req.json().get("MarketIds") or []
        return {"MarketInformation": [self.markets.get(i).info() for i in ids if self.markets.get(i)]}

    def conversion(self, req):
        return {"ConversionRateFxMarkets": self.markets.conversion_markets()}

    def tags(self, req):
        return {"Tags": self.markets.tag_tree()}

    def search(self, req):
        tag = _int(req.param("TagId"))
        found = self.markets.search(req.param("Query", ""), tag, _int(req.param("MaxResults"), 100),
                                    req.param("CfdProductType", "true") != "false",
                                    _bool(req.param("SpreadProductType", "false")), req.user.dma)
        return {"Markets": [m.info() for m in found]}

    def bars(self, req):
        m = self.markets.get(req.match.group(1))
        if m is None:
            return error(404, 4004, "No such market")
        return self.markets.bars(m, req.param("interval"), req.param("span"), req.param("pricebars"),
                                 req.param("pricetype"))

    def knockout_min_distance(self, req):
        m = self.markets.get(req.match.group(1))
        if m is None or m.knockout is None:
            return error(404, 4004, "No such knock-out market")
        return {"KnockoutMinDistance": m.knockout["KnockoutMinDistance"],
                "KnockoutMinDistanceUnits": m.knockout["KnockoutMinDistanceUnits"]}

    # --- orders --------------------------------------------------------------------------------

    def _trading(self, req, trading_account_id):
        """The trading account of the user's client account with this id (the first when none is named; None when
        the id is not one of its own)."""
        accounts = req.user.account.trading_accounts
        if trading_account_id in (None, ""):
            return accounts[0]
        return next((a for a in accounts if str(a.trading_id) == str(trading_account_id)), None)

    def _holder(self, req, order_id):
        """The id of the user's trading account that holds the order, or None."""
        oid = _int(order_id)
        return next((a.trading_id for a in req.user.account.trading_accounts if oid in a.orders), None)

    def active_orders(self, req):
        """The active orders of the trading account named, or of every trading account of the client account."""
        tid = req.param("TradingAccountId") or req.json().get("TradingAccountId")
        accounts = [self._trading(req, tid)] if tid else req.user.account.trading_accounts
        return {"ActiveOrders": [o for acc in accounts if acc is not None for o in self.trading.active_orders(acc)]}

    def _trade_call(self, req, method):
        body = req.json()
        acc = self._trading(req, body.get("TradingAccountId") or self._holder(req, body.get("OrderId")))
        if acc is None:
            return self.trading.reject(None, I_NO_ACCOUNT)
        return method(acc, body, now_ms())

    def new_trade(self, req):
        return self._trade_call(req, self.trading.new_trade)

    def update_trade(self, req):
        return self._trade_call(req, self.trading.update_trade)

    def new_stop_limit(self, req):
        return self._trade_call(req, self.trading.new_stop_limit)

    def update_stop_limit(self, req):
        return self._trade_call(req, self.trading.update_stop_limit)

    def simulate(self, req):
        body = req.json()
        return self.trading.simulate(self._trading(req, body.get("TradingAccountId")) or req.user.account, body)

    def cancel(self, req):
        return self._trade_call(req, lambda acc, body, now: self.trading.cancel(acc, body.get("OrderId"), now))

    def trade_history(self, req):
        acc = self._trading(req, req.param("TradingAccountId"))
        if acc is None:
            return {"TradeHistory": []}
        limit = _int(req.param("MaxResults"), 100)
        return {"TradeHistory": list(reversed(acc.history))[:limit]}

    def order_history(self, req):
        acc = self._trading(req, req.param("TradingAccountId"))
        if acc is None:
            return {"StopLimitOrderHistory": []}
        limit = _int(req.param("MaxResults"), 100)
        done = [o for o in sorted(acc.orders.values(), key=lambda o: -o.changed)
                if o.order_type != "trade" and (o.status in (CANCELLED, REJECTED) or o.executed is not None)]
        return {"StopLimitOrderHistory": [{
            "OrderId": o.id, "MarketId": o.market.id, "MarketName": o.market.name, "Direction": o.direction,
            "OriginalQuantity": o.original_quantity, "Price": o.price or 0.0, "TriggerPrice": o.trigger,
            "TradingAccountId": acc.trading_id, "TypeId": TYPE_IDS[o.order_type],
            "StatusId": o.status if o.status in (CANCELLED, REJECTED) else (OPEN if o.status == OPEN else CLOSED),
            "OrderApplicabilityId": APPLICABILITY_IDS.get(o.applicability, 2), "CreatedDateTimeUtc": wcf(o.created),
            "ExecutedDateTimeUtc": wcf(o.executed), "LastChangedDateTimeUtc": wcf(o.changed), "KnockOutLevel": o.knockout}
            for o in done[:limit]]}

    # --- DMA -----------------------------------------------------------------------------------

    def _dma_account(self, req, trading_account_id):
        return self._trading(req, trading_account_id) if req.user.dma else None

    def dma_active_orders(self, req):
        acc = self._dma_account(req, req.param("TradingAccountId"))
        if acc is None:
            return {"ExecutionReports": [], "Success": False, "StatusReasonId": I_NO_ACCOUNT,
                    "StatusReasonDescription": "No DMA trading account %s" % req.param("TradingAccountId")}
        return {"ExecutionReports": self.trading.dma_active(acc), "Success": True, "StatusReasonId": I_OK,
                "StatusReasonDescription": None}

    def dma_new_order(self, req):
        body = req.json()
        acc = self._dma_account(req, (body.get("Order") or {}).get("TradingAccountId"))
        if acc is None:
            return {"ExecutionReport": None, "Success": False, "StatusReasonId": I_NO_ACCOUNT,
                    "StatusReasonDescription": "No DMA trading account"}
        return self.trading.dma_new_order(acc, body, now_ms())

    def dma_cancel(self, req):
        body = req.json()
        acc = self._dma_account(req, body.get("tradingAccountId"))
        if acc is None:
            return {"CancelSuccess": False, "CancelRejectReasonText": "No DMA trading account",
                    "CancelledExecutionReport": None}
        return self.trading.dma_cancel(acc, body.get("clientOrderId"), now_ms())

    # --- price alerts --------------------------------------------------------------------------

    def alerts(self, req):
        acc = req.user.account
        return {"PriceAlerts": [self.trading.alert_dto(a) for a in sorted(acc.alerts.values(), key=lambda a: a["AlertId"])]}

    def save_alert(self, req):
        alert_id = self.trading.save_alert(req.user.account, req.json(), now_ms())
        if alert_id is None:
            return error(400, 4000, "The alert is not valid")
        return alert_id

    def delete_alert(self, req):
        return self.trading.delete_alert(req.user.account, req.match.group(1), now_ms())

    # --- watchlists and preferences ------------------------------------------------------------

    def watchlists(self, req):
        acc = req.user.account
        with_info = req.method == "POST" and req.json().get("IncludeMarketInformation") is True
        lists = []
        for wl in sorted(acc.watchlists, key=lambda w: w["DisplayOrder"]):
            items = []
            for it in wl["Items"]:
                item = dict(it)
                if with_info:
                    item["MarketInformation"] = self.markets.get(it["MarketId"]).info()
                items.append(item)
            lists.append(dict(wl, Items=items))
        return {"ClientAccountId": acc.id, "ClientAccountWatchlists": lists}

    def save_watchlist(self, req):
        acc = req.user.account
        wl = req.json().get("Watchlist")
        if not wl or not wl.get("WatchlistDescription"):
            return error(400, 4000, "A watchlist needs a description")
        items = wl.get("Items") or []
        if any(self.markets.get(it.get("MarketId")) is None for it in items):
            return error(400, 4000, "Unknown market in the watchlist")
        wid = str(wl.get("WatchlistId") or "0")
        existing = [w for w in acc.watchlists if w["WatchlistId"] == wid]
        if wid == "0" or not existing:
            if wid != "0":
                return error(404, 4004, "No such watchlist")
            wid = str(self.world.next_id())
            target = {"WatchlistId": wid}
            acc.watchlists.append(target)
        else:
            target = existing[0]
        target.update({"WatchlistDescription": wl.get("WatchlistDescription"),
                       "DisplayOrder": _int(wl.get("DisplayOrder"), len(acc.watchlists) - 1),
                       "Items": [{"WatchlistId": wid, "MarketId": _int(it.get("MarketId")),
                                  "DisplayOrder": _int(it.get("DisplayOrder"), i)} for i, it in enumerate(items)]})
        return {}

    def delete_watchlist(self, req):
        acc = req.user.account
        wid = str(req.json().get("WatchlistId") or "")
        found = [w for w in acc.watchlists if w["WatchlistId"] == wid]
        if not found:
            return error(404, 4004, "No such watchlist")
        acc.watchlists.remove(found[0])
        return {"WatchlistId": int(wid)}

    def prefs_get(self, req):
        prefs = req.user.account.prefs
        keys = req.json().get("Key") or []
        return {"ClientPreferences": [{"Key": k, "Value": prefs[k]} for k in keys if k in prefs]}

    def prefs_save(self, req):
        pref = req.json().get("ClientPreference") or {}
        if not pref.get("Key"):
            return error(400, 4000, "A preference needs a key")
        req.user.account.prefs[pref.get("Key")] = pref.get("Value")
        return {"Successful": True}

    def prefs_delete(self, req):
        return {"Successful": req.user.account.prefs.pop(req.json().get("Key") or "", None) is not None}

    # --- signals -------------------------------------------------------------------------------

    def signals(self, req):
        before = _int(req.param("from"))
        return {"Signals": self.world.signals.listing(req.user.account, before, _int(req.param("maxResults"), 20))}

    def signals_by_ids(self, req):
        ids = []
        for value in req.query_all.get("ids", []):
            ids += [_int(v) for v in value.split(",") if _int(v) is not None]
        return {"Signals": self.world.signals.by_ids(req.user.account, ids)}

    def signal_favourites(self, req):
        return self.world.signals.favourites(req.user.account)

    def signal_favourites_add(self, req):
        pairs = [(_int(f.get("MarketId")), _int(f.get("SignalId"))) for f in req.json().get("FavouriteSignals") or []]
        self.world.signals.add_favourites(req.user.account, pairs)
        return self.world.signals.favourites(req.user.account)

    def signal_favourites_remove(self, req):
        acc = req.user.account
        removed = [acc.favourites.pop(_int(v), None) for v in (req.param("ids") or "").split(",")]
        return {"Removed": sum(1 for r in removed if r is not None)}

    def signal_performance(self, req):
        return {"SignalPerformance": self.world.signals.performance(_int(req.param("signalId")))}

    # --- performance analytics ("chasing returns") ---------------------------------------------

    def _own_client(self, req):
        return _int(req.match.group(1)) == req.user.account.id

    def chasing_client(self, req):
        acc = req.user.account
        if not self._own_client(req) or acc.chasing is None:
            return error(404, 4004, "Not registered")
        return {"clientAccountId": acc.id, "active": True, "activationDate": wcf(acc.chasing["activated"])}

    def chasing_session(self, req):
        acc = req.user.account
        if not self._own_client(req) or req.headers.get("platformSessionToken") != req.token:
            return error(403, 4030, "The platform session does not belong to this client")
        if acc.chasing is None:
            acc.chasing = {"activated": now_ms(), "tokens": set()}
        token = secrets.token_hex(16)
        acc.chasing["tokens"].add(token)
        return {"token": token}

    # --- push registration and feedback --------------------------------------------------------

    def push_register(self, req):
        body = req.json()
        user = self.world.session_user(body.get("SessionKey"), body.get("UserName"))
        if user is None or not body.get("RegistrationKey"):
            return {"Success": False}
        self.world.push[body.get("RegistrationKey")] = {"user": user.name, "locale": body.get("LocaleId"),
                                                        "brand": body.get("BrandKey"), "at": now_ms()}
        return {"Success": True}

    def push_unregister(self, req):
        return {"Success": self.world.push.pop(req.json().get("RegistrationKey") or "", None) is not None}

    def feedback(self, req):
        form = req.form()
        if not form.get("FeedbackIFE.Comments"):
            return Response("No comments were sent", 400, "text/plain; charset=utf-8")
        self.world.feedback.append(dict(form, user=req.param("UserName"), at=now_ms()))
        print("Feedback from %s (%s): %s" % (req.param("UserName"), form.get("FeedbackIFE.FeedbackType"),
                                             form["FeedbackIFE.Comments"]), flush=True)
        return Response("<html><body><p>Thank you for your feedback.</p></body></html>", 200, "text/html; charset=utf-8")

    # --- streaming -----------------------------------------------------------------------------

    def stream_create(self, req):
        with self.world.lock:
            s, failure = self.streaming.create(req.form())
        if s is None:
            return Stream(lambda write: write(failure))
        return Stream(lambda write: self.streaming.serve(s, write))

    def stream_control(self, req):
        return Response(self.streaming.control(req.form()), 200, "text/plain; charset=utf-8")


def register(app):
    api = Api(app)
    add = app.add_route
    # session (before the session exists)
    add("POST", T + "session", api.logon, auth=False)
    add("POST", T + "session/2FA/VerifyAuthCode", api.verify_2fa, auth=False)
    add("POST", T + "session/2FA/Token/([^/]+)/Code", api.send_2fa_code, auth=False)
    add("GET", T + "clientapplication/versioninformation", api.version, auth=False)
    add("POST", T + "session/deleteSession", api.delete_session)
    add("POST", T + "session/changePassword", api.change_password)
    add("GET", T + "useraccount/ClientAndTradingAccount", api.account)
    add("GET", T + "margin/ClientAccountMargin", api.margin)
    add("POST", T + "message/translationWithInterestingItems", api.translations)
    add("GET", T + "message/ClientCommunicationMessages", api.messages)
    add("POST", T + "message/ClientCommunicationMessageResponse", api.message_response)
    add("GET", T + "message/banners", api.banners)
    add("POST", T + "statistics/performance", api.performance_stats)
    # markets
    add("POST", T + "market/information", api.market_information)
    add("GET", T + "market/conversionratefxmarkets", api.conversion)
    add("GET", T + "market/taglookup", api.tags)
    add("GET", T + "market/searchwithouttags", api.search)
    add("GET", T + r"market/(\d+)/barhistory", api.bars)
    add("GET", T + r"market/(\d+)/knockout/mindistance", api.knockout_min_distance)
    # orders
    add("POST", T + "order/activeorders", api.active_orders)
    add("POST", T + "order/newtradeorder", api.new_trade)
    add("POST", T + "order/simulate/newtradeorder", api.simulate)
    add("POST", T + "order/updatetradeorder", api.update_trade)
    add("POST", T + "order/newstoplimitorder", api.new_stop_limit)
    add("POST", T + "order/updatestoplimitorder", api.update_stop_limit)
    add("POST", T + "order/cancel", api.cancel)
    add("GET", T + "order/tradehistory", api.trade_history)
    add("GET", T + "order/stoplimitorderhistory", api.order_history)
    # DMA
    add("GET", DMA + "dma/getactiveorders", api.dma_active_orders)
    add("POST", DMA + "dma/neworder", api.dma_new_order)
    add("POST", DMA + "dma/cancelOrder", api.dma_cancel)
    for path, handler in (("newtradeorder", api.new_trade), ("simulate/newtradeorder", api.simulate),
                          ("updatetradeorder", api.update_trade), ("newstoplimitorder", api.new_stop_limit),
                          ("updatestoplimitorder", api.update_stop_limit), ("cancel", api.cancel)):
        add("POST", DMA + "order/" + path, handler)
    # alerts, watchlists, preferences
    add("GET", T + "pricealert", api.alerts)
    add("POST", T + "pricealert", api.save_alert)
    add("POST", T + r"pricealert/delete/(\d+)", api.delete_alert)
    add("GET", T + "watchlists", api.watchlists)
    add("POST", T + "watchlists", api.watchlists)
    add("POST", T + "watchlist/Save", api.save_watchlist)
    add("POST", T + "watchlist/delete", api.delete_watchlist)
    add("POST", T + "clientpreference/getlist", api.prefs_get)
    add("POST", T + "clientpreference/save", api.prefs_save)
    add("POST", T + "clientpreference/delete", api.prefs_delete)
    # signals
    add("GET", T + "pm/signals", api.signals)
    add("GET", T + "pm/signalByIds", api.signals_by_ids)
    add("GET", T + "pm/signals/favourites", api.signal_favourites)
    add("POST", T + "pm/signals/favourites/add", api.signal_favourites_add)
    add("POST", T + "pm/signals/favourites/remove", api.signal_favourites_remove)
    add("GET", T + "pm/signals/performance", api.signal_performance)
    # performance analytics, push, feedback
    add("GET", r"/PerformanceAnalytics/clients/(\d+)", api.chasing_client)
    add("POST", r"/PerformanceAnalytics/Clients/(\d+)/Sessions", api.chasing_session)
    add("POST", "/push/Recipient/Register", api.push_register, auth=False)
    add("POST", "/push/Recipient/UnRegister", api.push_unregister, auth=False)
    add("POST", "/feedback", api.feedback, auth=False)
    # streaming
    add("POST", "/streaming/create_session", api.stream_create, auth=False, locked=False)
    add("POST", "/streaming/control", api.stream_control, auth=False)
