#!/usr/bin/env bash
# The run's own test hosts for the Orvibo S20 stand-in: network namespace hc-node (a daemon,
# 10.77.0.1) and hc-s20 (stubs/s20sim.py, 10.77.0.2), joined by one veth pair and nothing else, so
# the watchdog's broadcast reaches only the simulator. A daemon in hc-node reaches MariaDB through
# its unix socket, and its API (port 36735 there) is reachable here on 127.0.0.1:36795.
# Usage: s20-netns.sh up|down
set -euo pipefail
cd "$(dirname "$0")/.."
down() {
	pkill -f "hc-node-api.sock" || true
	pkill -f "UNIX-CONNECT:$PWD/.mariadb/sock" || true
	ip netns del hc-node 2>/dev/null || true
	ip netns del hc-s20 2>/dev/null || true
	rm -f /tmp/hc-node-api.sock
}
down
[ "${1:-up}" = down ] && exit 0
command -v socat >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q socat iproute2; }
# Names of the two hosts, so that lookups in hc-node answer at once instead of waiting for a
# name server that is not there.
mkdir -p /etc/netns/hc-node
printf '127.0.0.1 localhost\n10.77.0.1 hc-node\n10.77.0.2 hc-s20\n' > /etc/netns/hc-node/hosts
printf 'nameserver 127.0.0.1\n' > /etc/netns/hc-node/resolv.conf
ip netns add hc-node
ip netns add hc-s20
ip link add hc-node0 type veth peer name hc-s20-0
ip link set hc-node0 netns hc-node
ip link set hc-s20-0 netns hc-s20
ip -n hc-node addr add 10.77.0.1/24 dev hc-node0
ip -n hc-s20 addr add 10.77.0.2/24 dev hc-s20-0
for ns in hc-node hc-s20; do
	ip -n $ns link set lo up
done
ip -n hc-node link set hc-node0 up
ip -n hc-s20 link set hc-s20-0 up
ip -n hc-node route add default dev hc-node0
setsid ip netns exec hc-node socat TCP-LISTEN:3306,bind=127.0.0.1,reuseaddr,fork "UNIX-CONNECT:$PWD/.mariadb/sock" >/dev/null 2>&1 < /dev/null &
setsid ip netns exec hc-node socat UNIX-LISTEN:/tmp/hc-node-api.sock,fork TCP:127.0.0.1:36735 >/dev/null 2>&1 < /dev/null &
setsid socat TCP-LISTEN:36795,bind=127.0.0.1,reuseaddr,fork UNIX-CONNECT:/tmp/hc-node-api.sock >/dev/null 2>&1 < /dev/null &
sleep 0.5
