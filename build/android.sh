#!/bin/sh
# Maven has no Android plugin here: this unpacks the AAR dependencies onto the class paths and has
# Debian's aapt make R and the resource package that Robolectric loads.
set -e
T=${1:-target}
mkdir -p "$T" && T=$(cd "$T" && pwd)
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=""
pkgs="pt.aldalor.cascais:pt.aldalor.backend:com.facebook"
for a in $T/aars-main/*.aar $T/aars-test/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar)
    out=$T/classes
    case "$a" in $T/aars-test/*) [ -f "$T/aars-main/$n.aar" ] && continue; out=$T/test-classes;; esac
    d=$T/aar/$n
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -d "$d/res" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay --non-constant-id -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=pt.aldalor.cascaiscidade\n' \
    "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
