#!/usr/bin/env bash
# Android part of the build, run by Maven (generate-sources): unpacks each AAR, puts its classes
# on the class path, then runs Debian's aapt over the app's and the AARs' resources. aapt writes
# R for the app and for every library, and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/$name/"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    out="$target/classes"
    case "$name" in androidx.*) out="$target/test-classes" ;; esac   # androidx.test, for Robolectric alone
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
    done
    [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ] && res+=(-S "$aar"res)
    if [ -s "$aar"R.txt ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets --auto-add-overlay -I "$framework" --extra-packages "$extra" \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evtedor.tamilsongs
PROPS
