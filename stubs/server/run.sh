#!/usr/bin/env bash
# Starts the hospital server's stand-in on 127.0.0.1 (default port 56001; settings in
# stubs/server/settings.xml). Usage: bash stubs/server/run.sh [port] [settings file]
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=compile
exec java -Djava.library.path=target/native -cp "target/classes:$(cat target/classpath.txt)" \
  stubs.server.HospitalServer "$@"
