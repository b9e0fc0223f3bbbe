#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res for aapt) and runs Debian's aapt
# once: R for the app and for each library package, and the resource table that Robolectric loads.
set -euo pipefail
B="$1"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1 folder of AARs, $2 classes output
    for aar in "$1"/*.aar; do
        d="$B/aar-x/$(basename "$aar" .aar)"
        if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
        mkdir -p "$2"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
        [ -d "$d/res" ] && RES+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$p" ] && PKGS+=("$p")
    done
}
RES=(); PKGS=()
unpack "$B/aar" "$B/classes"
unpack "$B/aar-test" "$B/test-classes"
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
    -A "$ROOT/src/main/assets" -I "$FW" -J "$B/generated-sources/r" -F "$B/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# the project keeps its own com.ixvoza.locate.Manifest; aapt writes one per package for the <permission>
find "$B/generated-sources/r" -name Manifest.java -delete
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.ixvoza.locate
PROPS
