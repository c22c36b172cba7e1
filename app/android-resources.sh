#!/usr/bin/env bash
# Generates what Android's build tools would: Java from the AIDL contracts (Debian's aidl), and the
# R classes of the app and of every library package with the resource package (Debian's aapt),
# plus the test_config.properties through which Robolectric finds that package and the manifest.
set -euo pipefail
target=$(realpath "$1")
root=$(realpath "$(dirname "$0")/..")
gen=$target/generated-sources
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$gen/aidl" "$gen/aapt" "$target/aar-res"
mkdir -p "$gen/aidl" "$gen/aapt" "$target/aar-res" "$target/test-config/com/android/tools"

echo "parcelable android.content.Intent;" > "$target/framework.aidl"
find "$root/stubs/aidl" -name '*.aidl' | sort | while read -r contract; do
    aidl --lang=java -I "$root/stubs/aidl" -p "$target/framework.aidl" -o "$gen/aidl" "$contract"
done

resources=()
packages=()
for lib in "$root"/deps/main/target/aar/*/; do
    name=$(basename "$lib")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    [ -d "$lib/res" ] || continue
    cp -r "$lib/res" "$target/aar-res/$name"
    # aapt1 reads neither <id name=".."/> nor a format on a redeclared android: attribute
    find "$target/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    resources+=(-S "$target/aar-res/$name")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${resources[@]}" -A "$root/src/main/assets" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$gen/aapt" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=info.velnonor.eink.client
PROPERTIES
