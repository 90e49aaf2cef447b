#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the classes of the AARs that the dependency
# plugin copied to target/aar/{main,test} onto the main and test class paths, then makes every
# library's R class and the resource table that Robolectric reads with Debian's aapt.
# The table carries the test manifest (the library's activity and the test hosts) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/res" "$t/generated-sources/r"
packages=()
res_args=()
for scope in main test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$t/aar/x/$name
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            cp -r "$dir/res" "$t/res/$name"
            # aapt 1 knows the API 29 framework only and no <id/> tag: drop and rewrite those.
            find "$t/res/$name" -name '*.xml' -exec sed -i -E \
                -e 's/ ?android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="([^"]*)" ?\/>/<item type="id" name="\1"\/>/g' {} +
            res_args+=(-S "$t/res/$name")
        fi
    done
done
[ -d src/main/res ] && res_args=(-S src/main/res "${res_args[@]}")
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^io.selrator.survey$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/test/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.apk" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/test/AndroidManifest.xml
android_custom_package=io.selrator.survey
EOF
