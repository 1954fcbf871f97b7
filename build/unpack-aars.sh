#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and generates R with Debian's aapt.
# Maven cannot open AARs: each one is unzipped into target/aars/, its classes.jar (and libs/*.jar) into
# target/classes (test-only AARs into target/test-classes); aapt then compiles src/main/res with every
# AAR's res/ into target/health-reader.ap_ (what Robolectric loads) and writes R for com.dalroto and
# every AAR package into target/generated-sources/r.
set -euo pipefail
framework_res="$1"
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aars"

unpack() { # repo-layout dir, classes dir
    find "$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
        dir="$t/aars/${aar#$1/}"; dir="${dir%.aar}"
        if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x "META-INF/*" || [ $? -eq 11 ]; }
        done
        echo "$dir"
    done
}
unpack "$t/aar-main" "$t/classes" > "$t/aars-main.txt"
unpack "$t/aar-test" "$t/test-classes" > /dev/null

res_args=(); packages=()
while read -r dir; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
done < "$t/aars-main.txt"

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$framework_res" -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/health-reader.ap_"

echo "android_resource_apk=$(pwd)/$t/health-reader.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
