#!/usr/bin/env python3
"""Stand-in for a sensor node: sensornode.py <host:port> <encryptionKey> <readingsFile>.

There is no sensor node here. This serves, at host:port, the page the daemon reads: its machine
part "<!-- startMarker 0;<name>;<temperature>;<humidity>;<value>/<max>;success;HASH endMarker -->"
carries the line "<temperature> <humidity> <value>/<max>" of the readings file, read anew for each
request. /?action=requestUpdates&updateAddress=host:port&hashValue=HASH subscribes that address,
once the hash matches. Each SIGUSR1 is a motion: an authenticated datagram goes to every subscriber.
HASH is the SHA-256 hex of the text before it followed by the key, as the daemon computes it.
"""
import hashlib
import http.server
import signal
import socket
import sys
import urllib.parse

host, port = sys.argv[1].rsplit(":", 1)
key = sys.argv[2]
readings = sys.argv[3]
subscribers = []


def signed(payload):
    return payload + ";" + hashlib.sha256((payload + key).encode()).hexdigest()


class Node(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        query = urllib.parse.urlsplit(self.path).query
        if query:
            request, _, hash_value = query.rpartition("&hashValue=")
            params = urllib.parse.parse_qs(request)
            if hashlib.sha256((request + key).encode()).hexdigest() != hash_value:
                self.send_error(403)
                return
            address = params["updateAddress"][0].rsplit(":", 1)
            subscribers.append((address[0], int(address[1])))
        with open(readings) as f:
            temperature, humidity, brightness = f.read().split()
        page = "<html><body><!-- startMarker " + signed(
            ";".join(["0", "node", temperature, humidity, brightness, "success"])) + " endMarker --></body></html>"
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.end_headers()
        self.wfile.write(page.encode())


def motion(signum, frame):
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        s.bind((host, 0))
        for subscriber in subscribers:
            s.sendto(signed("0;node;motion").encode(), subscriber)


signal.signal(signal.SIGUSR1, motion)
http.server.HTTPServer((host, int(port)), Node).serve_forever()
