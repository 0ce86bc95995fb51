#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar: puts each AAR's classes
# into target/classes, links its resources with the app's through Debian's aapt (R.java and a
# resource APK) and tells Robolectric where they are. Argument: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-unpacked && mkdir -p aar-unpacked classes generated-sources/r test-classes/com/android/tools
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # This aapt reads <id name="x"/> only as <item type="id" .../>, and its framework has no lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.melneza.touchlock
EOF
