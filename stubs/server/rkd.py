# News SOAP service of the replacement server (host api.rkd.refinitiv.com): service tokens, headlines filtered by the
# request's constraints, and stories, in the SOAP 1.2 envelopes the app's WCF classes write and read.
import secrets
import time
import uuid
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape

from newsroom import newsroom
from web import Response

HOST = "api.rkd.refinitiv.com"
SOAP = "http://www.w3.org/2003/05/soap-envelope"
WSA = "http://www.w3.org/2005/08/addressing"
RKD = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/"
TOKENS_NS, NEWS_NS, COMMON_NS, FAULTS_NS = RKD + "TokenManagement_1", RKD + "News_1", RKD + "Common_1", RKD + "Faults_1"
TOKEN_MINUTES = 90
DEFAULT_MAX = 10
# The application account of the app (its strings reutersAppId, reutersUserName, reutersPassword).
APPLICATIONS = {"reuters-app-id-placeholder": ("reuters-user-placeholder", "reuters-password-placeholder")}


def _local(tag):
    return tag.rsplit("}", 1)[-1]


def _child(el, name):
    return next((c for c in el if _local(c.tag) == name), None) if el is not None else None


def _text(el, name):
    c = _child(el, name)
    return (c.text or "").strip() if c is not None else None


def _time(ms):
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(ms / 1000)) + ".%03dZ" % (ms % 1000)


def _envelope(action, relates_to, body, status=200):
    header = '<a:Action s:mustUnderstand="1">%s</a:Action>' % escape(action)
    if relates_to:
        header += "<a:RelatesTo>%s</a:RelatesTo>" % escape(relates_to)
    xml = ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="%s" xmlns:a="%s"><s:Header>%s</s:Header>'
           "<s:Body>%s</s:Body></s:Envelope>" % (SOAP, WSA, header, body))
    return Response(xml, status, "application/soap+xml; charset=utf-8")


def _fault(relates_to, code, subcode, reason):
    now = int(time.time() * 1000)
    body = ('<s:Fault><s:Code><s:Value>s:%s</s:Value><s:Subcode><s:Value>%s</s:Value></s:Subcode></s:Code>'
            '<s:Reason><s:Text xml:lang="en-US">%s</s:Text></s:Reason><s:Detail><ClientErrorReference xmlns="%s">'
            "<Timestamp>%s</Timestamp><ErrorReference>%s</ErrorReference><ServerReference>%s</ServerReference>"
            "</ClientErrorReference></s:Detail></s:Fault>"
            % (code, escape(subcode), escape(reason), FAULTS_NS, _time(now), uuid.uuid4(), HOST))
    return _envelope(WSA + "/fault", relates_to, body, 400 if code == "Sender" else 500)


class Filters:
    """The Filter elements of a headline request; a story must meet all of them."""

    def __init__(self, filters):
        self.filters = filters

    def __call__(self, story):
        return all(self._node(f, story) for f in self.filters)

    def _node(self, el, story):
        name = _local(el.tag)
        if name == "MetaDataConstraint":
            return self._constraint(el, self._codes(el.get("class"), story))
        if name == "FreeTextConstraint":
            return self._free_text(el, story)
        parts = [c for c in el if _local(c.tag) in ("MetaDataConstraint", "FreeTextConstraint", "And", "Or", "AndNot")]
        results = [self._node(c, story) for c in parts]
        if name == "Or":
            return any(results)
        if name == "AndNot":
            return bool(results) and results[0] and not any(results[1:])
        return all(results)  # Filter, And

    @staticmethod
    def _codes(cls, story):
        cls = (cls or "").lower()
        if cls == "language":
            codes = [story.language]
        elif cls == "topics":
            codes = story.topics
        elif cls in ("companies", "ric", "rics"):
            codes = story.rics
        else:
            codes = story.topics + story.rics
        return {c.lower() for c in codes}

    def _constraint(self, el, codes):
        """Values: any of the plain ones present and none of those with modifier="not"; And/Or/AndNot nest them."""
        values = [c for c in el if _local(c.tag) == "Value"]
        wanted = [(v.text or "").strip().lower() for v in values if v.get("modifier") != "not"]
        unwanted = [(v.text or "").strip().lower() for v in values if v.get("modifier") == "not"]
        ok = (not wanted or any(w in codes for w in wanted)) and not any(u in codes for u in unwanted)
        return ok and all(self._operator(op, codes) for op in el if _local(op.tag) in ("And", "Or", "AndNot"))

    def _operator(self, op, codes):
        results = [((c.text or "").strip().lower() in codes) != (c.get("modifier") == "not")
                   if _local(c.tag) == "Value" else self._operator(c, codes) for c in op]
        kind = _local(op.tag)
        if kind == "Or":
            return any(results)
        if kind == "AndNot":
            return bool(results) and results[0] and not any(results[1:])
        return all(results)

    @staticmethod
    def _free_text(el, story):
        where = el.get("where") or "both"
        text = {"headline": story.headline, "body": story.body}.get(where, story.headline + " " + story.body).lower()
        return all((v.text or "").strip().lower() in text for v in el if _local(v.tag) == "Value")


