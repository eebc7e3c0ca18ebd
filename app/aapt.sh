#!/bin/bash
# Links the app's resources with the libraries' (unpacked AARs) through Debian's aapt: writes R.java for the app and
# every library package into $2 and the resource APK Robolectric reads to $3.
# usage: aapt.sh <root of the project> <generated sources dir> <resources.ap_ path>
set -e
root=$1; gen=$2; apk=$3
mkdir -p "$gen" "$(dirname "$apk")"
args=(); pkgs=()
for d in "$root"/aars/target/unpacked/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$apk"
