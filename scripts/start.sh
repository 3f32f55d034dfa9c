#!/usr/bin/env bash
# Builds the program, starts the local PostgreSQL, and runs AEStarter from the home's bin folder (server/bin), as the
# product runs: its classes read the home's settings as ../conf from there.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
./scripts/postgres.sh
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p server/bin
cd server/bin
exec java --add-exports java.base/sun.security.validator=ALL-UNNAMED \
  --add-exports java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED \
  -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" -Dserver.home=.. -Dserver.dir=.. -Dplugin.dir=../plugin \
  com.adventnet.me.servicedesk.start.AEStarter "$@"
