#!/usr/bin/env bash
# Starts MiniTV the way a launcher does, in its host (Robolectric), with the update-server stand-in
# of stubs/ serving on this machine; prints what the screen shows and writes target/screen.png where
# Robolectric's native graphics load (linux x86_64; GRAPHICS=LEGACY starts without them, as elsewhere).
# Usage: ./run.sh [URI of a VIEW intent, e.g. 'minitv:open?url=http%3A%2F%2F127.0.0.1%3A8080%2Flist.m3u']
set -euo pipefail
cd "$(dirname "$0")"
[ "$(uname -sm)" = "Linux x86_64" ] && mode=NATIVE || mode=LEGACY
python3 stubs/update_server.py --port 8765 & server=$!
trap 'kill $server' EXIT
mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dminitv.updateUrl=http://127.0.0.1:8765/android.json "-Dminitv.uri=${1:-}" \
  "-Drobolectric.graphicsMode=${GRAPHICS:-$mode}" \
  | sed -n '/^--- window/,/^--- screenshot/p;/BUILD\|ERROR\|FAIL/p'
