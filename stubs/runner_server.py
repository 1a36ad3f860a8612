#!/usr/bin/env python3
"""Stand-in for the Runner server, which can't be had here: the two endpoints the app calls.

Usage: python3 stubs/runner_server.py PORT DATA_FILE   (listens on 127.0.0.1)
  POST /api/mobile/login      {"login": phone or email, "password": ...} -> {"token": ...}, or 401
  GET  /api/mobile/bootstrap  Authorization: Bearer TOKEN -> the driver's preferences and every
                              task, "claimed" true where that driver claimed it; 401 for an unknown token
The data file is read again on every request, so tasks added to it reach the app's next poll.
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

tokens = {}  # token -> the driver's phone


def data():
    with open(sys.argv[2], encoding="utf-8") as file:
        return json.load(file)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_POST(self):
        if self.path != "/api/mobile/login":
            return self.answer(404, {})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.answer(400, {})
        for driver in data()["drivers"]:
            if request.get("login") in (driver["phone"], driver["email"]) and request.get("password") == driver["password"]:
                token = secrets.token_hex(16)
                tokens[token] = driver["phone"]
                return self.answer(200, {"token": token})
        self.answer(401, {})

    def do_GET(self):
        if self.path != "/api/mobile/bootstrap":
            return self.answer(404, {})
        auth = self.headers.get("Authorization", "")
        phone = tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        store = data()
        driver = next((driver for driver in store["drivers"] if driver["phone"] == phone), None)
        if driver is None:
            return self.answer(401, {})
        tasks = [dict(task, claimed=task["id"] in driver.get("claimed", [])) for task in store["tasks"]]
        self.answer(200, {"preferences": driver["preferences"], "tasks": tasks})


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
