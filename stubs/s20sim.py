#!/usr/bin/env python3
"""Stand-in for an Orvibo S20 socket: s20sim.py <mac> <name> <stateFile>.

There is no socket here. This listens on UDP port 10000 and answers the packets the daemon sends
with the answers it waits for; the on/off state is the content of stateFile ("0" or "1"), read for
each answer and written when a switch packet arrives, so the run can read it and change it from
outside. Answers go to port 10000 of the sender. Run it on its own address (stubs/s20-netns.sh).
"""
import socket
import sys

mac, name, state_file = sys.argv[1].lower(), sys.argv[2], sys.argv[3]
reverse = "".join(mac[i:i + 2] for i in range(10, -2, -2))
blank = "202020202020"


def state():
    with open(state_file) as f:
        return f.read().strip()


def discovery():
    return "6864002a716100" + mac + blank + reverse + blank + "534f43303035" + "adb029da" + "0" + state()


def answers(request):
    if request.startswith("686400067161") or request.startswith("6864001e636c" + mac):
        return [discovery()]
    if request.startswith("6864001d7274" + mac + blank + "72"):
        return ["686400247274" + mac + blank + "7200000001000000000000".ljust(36, "0")]
    if request.startswith("6864001d7274" + mac + blank + "00000000040"):
        label = name.encode().ljust(16).hex()
        table = ("686400dc7274" + mac + blank + "01000000000400010000be0001004325" + mac + blank + reverse + blank
                 + "383838383838" + blank + label)
        return [table.ljust(440, "0"), "6864001c7274" + mac + blank + "01000000000300010000"]
    if request.startswith("686400176463" + mac + blank + "000000000"):
        with open(state_file, "w") as f:
            f.write(request[-1])
        return ["686400177366" + mac + blank + "00000000" + "0" + state()]
    return []


sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
sock.bind(("0.0.0.0", 10000))
while True:
    data, sender = sock.recvfrom(2048)
    for answer in answers(data.hex()):
        sock.sendto(bytes.fromhex(answer), (sender[0], 10000))
