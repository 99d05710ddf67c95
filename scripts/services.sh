#!/bin/sh
# Ensures what the collector's runs and tests need on this machine (Debian): MariaDB and PostgreSQL
# installed and running on 127.0.0.1, and the databases the project uses. Safe to run again.
set -e
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
need_pkgs=
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need_pkgs="$need_pkgs mariadb-server"
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || need_pkgs="$need_pkgs postgresql"
if [ -n "$need_pkgs" ]; then
  $SUDO apt-get update -q && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need_pkgs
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
# Debian chromium + chromium-driver: the render-service stand-in (image) takes its screenshots with it, and
# stubs/bin/phantomjs hands WebDriver to it (beckon, spotfire, qliksense)
if [ ! -x /usr/bin/chromium ] || [ ! -x /usr/bin/chromedriver ]; then
  $SUDO apt-get update -q && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q chromium chromium-driver
fi

# mongodb plugin (009): mongosh 2.5.10 from npm, which stubs/bin/mongo runs in place of the legacy shell
if [ "$(mongosh --version 2>/dev/null)" != 2.5.10 ]; then
  $SUDO npm install -g -q mongosh@2.5.10
fi

# The application database that data-collector -d and ws-collector read (stubs/data/insight.conf points at it)
mariadb -h 127.0.0.1 -u root -e "create database if not exists dashboard; grant all on dashboard.* to 'collector'@'%'"
mariadb -h 127.0.0.1 -u root dashboard < "$(dirname "$0")/../src/main/sql/app-database.sql"
command -v openssl >/dev/null 2>&1 || { $SUDO apt-get update -q && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssl; }

# csv plugin tests: s3rver (npm) serves S3 over TLS on 127.0.0.1:443; openssl makes its certificate
command -v s3rver >/dev/null 2>&1 || $SUDO npm install -g --no-audit --no-fund s3rver@3.7.1 >/dev/null

# Fonts for the report stand-ins (stubs.SsrsServer, stubs.TableauServer), which draw text with java.awt
if ! fc-list 2>/dev/null | grep -qi dejavu; then
  $SUDO apt-get update -q && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q fontconfig fonts-dejavu-core
fi

echo "services ready: MariaDB 127.0.0.1:3306 and PostgreSQL 127.0.0.1:5432 (database 'collector'), the app database,"
echo "chromium $(/usr/bin/chromedriver --version | cut -d' ' -f2), mongosh, s3rver, fonts"
