#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of the AARs that Maven copied into target/libs
# (and Robolectric's, in target/test-libs) on the class path, then links the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/app.apk, with the R classes of the library
# packages, and tells Robolectric where the manifest and the apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes target/test-classes/com/android/tools
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android

for aar in target/libs/*.aar target/test-libs/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  dest=target/classes
  if [[ $aar == target/test-libs/* ]]; then dest=target/test-classes; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$dest"; fi
  done
  # Robolectric's own AARs give classes only.
  if [ "$dest" = target/test-classes ]; then continue; fi
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the <id name="x"/> shorthand nor API 31's android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done

aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  "${res[@]}" -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/r -F target/app.apk
# The app's R is the committed src/main/java/app/peltavik/mobile/R.java.
rm target/r/app/peltavik/mobile/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.peltavik.mobile\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/app.apk" \
  > target/test-classes/com/android/tools/test_config.properties
