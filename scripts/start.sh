#!/usr/bin/env bash
# Builds the program, starts the local PostgreSQL, and runs AEStarter with server/ as its home.
set -euo pipefail
cd "$(dirname "$0")/.."
./scripts/postgres.sh
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java --add-exports java.base/sun.security.validator=ALL-UNNAMED \
  --add-exports java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED \
  -cp "target/classes:$(cat target/classpath.txt)" -Dserver.home=server -Dserver.dir=server -Dplugin.dir=server/plugin \
  com.adventnet.me.servicedesk.start.AEStarter "$@"
