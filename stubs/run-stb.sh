#!/usr/bin/env bash
# The set-top-box start command: builds the app, boots Robolectric as a TV with the TV launcher's
# notification stand-in, starts the example host StbExampleHost with the portal stand-in, replays a page
# script on window.androidstb (default stubs/portal/stb.script), presses remote keys and sends an ADB
# command.   bash stubs/run-stb.sh [page-script]
set -euo pipefail
cd "$(dirname "$0")/.."
args=(-q test -Dtest=StartStb -Dsurefire.failIfNoSpecifiedTests=false)
[ $# -ge 1 ] && args+=("-Dscript=$(realpath "$1")")
mkdir -p target
mvn "${args[@]}" 2>target/run-stb.log | grep -E '^(HOST|PAGE|APP|STANDIN) ' || { echo "start failed; see target/run-stb.log and target/surefire-reports" >&2; exit 1; }
