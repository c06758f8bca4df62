#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes R and the
# resource package with Debian's aapt; then tells Robolectric where they are.
# Usage: aapt.sh <basedir> <target dir>
set -eu
base=$1 out=$2 aars=$2/aar
unpack() {  # $1 = folder of AARs, $2 = classes folder
    mkdir -p "$out/$2"
    for a in "$aars/$1"/*.aar; do
        d=$aars/unpacked/$(basename "$a" .aar)
        rm -rf "$d"; mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$out/$2" -x 'META-INF/*'; fi
        done
    done
}
unpack main classes
unpack test test-classes
res=() pkgs=()
for a in "$aars"/main/*.aar; do
    d=$aars/unpacked/$(basename "$a" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"
mkdir -p "$out/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.bririlia.networktrafficmonitor2pro\n' \
    "$out/resources.ap_" "$base/src/main/AndroidManifest.xml" > "$out/test-classes/com/android/tools/test_config.properties"
