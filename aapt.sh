#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs copied by Maven, puts their classes on the class paths and
# makes R and the resources apk with Debian's aapt. Argument: framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
out=target
mkdir -p $out/classes $out/test-classes $out/generated-sources/r $out/aar

# unpack AAR CLASSES_DIR: its classes go to CLASSES_DIR, its res is kept for aapt (once per build).
unpack() {
  local dir=$out/aar/$(basename "$1" .aar)
  [ -d "$dir" ] && return 0
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
}

res=()
packages=()
for aar in $out/aars/*.aar; do
  unpack "$aar" $out/classes
  dir=$out/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $out/test-aars/*.aar; do
  [ -f "$out/aars/$(basename "$aar")" ] || unpack "$aar" $out/test-classes
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J $out/generated-sources/r -F $out/app.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/app.ap_
android_custom_package=callfilter.app
EOF
