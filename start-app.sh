#!/usr/bin/env bash
# Starts the app in Robolectric with the stand-in radio server running: opens the manifest's first
# launcher entry as the launcher does, lets it load and play, and prints what the screen shows.
set -euo pipefail
cd "$(dirname "$0")"
up() { (exec 3<>/dev/tcp/127.0.0.1/8780) 2>/dev/null; }
if ! up; then
	python3 stubs/radio_server.py >/dev/null &
	server=$!
	trap 'kill "$server"' EXIT
	for _ in $(seq 50); do up && break; sleep 0.1; done
fi
# Robolectric 4.18.1 writes a line per broadcast to stderr; those, its SDK notes and colour codes go.
mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
	| sed 's/\x1b\[[0-9;]*m//g' | grep -v -e '^Intent = ' -e '^\[Robolectric\] WARN: Android SDK'
