#!/bin/sh
# Runs after maven-dependency-plugin copied the AARs into target/aar (main) and target/aar-test (test only).
# 1. puts each AAR's classes.jar on the class path by extracting it into target/classes (or target/test-classes);
# 2. links src/main/res + every AAR's res with aapt v1 against framework-res.apk, writing R.java for the app
#    and for every AAR package that has resources, plus target/resources.ap_ for Robolectric's binary resources.
set -e
cd "$1"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
unpack() { # $1 = dir holding *.aar, $2 = where their classes go
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    if [ ! -f "$a" ]; then continue; fi
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "../${a##*/}")
    if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$OLDPWD/$d/classes.jar"); fi
  done
}
unpack target/aar target/classes
unpack target/aar-test target/test-classes
set --
PKGS=
for d in target/aar/*/; do
  if [ -d "$d/res" ]; then
    # aapt v1 does not know AAPT2's <id name=".."/> shorthand: rewrite it to <item type="id" name=".."/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|g' -e 's|</id>|</item>|g' {} +
    set -- "$@" -S "$d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS${PKGS:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay ${PKGS:+--extra-packages "$PKGS"} \
  -I "$FW" -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -J target/generated-sources/r -F target/resources.ap_
