#!/usr/bin/env bash
# Builds if needed and opens the app's JAD in MicroEmulator's window. The JVM setting below points
# the host names that the code names at this machine.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/tallevik.jad ] && [ -f target/cp.txt ] || mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -Djdk.net.hosts.file=stubs/hosts -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080 \
  -cp "$(cat target/cp.txt)" org.microemu.app.Main target/tallevik.jad
