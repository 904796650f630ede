#!/usr/bin/env bash
# Builds if needed, starts the stand-ins of stubs/ and opens the app's JAD in MicroEmulator's
# window, in one JVM: closing the window stops the stand-ins. The JVM settings below point the
# host names that the code names at this machine. The record store is kept between starts.
# Arguments go to MicroEmulator, e.g. --device org/microemu/device/default/keypad.xml (no touch).
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/tallevik.jad ] && [ -f target/cp.txt ] && [ -f target/test-classes/stubs/Stubs.class ] || mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -Djdk.net.hosts.file=stubs/hosts -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080 \
  -cp "target/test-classes:$(cat target/cp.txt)" stubs.Stubs "${STUBS_DATA:-stubs/scores.txt}" "$@" target/tallevik.jad
