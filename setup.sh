#!/usr/bin/env bash
# Installs and starts PostgreSQL and RabbitMQ (Debian's packages), creates the database and applies the schemas.
set -e
cd "$(dirname "$0")"
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql rabbitmq-server
service postgresql start
service rabbitmq-server start
rabbitmqctl await_startup
cd /tmp
su postgres -c "psql -tc \"SELECT 1 FROM pg_roles WHERE rolname = 'jobs'\"" | grep -q 1 ||
  su postgres -c "psql -c \"CREATE ROLE jobs LOGIN PASSWORD 'jobs'\""
su postgres -c "psql -tc \"SELECT 1 FROM pg_database WHERE datname = 'jobs'\"" | grep -q 1 ||
  su postgres -c "createdb -O jobs jobs"
cd - > /dev/null
PGPASSWORD=jobs psql -h localhost -U jobs -d jobs -q -v ON_ERROR_STOP=1 -f conf/schema.sql -f stubs/schema.sql
