#!/usr/bin/env bash
# Unpacks the support-library AARs (classes into target/classes, resources for aapt), links the
# app's resources with aapt into target/resources.ap_ and R classes, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$T/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.briberix.playmugoiki
PROPS
