# News of the replacement server: stories written from the markets' own price moves (over the stored history at start,
# then live as minute bars complete) and the clients' positions; the news SOAP service and the video list read them.
import html
import time

from markets import DAY, MINUTE

MOVE = 0.5          # a market gets a story when it moved this many daily standard deviations since its last one
TOP = 3 * MOVE      # such a move is top news
KEEP = 400          # stories kept, the newest

# Topic codes of a story (the news categories' filters match them): asset class and the countries concerned.
COUNTRY = {"GBP": "UK", "AUD": "AUS", "USD": "US", "EUR": "EU", "JPY": "JP", ".FTSE": "UK", ".SPX": "US", ".GDAXI": "DE"}
PLACE = {"UK": "LONDON", "US": "NEW YORK", "DE": "FRANKFURT"}


def _clock(ms):
    return time.strftime("%H:%M GMT", time.gmtime(ms / 1000))


class Story:
    def __init__(self, sid, ms, market, headline, paragraphs, topics, up):
        self.id = sid
        self.ms = ms
        self.market = market
        self.headline = headline
        self.paragraphs = paragraphs
        self.topics = topics
        self.rics = [market.ric]
        self.language = "en"
        self.up = up

    @property
    def html(self):
        return "".join("<p>%s</p>" % html.escape(p) for p in self.paragraphs)

    @property
    def body(self):
        return " ".join(self.paragraphs)


class Newsroom:
    """Stories, oldest first. Callers hold the world lock."""

    def __init__(self, world):
        self.world = world
        self.stories = []
        self.by_id = {}
        self._seq = 0
        self._state = {}   # market id -> [last bar start seen, price of its last story, time of its last story]
        self.refresh(int(time.time() * 1000), history=True)

    def topics(self, m):
        codes = ["FX"] if m.underlying == 4 else ["EQ"]
        for key in (m.base, m.currency) if m.underlying == 4 else (m.ric,):
            if key in COUNTRY and COUNTRY[key] not in codes:
                codes.append(COUNTRY[key])
        return codes

    def refresh(self, now, history=False):
        """Writes the stories of the minute bars completed since the last look (all stored ones the first time)."""
        for m in self.world.markets.all():
            state = self._state.get(m.id)
            bars = [b for b in m.minute_bars if b[0] + MINUTE <= now and (state is None or b[0] > state[0])]
            if not bars:
                continue
            if state is None:
                state = self._state[m.id] = [bars[0][0], bars[0][4], bars[0][0] + MINUTE]
                bars = bars[1:]
            for b in bars:
                state[0] = b[0]
                close, at = b[4], b[0] + MINUTE
                change = close / state[1] - 1
                if abs(change) >= MOVE * m.vol_per_day:
                    self._write(m, at, close, state[1], state[2], change, not history)
                    state[1], state[2] = close, at
        del self.stories[:-KEEP]
        self.by_id = {s.id: s for s in self.stories}

    def _day(self, m, at):
        """Open, low and high of the market's mid over its day up to at."""
        start = at - at % DAY
        bars = [b for b in m.minute_bars if start <= b[0] < at]
        if not bars:
            return None
        return bars[0][1], min(b[3] for b in bars), max(b[2] for b in bars)

    def _write(self, m, at, price, before, since, change, live):
        self._seq += 1
        up = change > 0
        fmt = "%%.%df" % m.decimals
        pct = "%.2f%%" % abs(change * 100)
        topics = self.topics(m)
        headline = "%s %s %s to %s" % (m.name, "rises" if up else "falls", pct, fmt % price)
        place = PLACE.get(COUNTRY.get(m.ric), "LONDON")
        paragraphs = ["%s, %s - %s was at %s, %s %s from %s at %s, when it was last reported on here." % (
            place, _clock(at), m.name, fmt % price, "up" if up else "down", pct, fmt % before, _clock(since))]
        day = self._day(m, at)
        if day:
            paragraphs.append("It opened the day at %s and has traded between %s and %s since." % tuple(fmt % v for v in day))
        if live:
            positions = [p for acc in self.world.trading_accounts() for p in self.world.trading.positions(acc, m)]
            if positions:
                long_qty = sum(p.quantity for p in positions if p.direction == "buy")
                total = sum(p.quantity for p in positions)
                paragraphs.append("Clients of this platform hold %d open position%s in %s, %.0f%% of the quantity long." % (
                    len(positions), "" if len(positions) == 1 else "s", m.name, 100.0 * long_qty / total))
        if abs(change) >= TOP * m.vol_per_day:
            topics = topics + ["TOP"]
        sid = "urn:newsml:replacement.local:%s:nRS%06d:1" % (time.strftime("%Y%m%d", time.gmtime(at / 1000)), self._seq)
        self.stories.append(Story(sid, at, m, headline, paragraphs, topics, up))


def newsroom(world):
    """The one newsroom of a world, made on first use."""
    if getattr(world, "newsroom", None) is None:
        world.newsroom = Newsroom(world)
    return world.newsroom
