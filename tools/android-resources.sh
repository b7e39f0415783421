#!/usr/bin/env bash
# Build step (called from pom.xml): unpacks the AARs that maven-dependency-plugin copied into
# target/aar/{main,test} onto the class paths, makes the R classes and the resources APK with
# Debian's aapt, and writes the test config that Robolectric reads.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
out=$1; framework=$2; aar=$out/aar
mkdir -p "$aar/x" "$out/classes" "$out/test-classes/com/android/tools" "$out/gen"
res=(); pkgs=()
for kind in main test; do
  dest=$out/classes; [ $kind = test ] && dest=$out/test-classes
  for f in "$aar/$kind"/*.aar; do
    d=$aar/x/$(basename "$f" .aar); rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$dest"; done
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
      # aapt 10 knows neither <id name=...> nor the android:lStar attribute.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's|name="android:lStar"/>|name="android_lStar" format="float"/>|g' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
manifest=$(pwd)/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res[@]}" \
  -J "$out/gen" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=sk.galderen.kds\n' \
  "$out/resources.ap_" "$manifest" > "$out/test-classes/com/android/tools/test_config.properties"
