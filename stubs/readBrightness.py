#!/usr/bin/env python3
# Stand-in for the brightness reading script: ./readBrightness.py <channel>, run in the daemon's
# working directory. There is no sensor here: it prints the reading that the run wrote to
# /tmp/homecontrol-sensors/brightness-<channel> as "<value>/<max>". It reads its standard input to
# the end first, as the caller expects.
import sys

sys.stdin.read()
try:
    with open("/tmp/homecontrol-sensors/brightness-" + sys.argv[1]) as f:
        print(f.read().strip())
except OSError:
    sys.exit(1)
