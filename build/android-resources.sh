#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to target/aars: their classes go to
# target/classes, their res/ folders and manifest packages feed Debian's aapt, which makes R for
# the app and every library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
APP_PACKAGES="com.galrelin.common.billing:com.galrelin.common.bluebuddy:com.galrelin.common.bluebuddyapp:com.galrelin.common.divecomputertraining:com.galrelin.common.divelog:com.galrelin.common.dsocloud:com.galrelin.common.libcomputer"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
out=target/aars-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res_args=()
packages="$APP_PACKAGES"
for aar in target/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J target/generated-sources/r \
  --extra-packages "$packages" -F target/resources.ap_
