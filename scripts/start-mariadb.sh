#!/usr/bin/env bash
# Starts the MariaDB server the daemon and the tests use: 127.0.0.1:3306, database homecontrol,
# user homecontrol with password homecontrol. Installs Debian's packages when they are missing and
# keeps the data directory in .mariadb/ under the working tree.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
fi
data="$PWD/.mariadb"
if [ ! -d "$data/mysql" ]; then
	mkdir -p "$data"
	mariadb-install-db --user=root --datadir="$data/db" --auth-root-authentication-method=socket >/dev/null
	touch "$data/mysql"
fi
if ! mariadb-admin --socket="$data/sock" ping >/dev/null 2>&1; then
	mariadbd --user=root --datadir="$data/db" --socket="$data/sock" --pid-file="$data/pid" \
		--bind-address=127.0.0.1 --port=3306 --lower_case_table_names=1 --log-error="$data/error.log" >/dev/null 2>&1 &
	for i in $(seq 60); do
		mariadb-admin --socket="$data/sock" ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb --socket="$data/sock" -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS homecontrol;
CREATE USER IF NOT EXISTS 'homecontrol'@'127.0.0.1' IDENTIFIED BY 'homecontrol';
CREATE USER IF NOT EXISTS 'homecontrol'@'localhost' IDENTIFIED BY 'homecontrol';
GRANT ALL ON *.* TO 'homecontrol'@'127.0.0.1';
GRANT ALL ON *.* TO 'homecontrol'@'localhost';
SQL
echo "MariaDB is up on 127.0.0.1:3306 (socket $data/sock)"
