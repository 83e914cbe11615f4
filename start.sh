#!/usr/bin/env bash
# Starts the app here: the stub server of stubs/ on port 8765, then the app in Robolectric (its host)
# through the manifest's launcher intent. Prints the texts on screen; the window is saved to
# target/start/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/start
java stubs/server/java/stubserver/StubServer.java 8765 stubs/server > target/start/server.log 2>&1 &
server=$!
trap 'kill $server 2> /dev/null' EXIT
for i in $(seq 60); do
  curl -sf http://127.0.0.1:8765/config > /dev/null && break
  sleep 1
done
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
cat target/start/screen.txt
echo "window saved to target/start/screen.png"
