# State of the replacement server: users, sessions, client accounts and what belongs to them, and the clock that moves prices.
import itertools
import os
import random
import re
import secrets
import threading
import time

from markets import Markets
from signals import Signals
from trading import Account, Trading

DEMO_USERS = [
    # user name, password, client account id, trading account id, 2FA, e-mail, full name
    ("DEMO123", "password1", 400123, 400456, False, "demo123@example.com", "Demo Trader"),
    ("DEMO2FA", "password1", 400124, 400457, True, "demo2fa@example.com", "Second Trader"),
    # the pre-login account of the ally brand, as PreloginMediator spells it: "View markets" on the login screen
    ("<demo-username-5>", "<demo-password-3>", 400125, 400458, False, "markets@example.com", "Market Viewer"),
]
STARTING_CASH = 10_000.0
ACCOUNT_CURRENCY = "GBP"
CULTURE_ID = 69


def app_version():
    """The app's own versionName, from its manifest."""
    manifest = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "AndroidManifest.xml")
    with open(manifest, encoding="utf-8") as f:
        return re.search(r'android:versionName="([^"]+)"', f.read()).group(1)


def now_ms():
    return int(time.time() * 1000)


class User:
    def __init__(self, name, password, account, twofa, email, full_name):
        self.name = name
        self.password = password
        self.account = account
        self.twofa = twofa
        self.email = email
        self.full_name = full_name
        self.password_change_required = False
        self.user_type = 1             # LogOn's UserType
        self.piis_provided = True      # Regulatory.IsPiisProvided
        self.kvps = {}                 # key-value pairs that differ from api.kvps for this user
        self.linked = []               # users of the linked client accounts (switched to in the same session)
        self.dma = False               # a DMA client (IsDMAClient): DMA markets, dma/* routes, the FIXDMA adapter set


class ClientAccount(Account):
    """A client account with everything the server keeps for it besides trading."""

    def __init__(self, client_id, trading_id, user_name, email, full_name, created):
        super().__init__(client_id, trading_id, "CFD%d" % trading_id, ACCOUNT_CURRENCY, STARTING_CASH, user_name)
        self.email = email
        self.full_name = full_name
        self.created = created
        self.demo_ends = None         # when a demo account with an end date ends (ms); None: no end
        self.legal_party_id = client_id + 300000
        self.watchlists = []
        self.prefs = {}
        self.messages = []
        self.favourites = {}          # favourite id -> (market id, signal id)
        self.chasing = None           # performance analytics registration: {"activated": ms, "tokens": set()}
        self.trading_accounts = [self]


