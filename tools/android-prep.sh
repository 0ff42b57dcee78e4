#!/usr/bin/env bash
# Called from the Maven build (antrun <exec>).
#   android-prep.sh main <target dir> <framework-res.apk>
#     explode target/aar/main-files/*.aar -> target/aar/main/<name>/, unzip each classes.jar
#     (+ libs/*.jar) into target/classes, then run aapt: R.java for the app package and every
#     library package that has resources, and target/resources.ap_ for Robolectric.
#   android-prep.sh test <target dir>
#     same for test-scoped AARs -> target/test-classes (no resources).
set -euo pipefail
MODE=$1; T=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
if [ "$MODE" = main ]; then CLASSES="$T/classes"; else CLASSES="$T/test-classes"; fi
# target/aar/$MODE-files is refilled by copy-dependencies on every build (emptied in 'initialize').
# If the set of AARs changed (a version bump), start over: stale classes must not linger.
# (test: copy-dependencies' excludeScope does not filter here, so drop the AARs main already has)
list="$(cd "$T/aar/$MODE-files" 2>/dev/null && for f in *.aar; do
  [ -e "$f" ] || continue; [ "$MODE" = test ] && [ -e "../main-files/$f" ] && continue; echo "$f"; done || true)"
if [ "$list" != "$(cat "$T/aar/$MODE.list" 2>/dev/null)" ]; then
  echo "AAR set ($MODE) changed: exploding $(echo "$list" | grep -c . || true) AARs"
  rm -rf "$T/aar/$MODE" "$CLASSES"
  mkdir -p "$CLASSES" "$T/aar/$MODE"
  for n in $list; do
    f="$T/aar/$MODE-files/$n"
    d="$T/aar/$MODE/${n%.aar}"
    mkdir -p "$d"; unzip -qq -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -qq -o "$j" -d "$CLASSES"
    done
    # aapt2-era shorthand that Debian's aapt (v1, Android 10) rejects: <id name="x"/>
    if [ -d "$d/res" ]; then
      { grep -rlZ '<id name=' "$d/res" --include='*.xml' || true; } \
        | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    fi
  done
  echo "$list" > "$T/aar/$MODE.list"
  [ "$MODE" = main ] && rm -f "$T/resources.ap_"
fi
rm -f "$CLASSES/META-INF/MANIFEST.MF"
[ "$MODE" = main ] || exit 0

# up to date? (keeps R.java's timestamps, so javac need not recompile)
if [ -f "$T/resources.ap_" ] && [ -n "$(ls -A "$T/generated-sources/r" 2>/dev/null)" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml tools/fw-extra tools/android-prep.sh "$T/aar/main" $( [ -d src/main/assets ] && echo src/main/assets) -newer "$T/resources.ap_" -print -quit)" ]; then
  echo "aapt: up to date"; exit 0
fi
# The manifest compiled into resources.ap_ is the one Robolectric (binary mode) registers activities
# from. resources.ap_ only feeds Robolectric, so add what Gradle would merge in for tests from
# ui-test-manifest: createComposeRule() launches androidx.activity.ComponentActivity.
mkdir -p "$T/aapt-manifest"
if grep -q '"androidx.activity.ComponentActivity"' src/main/AndroidManifest.xml; then
  cp src/main/AndroidManifest.xml "$T/aapt-manifest/AndroidManifest.xml"
else
  sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
    src/main/AndroidManifest.xml > "$T/aapt-manifest/AndroidManifest.xml"
fi
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
args=(-S src/main/res); pkgs=()
for d in "$T"/aar/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$T/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# the project's own library packages whose R classes the code imports share the app's resources
pkgs+=(com.evlazo.fokusonlibrary.android com.evlazo.fokuson.mediaplayer.base com.evlazo.fokuson.chromecast)
extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
# Framework attrs newer than Debian's framework-res.apk (Android 10), e.g. android:lStar (API 31,
# used by androidx.core >= 1.7): a tiny extra "android" package built with aapt -x, real IDs.
aapt package -f -x -M tools/fw-extra/AndroidManifest.xml -S tools/fw-extra/res -F "$T/fw-extra.apk"
echo "aapt: $(( ${#args[@]} / 2 )) res dirs, ${#pkgs[@]} library packages"
# (grep: drop the harmless 'entry index beyond type entryCount' warnings caused by fw-extra)
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt-manifest/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$FW" -I "$T/fw-extra.apk" -J "$T/generated-sources/r" -F "$T/resources.ap_" "${extra[@]}" \
  2> >(grep -vE 'is beyond type entryCount|entry count inconsistent' >&2)
