#!/usr/bin/env bash
# Starts a local PostgreSQL server for the data-controller tests (run as root; idempotent).
# Installs Debian's postgresql if missing, starts a cluster on localhost:5432 and creates the role
# axioma (password axioma, local test credentials only) and the database given as $1 (default pptest).
set -euo pipefail
DB="${1:-pptest}"
if ! command -v pg_ctlcluster >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q && apt-get install -y -q postgresql </dev/null
fi
VER="$(ls /usr/lib/postgresql | sort -V | tail -1)"
pg_lsclusters -h | grep -q "^$VER main " || pg_createcluster "$VER" main
pg_lsclusters -h | grep "^$VER main " | grep -q online || pg_ctlcluster "$VER" main start
for _ in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
psql_() { su postgres -c "psql -qtAX -v ON_ERROR_STOP=1 $*" </dev/null; }
[ "$(psql_ "-c \"SELECT 1 FROM pg_roles WHERE rolname='axioma'\"")" = 1 ] \
    || psql_ "-c \"CREATE ROLE axioma LOGIN PASSWORD 'axioma'\""
[ "$(psql_ "-c \"SELECT 1 FROM pg_database WHERE datname='$DB'\"")" = 1 ] \
    || psql_ "-c \"CREATE DATABASE \\\"$DB\\\" OWNER axioma\""
PGPASSWORD=axioma psql -qtAX -h localhost -U axioma -d "$DB" -c 'SELECT 1' >/dev/null
echo "PostgreSQL $VER on localhost:5432, database $DB, role axioma"
