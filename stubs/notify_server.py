#!/usr/bin/env python3
"""Stand-in for the notification server at http://notify.example/Service/*.php, which can't be had here.

It tells devices what to show, from a file of notifies, and keeps what they report in memory.
Devices reach it through http.proxyHost/http.proxyPort, so a request line carries the full URL.

    python3 stubs/notify_server.py PORT [--notifies stubs/notifies.json] [--sleep-on-success 3600] [--sleep-on-fail 3600]
"""
import argparse
import itertools
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


class NotifyServer:
    def __init__(self, notifies, sleep_on_success, sleep_on_fail):
        self.notifies = notifies
        self.sleeps = {"sleepOnSuccess": sleep_on_success, "sleepOnFail": sleep_on_fail}
        self.device_ids = itertools.count(1001)
        self.devices = {}  # device id -> {"registration": what it sent, "had": notify ids handed to it}
        self.events = []  # (script, device id, notify id, app)

    def check_new_notify(self, params):
        answer = dict(self.sleeps)
        if "deviceId" not in params:
            device_id = str(next(self.device_ids))
            self.devices[device_id] = {"registration": params, "had": set()}
            answer["deviceId"] = int(device_id)
            said = "registered device %s (%s, sdk %s)" % (device_id, params.get("deviceName"), params.get("sdk"))
        elif params["deviceId"] not in self.devices:
            answer["clearDeviceId"] = 1
            return answer, "unknown device %s: clearDeviceId" % params["deviceId"]
        else:
            device_id = params["deviceId"]
            said = "device %s checks" % device_id
        device = self.devices[device_id]
        notify = next((n for n in self.notifies if n["id"] not in device["had"]), None)
        if notify is None:
            return answer, said + ", nothing new"
        device["had"].add(notify["id"])
        answer["newNotify"] = notify
        return answer, said + ", sent notify %s" % notify["id"]

    def report(self, script, params):
        event = (script, params.get("deviceId"), params.get("notifyId"), params.get("app"))
        self.events.append(event)
        known = "" if params.get("deviceId") in self.devices else " (unknown device)"
        return {"result": "ok"}, "recorded %s of notify %s by device %s%s%s" % (
            script[:-4], event[2], event[1], " for " + event[3] if event[3] else "", known)


def handler(server):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            url = urlparse(self.path)
            name = os.path.basename(url.path)
            params = dict(parse_qsl(url.query))
            if name == "CheckNewNotify.php":
                answer, said = server.check_new_notify(params)
            elif name in ("TouchNotify.php", "UnhitNotify.php", "InstallApp.php"):
                answer, said = server.report(name, params)
            elif name.endswith(".png") and os.path.isfile(os.path.join(HERE, name)):
                with open(os.path.join(HERE, name), "rb") as image:
                    return self.send(200, "image/png", image.read(), "served " + name)
            else:
                return self.send(404, "text/plain", b"not found", "not found")
            self.send(200, "application/json", json.dumps(answer).encode(), said)

        do_GET = do_POST

        def send(self, status, content_type, body, said):
            print("%s %s -> %s" % (self.command, self.path, said), flush=True)
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("port", type=int)
    parser.add_argument("--notifies", default=os.path.join(HERE, "notifies.json"))
    parser.add_argument("--sleep-on-success", type=int, default=3600)
    parser.add_argument("--sleep-on-fail", type=int, default=3600)
    args = parser.parse_args()
    with open(args.notifies) as notifies:
        server = NotifyServer(json.load(notifies), args.sleep_on_success, args.sleep_on_fail)
    print("notification server stand-in on 127.0.0.1:%d with %d notifies" % (args.port, len(server.notifies)), flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), handler(server)).serve_forever()


if __name__ == "__main__":
    main()
