"""Stand-in for the events web service: python3 stubs/events_api.py EVENTS_FILE [PORT].
GET /apiv1/events/last answers the last event of EVENTS_FILE, a JSON list read on each request."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/apiv1/events/last":
            self.send_error(404)
            return
        with open(sys.argv[1], encoding="utf-8") as f:
            events = json.load(f)
        reply = {"status": "ok", "event": events[-1]} if events else {"status": "error"}
        body = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8080), Handler).serve_forever()
