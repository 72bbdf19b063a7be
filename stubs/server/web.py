# HTTP answers of the replacement server: plain responses, JSON, the CIAPI error body and open streams.
import json


class Response:
    def __init__(self, body=b"", status=200, content_type="application/json; charset=utf-8", headers=None):
        self.body = body if isinstance(body, bytes) else body.encode("utf-8")
        self.status = status
        self.content_type = content_type
        self.headers = headers or {}


class Stream:
    """A response that stays open: run(write) is called without the world lock, write(line) sends one line."""

    def __init__(self, run):
        self.run = run


def json_response(obj, status=200):
    return Response(json.dumps(obj, separators=(",", ":")), status)


def error(http_status, code, message):
    """The CIAPI error body the app's JSON client turns into ApiException."""
    return json_response({"HttpStatus": http_status, "ErrorCode": code, "ErrorMessage": message}, http_status)
