#!/usr/bin/env bash
# Installs MariaDB when it is missing, starts it on loopback, creates the shared object
# store's user cosuser (password cospass) and its database, named like the user, and loads
# the schema. Run as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &
  for i in $(seq 1 60); do
    mariadb-admin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS cosuser;
CREATE USER IF NOT EXISTS 'cosuser'@'127.0.0.1' IDENTIFIED BY 'cospass';
CREATE USER IF NOT EXISTS 'cosuser'@'localhost' IDENTIFIED BY 'cospass';
GRANT ALL ON cosuser.* TO 'cosuser'@'127.0.0.1';
GRANT ALL ON cosuser.* TO 'cosuser'@'localhost';
SQL
mariadb cosuser < "$here/CSSHOBJECTS.sql"
echo "MariaDB ready on 127.0.0.1:3306, database and user cosuser"
