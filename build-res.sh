#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR to target/aar/<scope>/<groupId>.<artifactId>-<version>.aar. It
#  - unpacks each AAR next to itself,
#  - puts each AAR's classes.jar (and libs/*.jar) on the class path by extracting it into
#    target/classes (AARs of test scope, e.g. androidx.test:monitor, into target/test-classes),
#  - runs Debian's aapt over src/main/res and every AAR's res/, writing R.java for the app
#    package com.tellelin.android and for each library package (same ids) and the resource APK
#    target/resources.ap_,
#  - writes com/android/tools/test_config.properties, which Robolectric reads.
# usage: build-res.sh <target dir> <java.home>
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
base=$PWD
target=$1
jar="$2/bin/jar"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

extract() { # zip file, destination folder; unzip is faster, jar (in every JDK) also works
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$jar" xf "$1"); fi
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
assets=()
if [ -d "$base/src/main/assets" ]; then assets+=(-A "$base/src/main/assets"); fi
packages=()
for aar in "$target"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && extract "$aar" "$dir"
  out="$target/classes"
  if [ "$scope" = test ]; then out="$target/test-classes"; fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then extract "$j" "$out"; fi
  done
  if [ "$scope" = test ]; then continue; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
  # a library needs its own R class when its R.txt is not empty
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -oE '(^|[[:space:]])package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# the manifest's package is the application id; R goes to the package of the code
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" --custom-package com.tellelin.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tellelin.android
END
