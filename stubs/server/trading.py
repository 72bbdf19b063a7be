# Trading of the replacement server: accounts, positions, stop/limit and OCO orders, margin, P&L, quotes and price alerts.
import calendar
import time
from itertools import zip_longest

from markets import CURRENCY_IDS

EPS = 1e-9

# Order status ids (StatusId) and the names the ORDERS stream carries.
PENDING, ACCEPTED, OPEN, CANCELLED, REJECTED, CLOSED = 1, 2, 3, 4, 5, 9
STATUS_NAMES = {PENDING: "Pending", ACCEPTED: "Accepted", OPEN: "Open", CANCELLED: "Cancelled",
                REJECTED: "Rejected", CLOSED: "Closed"}
TYPE_IDS = {"trade": 1, "stop": 2, "limit": 3}
APPLICABILITY_IDS = {"GTD": 1, "GTC": 2, "GFD": 3}

# Status reasons, as the app's lookups (assets/69_*StatusReason.json) name them.
# Instruction (the response's StatusReason); on 75 the app shows the orders' reasons; on 96 it waits for a quote.
I_OK, I_PRICE_MOVED, I_NO_ACCOUNT, I_MARKET, I_REJECTED, I_ORDERS_REJECTED, I_QUOTE_WAIT = 1, 3, 4, 5, 7, 75, 96
# Order (Orders[].StatusReason and the ORDERS stream's ReasonId).
O_OK, O_PRICE_MOVED, O_FUNDS, O_BELOW_MIN, O_ABOVE_MAX, O_LEVEL, O_CANCELLED, O_EXPIRED, O_REJECTED = 1, 2, 3, 6, 7, 8, 9, 10, 11
# Quote status ids (QuoteModeHelper: 1 pending, 2 accepted) and quote reasons.
Q_PENDING, Q_ACCEPTED, Q_REJECTED = 1, 2, 3
QR_REQUESTED, QR_ACCEPTED, QR_EXPIRED = 1, 2, 4
QUOTE_BREATH_SECS = 10

# DMA orders in FIX terms: Side 1 buy, 2 sell; OrderType 1 market, 2 limit, 3 stop; TimeInForce 0 day, 1 good till
# cancelled, 6 good till date; OrderStatus (and ExecType) 0 new, 2 filled, 4 cancelled, 8 rejected, C expired.
DMA_SIDES = {"1": "buy", "2": "sell"}
DMA_REFUSALS = {O_PRICE_MOVED: "The price has moved", O_FUNDS: "There are not enough funds for this order",
                O_BELOW_MIN: "The quantity is below the market's minimum", O_EXPIRED: "The expiry time has passed",
                O_ABOVE_MAX: "The quantity is above the market's maximum", O_REJECTED: "The order is not valid"}


class CI(dict):
    """A JSON object whose keys are matched without regard to case (request bodies use both MarketIds and marketIds)."""

    def __init__(self, data=None):
        super().__init__()
        for k, v in (data or {}).items():
            self[k] = v

    def __setitem__(self, key, value):
        super().__setitem__(key.lower(), value)

    def __getitem__(self, key):
        return super().__getitem__(key.lower())

    def __contains__(self, key):
        return super().__contains__(key.lower())

    def get(self, key, default=None):
        return super().get(key.lower(), default)

    @staticmethod
    def wrap(value):
        if isinstance(value, dict):
            return CI({k: CI.wrap(v) for k, v in value.items()})
        if isinstance(value, list):
            return [CI.wrap(v) for v in value]
        return value


def wcf(ms):
    return None if ms is None else "/Date(%d)/" % ms


def parse_iso(value):
    """Milliseconds from "yyyy-MM-ddTHH:mm:ss.SSSZ" (UTC), or None."""
    try:
        return calendar.timegm(time.strptime(value[:19], "%Y-%m-%dT%H:%M:%S")) * 1000 + int(value[20:23] or 0)
    except (TypeError, ValueError):
        return None


def parse_wcf(value):
    """Milliseconds from "/Date(ms)/" or "/Date(ms+hhmm)/", or None."""
    if not isinstance(value, str) or "Date(" not in value:
        return None
    inner = value[value.index("Date(") + 5:]
    digits = ""
    for i, ch in enumerate(inner):
        if ch.isdigit() or (ch == "-" and i == 0):
            digits += ch
        else:
            break
    try:
        return int(digits)
    except ValueError:
        return None


class Order:
    def __init__(self, oid, account, market, direction, quantity, kind, now):
        self.id = oid
        self.account = account
        self.market = market
        self.direction = direction          # "buy" | "sell"
        self.quantity = quantity
        self.original_quantity = quantity
        self.kind = kind                    # "trade" | "stop" | "limit"
        self.order_type = kind              # the kind it was placed as
        self.status = ACCEPTED
        self.reason = O_OK
        self.price = None                   # execution (open) price of a trade
        self.trigger = None
        self.applicability = "GTC"
        self.expiry_ms = None
        self.parent = None                  # the position or entry order an if-done leg belongs to
        self.legs = []                      # the if-done legs of a position or entry order, as they were placed
        self.pair = 0                       # of a leg: its IfDone pair (the knock-out stop's 0, the others from 1)
        self.oco = None
        self.oco_main = False               # placed as the main order of its OCO pair: only it lists the other
        self.created = self.changed = now
        self.original_changed = now
        self.executed = None
        self.auto_rollover = False
        self.position_method = 1
        self.reference = None
        self.source = None
        self.knockout = None                # knock-out level of a knock-out position and of its knock-out stop

    @property
    def active(self):
        return self.status in (PENDING, ACCEPTED) if self.kind != "trade" else self.status == OPEN

    def live_legs(self):
        return [leg for leg in self.legs if leg.active]


class Account:
    """A client account with one CFD trading account."""

    def __init__(self, client_id, trading_id, code, currency, cash, user):
        self.id = client_id
        self.trading_id = trading_id
        self.trading_code = code
        self.currency = currency
        self.cash = cash
        self.user = user
        self.orders = {}
        self.history = []      # ApiTradeHistoryDTO, oldest first
        self.alerts = {}
        self.quotes = {}
        self.dma_orders = {}   # working DMA orders: order id -> execution report
        self.published_summary = None
        self.client = self     # the client account this trading account belongs to


def _sign(direction):
    return 1 if direction == "buy" else -1


def _opposite(direction):
    return "sell" if direction == "buy" else "buy"


def _num(value, default=None):
    try:
        return float(value) if value is not None else default
    except (TypeError, ValueError):
        return default


