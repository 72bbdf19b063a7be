# Streaming side of the replacement server: the Lightstreamer line protocol (create_session, control, U/EOS/PROBE/END).
import queue
import secrets
from urllib.parse import quote

FIELDS = {
    "PRICES": "MarketId TickDate Bid Offer Price High Low Change Direction Delta ImpliedVolatility AuditId StatusSummary",
    "CLIENTACCOUNTMARGIN": "Cash Margin MarginIndicator NetEquity OpenTradeEquity TradeableFunds PendingFunds "
                           "TradingResource TotalMarginRequirement CurrencyId CurrencyISO",
    "TRADINGACCOUNTMARGIN": "Cash Margin MarginIndicator NetEquity OpenTradeEquity TradeableFunds TradingResource "
                            "TotalMarginRequirement CurrencyId TradingAccountId",
    "TRADEMARGIN": "ClientAccountId DirectionId MarginRequirementConverted MarginRequirementConvertedCurrencyId "
                   "MarginRequirementConvertedCurrencyISOCode MarketId MarketTypeId Multiplier OrderId OTEConverted "
                   "OTEConvertedCurrencyId OTEConvertedCurrencyISOCode PriceCalculatedAt PriceTakenAt Quantity",
    "ORDERS": "OrderId ClientAccountId TradingAccountId Currency CurrencyId Direction AutoRollover ExecutionPrice "
              "LastChangedTime MarketId OpenPrice OriginalLastChangedDateTime OriginalQuantity PositionMethodId Price "
              "Quantity Type Status ReasonId",
    "PRICEALERTS": "AlertId MarketId Criterion Direction FillRate EmailAddress Expiry ExpiryDate CreateDate Comment "
                   "NotificationMethod MarketName ClientAccountId TriggeredPrice TriggeredDate AlertState",
    "QUOTES": "QuoteId OrderId MarketId BidPrice BidAdjust OfferPrice OfferAdjust Quantity CurrencyId StatusId TypeId "
              "RequestDateTimeUTC ApprovalDateTimeUTC BreathTimeSecs IsOversize ReasonId TradingAccountId",
    "PMASIGNALS": "SignalId NewState PreviousState Reason Triggered",
    "GTXORDERS": "TradingAccountId ClientOrderId OrderId OrderStatus ExecType OrderRejectReason MarketId Symbol BuySell "
                 "OrderType OrderQty Price StopPrice TimeInForce ExpireDateTime ExpireTimeMs LastQty LastPrice "
                 "AveragePrice CumulativeQty LeavesQty Text TransactionDateTime",
}
FIELDS = {k: v.split() for k, v in FIELDS.items()}
ADAPTER_SETS = {"STREAMINGALL": set(FIELDS) - {"GTXORDERS"}, "FIXDMA": {"GTXORDERS"}}   # FIXDMA: DMA clients only
PUBLIC = {"PRICES", "PMASIGNALS"}


def encode(value):
    if value is None:
        return "#"
    if isinstance(value, bool):
        return "true" if value else "false"
    return quote(str(value), safe="")


class Table:
    def __init__(self, key, adapter, mode, items, schema):
        self.key, self.adapter, self.mode, self.items, self.schema = key, adapter, mode, items, schema


class LsSession:
    def __init__(self, token, user, adapter_set, keepalive_ms):
        self.id = secrets.token_hex(8)
        self.token = token
        self.user = user
        self.adapter_set = adapter_set
        self.keepalive_ms = keepalive_ms
        self.lines = queue.Queue()
        self.tables = {}
        self.closed = False


