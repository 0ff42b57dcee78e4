#!/usr/bin/env bash
# The start command: builds the app, boots it in Robolectric with the stand-in servers, launches
# StartupActivity as the launcher does, replays a page script on the portal's bridge and saves
# screenshots to target/screenshots/.   bash stubs/run-app.sh [page-script]
set -euo pipefail
cd "$(dirname "$0")/.."
args=(-q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false)
[ $# -ge 1 ] && args+=("-Dscript=$(realpath "$1")")
mkdir -p target
mvn "${args[@]}" 2>&1 | tee target/run-app.log | grep --line-buffered -E '^(HOST|PAGE|APP|STANDIN) ' \
  || { echo "start failed; see target/run-app.log and target/surefire-reports" >&2; exit 1; }
