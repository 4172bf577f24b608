#!/usr/bin/env bash
# Installs the stand-ins of stubs/ at the paths the daemon calls, and the Debian packages they need.
# The device stand-ins record what they were asked to do in /tmp/homecontrol-stubs.log; the sensor
# stand-ins read what they report from /tmp/homecontrol-sensors/. readBrightness.py and sensornode.py
# are not installed: the first runs from the daemon's working directory, the second is started by hand.
set -euo pipefail
cd "$(dirname "$0")"
# python3-aiosmtpd is not a stand-in: it receives the mail of the -testEmailNotification test.
if ! command -v sudo >/dev/null || ! command -v python >/dev/null || ! /usr/bin/python3 -c "import aiosmtpd" 2>/dev/null; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q sudo python-is-python3 python3-aiosmtpd
fi
install -m 755 send /usr/bin/send
install -m 755 irsend /usr/bin/irsend
install -m 755 gpio /usr/local/bin/gpio
install -D -m 755 AdafruitDHT.py /home/pi/Adafruit_Python_DHT/examples/AdafruitDHT.py
mkdir -p /tmp/homecontrol-sensors
chmod 777 /tmp/homecontrol-sensors
touch /tmp/homecontrol-stubs.log
chmod 666 /tmp/homecontrol-stubs.log
