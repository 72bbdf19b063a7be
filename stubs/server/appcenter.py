# Crash-log intake of the replacement server (host in.appcenter.ms): accepts the app's error logs and keeps them.
import json
import uuid

from web import json_response

HOST = "in.appcenter.ms"
KEEP = 100


def _error(status, code, message):
    return json_response({"error": {"code": code, "message": message}}, status)


def register(app):
    world = app.world
    world.crash_logs = []   # the newest KEEP logs, each with the app secret and install id it came with

    def logs(req):
        secret, install = req.headers.get("App-Secret"), req.headers.get("Install-ID")
        if not secret or not install:
            return _error(401, "Unauthorized", "The app-secret and install-id headers are required")
        if req.param("Api-Version") != "1.0.0":
            return _error(400, "BadRequest", "Unsupported Api-Version %s" % req.param("Api-Version"))
        body = json.loads(req.body.decode("utf-8"))
        entries = body.get("logs") if isinstance(body, dict) else None
        if not isinstance(entries, list) or not all(isinstance(e, dict) and e.get("type") and e.get("id") for e in entries):
            return _error(400, "BadRequest", "The body must hold logs, each with a type and an id")
        for e in entries:
            world.crash_logs.append(dict(e, appSecret=secret, installId=install))
            exc = e.get("exception") or {}
            print("Crash log %s (%s) from install %s: %s %s" % (e["id"], e["type"], install, exc.get("type"),
                                                               exc.get("message") or ""), flush=True)
        del world.crash_logs[:-KEEP]
        return {"status": "Success", "validDiagnosticsIds": [e["id"] for e in entries], "throttledDiagnosticsIds": [],
                "correlationId": str(uuid.uuid4())}

    app.add_route("POST", "/logs", logs, auth=False, host=HOST)
