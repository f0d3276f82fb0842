#!/usr/bin/env bash
# Build step run by Maven (initialize): unpacks every AAR that Maven copied to target/aar(-test) and
# puts its classes into target/classes (Maven puts no AAR on a class path), runs aapt once over
# the project's and the AARs' resources (all R classes and the resource package), and writes the
# config through which Robolectric reads that package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AAPT_I=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"

packages="com.quanetra.plugin.flowsdkoversea:com.quanetra.plugin.oceansdk:com.quanetra.plugin.nativeutils"
res_args=()
for aar in "$T"/aar-test/*.aar; do   # androidx.test: on the test class path only
    mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "$OLDPWD/$aar" classes.jar)
done
for aar in "$T"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    [ -f "$dir/classes.jar" ] && (cd "$T/classes" && jar xf "$OLDPWD/$dir/classes.jar")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -rf "$T/classes/META-INF"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$AAPT_I" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$packages"

root=$(pwd)
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.calravik.fsgp
PROPS
