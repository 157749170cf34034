#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes, compiles
# the app's and the libraries' resources with Debian's aapt into target/caldetra.ap_, writes one R
# class per library package with the same ids, and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/r" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/r" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            # Exit code 11: the jar has no META-INF to leave out.
            unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 2> /dev/null || [ $? -eq 11 ]
        fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    --auto-add-overlay -I "$FRAMEWORK" -F "$T/caldetra.ap_" -J "$T/r" --custom-package com.caldetra \
    > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }

for package in com.caldetra "${packages[@]}"; do
    # Its R is in src/ from the first commit.
    [ "$package" = com.google.android.gms.maps ] && continue
    out="$T/generated-sources/r/${package//.//}"
    mkdir -p "$out"
    sed "s/^package com\.caldetra;/package $package;/" "$T/r/R.java" > "$out/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/caldetra.ap_
android_custom_package=com.caldetra
EOF
