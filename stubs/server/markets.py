# Markets of the replacement server: the catalogue, tags, prices that move, and the price history bars are built from.
import bisect
import calendar
import math
import random
import time

MINUTE = 60_000
DAY = 86_400_000
MINUTE_HISTORY_DAYS = 5
DAY_HISTORY_DAYS = 3 * 365

# Currency ids the server uses (the app's Currency lookup must give the same ids; JPY is 8 in KnockoutUtil).
CURRENCY_IDS = {"GBP": 1, "USD": 2, "EUR": 3, "NZD": 4, "CHF": 5, "AUD": 6, "CAD": 7, "JPY": 8}

# Tags: (id, name, type, parent id or None).
TAGS = [
    (80, "Popular", 0, None),
    (90, "Forex", 0, None), (91, "Major FX", 1, 90), (92, "GBP crosses", 1, 90),
    (100, "Indices", 0, None), (101, "Europe", 1, 100), (102, "Americas", 1, 100),
    (110, "Knock-outs", 0, None), (111, "Index knock-outs", 1, 110),
]

# Knock-out markets: (id, the index it follows, "Bull" (UP) or "Bear" (DOWN), level increment, minimum distance of the
# level from the price, levels offered), in points (one point is 1.0 of the price here). Each is paired with the other
# direction on the same index.
KNOCKOUTS = [
    (400300001, 400200001, "Bull", 5.0, 20.0, 10), (400300002, 400200001, "Bear", 5.0, 20.0, 10),
    (400300003, 400200003, "Bull", 10.0, 40.0, 10), (400300004, 400200003, "Bear", 10.0, 40.0, 10),
]
POINTS = 27  # the unit of the knock-out increment and distance

# DMA markets, which only DMA clients find and trade (dma/* routes): (id, the FX market whose prices they take).
DMA = [(400400001, 400100001), (400400002, 400100002)]

UNDERLYING = {4: "FX", 2: "Index"}


class Market:
    def __init__(self, market_id, name, short, underlying, currency, decimals, spread, mid, vol_per_day,
                 margin_factor, min_size, max_size, rfq_size, tolerance, tags, ric, base=None):
        self.id = market_id
        self.name = name
        self.short = short
        self.underlying = underlying          # MarketUnderlyingTypeId
        self.currency = currency              # currency P&L and prices are in
        self.base = base                      # FX base currency (None for indices)
        self.decimals = decimals
        self.spread = spread
        self.vol_per_day = vol_per_day        # relative standard deviation of the mid over one day
        self.margin_factor = margin_factor
        self.min_size = min_size
        self.max_size = max_size
        self.rfq_size = rfq_size              # larger trades are quoted by the dealer first
        self.tolerance = tolerance            # price tolerance, in units of the last price decimal
        self.tags = tags
        self.ric = ric
        self.seed_mid = mid
        # live price
        self.mid = mid
        self.bid = self.offer = mid
        self.tick_ms = 0
        self.audit = 0
        self.day_open = mid
        self.high = self.low = mid
        # history: lists of [start_ms, open, high, low, close] of mid prices, oldest first
        self.minute_bars = []
        self.day_bars = []
        self.knockout = None                  # ApiKnockoutDTO of a knock-out market
        self.follows = None                   # the market a knock-out or DMA market takes its prices from
        self.dma = False

    @property
    def unit(self):
        return 10 ** -self.decimals

    @property
    def point(self):
        """The price of one point: an FX market's pip (ten of its last decimal, 0.0001 or a JPY pair's 0.01), 1.0 of an
        index."""
        return 10 ** (1 - self.decimals) if self.underlying == 4 else 1.0

    def round(self, value):
        return round(value, self.decimals)

    def info(self):
        """ApiMarketInformationDTO."""
        return {
            "MarketId": self.id, "Name": self.name, "MobileShortName": self.short,
            "MinDistance": 0.0, "MinDistanceUnits": 27, "WebMinSize": self.min_size,
            "MaxSize": self.max_size, "MaxLongSize": self.max_size, "MaxShortSize": self.max_size,
            "Market24H": True, "PriceDecimalPlaces": str(self.decimals), "DefaultQuoteLength": "10",
            "LimitUp": False, "LimitDown": False, "LongPositionOnly": False, "CloseOnly": False,
            "GuaranteedOrderPremium": 0.0, "GuaranteedOrderPremiumUnits": 1,
            "GuaranteedOrderMinDistance": 0.0, "GuaranteedOrderMinDistanceUnits": 27,
            "MarketSettingsTypeId": 2, "MarketSettingsType": "CFD", "BetPer": 1.0,
            "AllowRollover": False, "MarketUnderlyingTypeId": self.underlying,
            "MarketUnderlyingType": UNDERLYING[self.underlying], "AllowGuaranteedOrders": False,
            "MarketTypeId": 2, "QuantityConversionFactor": 1.0, "PointFactorDivisor": 100,
            "Weighting": 0, "UnderlyingRicCode": self.ric, "MarketCurrencyId": CURRENCY_IDS[self.currency],
            "TrailingStopConversionFactor": self.point, "IsDMA": self.dma, "IsKnockout": self.knockout is not None,
            "Knockout": self.knockout, "PriceTolerance": float(self.tolerance),
        }


