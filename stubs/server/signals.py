# Trading signals of the replacement server: a momentum study over the server's own prices, run on the history at start and live after.
import math

from trading import wcf

STUDY_ID = 1
WINDOW_MIN = 30            # observations: one-minute closes over this many minutes
CUTOFF_MIN = 30            # a signal that has not triggered by then is untriggered
LIFETIME_MIN = 120         # a triggered signal expires this long after its start
THRESHOLD_SIGMAS = 1.5     # the move that makes a signal, in standard deviations over the window
PRELIVE, WITHIN, TRIGGERED, EXPIRED, UNTRIGGERED = 1, 2, 3, 5, 6  # SignalStatus ids
ACTIVE = (PRELIVE, WITHIN, TRIGGERED)


def pip(m):
    return 10 ** -(m.decimals - 1) if m.underlying == 4 else 1.0


class Signals:
    def __init__(self, world):
        self.world = world
        self.markets = world.markets
        self.by_id = {}
        # the study over the stored history: every half hour of the minute bars
        for m in self.markets.all():
            bars = m.minute_bars
            for i in range(WINDOW_MIN, len(bars) - 1, WINDOW_MIN):
                s = self._make(m, bars[i][0] + 60_000, bars[i - WINDOW_MIN][4], bars[i][4])
                if s is None:
                    continue
                for b in bars[i + 1:]:
                    if s["StatusId"] not in ACTIVE:
                        break
                    for price in (b[1], b[2], b[3], b[4]):
                        self._advance(s, m, price, b[0] + 60_000, publish=False)
                if s["StatusId"] in ACTIVE:  # still running now
                    self._advance(s, m, m.mid, bars[-1][0] + 60_000, publish=False)

    def _make(self, m, now, first, last):
        move = last - first
        sigma = m.vol_per_day * math.sqrt(WINDOW_MIN / 1440) * last
        if abs(move) < THRESHOLD_SIGMAS * sigma:
            return None
        if any(s["MarketId"] == m.id and s["StatusId"] in ACTIVE for s in self.by_id.values()):
            return None
        sign = 1 if move > 0 else -1
        distance = m.round(abs(move) / 4)
        trigger = m.round(last + sign * distance)
        sid = self.world.next_id()
        s = {
            "SignalId": sid, "MarketId": m.id, "Percentage": 0.0, "Rank": 1,
            "TriggerPrice": trigger, "StopPrice": m.round(trigger - sign * abs(move) * 0.75),
            "TakeProfitLevel": m.round(trigger + sign * abs(move) * 1.5), "TradeType": 1 if sign > 0 else 2,
            "StartDateTime": now, "ExpirationDateTime": now + LIFETIME_MIN * 60_000,
            "TradeCutOffTime": now + CUTOFF_MIN * 60_000, "TransitionTime": now, "TriggeredDateTime": None,
            "PipReturn": None, "StatusId": PRELIVE, "StatusReasonId": None, "StudyId": STUDY_ID,
            "SessionDuration": WINDOW_MIN * 60, "ObservationsOldestDateTime": now - WINDOW_MIN * 60_000,
            "Observations": WINDOW_MIN, "TradeBeyond": 0, "CloseBeyond": 0, "TriggerDistance": distance,
            "Threshold": m.round(THRESHOLD_SIGMAS * sigma), "ThresholdPct": round(THRESHOLD_SIGMAS * sigma / last * 100, 4),
            "LowerBound": m.round(min(first, last)), "UpperBound": m.round(max(first, last)),
            "OverHowManyBars": WINDOW_MIN, "NewHighOfMoreThan": None, "NewLowOfMoreThan": None,
            "MovePct": round(abs(move) / first * 100, 4), "Move": m.round(abs(move)),
        }
        self.by_id[sid] = s
        return s

    def _advance(self, s, m, price, now, publish=True):
        """Moves a signal through its states as the price and the clock go."""
        old = s["StatusId"]
        sign = 1 if s["TradeType"] == 1 else -1
        new = old
        if old in (PRELIVE, WITHIN):
            if (price - s["TriggerPrice"]) * sign >= 0:
                new = TRIGGERED
                s["TriggeredDateTime"] = now
            elif now >= s["TradeCutOffTime"]:
                new = UNTRIGGERED
            else:
                new = WITHIN if abs(price - s["TriggerPrice"]) <= s["TriggerDistance"] / 2 else PRELIVE
        elif old == TRIGGERED:
            exit_price = None
            if (price - s["StopPrice"]) * sign <= 0:
                exit_price = s["StopPrice"]
            elif (price - s["TakeProfitLevel"]) * sign >= 0:
                exit_price = s["TakeProfitLevel"]
            elif now >= s["ExpirationDateTime"]:
                exit_price = price
            if exit_price is not None:
                new = EXPIRED
                s["PipReturn"] = round((exit_price - s["TriggerPrice"]) * sign / pip(m), 1)
        if new != old:
            s["StatusId"] = new
            s["TransitionTime"] = now
            self._rate(s)
            if publish:
                self.world.publish("PMASIGNALS", "PMASIGNALS", {
                    "SignalId": s["SignalId"], "NewState": new, "PreviousState": old, "Reason": None,
                    "Triggered": s["TriggeredDateTime"] is not None})

    def _finished(self, market_id):
        return [s for s in self.by_id.values() if s["MarketId"] == market_id and s["PipReturn"] is not None]

    def _rate(self, s):
        done = self._finished(s["MarketId"])
        s["HitRateFrom"] = len(done)
        s["HitRatePositive"] = sum(1 for d in done if d["PipReturn"] > 0)
        s["Percentage"] = round(100.0 * s["HitRatePositive"] / len(done), 1) if done else 0.0

    def on_price(self, m, now):
        for s in list(self.by_id.values()):
            if s["MarketId"] == m.id and s["StatusId"] in ACTIVE:
                self._advance(s, m, m.mid, now)

    def study(self, now):
        """Once a minute: a new signal where the last half hour moved far enough."""
        for m in self.markets.all():
            first = self.markets.mid_at_or_before(m, now - WINDOW_MIN * 60_000)
            s = self._make(m, now, first, m.mid)
            if s is not None:
                self._rate(s)
                self.world.publish("PMASIGNALS", "PMASIGNALS", {
                    "SignalId": s["SignalId"], "NewState": PRELIVE, "PreviousState": 0, "Reason": None, "Triggered": False})

    # --- DTOs ----------------------------------------------------------------------------------

    def dto(self, s, acc):
        m = self.markets.get(s["MarketId"])
        fav = next((fid for fid, (mid, sid) in acc.favourites.items() if sid == s["SignalId"]), None)
        if "HitRateFrom" not in s:
            self._rate(s)
        d = {k: v for k, v in s.items() if k != "MarketId"}
        for k in ("StartDateTime", "ExpirationDateTime", "TradeCutOffTime", "TransitionTime", "TriggeredDateTime",
                  "ObservationsOldestDateTime"):
            d[k] = wcf(s[k])
        d["AvailableMarkets"] = [{"Id": m.id, "Name": m.name, "MyFavourite": fav is not None, "FavouriteId": fav}]
        return d

    def listing(self, acc, before=None, max_results=20):
        found = sorted(self.by_id.values(), key=lambda s: -s["TransitionTime"])
        if before is not None:
            found = [s for s in found if s["TransitionTime"] < before]
        return [self.dto(s, acc) for s in found[:max_results]]

    def by_ids(self, acc, ids):
        return [self.dto(self.by_id[i], acc) for i in ids if i in self.by_id]

    def favourites(self, acc):
        traded = [{"SignalId": int(o.reference), "OrderId": o.id} for o in acc.orders.values()
                  if o.source == "PS" and str(o.reference or "").isdigit() and int(o.reference) in self.by_id]
        ids = {sid for _, sid in acc.favourites.values()} | {t["SignalId"] for t in traded}
        return {"FavouriteSignals": [{"MarketId": mid, "SignalId": sid, "FavouriteId": fid}
                                     for fid, (mid, sid) in acc.favourites.items()],
                "TradedSignals": traded,
                "SignalDetails": {str(i): self.dto(self.by_id[i], acc) for i in ids if i in self.by_id}}

    def add_favourites(self, acc, pairs):
        for mid, sid in pairs:
            if sid in self.by_id and not any(v == (mid, sid) for v in acc.favourites.values()):
                acc.favourites[self.world.next_id()] = (mid, sid)

    def performance(self, signal_id=None):
        markets = self.markets.all()
        if signal_id is not None:
            s = self.by_id.get(signal_id)
            markets = [self.markets.get(s["MarketId"])] if s else []
        out = []
        for m in markets:
            done = sorted(self._finished(m.id), key=lambda s: -s["StartDateTime"])
            if not done:
                continue
            rates = {}
            for name, subset in (("Last10", done[:10]), ("Last50", done[:50]), ("All", done)):
                rates[name] = {"HitRatePositive": sum(1 for s in subset if s["PipReturn"] > 0), "HitRateFrom": len(subset)}
            out.append({
                "UnderlyingName": m.name, "SessionDuration": "%d min" % WINDOW_MIN,
                "AvailableSignals": [{"SignalId": s["SignalId"], "ExpirationDateTimeUTC": wcf(s["ExpirationDateTime"]),
                                      "StartDateTimeUTC": wcf(s["StartDateTime"]), "Pip": s["PipReturn"],
                                      "Spread": round(m.spread / pip(m), 1), "TriggerPrice": s["TriggerPrice"],
                                      "StopPrice": s["StopPrice"], "TakeProfitPrice": s["TakeProfitLevel"]} for s in done],
                "AveragePips": round(sum(s["PipReturn"] for s in done) / len(done), 1),
                "AverageSpread": round(m.spread / pip(m), 1), "HitRates": rates})
        return out
