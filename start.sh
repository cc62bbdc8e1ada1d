#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's Swing window at 240x320.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
mkdir -p target/home
# the billing channel stand-in (stubs/ChannelServer.java) is the game's HTTP proxy while it runs
PORT=8765
java -cp target/classes ChannelServer "$PORT" &
SERVER=$!
trap 'kill "$SERVER" 2>/dev/null' EXIT
sleep 1 && kill -0 "$SERVER"
java -Duser.home="$PWD/target/home" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --appclassloader system --resizableDevice 240 320 --rms file CMIDlet
