#!/usr/bin/env bash
# Unpacks the AARs that the pom copied (their classes onto the class path, test-only ones onto the
# test class path) and links the app's resources with theirs, giving R and the apk Robolectric reads.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
work=target/aar/unpacked
rm -rf "$work" target/generated-sources/r
mkdir -p "$work" target/classes target/test-classes target/generated-sources/r target/assets
links=() packages=()
for aar in target/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  classes=target/test-classes
  [ -e "target/aar/main/$name.aar" ] && classes=target/classes
  unzip -qo "$aar" -d "$work/$name"
  [ -e "$work/$name/classes.jar" ] && unzip -qo "$work/$name/classes.jar" -d "$classes"
  if [ -d "$work/$name/res" ]; then
    aapt2 compile --dir "$work/$name/res" -o "$work/$name.zip"
    links+=(-R "$work/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$work/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o target/kckasirstok.apk -I "$framework" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R "$work/app.zip" --java target/generated-sources/r \
  --custom-package com.calbelor.kckasirmobile --extra-packages "$extra"