def _catalogue():
    fx, ix = 4, 2
    return [
        Market(400100001, "EUR/USD", "EUR/USD", fx, "USD", 5, 0.00008, 1.08500, 0.005, 1 / 30, 1000, 5_000_000, 200_000, 20, [80, 90, 91], "EUR=", "EUR"),
        Market(400100002, "GBP/USD", "GBP/USD", fx, "USD", 5, 0.00012, 1.27000, 0.006, 1 / 30, 1000, 5_000_000, 200_000, 20, [80, 90, 91], "GBP=", "GBP"),
        Market(400100003, "USD/JPY", "USD/JPY", fx, "JPY", 3, 0.010, 150.000, 0.006, 1 / 30, 1000, 5_000_000, 200_000, 20, [90, 91], "JPY=", "USD"),
        Market(400100004, "EUR/GBP", "EUR/GBP", fx, "GBP", 5, 0.00010, 0.85500, 0.004, 1 / 30, 1000, 5_000_000, 200_000, 20, [90, 92], "EURGBP=", "EUR"),
        Market(400100005, "AUD/USD", "AUD/USD", fx, "USD", 5, 0.00010, 0.66000, 0.007, 1 / 20, 1000, 5_000_000, 200_000, 20, [90, 91], "AUD=", "AUD"),
        Market(400200001, "UK 100", "UK 100", ix, "GBP", 1, 1.0, 7650.0, 0.009, 1 / 20, 1, 500, 20, 20, [80, 100, 101], ".FTSE"),
        Market(400200002, "US SP 500", "US SP 500", ix, "USD", 2, 0.40, 5050.00, 0.010, 1 / 20, 1, 500, 20, 20, [80, 100, 102], ".SPX"),
        Market(400200003, "Germany 40", "Germany 40", ix, "EUR", 1, 1.2, 17800.0, 0.011, 1 / 20, 1, 500, 20, 20, [100, 101], ".GDAXI"),
    ]


def _knockouts(by_id):
    """The knock-out markets on the catalogue's indices: the index's prices and history, direction in the name."""
    out = []
    for market_id, follows, bull_bear, increment, distance, levels in KNOCKOUTS:
        u = by_id[follows]
        word = "UP" if bull_bear == "Bull" else "DOWN"
        m = Market(market_id, "%s Knock-out %s" % (u.name, word), "%s KO %s" % (u.short, word), u.underlying,
                   u.currency, u.decimals, u.spread, u.mid, u.vol_per_day, u.margin_factor, u.min_size, u.max_size,
                   u.max_size, u.tolerance, [110, 111], u.ric)
        paired = next(k[0] for k in KNOCKOUTS if k[1] == follows and k[0] != market_id)
        m.knockout = {"BullBear": bull_bear, "KnockoutIncrement": increment, "KnockoutIncrementUnits": POINTS,
                      "KnockoutLevels": levels, "KnockoutMinDistance": distance, "KnockoutMinDistanceUnits": POINTS,
                      "PairedMarket": paired}
        m.follows = u
        out.append(m)
    return out


def _dma_markets(by_id):
    out = []
    for market_id, follows in DMA:
        u = by_id[follows]
        m = Market(market_id, u.name + " DMA", u.short + " DMA", u.underlying, u.currency, u.decimals, u.spread, u.mid,
                   u.vol_per_day, u.margin_factor, u.min_size, u.max_size, u.max_size, u.tolerance, [], u.ric, u.base)
        m.dma, m.follows = True, u
        out.append(m)
    return out


def day_start(ms):
    return ms - ms % DAY


