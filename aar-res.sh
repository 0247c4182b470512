#!/bin/bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied every AAR to target/aars.
# 1) unpacks each AAR; its classes.jar (+ libs/*.jar) go into target/classes, so javac and the tests see them
# 2) aapt over the app's res + every AAR's res -> R.java for the app, its library packages and every
#    AAR package whose classes read their R, plus target/resources.ap_
# 3) writes com/android/tools/test_config.properties, which Robolectric reads from the test class path
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools src/main/res src/main/assets
res=(-S src/main/res)                        # first -S wins: the app's resources override the libraries'
pkgs=(co.mellevel.lib.ad co.mellevel.lib.vip co.mellevel.lib.vpnsdk)   # in-app libraries with their own R
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if unzip -p "$d/classes.jar" > $T/aar/classes.tmp && grep -a "${p//.//}/R\\$" $T/aar/classes.tmp > /dev/null; then
    pkgs+=("$p")
  fi
done
rm -f $T/aar/classes.tmp
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=free.vpn.unblock.proxy.vpnmonster
PROPS
