#!/bin/sh
# usage: aapt.sh <project.build.directory> <jar tool>
# 1. unpacks manifest, res/, classes.jar and libs/ of every AAR copied to <target>/aar/<scope>/*.aar
# 2. runs Debian's aapt once: R.java for the app and (--extra-packages) for every AAR that has
#    resources, plus the resource apk that Robolectric loads (binary resources mode)
set -eu
T=$(cd "$1" && pwd)
JAR=$2
FW=/usr/share/android-framework-res/framework-res.apk
pkgs=
set --
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}
  mkdir -p "$d"
  (cd "$d" && "$JAR" xf "$aar" AndroidManifest.xml res classes.jar libs)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    set -- "$@" -S "$d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="${pkgs:+$pkgs:}$p"
  fi
done
mkdir -p "$T/generated-sources/r"
exec aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I "$FW" -J "$T/generated-sources/r" ${pkgs:+--extra-packages "$pkgs"} \
  -F "$T/prileren-res.apk"
