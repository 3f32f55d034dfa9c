#!/usr/bin/env bash
# Starts the local PostgreSQL that the program and its tests use: installs Debian's package when it is
# missing, initialises a cluster as the postgres user, listens on 127.0.0.1 only, and creates the
# database, its user and the pg_trgm extension that AEStarter checks for; the tests' database (servicedesk_test, the
# pom's test.database) the same way beside it. Safe to run again.
set -euo pipefail
PGPORT=${PGPORT:-5432}
PGDATA=${PGDATA:-/var/tmp/servicedesk-pgdata}
DB=servicedesk
TESTDB=servicedesk_test
DBUSER=sdpadmin
DBPASS=sdpadmin

# p7zip-full: the backup and restore tools pack and unpack their archives with 7z.
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || ! command -v 7z >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-contrib p7zip-full >/dev/null
fi
BIN=$(dirname "$(ls -d /usr/lib/postgresql/*/bin/initdb | sort -V | tail -n 1)")
as_pg() { runuser -u postgres -- "$@"; }

if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA" && chown postgres:postgres "$PGDATA"
  as_pg "$BIN/initdb" -D "$PGDATA" --auth-local=trust --auth-host=scram-sha-256 -U postgres >/dev/null
fi
if ! as_pg "$BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$BIN/pg_ctl" -D "$PGDATA" -w -l "$PGDATA/server.log" \
    -o "-c listen_addresses=127.0.0.1 -c port=$PGPORT -c unix_socket_directories=/tmp" start >/dev/null
fi
psql_pg() { as_pg env PGOPTIONS="-c client_min_messages=warning" psql -h /tmp -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(psql_pg -c "select 1 from pg_roles where rolname='$DBUSER'")" = 1 ] || \
  psql_pg -c "create role $DBUSER login password '$DBPASS'"
# CREATEDB: the instance import's test imports into an empty database of its own.
psql_pg -c "alter role $DBUSER createdb"
# pg_signal_backend: that test drops its database WITH (FORCE), which also ends an autovacuum worker still in it.
psql_pg -c "grant pg_signal_backend to $DBUSER"
for db in "$DB" "$TESTDB"; do
  [ "$(psql_pg -c "select 1 from pg_database where datname='$db'")" = 1 ] || \
    psql_pg -c "create database $db owner $DBUSER"
  psql_pg -d "$db" -c "create extension if not exists pg_trgm"
done
echo "PostgreSQL is up on 127.0.0.1:$PGPORT, database $DB (the tests': $TESTDB)"