def _hl(story, with_text=False):
    parts = [("ID", story.id), ("RE", "1"), ("ST", "Usable"), ("CT", _time(story.ms)), ("RT", _time(story.ms)),
             ("LT", _time(story.ms)), ("PR", "RTRS"), ("UR", "3"), ("LN", story.language), ("HT", story.headline),
             ("TY", "story"), ("CO", " ".join(story.rics)), ("TO", " ".join(story.topics))]
    if with_text:
        parts.append(("TE", story.html))
    return "<HL>%s</HL>" % "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in parts if v)


def register(app):
    news = newsroom(app.world)
    tokens = {}   # token -> (application id, expiry ms)

    def parse(req):
        try:
            root = ET.fromstring(req.body)
        except ET.ParseError as e:
            raise ValueError("not XML: %s" % e)
        header, body = _child(root, "Header"), _child(root, "Body")
        if body is None or len(body) == 0:
            raise ValueError("no SOAP body")
        return {_local(h.tag): h for h in (header if header is not None else [])}, body[0]

    def message_id(headers):
        h = headers.get("MessageID")
        return (h.text or "").strip() if h is not None else None

    def authorized(headers):
        auth = headers.get("Authorization")
        token = _text(auth, "Token")
        entry = tokens.get(token or "")
        return entry is not None and entry[1] > time.time() * 1000 and entry[0] == _text(auth, "ApplicationID")

    def token_management(req):
        headers, request = parse(req)
        relates = message_id(headers)
        if _local(request.tag) != "CreateServiceToken_Request_1":
            return _fault(relates, "Sender", "a:ActionNotSupported", "Unknown operation %s" % _local(request.tag))
        app_id, user, password = _text(request, "ApplicationID"), _text(request, "Username"), _text(request, "Password")
        if APPLICATIONS.get(app_id or "") != (user, password):
            return _fault(relates, "Sender", "a:InvalidCredentials", "The application ID, user name or password is not valid")
        token, now = secrets.token_hex(32).upper(), int(time.time() * 1000)
        expiry = now + TOKEN_MINUTES * 60_000
        for t in [t for t, (_, e) in tokens.items() if e <= now]:
            del tokens[t]
        tokens[token] = (app_id, expiry)
        body = ('<CreateServiceToken_Response_1 xmlns="%s"><Expiration>%s</Expiration><Token xmlns="%s">%s</Token>'
                "</CreateServiceToken_Response_1>" % (TOKENS_NS, _time(expiry), COMMON_NS, token))
        return _envelope(TOKENS_NS + "/CreateServiceToken_1Response", relates, body)

    def news_service(req):
        headers, request = parse(req)
        relates = message_id(headers)
        operation = _local(request.tag)
        if operation not in ("RetrieveHeadlineML_Request_1", "RetrieveStoryML_Request_1"):
            return _fault(relates, "Sender", "a:ActionNotSupported", "Unknown operation %s" % operation)
        if not authorized(headers):
            return _fault(relates, "Sender", "a:InvalidToken", "The service token is missing, not valid or expired")
        news.refresh(int(time.time() * 1000))
        status = "<Status><StatusMsg>%s</StatusMsg><StatusCode>%d</StatusCode></Status>"
        if operation == "RetrieveHeadlineML_Request_1":
            params = _child(request, "HeadlineMLRequest")
            limit = int(_text(params, "MaxCount") or DEFAULT_MAX)
            keep = Filters([f for f in (params if params is not None else []) if _local(f.tag) == "Filter"])
            found = [s for s in reversed(news.stories) if keep(s)][:max(limit, 0)]
            body = ('<RetrieveHeadlineML_Response_1 xmlns="%s"><HeadlineMLResponse>%s<HEADLINEML>%s</HEADLINEML>'
                    "</HeadlineMLResponse></RetrieveHeadlineML_Response_1>"
                    % (NEWS_NS, status % ("OK", 0), "".join(_hl(s) for s in found)))
            return _envelope(NEWS_NS + "/RetrieveHeadlineML_1Response", relates, body)
        params = _child(request, "StoryMLRequest")
        ids = [(c.text or "").strip() for c in (params if params is not None else []) if _local(c.tag) == "StoryId"]
        found = [news.by_id[i] for i in ids if i in news.by_id]
        body = ('<RetrieveStoryML_Response_1 xmlns="%s"><StoryMLResponse>%s<STORYML>%s</STORYML></StoryMLResponse>'
                "</RetrieveStoryML_Response_1>"
                % (NEWS_NS, status % (("OK", 0) if found else ("INVALID_REQUEST", 1)), "".join(_hl(s, True) for s in found)))
        return _envelope(NEWS_NS + "/RetrieveStoryML_1Response", relates, body)

    app.add_route("POST", "/api/TokenManagement/TokenManagement.svc/Anonymous", token_management, auth=False, host=HOST)
    app.add_route("POST", "/api/News/News.svc", news_service, auth=False, host=HOST)