class Markets:
    """All markets, their live prices and history. Callers hold the world lock."""

    def __init__(self, rng=None):
        self.rng = rng or random.Random(20240101)
        self.by_id = {m.id: m for m in _catalogue()}
        now = int(time.time() * 1000)
        for m in self.by_id.values():
            self._seed_history(m, now)
            self._set_mid(m, m.mid, now)
        for m in _knockouts(self.by_id) + _dma_markets(self.by_id):
            self.by_id[m.id] = m
            m.minute_bars, m.day_bars = m.follows.minute_bars, m.follows.day_bars   # the same history
            m.day_open, m.high, m.low = m.follows.day_open, m.follows.high, m.follows.low
            self._set_mid(m, m.follows.mid, now)

    def all(self):
        """The markets that move by themselves (knock-out markets follow them; every market is found by get and
        search)."""
        return [m for m in self.by_id.values() if m.follows is None]

    def followers(self, m):
        return [k for k in self.by_id.values() if k.follows is m]

    def get(self, market_id):
        try:
            return self.by_id.get(int(market_id))
        except (TypeError, ValueError):
            return None

    # --- history -------------------------------------------------------------------------------

    def _seed_history(self, m, now):
        """A random walk backwards from the start price: minute bars for the last days, day bars before."""
        rng = self.rng
        minute_sigma = m.vol_per_day / math.sqrt(1440)
        first_minute = now - now % MINUTE - MINUTE_HISTORY_DAYS * DAY
        closes = [m.mid]
        for _ in range(MINUTE_HISTORY_DAYS * 1440):
            closes.append(closes[-1] * math.exp(-minute_sigma * rng.gauss(0, 1)))
        closes.reverse()  # closes[0] is the oldest
        bars = []
        for i in range(1, len(closes)):
            o, c = closes[i - 1], closes[i]
            wiggle = abs(rng.gauss(0, minute_sigma / 2)) * c
            bars.append([first_minute + (i - 1) * MINUTE, m.round(o), m.round(max(o, c) + wiggle),
                         m.round(min(o, c) - wiggle), m.round(c)])
        m.minute_bars = bars
        # day bars of the minute history
        days = []
        for b in bars:
            d = day_start(b[0])
            if days and days[-1][0] == d:
                last = days[-1]
                last[2], last[3], last[4] = max(last[2], b[2]), min(last[3], b[3]), b[4]
            else:
                days.append([d, b[1], b[2], b[3], b[4]])
        # older day bars
        older = []
        close = days[0][1]
        for k in range(1, DAY_HISTORY_DAYS + 1):
            o = close * math.exp(-m.vol_per_day * rng.gauss(0, 1))
            wiggle = abs(rng.gauss(0, m.vol_per_day / 2)) * close
            older.append([days[0][0] - k * DAY, m.round(o), m.round(max(o, close) + wiggle),
                          m.round(min(o, close) - wiggle), m.round(close)])
            close = o
        older.reverse()
        m.day_bars = older + days
        m.mid = bars[-1][4]
        today = day_start(now)
        m.day_open = m.day_bars[-2][4] if m.day_bars[-1][0] == today and len(m.day_bars) > 1 else m.mid
        if m.day_bars[-1][0] == today:
            m.high, m.low = m.day_bars[-1][2], m.day_bars[-1][3]

    def _add_to_bars(self, bars, start, price, keep):
        if bars and bars[-1][0] == start:
            b = bars[-1]
            b[2], b[3], b[4] = max(b[2], price), min(b[3], price), price
        else:
            bars.append([start, price, price, price, price])
            if len(bars) > keep:
                del bars[: len(bars) - keep]

    def _set_mid(self, m, mid, now):
        mid = max(m.round(mid), m.unit * 10)
        if day_start(now) != day_start(m.tick_ms or now):
            m.day_open = m.mid
            m.high = m.low = mid
        m.mid = mid
        half = m.spread / 2
        m.bid, m.offer = m.round(mid - half), m.round(mid + half)
        m.tick_ms = now
        m.audit += 1
        m.high, m.low = max(m.high, mid), min(m.low, mid)
        self._add_to_bars(m.minute_bars, now - now % MINUTE, mid, MINUTE_HISTORY_DAYS * 1440 + 1)
        self._add_to_bars(m.day_bars, day_start(now), mid, DAY_HISTORY_DAYS + MINUTE_HISTORY_DAYS + 1)

    def step(self, m, now):
        """One random move of the mid price since the last tick; returns the markets whose price moved (m and the
        knock-out markets that follow it)."""
        dt_days = max(now - m.tick_ms, 1) / DAY
        sigma = m.vol_per_day * math.sqrt(dt_days)
        self._set_mid(m, m.mid * math.exp(sigma * self.rng.gauss(0, 1)), now)
        moved = [m]
        for k in self.followers(m):
            self._set_mid(k, m.mid, now)
            moved.append(k)
        return moved

    def price(self, m):
        """The PRICE.<id> item of the PRICES adapter."""
        return {
            "MarketId": m.id, "TickDate": "/Date(%d)/" % m.tick_ms, "Bid": m.bid, "Offer": m.offer,
            "Price": m.mid, "High": m.high, "Low": m.low, "Change": m.round(m.mid - m.day_open),
            "Direction": 1 if m.mid >= m.day_open else 0, "Delta": "", "ImpliedVolatility": "",
            "AuditId": "%d-%d" % (m.id, m.audit), "StatusSummary": 0,
        }

    def bars(self, m, interval, span, count, price_type):
        """Complete bars and the current partial bar for market/{id}/barhistory."""
        interval = (interval or "MINUTE").upper()
        span = max(int(span or 1), 1)
        count = max(int(count or 1), 1)
        if interval in ("MINUTE", "HOUR"):
            width = span * (MINUTE if interval == "MINUTE" else 60 * MINUTE)
            source, key = m.minute_bars, (lambda t: t - t % width)
        elif interval in ("DAY", "WEEK"):
            width = span * DAY * (7 if interval == "WEEK" else 1)
            shift = 3 * DAY if interval == "WEEK" else 0  # weeks start on Monday (epoch was a Thursday)
            source, key = m.day_bars, (lambda t: t - (t + shift) % width)
        elif interval in ("MONTH", "YEAR"):
            months = span * (12 if interval == "YEAR" else 1)

            def key(t):
                y, mo = time.gmtime(t / 1000)[:2]
                n = ((y * 12 + mo - 1) // months) * months
                return calendar.timegm((n // 12, n % 12 + 1, 1, 0, 0, 0)) * 1000
            source = m.day_bars
        else:
            raise ValueError("interval")
        grouped = []
        for start, o, h, l, c in source:
            k = key(start)
            if grouped and grouped[-1][0] == k:
                g = grouped[-1]
                g[2], g[3], g[4] = max(g[2], h), min(g[3], l), c
            else:
                grouped.append([k, o, h, l, c])
        shift = {"BID": -m.spread / 2, "ASK": m.spread / 2, "OFFER": m.spread / 2}.get((price_type or "MID").upper(), 0)

        def dto(b):
            return {"BarDate": "/Date(%d)/" % b[0], "Open": m.round(b[1] + shift), "High": m.round(b[2] + shift),
                    "Low": m.round(b[3] + shift), "Close": m.round(b[4] + shift)}
        partial = grouped.pop() if grouped else None
        return {"PriceBars": [dto(b) for b in grouped[-count:]], "PartialPriceBar": dto(partial) if partial else None}

    def mid_at_or_before(self, m, ms):
        """Close of the last minute bar starting at or before ms (for studies over recent history)."""
        i = bisect.bisect_right([b[0] for b in m.minute_bars], ms) - 1
        return m.minute_bars[max(i, 0)][4]

    # --- tags and search -----------------------------------------------------------------------

    def tag_tree(self):
        primary = []
        for tag_id, name, typ, parent in TAGS:
            if parent is None:
                children = [{"MarketTagId": t, "Name": n, "Type": ty, "Weighting": 0}
                            for t, n, ty, p in TAGS if p == tag_id]
                primary.append({"MarketTagId": tag_id, "Name": name, "Type": typ, "Weighting": 0, "Children": children})
        return primary

    def search(self, query, tag_id=None, max_results=100, cfd=True, spread=False, dma=False):
        query = (query or "").strip().lower()
        tags = None
        if tag_id is not None:
            tags = {tag_id} | {t for t, _, _, p in TAGS if p == tag_id}
        found = []
        for m in self.by_id.values():
            if query and query not in m.name.lower() and query not in m.short.lower():
                continue
            if tags is not None and not tags & set(m.tags):
                continue
            if m.dma and not dma:
                continue  # DMA markets are for DMA clients
            if not cfd and spread:
                continue  # every market here is a CFD market
            found.append(m)
        return found[:max_results]

    # --- conversion ----------------------------------------------------------------------------

    def fx_markets(self):
        return [m for m in self.all() if m.underlying == 4]

    def convert(self, amount, from_ccy, to_ccy):
        """Amount in from_ccy at mid rates, through one or two FX markets."""
        if from_ccy == to_ccy:
            return amount
        rates = {}
        for m in self.fx_markets():
            rates[(m.base, m.currency)] = m.mid
            rates[(m.currency, m.base)] = 1 / m.mid
        if (from_ccy, to_ccy) in rates:
            return amount * rates[(from_ccy, to_ccy)]
        for (a, b), r in rates.items():
            if a == from_ccy and (b, to_ccy) in rates:
                return amount * r * rates[(b, to_ccy)]
        raise ValueError("no conversion from %s to %s" % (from_ccy, to_ccy))

    def conversion_markets(self):
        """ApiConversionRateDTO for each FX market: FromCurrencyId is the base, ToCurrencyId the quote currency."""
        return [{"FromCurrencyId": CURRENCY_IDS[m.base], "ToCurrencyId": CURRENCY_IDS[m.currency],
                 "MarketId": m.id, "Bid": m.bid, "Offer": m.offer} for m in self.fx_markets()]
