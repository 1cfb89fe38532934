#!/usr/bin/env python3
"""Stand-in for the TordaRio backend, which can't be had here: a small working server on
127.0.0.1 with only the two endpoints the app calls.

  POST /api/v1/devices/register  registers a device (MAC, name) to a known terminal
                                 (terminals.json beside this file) and answers with its agency
  POST /api/v1/devices/ingest    stores a registered device's status report as its latest status

Devices and reports live in memory for the life of the process.
Usage: python3 stubs/backend_stub.py PORT
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TERMINALS_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "terminals.json")

with open(TERMINALS_FILE) as f:
    TERMINALS = json.load(f)

devices = {}  # MAC -> {"terminal_id", "name", "agency", "status"}


def register(body):
    for field in ("terminal_id", "mac_address", "name"):
        if not str(body.get(field) or "").strip():
            return 400, {"error": f"Missing field: {field}"}
    terminal_id = body["terminal_id"].strip()
    if terminal_id not in TERMINALS:
        return 404, {"error": f"Unknown Terminal ID: {terminal_id}"}
    mac = body["mac_address"].strip().lower()
    agency = TERMINALS[terminal_id]
    devices[mac] = {"terminal_id": terminal_id, "name": body["name"], "agency": agency, "status": None}
    return 201, {"success": True, "message": f"Device {mac} registered to {terminal_id} ({agency})",
                 "device": {"mac_address": mac, "name": body["name"]}, "agency": {"name": agency}}


def ingest(body):
    device = devices.get(str(body.get("device_id") or "").strip().lower())
    if device is None:
        return 404, {"success": False, "message": f"Unknown device: {body.get('device_id')}"}
    device["status"] = body
    hdmi = "connected" if body.get("hdmi_connected") else "disconnected"
    tv = "on" if body.get("tv_on") else "off"
    return 200, {"success": True,
                 "message": f"Status of {device['name']} ({device['agency']}) stored: "
                            f"HDMI {hdmi}, TV {tv} at {body.get('timestamp')}"}


ROUTES = {"/api/v1/devices/register": register, "/api/v1/devices/ingest": ingest}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path)
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            code, answer = route(body) if route else (404, {"error": f"No endpoint {self.path}"})
        except (ValueError, AttributeError):
            code, answer = 400, {"error": "Body is not a JSON object"}
        data = json.dumps(answer).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"stub: POST {self.path} -> {code} {answer.get('error') or answer.get('message')}",
              flush=True)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1])
    print(f"stub: TordaRio backend stand-in on http://127.0.0.1:{port}/ with terminals {sorted(TERMINALS)}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
