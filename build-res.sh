#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the support-library AARs that Maven copied to
# $1/aars (classes into $1/classes, res/ for aapt), runs Debian's aapt for R and the resources apk,
# and writes the test_config.properties through which Robolectric finds them.
set -e
B="$1"
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
RES=""
PKGS=""
for a in "$B"/aars/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "$B/aar/$n"
  [ -f "$B/aar/$n/classes.jar" ] && unzip -qo "$B/aar/$n/classes.jar" -d "$B/classes"
  if [ -d "$B/aar/$n/res" ] && [ -n "$(ls -A "$B/aar/$n/res")" ]; then
    RES="$RES -S $B/aar/$n/res"
    PKGS="${PKGS:+$PKGS:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/aar/$n/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" -F "$B/resources.ap_" \
  --extra-packages "$PKGS"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$B/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > "$B/test-classes/com/android/tools/test_config.properties"
