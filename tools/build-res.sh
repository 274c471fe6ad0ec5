#!/usr/bin/env bash
# Builds the resource APK <build dir>/camera.ap_ with Debian's aapt, giving each resource the id of the
# committed R.java. Usage: tools/build-res.sh [build dir, default target]
set -euo pipefail
cd "$(dirname "$0")/.."
build=${1:-target}
out=$build/res-merged
rm -rf "$out"; mkdir -p "$out"
cp -r src/main/res/. "$out"/
java tools/ResPublic.java src/main/java/com/dorvalor/camera/R.java "$out"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -M src/main/AndroidManifest.xml -S "$out" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$build/camera.ap_"