class Trading:
    """Trading logic over the world's accounts. Every method runs under the world lock."""

    def __init__(self, world):
        self.world = world
        self.markets = world.markets

    # --- prices, conversion, margin ------------------------------------------------------------

    def close_price(self, m, direction):
        """Price a position of this direction closes at."""
        return m.bid if direction == "buy" else m.offer

    def open_price(self, m, direction):
        return m.offer if direction == "buy" else m.bid

    def to_account(self, acc, amount, ccy):
        return self.markets.convert(amount, ccy, acc.currency)

    def margin(self, acc, m, quantity, price, knockout=None):
        """Margin of a new position; of a knock-out position its premium, the price's distance from the level."""
        if knockout is not None:
            return self.to_account(acc, quantity * abs(price - knockout), m.currency)
        return self.to_account(acc, quantity * price * m.margin_factor, m.currency)

    def position_margin(self, pos, quantity=None):
        return self.margin(pos.account, pos.market, pos.quantity if quantity is None else quantity, pos.market.mid,
                           pos.knockout)

    def ote(self, pos):
        m = pos.market
        pnl = (self.close_price(m, pos.direction) - pos.price) * pos.quantity * _sign(pos.direction)
        return self.to_account(pos.account, pnl, m.currency)

    def positions(self, acc, market=None):
        return [o for o in sorted(acc.orders.values(), key=lambda o: o.id)
                if o.kind == "trade" and o.status == OPEN and (market is None or o.market is market)]

    def summary(self, acc):
        ote = margin = 0.0
        for pos in self.positions(acc):
            ote += self.ote(pos)
            margin += self.position_margin(pos)
        equity = acc.cash + ote
        resource = equity - margin
        return {
            "Cash": round(acc.cash, 2), "Margin": round(margin, 2),
            "MarginIndicator": round(equity / margin * 100, 2) if margin > EPS else 999999.0,
            "NetEquity": round(equity, 2), "OpenTradeEquity": round(ote, 2), "TradeableFunds": round(resource, 2),
            "PendingFunds": 0.0, "TradingResource": round(resource, 2), "TotalMarginRequirement": round(margin, 2),
            "CurrencyId": CURRENCY_IDS[acc.currency], "CurrencyIsoCode": acc.currency,
        }

    def client_summary(self, client):
        """The client account's summary: its trading accounts' summaries added up."""
        parts = [self.summary(a) for a in client.trading_accounts]
        out = dict(parts[0])
        if len(parts) > 1:
            for k in ("Cash", "Margin", "NetEquity", "OpenTradeEquity", "TradeableFunds", "PendingFunds",
                      "TradingResource", "TotalMarginRequirement"):
                out[k] = round(sum(p[k] for p in parts), 2)
            out["MarginIndicator"] = round(out["NetEquity"] / out["Margin"] * 100, 2) if out["Margin"] > EPS else 999999.0
        return out

    def margin_items(self, acc):
        """The CLIENTACCOUNTMARGIN item of the trading account's client account and its TRADINGACCOUNTMARGIN item."""
        keys = ("Cash", "Margin", "MarginIndicator", "NetEquity", "OpenTradeEquity", "TradeableFunds", "PendingFunds",
                "TradingResource", "TotalMarginRequirement", "CurrencyId")
        client = self.client_summary(acc.client)
        own = self.summary(acc)
        return (dict({k: client[k] for k in keys}, CurrencyISO=acc.currency),
                dict({k: own[k] for k in keys}, CurrencyISO=acc.currency, TradingAccountId=acc.trading_id))

    def trade_margin(self, pos):
        """TRADEMARGIN item of a position."""
        acc, m = pos.account, pos.market
        ccy_id = CURRENCY_IDS[acc.currency]
        return {
            "ClientAccountId": acc.id, "DirectionId": 1 if pos.direction == "buy" else 0,
            "MarginRequirementConverted": round(self.position_margin(pos), 2),
            "MarginRequirementConvertedCurrencyId": ccy_id, "MarginRequirementConvertedCurrencyISOCode": acc.currency,
            "MarketId": m.id, "MarketTypeId": 2, "Multiplier": 1, "OrderId": pos.id,
            "OTEConverted": round(self.ote(pos), 2), "OTEConvertedCurrencyId": ccy_id,
            "OTEConvertedCurrencyISOCode": acc.currency, "PriceCalculatedAt": self.close_price(m, pos.direction),
            "PriceTakenAt": pos.price, "Quantity": pos.quantity,
        }

    # --- DTOs ----------------------------------------------------------------------------------

    def _common(self, o):
        return {"OrderId": o.id, "MarketId": o.market.id, "Direction": o.direction, "Quantity": o.quantity,
                "TradingAccountId": o.account.trading_id, "CurrencyId": CURRENCY_IDS[o.market.currency],
                "StatusId": o.status, "TypeId": TYPE_IDS[o.kind], "AutoRollover": o.auto_rollover,
                "PositionMethodId": o.position_method, "OrderReference": o.reference, "Source": o.source}

    @staticmethod
    def _pairs(o):
        """The live legs as IfDone pairs (stop, limit): the knock-out stop first (as the knock-out ticket sends it),
        then each pair as it was placed (stops or limits added to a pair later go on in pairs after it)."""
        pairs = {}
        for leg in o.live_legs():
            pairs.setdefault(leg.pair, ([], []))[leg.kind == "limit"].append(leg)
        return [pair for n in sorted(pairs) for pair in zip_longest(*pairs[n])]

    def if_done(self, o):
        return [{"Stop": self.stop_limit_dto(stop, False) if stop else None,
                 "Limit": self.stop_limit_dto(limit, False) if limit else None} for stop, limit in self._pairs(o)]

    def trade_dto(self, o):
        d = self._common(o)
        d.update({"Price": o.price, "IfDone": self.if_done(o), "OcoOrder": None, "ParentOrderId": 0,
                  "LastChangedDateTimeUTC": wcf(o.changed), "ExecutedDateTimeUTC": wcf(o.executed),
                  "Amalgamated": False})
        return d

    def stop_limit_dto(self, o, with_oco=True):
        d = self._common(o)
        d.update({"Price": o.trigger, "TriggerPrice": o.trigger, "Guaranteed": o.knockout is not None,
                  "KnockOutLevel": o.knockout, "TrailingDistance": None,
                  "ExpiryDateTimeUTC": wcf(o.expiry_ms), "Applicability": o.applicability,
                  "ParentOrderId": str(o.parent.id) if o.parent else None,
                  "LastChangedDateTimeUTC": wcf(o.changed),
                  "IfDone": self.if_done(o) if o.parent is None else [],
                  "OcoOrder": self.stop_limit_dto(o.oco, False) if with_oco and o.oco_main and o.oco and o.oco.active
                  else None})
        return d

    def active_orders(self, acc):
        out = []
        for o in sorted(acc.orders.values(), key=lambda o: o.id):
            if o.kind == "trade" and o.status == OPEN:
                out.append({"TypeId": 1, "TradeOrder": self.trade_dto(o), "StopLimitOrder": None})
            elif o.kind != "trade" and o.parent is None and o.active:
                out.append({"TypeId": TYPE_IDS[o.kind], "TradeOrder": None, "StopLimitOrder": self.stop_limit_dto(o)})
        return out

    def order_item(self, o):
        """ORDERS item."""
        return {"OrderId": o.id, "ClientAccountId": o.account.id, "TradingAccountId": o.account.trading_id,
                "Currency": o.market.currency, "CurrencyId": CURRENCY_IDS[o.market.currency],
                "Direction": 1 if o.direction == "buy" else 0, "AutoRollover": o.auto_rollover,
                "ExecutionPrice": o.price if o.price is not None else 0, "LastChangedTime": wcf(o.changed),
                "MarketId": o.market.id, "OpenPrice": o.price if o.price is not None else (o.trigger or 0),
                "OriginalLastChangedDateTime": wcf(o.original_changed), "OriginalQuantity": o.original_quantity,
                "PositionMethodId": o.position_method, "Price": o.price if o.kind == "trade" and o.price is not None else (o.trigger or 0),
                "Quantity": o.quantity, "Type": o.kind.capitalize(), "Status": STATUS_NAMES[o.status],
                "ReasonId": o.reason}

    def order_response(self, o, with_oco=True):
        """ApiOrderResponseDTO."""
        def leg_response(leg):
            return {"OrderId": leg.id, "Status": leg.status, "StatusReason": leg.reason, "Price": leg.trigger,
                    "Quantity": leg.quantity, "TriggerPrice": leg.trigger, "OCO": None, "IfDone": []} if leg else None

        # as if_done
        ifd = [{"Stop": leg_response(stop), "Limit": leg_response(limit)}
               for stop, limit in (self._pairs(o) if o.kind == "trade" or o.parent is None else [])]
        return {"OrderId": o.id, "Status": o.status, "StatusReason": o.reason,
                "Price": o.price if o.kind == "trade" else o.trigger, "Quantity": o.quantity, "TriggerPrice": o.trigger,
                "OCO": self.order_response(o.oco, False) if with_oco and o.oco is not None and o.oco.active else None,
                "IfDone": ifd}

    # --- events --------------------------------------------------------------------------------

    def _changed(self, o, now):
        o.changed = now
        self.world.publish("ORDERS", "ORDERS", self.order_item(o), o.account)

    def publish_margins(self, acc, force=False):
        s = self.summary(acc)
        if force or s != acc.published_summary:
            acc.published_summary = s
            client_item, item = self.margin_items(acc)
            self.world.publish("CLIENTACCOUNTMARGIN", "CLIENTACCOUNTMARGIN", client_item, acc)
            self.world.publish("TRADINGACCOUNTMARGIN", "TRADINGACCOUNTMARGIN", item, acc)
        for pos in self.positions(acc):
            self.world.publish("TRADEMARGIN", "TRADEMARGIN", self.trade_margin(pos), acc)

    # --- requests ------------------------------------------------------------------------------

    def reject(self, order_reason=None, instruction=I_ORDERS_REJECTED, quote=None):
        """A refused instruction; with an order reason the order itself is reported rejected."""
        orders = [] if order_reason is None else [{"OrderId": 0, "Status": REJECTED, "StatusReason": order_reason,
                                                   "Price": None, "Quantity": 0, "TriggerPrice": None, "OCO": None,
                                                   "IfDone": []}]
        return {"Status": 2, "StatusReason": instruction, "OrderId": 0, "Orders": orders, "Quote": quote,
                "Actions": [], "ErrorMessage": None}

    def _ok(self, o, actions=()):
        return {"Status": 1, "StatusReason": I_OK, "OrderId": o.id, "Orders": [self.order_response(o)], "Quote": None,
                "Actions": list(actions), "ErrorMessage": None}

    def _leg_levels(self, if_done):
        """The legs of IfDone [{Stop:{OrderId, TriggerPrice, Quantity, ...}, Limit:{...}}, ...], each as (kind,
        order id, number of its pair from 1, price, quantity, applicability, expiry); None when not given."""
        if if_done is None:
            return None
        levels = []
        for n, pair in enumerate(if_done or [], 1):
            for kind in ("Stop", "Limit"):
                leg = (pair or {}).get(kind)
                price = _num((leg or {}).get("TriggerPrice"))
                if price is not None and price > 0:
                    levels.append((kind, int(_num(leg.get("OrderId"), 0)), n, price, _num(leg.get("Quantity")),
                                   leg.get("Applicability"), parse_wcf(leg.get("ExpiryDateTimeUTC"))))
        return levels

    def _leg_valid(self, m, direction, kind, price, reference=None):
        """A closing stop lies on the losing side of the closing price, a limit on the winning side."""
        ref = reference if reference is not None else self.close_price(m, direction)
        below = price < ref - EPS
        above = price > ref + EPS
        return (below if kind == "Stop" else above) if direction == "buy" else (above if kind == "Stop" else below)

    def _levels_valid(self, m, direction, levels, reference=None, parent=None):
        """Every leg the request places or moves lies on its side (the parent's legs it cancels, and its knock-out
        stop, aside)."""
        live = {leg.id: leg for leg in parent.live_legs()} if parent else {}
        return all(self._leg_valid(m, direction, kind, price, reference)
                   for kind, oid, _, price, qty, _, _ in levels or []
                   if oid not in live or (qty != 0 and live[oid].knockout is None))

    def _set_legs(self, parent, levels, now, pending):
        """Moves the parent's legs the request names by OrderId (a quantity of 0 cancels one) and adds the others, each
        in the pair of its IfDone entry; the legs it leaves out, and the knock-out stop, stay as they are."""
        live = {leg.id: leg for leg in parent.live_legs()}
        pairs = {n: live[oid].pair for _, oid, n, _, _, _, _ in levels if oid in live and live[oid].knockout is None}
        for kind, oid, n, price, qty, applic, expiry in levels:
            leg = live.get(oid)
            if leg is not None and leg.knockout is not None:
                continue
            if leg is None:
                if n not in pairs:
                    pairs[n] = max([k.pair for k in parent.legs] + list(pairs.values()) + [0]) + 1
                leg = Order(self.world.next_id(), parent.account, parent.market, _opposite(parent.direction),
                            parent.quantity, kind.lower(), now)
                leg.parent, leg.pair = parent, pairs[n]
                leg.status = PENDING if pending else ACCEPTED
                parent.legs.append(leg)
                parent.account.orders[leg.id] = leg
            elif qty == 0:
                self._cancel(leg, now, O_CANCELLED)
                continue
            leg.trigger = parent.market.round(price)
            leg.quantity = min(qty or parent.quantity, parent.quantity)
            leg.applicability = applic or "GTC"
            leg.expiry_ms = expiry if leg.applicability == "GTD" else None
            self._changed(leg, now)

    def _cancel(self, o, now, reason):
        o.status, o.reason = CANCELLED, reason
        self._changed(o, now)
        for leg in o.live_legs():
            self._cancel(leg, now, reason)

    def _fifo_targets(self, acc, m, direction, close_ids, hedge):
        if close_ids:
            targets = []
            for cid in close_ids:
                pos = acc.orders.get(int(cid))
                if pos is None or pos.kind != "trade" or pos.status != OPEN or pos.market is not m \
                        or pos.direction == direction:
                    return None
                targets.append(pos)
            return targets
        if hedge:
            return []
        return [p for p in self.positions(acc, m) if p.direction != direction]

    def _plan(self, acc, m, direction, qty, price, targets):
        """What a trade would do: (closing [(pos, qty, pnl in account ccy)], quantity left to open)."""
        remaining, closing = qty, []
        for pos in targets:
            if remaining <= EPS:
                break
            q = min(remaining, pos.quantity)
            pnl = self.to_account(acc, (price - pos.price) * q * _sign(pos.direction), m.currency)
            closing.append((pos, q, pnl))
            remaining -= q
        return closing, remaining

    @staticmethod
    def _knockout_level(if_done):
        """The level of the knock-out stop (trigger level calculation 5) in IfDone, or None."""
        for pair in if_done or []:
            stop = (pair or {}).get("Stop") or {}
            if stop.get("TriggerLevelCalculationTypeId") == 5:
                return _num(stop.get("TriggerLevelCalculationValue"))
        return None

    def _knockout_valid(self, m, direction, level, price):
        """A knock-out position opens in its market's direction, at a level on the increments and at least the minimum
        distance (less the price tolerance) below an UP market's price or above a DOWN market's."""
        ko = m.knockout
        up = ko["BullBear"] == "Bull"
        steps = (level or 0) / ko["KnockoutIncrement"]
        if direction != ("buy" if up else "sell") or not level or level <= 0 or abs(steps - round(steps)) > 1e-6:
            return False
        slack = m.tolerance * m.unit
        return price - level >= ko["KnockoutMinDistance"] - slack if up else level - price >= ko["KnockoutMinDistance"] - slack

    def _validate(self, acc, m, direction, qty, levels, targets, price, knockout=None):
        if qty < m.min_size - EPS:
            return O_BELOW_MIN
        if qty > m.max_size + EPS:
            return O_ABOVE_MAX
        if targets is None:
            return O_REJECTED
        closing, to_open = self._plan(acc, m, direction, qty, price, targets)
        if not self._levels_valid(m, direction, levels):
            return O_LEVEL
        if to_open > EPS and m.knockout is not None and not self._knockout_valid(m, direction, knockout, price):
            return O_LEVEL
        if to_open > EPS:
            released = sum(self.position_margin(pos, q) for pos, q, _ in closing)
            needed = self.margin(acc, m, to_open, price, knockout)
            if needed > self.summary(acc)["TradingResource"] + released + EPS:
                return O_FUNDS
        return O_OK

    def _execute(self, acc, m, direction, qty, price, targets, levels, now, oid, reference=None, source=None,
                 position_method=1, auto_rollover=False, order=None, knockout=None):
        """Closes the targets first, then opens what is left as a position with if-done legs."""
        closing, to_open = self._plan(acc, m, direction, qty, price, targets)
        actions, realised = [], 0.0
        for pos, q, pnl in closing:
            acc.cash += pnl
            realised += pnl
            pos.quantity = round(pos.quantity - q, 8)
            actions.append({"ActionedOrderId": pos.id, "ActioningOrderId": oid, "Quantity": q,
                            "ProfitAndLoss": round(pnl, 2), "ProfitAndLossCurrency": acc.currency,
                            "OrderActionTypeId": 1 if pos.quantity <= EPS else 2})
            if pos.quantity <= EPS:
                pos.quantity, pos.status = 0, CLOSED
                for leg in pos.live_legs():
                    self._cancel(leg, now, O_CANCELLED)
            else:
                for leg in pos.live_legs():
                    leg.quantity = min(leg.quantity, pos.quantity)
                    self._changed(leg, now)
            self._changed(pos, now)
        o = order or Order(oid, acc, m, direction, qty, "trade", now)
        o.kind, o.price, o.executed = "trade", price, now
        o.reference, o.source = reference or o.reference, source or o.source
        o.position_method, o.auto_rollover = position_method, auto_rollover
        o.original_quantity = qty
        acc.orders[o.id] = o
        if to_open > EPS:
            o.quantity, o.status, o.reason = round(to_open, 8), OPEN, O_OK
            if knockout is not None:  # the guaranteed stop at the knock-out level
                o.knockout = knockout
                leg = Order(self.world.next_id(), acc, m, _opposite(direction), o.quantity, "stop", now)
                o.legs.append(leg)
                leg.parent, leg.trigger, leg.knockout = o, knockout, knockout
                acc.orders[leg.id] = leg
                self._changed(leg, now)
            if levels:
                self._set_legs(o, levels, now, pending=False)
            for leg in o.live_legs():
                if leg.status == PENDING:  # legs of a filled entry order go live
                    leg.status, leg.quantity = ACCEPTED, min(leg.quantity, o.quantity)
                    self._changed(leg, now)
        else:
            o.quantity, o.status, o.reason = qty, CLOSED, O_OK
            for leg in o.live_legs():
                self._cancel(leg, now, O_CANCELLED)
        self._changed(o, now)
        spread_cost = self.to_account(acc, qty * m.spread / 2, m.currency)
        acc.history.append({
            "OrderId": o.id, "MarketId": m.id, "MarketName": m.name, "Direction": direction, "OriginalQuantity": qty,
            "Price": price, "TradingAccountId": acc.trading_id, "Currency": m.currency,
            "RealisedPnl": round(realised, 2) if closing else None,
            "RealisedPnlCurrency": acc.currency if closing else None, "LastChangedDateTimeUtc": wcf(now),
            "ExecutedDateTimeUtc": wcf(now), "TradeReference": o.reference or str(o.id), "Commission": 0.0,
            "SpreadCost": round(spread_cost, 2),
            "KnockOutLevel": o.knockout if o.knockout is not None else next((p.knockout for p, _, _ in closing), None)})
        self.publish_margins(acc, force=True)
        return o, actions

    def new_trade(self, acc, req, now):
        """order/newtradeorder: opens, adds to or closes positions (Close lists the positions to close)."""
        m = self.markets.get(req.get("MarketId"))
        direction = str(req.get("Direction") or "").lower()
        qty = _num(req.get("Quantity"))
        if m is None or direction not in ("buy", "sell") or not qty:
            return self.reject(None, I_MARKET if m is None else I_REJECTED)
        price = self.open_price(m, direction)
        hedge = req.get("PositionMethodId") == 2
        targets = self._fifo_targets(acc, m, direction, req.get("Close"), hedge)
        levels = self._leg_levels(req.get("IfDone"))
        knockout = self._knockout_level(req.get("IfDone")) if m.knockout is not None else None
        quote_id = req.get("QuoteId")
        if qty > m.rfq_size + EPS and quote_id:
            q = acc.quotes.get(int(quote_id)) if str(quote_id).isdigit() else None
            if q is None or q["StatusId"] != Q_ACCEPTED or q["MarketId"] != m.id or abs(q["Quantity"] - qty) > EPS \
                    or now > q["expires"]:
                return self.reject(None, I_REJECTED, {"QuoteId": int(quote_id) if str(quote_id).isdigit() else 0,
                                                      "Status": Q_REJECTED, "StatusReason": QR_EXPIRED})
            price = m.round(q["OfferPrice"] + q["OfferAdjust"] if direction == "buy" else q["BidPrice"] + q["BidAdjust"])
            del acc.quotes[q["QuoteId"]]
        elif qty <= m.rfq_size + EPS:
            requested = _num(req.get("OfferPrice") if direction == "buy" else req.get("BidPrice"), 0)
            tolerance = req.get("PriceTolerance")
            tolerance = m.tolerance if tolerance is None else _num(tolerance, 0)
            if requested > 0 and (price - requested) * _sign(direction) > tolerance * m.unit + EPS:
                return self.reject(O_PRICE_MOVED, I_PRICE_MOVED)
        reason = self._validate(acc, m, direction, qty, levels, targets, price, knockout)
        if reason != O_OK:
            return self.reject(reason)
        if qty > m.rfq_size + EPS and not quote_id:
            return self._request_quote(acc, m, direction, qty, now)
        o, actions = self._execute(acc, m, direction, qty, price, targets, levels, now, self.world.next_id(),
                                   req.get("Reference") or req.get("OrderReference"), req.get("Source"),
                                   req.get("PositionMethodId") or 1, bool(req.get("AutoRollover")), knockout=knockout)
        return self._ok(o, actions)

    def simulate(self, acc, req):
        """order/simulate/newtradeorder: cash and margin as they would be after the trade."""
        m = self.markets.get(req.get("MarketId"))
        direction = str(req.get("Direction") or "").lower()
        qty = _num(req.get("Quantity"))
        actual = self.summary(acc)
        out = {"Status": 1, "StatusReason": I_OK, "SimulatedCash": actual["Cash"], "ActualCash": actual["Cash"],
               "SimulatedTotalMarginRequirement": actual["TotalMarginRequirement"],
               "ActualTotalMarginRequirement": actual["TotalMarginRequirement"],
               "CurrencyId": CURRENCY_IDS[acc.currency], "Orders": []}
        if m is None or direction not in ("buy", "sell") or not qty:
            out.update(Status=2, StatusReason=I_MARKET if m is None else I_REJECTED)
            return out
        price = self.open_price(m, direction)
        targets = self._fifo_targets(acc, m, direction, req.get("Close"), req.get("PositionMethodId") == 2)
        knockout = self._knockout_level(req.get("IfDone")) if m.knockout is not None else None
        reason = self._validate(acc, m, direction, qty, self._leg_levels(req.get("IfDone")), targets, price, knockout)
        if targets is not None:
            closing, to_open = self._plan(acc, m, direction, qty, price, targets)
            released = sum(self.position_margin(pos, q) for pos, q, _ in closing)
            out["SimulatedCash"] = round(acc.cash + sum(p for _, _, p in closing), 2)
            out["SimulatedTotalMarginRequirement"] = round(
                actual["TotalMarginRequirement"] - released + self.margin(acc, m, max(to_open, 0), price, knockout), 2)
        out["Status"] = 1 if reason == O_OK else 2
        out["StatusReason"] = I_OK if reason == O_OK else I_ORDERS_REJECTED
        out["Orders"] = [{"Status": OPEN if reason == O_OK else REJECTED, "StatusReason": reason}]
        return out

    def update_trade(self, acc, req, now):
        """order/updatetradeorder: auto-rollover and the stop/limit legs of an open position."""
        pos = acc.orders.get(int(_num(req.get("OrderId"), 0)))
        if pos is None or pos.kind != "trade" or pos.status != OPEN:
            return self.reject(O_REJECTED, I_REJECTED)
        levels = self._leg_levels(req.get("IfDone"))
        if levels is not None:
            if not self._levels_valid(pos.market, pos.direction, levels, parent=pos):
                return self.reject(O_LEVEL)
            self._set_legs(pos, levels, now, pending=False)
        if req.get("AutoRollover") is not None:
            pos.auto_rollover = bool(req.get("AutoRollover"))
        self._changed(pos, now)
        return self._ok(pos)

    def _entry_kind(self, m, direction, trigger):
        ref = self.open_price(m, direction)
        if abs(trigger - ref) < EPS:
            return None
        return ("stop" if trigger > ref else "limit") if direction == "buy" else ("stop" if trigger < ref else "limit")

    def _place_entry(self, acc, req, now, existing=None):
        m = self.markets.get(req.get("MarketId")) if existing is None else existing.market
        direction = str(req.get("Direction") or (existing.direction if existing else "")).lower()
        qty = _num(req.get("Quantity"), existing.quantity if existing else None)
        trigger = _num(req.get("TriggerPrice"))
        if m is None:
            return None, self.reject(None, I_MARKET)
        if direction not in ("buy", "sell") or not qty or qty <= 0 or not trigger:
            return None, self.reject(None, I_REJECTED)
        if qty < m.min_size - EPS or qty > m.max_size + EPS:
            return None, self.reject(O_BELOW_MIN if qty < m.min_size else O_ABOVE_MAX)
        kind = self._entry_kind(m, direction, trigger)
        if kind is None:
            return None, self.reject(O_LEVEL)
        levels = self._leg_levels(req.get("IfDone"))
        if not self._levels_valid(m, direction, levels, reference=trigger, parent=existing):
            return None, self.reject(O_LEVEL)
        o = existing or Order(self.world.next_id(), acc, m, direction, qty, kind, now)
        o.kind, o.direction, o.quantity, o.original_quantity = kind, direction, qty, qty
        o.trigger = m.round(trigger)
        o.applicability = str(req.get("Applicability") or "GTC").upper()
        o.expiry_ms = parse_wcf(req.get("ExpiryDateTimeUTC")) if o.applicability == "GTD" else (
            self._end_of_day(now) if o.applicability == "GFD" else None)
        if o.applicability == "GTD" and (o.expiry_ms is None or o.expiry_ms <= now):
            return None, self.reject(O_EXPIRED)
        o.auto_rollover = bool(req.get("AutoRollover"))
        o.position_method = req.get("PositionMethodId") or 1
        o.reference = req.get("OrderReference") or o.reference
        o.source = req.get("Source") or o.source
        o.status, o.reason = ACCEPTED, O_OK
        acc.orders[o.id] = o
        if levels is not None:
            self._set_legs(o, levels, now, pending=True)
        self._changed(o, now)
        return o, None

    @staticmethod
    def _end_of_day(now):
        end = now - now % 86_400_000 + 21 * 3_600_000
        return end if end > now else end + 86_400_000

    def new_stop_limit(self, acc, req, now):
        """order/newstoplimitorder: an entry order, with if-done legs and an optional OCO partner."""
        o, refused = self._place_entry(acc, req, now)
        if o is None:
            return refused
        if req.get("OcoOrder"):
            oco_req = CI(req.get("OcoOrder"))
            oco_req["MarketId"] = o.market.id
            partner, refused = self._place_entry(acc, oco_req, now)
            if partner is None:
                self._cancel(o, now, O_REJECTED)
                return refused
            o.oco, partner.oco, o.oco_main, partner.oco_main = partner, o, True, False
        return self._ok(o)

    def update_stop_limit(self, acc, req, now):
        """order/updatestoplimitorder: moves an entry order (and its legs and OCO partner) or a single leg."""
        o = acc.orders.get(int(_num(req.get("OrderId"), 0)))
        if o is None or o.kind == "trade" or not o.active:
            return self.reject(O_REJECTED, I_REJECTED)
        if o.parent is not None:  # a leg of a position or of an entry order
            level = _num(req.get("TriggerPrice"))
            parent = o.parent
            ref = parent.trigger if parent.kind != "trade" else None
            if not level or not self._leg_valid(parent.market, parent.direction, o.kind.capitalize(), level, ref):
                return self.reject(O_LEVEL)
            o.trigger = parent.market.round(level)
            o.quantity = min(_num(req.get("Quantity"), o.quantity) or o.quantity, parent.quantity)
            self._changed(o, now)
            return self._ok(o)
        before = {x.id: self._terms(x) for x in (o, o.oco) if x is not None and x.active}
        updated, refused = self._place_entry(acc, req, now, existing=o)
        if updated is None:
            return refused
        oco_req = req.get("OcoOrder")
        if oco_req:
            partner = o.oco if o.oco is not None and o.oco.active else None
            oco_req = CI(oco_req)
            oco_req["MarketId"] = o.market.id
            partner, refused = self._place_entry(acc, oco_req, now, existing=partner)
            if partner is None:
                return refused
            o.oco, partner.oco, o.oco_main, partner.oco_main = partner, o, True, False
            # the app sends a pair as the main order with its OCO partner; the answer names the order the request
            # changed: the partner when only the partner's terms changed
            if self._terms(o) == before[o.id] and before.get(partner.id, self._terms(partner)) != self._terms(partner):
                return self._ok(partner)
        elif o.oco is not None and o.oco.active:
            self._cancel(o.oco, now, O_CANCELLED)
            o.oco = None
        return self._ok(o)

    @staticmethod
    def _terms(o):
        """What an amendment can change of an entry order."""
        return (o.direction, o.quantity, o.trigger, o.applicability, o.expiry_ms,
                sorted((leg.kind, leg.trigger, leg.quantity) for leg in o.live_legs()))

    def cancel(self, acc, order_id, now):
        """order/cancel: an entry order or an if-done leg."""
        o = acc.orders.get(int(_num(order_id, 0)))
        if o is None or o.kind == "trade" or not o.active:
            return self.reject(O_REJECTED, I_REJECTED)
        self._cancel(o, now, O_CANCELLED)
        if o.oco is not None:
            o.oco.oco = None
            o.oco = None
        return self._ok(o)

    # --- DMA orders ----------------------------------------------------------------------------

    def _dma_report(self, acc, order_id, report, status, now, fill_price=None, text=""):
        """Moves a DMA order to a status, and streams its execution report (GTXORDERS)."""
        report.update(OrderStatus=status, ExecType="F" if status == "2" else status, Text=text,
                      TransactionDateTime=time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(now / 1000)) + ".%03dZ" % (now % 1000))
        if fill_price is not None:
            report.update(LastQty=report["OrderQty"], LastPrice=fill_price, AveragePrice=fill_price,
                          CumulativeQty=report["OrderQty"])
        if status != "0":
            report["LeavesQty"] = 0.0
            acc.dma_orders.pop(order_id, None)
        self.world.publish("GTXORDERS", "GTXORDERS", report, acc)

    @staticmethod
    def _dma_answer(report, reason, ok):
        return {"ExecutionReport": {"ClientOrderId": report["ClientOrderId"]} if report else None, "Success": ok,
                "StatusReasonId": I_OK if ok else reason, "StatusReasonDescription": "The order was accepted" if ok
                else DMA_REFUSALS.get(reason, DMA_REFUSALS[O_REJECTED])}

    def _dma_fill(self, acc, report, price, now):
        """Fills a DMA order at price as a trade (netted like any other); returns the refusal reason or O_OK."""
        m, direction, qty = self.markets.get(report["MarketId"]), DMA_SIDES[report["BuySell"]], report["OrderQty"]
        targets = self._fifo_targets(acc, m, direction, None, report["position_method"] == 2)
        reason = self._validate(acc, m, direction, qty, None, targets, price)
        if reason != O_OK:
            report["OrderRejectReason"] = reason
            self._dma_report(acc, report["OrderId"], report, "8", now, text=DMA_REFUSALS.get(reason, ""))
            return reason
        self._execute(acc, m, direction, qty, price, targets, None, now, self.world.next_id(), report["ClientOrderId"],
                      position_method=report["position_method"])
        self._dma_report(acc, report["OrderId"], report, "2", now, fill_price=price)
        return O_OK

    def dma_new_order(self, acc, req, now):
        """dma/neworder: a market order fills at once (at the current price, if it has not moved against the order's
        price by more than the market's tolerance); a limit or stop order works until the price reaches it."""
        order = CI(req.get("Order") or {})
        m = self.markets.get(order.get("MarketId"))
        side, kind, qty = str(order.get("Side")), str(order.get("OrderType")), _num(order.get("OrderQty"))
        price, stop = _num(order.get("Price")), _num(order.get("StopPrice"))
        expires = parse_iso(order.get("ExpireDateTime"))
        tif = str(order.get("TimeInForce"))
        if m is None or not m.dma or side not in DMA_SIDES or not qty or qty <= 0 or not order.get("ClOrdId") \
                or (kind == "2" and not price) or (kind == "3" and not stop) or kind not in ("1", "2", "3") \
                or any(r["ClientOrderId"] == order.get("ClOrdId") for r in acc.dma_orders.values()):
            return self._dma_answer(None, O_REJECTED, False)
        oid = str(self.world.next_id())
        report = {"TradingAccountId": acc.trading_id, "ClientOrderId": order.get("ClOrdId"), "OrderId": oid,
                  "OrderStatus": "0", "ExecType": "0", "OrderRejectReason": 0, "MarketId": m.id, "Symbol": m.short,
                  "BuySell": side, "OrderType": kind, "OrderQty": qty, "Price": price, "StopPrice": stop,
                  "TimeInForce": tif, "ExpireDateTime": order.get("ExpireDateTime"), "ExpireTimeMs": expires,
                  "LastQty": 0.0, "LastPrice": 0.0, "AveragePrice": 0.0, "CumulativeQty": 0.0, "LeavesQty": qty,
                  "Text": "", "TransactionDateTime": order.get("TransactionDateTime"),
                  "position_method": order.get("PositionMethodId") or 1,
                  "expires": expires if tif == "6" else (self._end_of_day(now) if tif == "0" else None)}
        if kind == "1":
            now_price = self.open_price(m, DMA_SIDES[side])
            if price and (now_price - price) * _sign(DMA_SIDES[side]) > m.tolerance * m.unit + EPS:
                self._dma_report(acc, oid, report, "8", now, text=DMA_REFUSALS[O_PRICE_MOVED])
                return self._dma_answer(report, O_PRICE_MOVED, False)
            reason = self._dma_fill(acc, report, now_price, now)
            return self._dma_answer(report, reason, reason == O_OK)
        if report["expires"] is not None and report["expires"] <= now:
            self._dma_report(acc, oid, report, "8", now, text=DMA_REFUSALS[O_EXPIRED])
            return self._dma_answer(report, O_EXPIRED, False)
        acc.dma_orders[oid] = report
        self._dma_report(acc, oid, report, "0", now)
        return self._dma_answer(report, O_OK, True)

    def dma_cancel(self, acc, client_order_id, now):
        report = next((r for r in acc.dma_orders.values() if r["ClientOrderId"] == client_order_id), None)
        if report is None:
            return {"CancelSuccess": False, "CancelRejectReasonText": "No working order %s" % client_order_id,
                    "CancelledExecutionReport": None}
        self._dma_report(acc, report["OrderId"], report, "4", now)
        return {"CancelSuccess": True, "CancelRejectReasonText": None,
                "CancelledExecutionReport": {"OrderId": report["OrderId"]}}

    @staticmethod
    def dma_active(acc):
        return [{k: v for k, v in r.items() if k not in ("position_method", "expires")}
                for _, r in sorted(acc.dma_orders.items())]

    def _dma_on_price(self, acc, m, now):
        for oid, r in list(acc.dma_orders.items()):
            if r["MarketId"] != m.id:
                continue
            if r["expires"] is not None and now >= r["expires"]:
                self._dma_report(acc, oid, r, "C", now)
                continue
            direction = DMA_SIDES[r["BuySell"]]
            px = self.open_price(m, direction)
            level = r["Price"] if r["OrderType"] == "2" else r["StopPrice"]
            below = (r["OrderType"] == "2") == (direction == "buy")   # a buy limit or a sell stop fills at or below
            if (px <= level + EPS) if below else (px >= level - EPS):
                self._dma_fill(acc, r, px, now)

    # --- dealer quotes -------------------------------------------------------------------------

    def _request_quote(self, acc, m, direction, qty, now):
        qid = self.world.next_id()
        acc.quotes[qid] = {"QuoteId": qid, "OrderId": 0, "MarketId": m.id, "BidPrice": m.bid, "BidAdjust": 0.0,
                           "OfferPrice": m.offer, "OfferAdjust": 0.0, "Quantity": qty,
                           "CurrencyId": CURRENCY_IDS[m.currency], "StatusId": Q_PENDING, "TypeId": 1,
                           "RequestDateTimeUTC": wcf(now), "ApprovalDateTimeUTC": "", "BreathTimeSecs": QUOTE_BREATH_SECS,
                           "IsOversize": True, "ReasonId": QR_REQUESTED, "TradingAccountId": acc.trading_id,
                           "answer_at": now + 2000, "expires": None, "direction": direction}
        self.world.publish("QUOTES", "QUOTES", self._quote_item(acc.quotes[qid]), acc)
        return {"Status": 1, "StatusReason": I_QUOTE_WAIT, "OrderId": 0, "Orders": [],
                "Quote": {"QuoteId": qid, "Status": Q_PENDING, "StatusReason": QR_REQUESTED}, "Actions": [],
                "ErrorMessage": None}

    @staticmethod
    def _quote_item(q):
        return {k: v for k, v in q.items() if k not in ("answer_at", "expires", "direction")}

    def _answer_quotes(self, acc, now):
        """The dealer prices pending quotes two seconds after the request: the market price widened by two units."""
        for q in list(acc.quotes.values()):
            if q["StatusId"] == Q_PENDING and now >= q["answer_at"]:
                m = self.markets.get(q["MarketId"])
                q.update(BidPrice=m.bid, OfferPrice=m.offer, BidAdjust=-2 * m.unit, OfferAdjust=2 * m.unit,
                         StatusId=Q_ACCEPTED, ReasonId=QR_ACCEPTED, ApprovalDateTimeUTC=wcf(now),
                         expires=now + QUOTE_BREATH_SECS * 1000 + 5000)
                self.world.publish("QUOTES", "QUOTES", self._quote_item(q), acc)
            elif q["StatusId"] == Q_ACCEPTED and now > q["expires"]:
                del acc.quotes[q["QuoteId"]]

    # --- what moving prices do -----------------------------------------------------------------

    def on_price(self, acc, m, now):
        """Fills entry orders, executes legs and expires orders of this market."""
        self._dma_on_price(acc, m, now)
        for o in sorted(acc.orders.values(), key=lambda o: o.id):
            if o.market is not m or o.kind == "trade" or not o.active:
                continue
            if o.expiry_ms is not None and now >= o.expiry_ms and o.status == ACCEPTED:
                self._cancel(o, now, O_EXPIRED)
                continue
            if o.parent is None and o.status == ACCEPTED:
                px = self.open_price(m, o.direction)
                hit = (px >= o.trigger if (o.kind == "stop") == (o.direction == "buy") else px <= o.trigger)
                if hit:
                    self._fill_entry(acc, o, px, now)
            elif o.parent is not None and o.status == ACCEPTED and o.parent.kind == "trade" and o.parent.status == OPEN:
                pos = o.parent
                px = self.close_price(m, pos.direction)
                hit = px <= o.trigger if (o.kind == "stop") == (pos.direction == "buy") else px >= o.trigger
                if hit:  # a knock-out stop is guaranteed: it closes at its level
                    self._execute_leg(acc, o, o.trigger if o.knockout is not None else px, now)

    def _fill_entry(self, acc, o, price, now):
        targets = self._fifo_targets(acc, o.market, o.direction, None, o.position_method == 2)
        closing, to_open = self._plan(acc, o.market, o.direction, o.quantity, price, targets)
        if to_open > EPS and self.margin(acc, o.market, to_open, price) > self.summary(acc)["TradingResource"] + \
                sum(self.position_margin(pos, q) for pos, q, _ in closing) + EPS:
            o.status, o.reason = REJECTED, O_FUNDS
            self._changed(o, now)
            for leg in o.live_legs():
                self._cancel(leg, now, O_FUNDS)
            return
        partner = o.oco
        self._execute(acc, o.market, o.direction, o.quantity, price, targets, None, now, o.id,
                      position_method=o.position_method, auto_rollover=o.auto_rollover, order=o)
        if partner is not None and partner.active:
            self._cancel(partner, now, O_CANCELLED)

    def _execute_leg(self, acc, leg, price, now):
        pos = leg.parent
        qty = min(leg.quantity, pos.quantity)
        leg.status = CLOSED
        self._execute(acc, pos.market, leg.direction, qty, price, [pos], None, now, leg.id,
                      position_method=pos.position_method, order=leg)

    def tick(self, acc, now):
        self._answer_quotes(acc, now)
        for a in list(acc.alerts.values()):
            expiry = parse_wcf(a["ExpiryDate"])
            if a["Expiry"] == 2 and expiry is not None and now >= expiry:
                self._finish_alert(acc, a, "Deleted", now)

    # --- price alerts --------------------------------------------------------------------------

    @staticmethod
    def alert_dto(a):
        return {k: a[k] for k in ("AlertId", "MarketId", "Criterion", "Direction", "Expiry", "NotificationMethod",
                                  "FillRate", "EmailAddress", "Comment", "ExpiryDate", "CreateDate")}

    def _publish_alert(self, acc, a):
        item = dict(a)
        for k in ("ExpiryDate", "CreateDate", "TriggeredDate"):
            item[k] = item[k] or ""
        self.world.publish("PRICEALERTS", "PRICEALERTS", item, acc)

    def save_alert(self, acc, req, now):
        """POST pricealert: a new alert (AlertId 0) or a change to one; returns the alert id or None."""
        m = self.markets.get(req.get("MarketId"))
        criterion, direction = int(_num(req.get("Criterion"), 0)), int(_num(req.get("Direction"), 0))
        level = _num(req.get("FillRate"))
        expiry = int(_num(req.get("Expiry"), 1))
        expiry_date = req.get("ExpiryDate") or None
        if m is None or criterion not in (1, 2) or direction not in (1, 2) or not level or \
                (expiry == 2 and parse_wcf(expiry_date) is None):
            return None
        alert_id = int(_num(req.get("AlertId"), 0))
        if alert_id:
            a = acc.alerts.get(alert_id)
            if a is None:
                return None
            state = "Updated"
        else:
            alert_id = self.world.next_id()
            a = acc.alerts[alert_id] = {"AlertId": alert_id, "CreateDate": wcf(now), "ClientAccountId": acc.id,
                                        "TriggeredPrice": 0.0, "TriggeredDate": None}
            state = "Added"
        a.update({"MarketId": m.id, "MarketName": m.name, "Criterion": criterion, "Direction": direction,
                  "FillRate": m.round(level), "EmailAddress": req.get("EmailAddress") or "", "Expiry": expiry,
                  "ExpiryDate": expiry_date if expiry == 2 else None, "Comment": req.get("Comment") or "",
                  "NotificationMethod": int(_num(req.get("NotificationMethod"), 0)), "AlertState": state})
        self._publish_alert(acc, a)
        self.check_alerts(acc, m, now)
        return alert_id

    def delete_alert(self, acc, alert_id, now):
        a = acc.alerts.get(int(_num(alert_id, 0)))
        if a is None:
            return False
        self._finish_alert(acc, a, "Deleted", now)
        return True

    def _finish_alert(self, acc, a, state, now):
        del acc.alerts[a["AlertId"]]
        a["AlertState"] = state
        if state == "Triggered":
            a["TriggeredDate"] = wcf(now)
        self._publish_alert(acc, a)

    def check_alerts(self, acc, m, now):
        """An alert on the buy side watches the offer, on the sell side the bid."""
        for a in list(acc.alerts.values()):
            if a["MarketId"] != m.id:
                continue
            px = m.offer if a["Direction"] == 1 else m.bid
            if (a["Criterion"] == 1 and px >= a["FillRate"]) or (a["Criterion"] == 2 and px <= a["FillRate"]):
                a["TriggeredPrice"] = px
                self._finish_alert(acc, a, "Triggered", now)