class World:
    def __init__(self, seed=None, latest_version=None, min_version=None):
        self.lock = threading.RLock()
        self.latest_version = latest_version or app_version()   # what clientapplication/versioninformation answers
        self.min_version = min_version or app_version()
        self.rng = random.Random(seed)
        self._ids = itertools.count(600000001)
        self.markets = Markets(random.Random(seed if seed is not None else 20240101))
        self.trading = Trading(self)
        self.users = {}
        self.accounts = {}
        self.sessions = {}            # CIAPI session id -> user
        self.twofa = {}               # 2FA token -> {"user", "code"}
        self.push = {}                # registration key -> registration
        self.feedback = []
        self.performance_kpis = 0
        self.listeners = []           # callables (adapter, item, fields, account) fed by publish
        self.applications = []        # live account applications sent from the web form
        self.password_resets = []     # reset links sent from the forgotten-password page
        for name, password, client_id, trading_id, twofa, email, full_name in DEMO_USERS:
            self.create_user(name, password, twofa, email, full_name, client_id, trading_id,
                             now_ms() - 400 * 86_400_000)
        self._job_users(now_ms() - 400 * 86_400_000)
        self.signals = Signals(self)
        self._stop = threading.Event()
        self._thread = None

    def next_id(self):
        return next(self._ids)

    def create_user(self, name, password, twofa, email, full_name, client_id=None, trading_id=None, created=None):
        """A user with a client account of its own, its watchlists, preferences and welcome message."""
        client_id = client_id or max(self.accounts) + 2
        acc = ClientAccount(client_id, trading_id or client_id + 333, name, email, full_name, created or now_ms())
        self.accounts[client_id] = acc
        user = self.users[name.lower()] = User(name, password, acc, twofa, email, full_name)
        self._seed_account(acc)
        return user

    def _job_users(self, created):
        """Users of the jobs that need more than a plain demo account (the README lists them)."""
        user = self.create_user("PWCHANGE", "password1", False, "pwchange@example.com", "Forced Change", 400126, 400459,
                                created)
        user.password_change_required = True
        user = self.create_user("MULTI123", "password1", False, "multi123@example.com", "Multi Trader", 400127, 400460,
                                created)
        self.add_trading_account(user.account, 400461)
        user.linked.append(self.create_user("MULTI456", "password1", False, "multi456@example.com", "Multi Trader",
                                            400128, 400462, created))
        user.kvps = user.linked[0].kvps = {"multipleAccounts": "true"}
        user = self.create_user("PII123", "password1", False, "pii123@example.com", "Details Missing", 400129, 400463,
                                created)
        user.user_type, user.piis_provided, user.kvps = 2, False, {"PlatformPIIMessage": "true"}
        user = self.create_user("HEDGE123", "password1", False, "hedge123@example.com", "Hedging Trader", 400130, 400464,
                                created)
        user.kvps = {"allowAOP": "true", "Allow_Hedge": "true"}
        user = self.create_user("DMA123", "password1", False, "dma123@example.com", "Direct Trader", 400131, 400465,
                                created)
        user.dma = True
        dma = [m.id for m in self.markets.search("", dma=True) if m.dma]
        wid = str(self.next_id())
        user.account.watchlists.append({"WatchlistId": wid, "WatchlistDescription": "DMA", "DisplayOrder": 0,
                                        "Items": [{"WatchlistId": wid, "MarketId": mid, "DisplayOrder": i}
                                                  for i, mid in enumerate(dma)]})
        for n, wl in enumerate(user.account.watchlists[:-1], 1):
            wl["DisplayOrder"] = n
        user = self.create_user("EXPIRY123", "password1", False, "expiry123@example.com", "Ending Demo", 400132, 400466,
                                now_ms() - 25 * 86_400_000)
        user.account.demo_ends = user.account.created + 30 * 86_400_000

    def add_trading_account(self, client, trading_id):
        """A further CFD trading account of the client account, with trading state of its own."""
        acc = Account(client.id, trading_id, "CFD%d" % trading_id, ACCOUNT_CURRENCY, STARTING_CASH, client.user)
        acc.client = client
        client.trading_accounts.append(acc)
        return acc

    def trading_accounts(self):
        return [t for acc in self.accounts.values() for t in acc.trading_accounts]

    def _seed_account(self, acc):
        fx = [m.id for m in self.markets.all() if m.underlying == 4]
        ix = [m.id for m in self.markets.all() if m.underlying == 2]
        for n, (name, ids) in enumerate((("My Watchlist", fx[:3] + ix[:1]), ("Indices", ix))):
            wid = str(self.next_id())
            acc.watchlists.append({"WatchlistId": wid, "WatchlistDescription": name, "DisplayOrder": n,
                                   "Items": [{"WatchlistId": wid, "MarketId": mid, "DisplayOrder": i}
                                             for i, mid in enumerate(ids)]})
        acc.prefs = {"Alerts_Push": "On", "Alerts_Email": "Off", "HEDGE_PREFERENCE": "Off"}
        acc.messages.append({"Id": self.next_id(), "Priority": 1, "Headline": "Welcome",
                             "ImageUri": None, "Message": "Welcome to your demo account. Prices here move all day.",
                             "IsMandatory": False})

    # --- sessions ------------------------------------------------------------------------------

    def user(self, name):
        return self.users.get(str(name or "").lower())

    def open_session(self, user):
        token = secrets.token_hex(16)
        self.sessions[token] = user
        return token

    def session_user(self, token, user_name):
        """The user of a CIAPI session, when the user name fits it: the logon name, or the name of a linked client
        account, whose user the session then acts for."""
        user = self.sessions.get(token or "")
        if user is None:
            return None
        name = str(user_name or "").lower()
        return next((u for u in [user] + user.linked if u.name.lower() == name), None)

    def close_session(self, token):
        """Ends a CIAPI session. Its open streams go on until their client closes them, as the app does after logoff."""
        return self.sessions.pop(token, None) is not None

    # --- streaming -----------------------------------------------------------------------------

    def publish(self, adapter, item, fields, account=None):
        """A state change for the streaming side; account is None for public items."""
        for listener in self.listeners:
            listener.publish(adapter, item, fields, account)

    # --- the clock -----------------------------------------------------------------------------

    def start(self):
        self._thread = threading.Thread(target=self._run, name="prices", daemon=True)
        self._thread.start()

    def stop(self):
        """Stops the clock and ends the open streams, waiting a moment for their last line to go out."""
        self._stop.set()
        with self.lock:
            for listener in self.listeners:
                getattr(listener, "stop", lambda: None)()
        for _ in range(20):
            if not any(getattr(listener, "open_streams", 0) for listener in self.listeners):
                break
            time.sleep(0.05)

    def _run(self):
        last_second = 0
        last_study = now_ms()
        while not self._stop.wait(0.25):
            now = now_ms()
            with self.lock:
                for m in self.markets.all():
                    if self.rng.random() < (0.3 if m.underlying == 4 else 0.2):
                        for moved in self.markets.step(m, now):
                            self.publish("PRICES", "PRICE.%d" % moved.id, self.markets.price(moved))
                            for acc in self.trading_accounts():
                                self.trading.on_price(acc, moved, now)
                                self.trading.check_alerts(acc, moved, now)
                            self.signals.on_price(moved, now)
                if now - last_second >= 1000:
                    last_second = now
                    for acc in self.trading_accounts():
                        self.trading.tick(acc, now)
                        self.trading.publish_margins(acc)
                if now - last_study >= 60_000:
                    last_study = now
                    self.signals.study(now)
