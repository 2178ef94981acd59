#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into target/classes), runs Debian's aapt over the app's and the
# AARs' resources (R classes for every package, and the resources apk Robolectric reads), and builds
# the engine stand-in's C layer (stubs/core/gen.py) for this machine.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
resdirs=() packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 does not take <id name="x"/> in values files
    { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    resdirs+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${resdirs[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
python3 "$root/stubs/core/gen.py" "$root/src/main/java/com/jalnolix/mobiletogether/common/MobileTogetherCoreAPI.java" "$target/native/core.c"
gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" "$target/native/core.c" \
  -o "$target/native/libJalnolixMobileTogetherClientAndroid.so"
