#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars/app, target/aars/test), puts their classes beside
# the app's and the tests' classes, runs Debian's aapt on the app's and the libraries' resources and
# writes the file through which Robolectric finds them. Called by the pom as: build-res.sh <build dir>
set -euo pipefail
cd "$(dirname "$0")"
B=$1
rm -rf "$B/aar" "$B/generated-sources/aapt"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/aapt"
res=() packages=()
for kind in app test; do
    dest=classes; [ "$kind" = test ] && dest=test-classes
    for a in $(find "$B/aars/$kind" -name '*.aar' 2>/dev/null | sort); do
        d="$B/aar/$kind/$(basename "$a" .aar)"
        mkdir -p "$d" && unzip -qo "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/$dest" -x 'META-INF/*'
        [ "$kind" = app ] || continue
        if [ -d "$d/res" ]; then
            # aapt v1 knows no <id name="x"/> tag
            { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
            res+=(-S "$d/res")
        fi
        [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F "$B/wyqr.ap_" -J "$B/generated-sources/aapt" \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$(realpath "$B/wyqr.ap_")" "$(realpath src/main/AndroidManifest.xml)" \
    > "$B/test-classes/com/android/tools/test_config.properties"
