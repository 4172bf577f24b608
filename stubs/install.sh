#!/usr/bin/env bash
# Installs the stand-ins of stubs/ at the paths the daemon calls, and the Debian packages they need.
# Each stand-in records what it was asked to do in /tmp/homecontrol-stubs.log.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v sudo >/dev/null || ! command -v python >/dev/null; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q sudo python-is-python3
fi
install -m 755 send /usr/bin/send
install -m 755 irsend /usr/bin/irsend
touch /tmp/homecontrol-stubs.log
chmod 666 /tmp/homecontrol-stubs.log
