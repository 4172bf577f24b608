#!/usr/bin/env python3
# Stand-in for the DHT11/DHT22 reading script: AdafruitDHT.py <11|22> <pin>. There is no sensor
# here: it prints the reading that the run wrote to /tmp/homecontrol-sensors/dht-<pin> as
# "<temperature> <humidity>", in the script's output format. It reads its standard input to the
# end first, as the caller expects.
import sys

sys.stdin.read()
try:
    with open("/tmp/homecontrol-sensors/dht-" + sys.argv[2]) as f:
        temperature, humidity = f.read().split()
except (OSError, ValueError):
    print("Failed to get reading. Try again!")
    sys.exit(1)
print("Temp={0}*  Humidity={1}%".format(temperature, humidity))
