#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}:
# their classes.jar and libs/*.jar go to target/classes (main) or target/test-classes (test), their res/ goes to aapt,
# which writes the R classes (com.callator.yyz and each AAR's package) to target/generated-sources/r and the resource
# table to target/resources.ap_. Last, writes the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD
T=$B/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for scope in main test; do
    out=$T/classes; if [ $scope = test ]; then out=$T/test-classes; fi
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar-x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -x "META-INF/MANIFEST.MF" -d "$out" | grep -v "^caution" || true; fi
        done
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            # Debian's aapt rejects <id name="x"/> in values files.
            find "$d/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$d/res")
            pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.callator.yyz --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.callator.yyz
PROPS
