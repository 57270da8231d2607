#!/usr/bin/env bash
# Build step run by Maven (generate-sources): opens the AARs that maven-dependency-plugin copied,
# puts their classes on the compile and test class paths, and has Debian's aapt write the R
# classes and the resource APK (with the assets) that Robolectric reads.
# Usage: bash build/resources.sh /usr/share/android-framework-res/framework-res.apk
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/android-extra"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/android-extra/res/values"

res_dirs=()
packages=()
for scope in main test; do
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 does not read the <id name=".."/> shorthand.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    if [ -n "$pkg" ] && [ -s "$dir/R.txt" ]; then packages+=("$pkg"); fi
  done
done

# androidx.core uses android:lStar, which Debian's API-29 framework-res lacks: a tiny package named
# "android" declares it with its id in android-all.
cat > "$t/android-extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$t/android-extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/android-extra/AndroidManifest.xml" -S "$t/android-extra/res" \
  -I "$framework" -F "$t/android-extra.apk" > "$t/aapt-extra.log" 2>&1

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -A src/main/assets -I "$framework" -I "$t/android-extra.apk" -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_" > "$t/aapt.log" 2>&1 || { grep -i error "$t/aapt.log" | head -40; exit 1; }

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=it.galtaro.minitv
EOF
