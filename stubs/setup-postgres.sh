#!/usr/bin/env bash
# Sets up PostgreSQL, the stand-in of the Oracle database, on this machine (as root): installs it from
# Debian's packages when missing, starts it, creates the user ruru (password ruru) and the databases
# ruru (for a run, with the config rows of stubs/config.sql) and ruru_test (for the tests), and loads
# the schema into both. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v pg_lsclusters >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
read -r version cluster < <(pg_lsclusters --no-header | awk 'NR == 1 {print $1, $2}')
pg_ctlcluster "$version" "$cluster" status >/dev/null || pg_ctlcluster "$version" "$cluster" start
export PGOPTIONS='-c client_min_messages=warning' PGPASSWORD=ruru
as_postgres() { runuser -u postgres -- psql -qtA -v ON_ERROR_STOP=1 -c "$1"; }
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'ruru'")" = 1 ] || as_postgres "CREATE USER ruru PASSWORD 'ruru'"
for db in ruru ruru_test; do
    [ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] || as_postgres "CREATE DATABASE $db OWNER ruru"
    psql -q -v ON_ERROR_STOP=1 -h localhost -U ruru -d "$db" -f 003_common/src/main/resources/db/ruru-schema.sql
done
psql -q -v ON_ERROR_STOP=1 -h localhost -U ruru -d ruru -f stubs/config.sql
echo "PostgreSQL ready: databases ruru and ruru_test"