class Streaming:
    def __init__(self, world):
        self.world = world
        self.sessions = {}
        self.open_streams = 0
        world.listeners.append(self)

    # --- requests (under the world lock) -------------------------------------------------------

    def create(self, form):
        """Returns (session, None) or (None, "ERROR code message")."""
        user = self.world.session_user(form.get("password"), form.get("user"))
        if user is None:
            return None, "ERROR 1 Invalid user name or session"
        adapter_set = form.get("adapter") or ""
        if adapter_set not in ADAPTER_SETS or (adapter_set == "FIXDMA" and not user.dma):
            return None, "ERROR 2 Unknown adapter set %s" % adapter_set
        try:
            keepalive = int(form.get("keepalive") or 30000)
        except ValueError:
            keepalive = 30000
        s = LsSession(form.get("password"), user, adapter_set, keepalive)
        self.sessions[s.id] = s
        return s, None

    def control(self, form):
        s = self.sessions.get(form.get("session") or "")
        if s is None or s.closed:
            return "ERROR 20 Unknown session"
        op = form.get("op")
        if op == "destroy":
            self._end(s, None)
            return "OK"
        if op == "delete":
            for key in (form.get("table") or "").split():
                s.tables.pop(key, None)
            return "OK"
        if op != "add":
            return "ERROR 22 Unknown operation"
        adapter = form.get("adapter") or ""
        if adapter not in ADAPTER_SETS[s.adapter_set]:
            return "ERROR 17 Unknown data adapter %s" % adapter
        items = (form.get("items") or "").split()
        schema = (form.get("schema") or "").split()
        mode = form.get("mode") or "MERGE"
        key = form.get("table") or ""
        if not key or not items or not schema:
            return "ERROR 23 Table, items and schema are required"
        unknown = [f for f in schema if f not in FIELDS[adapter]]
        if unknown:
            return "ERROR 24 Unknown fields %s" % " ".join(unknown)
        for item in items:
            if not self._item_known(adapter, item):
                return "ERROR 21 Unknown item %s" % item
        t = Table(key, adapter, mode, items, schema)
        s.tables[key] = t
        if form.get("snapshot") == "true" and mode == "MERGE":
            for pos, item in enumerate(items, 1):
                state = self._snapshot(s, adapter, item)
                if state is not None:
                    s.lines.put(self._line(t, pos, state))
                s.lines.put("EOS %s %d" % (key, pos))
        elif adapter == "TRADINGACCOUNTMARGIN":  # raw: the current margins of each trading account come first
            for acc in s.user.account.trading_accounts:
                s.lines.put(self._line(t, 1, self.world.trading.margin_items(acc)[1]))
        return "OK"

    def _item_known(self, adapter, item):
        if adapter == "PRICES":
            return item.startswith("PRICE.") and self.world.markets.get(item[6:]) is not None
        return item == adapter

    def _snapshot(self, s, adapter, item):
        if adapter == "PRICES":
            return self.world.markets.price(self.world.markets.get(item[6:]))
        if adapter in ("CLIENTACCOUNTMARGIN", "TRADINGACCOUNTMARGIN"):
            client_item, item = self.world.trading.margin_items(s.user.account)
            return client_item if adapter == "CLIENTACCOUNTMARGIN" else item
        return None

    @staticmethod
    def _line(t, pos, fields):
        return "U %s %d %s" % (t.key, pos, "|".join(encode(fields.get(f)) for f in t.schema))

    # --- events (under the world lock) ---------------------------------------------------------

    def publish(self, adapter, item, fields, account):
        for s in list(self.sessions.values()):
            if s.closed or (adapter not in PUBLIC and s.user.account is not account.client):
                continue
            for t in list(s.tables.values()):
                if t.adapter == adapter and item in t.items:
                    s.lines.put(self._line(t, t.items.index(item) + 1, fields))

    def stop(self):
        """The server stops: every open stream ends."""
        for s in list(self.sessions.values()):
            self._end(s, 0)

    def _end(self, s, cause):
        if not s.closed:
            s.closed = True
            if cause is not None:
                s.lines.put("END %d" % cause)
            s.lines.put(None)
        self.sessions.pop(s.id, None)

    # --- the open stream (on the request's own thread, without the lock) -----------------------

    def serve(self, s, write):
        """Writes the session's lines until it ends (logoff, destroy, server stop) or the client goes."""
        probe = max(min(s.keepalive_ms, 5000), 1000) / 1000
        with self.world.lock:
            self.open_streams += 1
        try:
            write("OK %s" % s.id)
            while True:
                try:
                    line = s.lines.get(timeout=probe)
                except queue.Empty:
                    line = "PROBE"
                if line is None:
                    break
                write(line)
        except OSError:
            pass
        finally:
            with self.world.lock:
                s.closed = True
                self.sessions.pop(s.id, None)
                self.open_streams -= 1
