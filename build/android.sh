#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) in target/: puts the AARs' classes on the class paths,
# makes R for the app and each AAR with Debian's aapt, and tells Robolectric where the resources are.
# Arguments: project folder, framework-res.apk.
set -euo pipefail
base=$1 framework=$2
rm -rf x r
mkdir -p x classes test-classes/com/android/tools r
res=() pkgs=''
for kind in main test; do
  for a in aar/$kind/*.aar; do
    d=x/$kind/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    out=classes; [ $kind = test ] && out=test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # androidx.core repeats support-compat's resources under the same names: its R comes from those.
      case $d in */androidx.*) ;; *) res+=(-S "$d/res") ;; esac
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" -J r -F resources.ap_ \
  --extra-packages "${pkgs#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.gallazo.band\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" \
  > test-classes/com/android/tools/test_config.properties
