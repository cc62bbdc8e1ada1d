#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's Swing window at 240x320.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
mkdir -p target/home
exec java -Duser.home="$PWD/target/home" -cp "target/classes:$(cat target/cp.txt)" \
    org.microemu.app.Main --appclassloader system --resizableDevice 240 320 --rms file CMIDlet
