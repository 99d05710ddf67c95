#!/bin/sh
# Ensures what the collector's runs and tests need on this machine (Debian): MariaDB and PostgreSQL
# installed and running on 127.0.0.1, and the databases the project uses. Safe to run again.
set -e
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
need_pkgs=
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need_pkgs="$need_pkgs mariadb-server"
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || need_pkgs="$need_pkgs postgresql"
if [ -n "$need_pkgs" ]; then
  $SUDO apt-get update -q && $SUDO DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need_pkgs
fi

# MariaDB on 127.0.0.1:3306, root with an empty password
if ! mariadb -h 127.0.0.1 -u root -e 'select 1' >/dev/null 2>&1; then
  $SUDO start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for i in $(seq 1 30); do mariadb -h 127.0.0.1 -u root -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -h 127.0.0.1 -u root -e "create database if not exists collector; create user if not exists 'collector'@'%' identified by 'collector'; grant all on collector.* to 'collector'@'%'"

# PostgreSQL on 127.0.0.1:5432, trust authentication
if ! psql -h 127.0.0.1 -U postgres -c 'select 1' >/dev/null 2>&1; then
  $SUDO pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -n 1)" main start
  for i in $(seq 1 30); do psql -h 127.0.0.1 -U postgres -c 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
psql -h 127.0.0.1 -U postgres -tc "select 1 from pg_database where datname = 'collector'" | grep -q 1 \
  || psql -h 127.0.0.1 -U postgres -c 'create database collector' >/dev/null

# Fonts for the text that the Sisense stand-in draws into its PNG exports
fc-list 2>/dev/null | grep -q . || { $SUDO apt-get update -q && $SUDO DEBIAN_FRONTEND=noninteractive apt-get install -y -q fontconfig fonts-dejavu-core; }

echo "services ready: MariaDB 127.0.0.1:3306, PostgreSQL 127.0.0.1:5432, database 'collector' in both"
