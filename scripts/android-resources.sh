#!/usr/bin/env bash
# Maven generate-sources step: unpacks the AndroidX AARs onto the class paths, builds the resource
# APK with aapt and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=$base/target
cap=$base/node_modules/@capacitor/android/capacitor/src/main
work=$out/android
rm -rf "$work" "$out/generated-sources/r" "$out/test-config"
mkdir -p "$work/res" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

# 1. Each AAR's classes.jar and libs/*.jar go into the class folders; res/ is kept for aapt.
packages=(com.getcapacitor.android)
res_args=(-S "$base/src/main/res")
unpack() {
    local aar=$1 classes=$2 name
    name=$(basename "$aar" .aar)
    mkdir -p "$work/aar/$name"
    unzip -qo "$aar" -d "$work/aar/$name"
    for jar in "$work/aar/$name/classes.jar" "$work/aar/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$work/aar/$name/res" ]; then
        cp -r "$work/aar/$name/res" "$work/res/$name"
        res_args+=(-S "$work/res/$name")
    fi
    if [ -s "$work/aar/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$out"/aar/main/*.aar; do unpack "$aar" "$out/classes"; done
# The test scope lists the main AARs again; only its own ones are unpacked.
for aar in "$out"/aar/test/*.aar; do
    if [ ! -f "$out/aar/main/$(basename "$aar")" ]; then unpack "$aar" "$out/test-classes"; fi
done
cp -r "$cap/res" "$work/res/capacitor"
res_args+=(-S "$work/res/capacitor")

# 2. aapt 10 doesn't know the short <id name="x"/> form.
find "$work/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +

# 3. android:lStar (API 31) is missing from Debian's framework-res.apk: a second "android"
# package declares just it, with its real id.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -F "$work/framework-extra.apk"

# 4. One resource APK (with the assets) and the R classes. aapt 10 predates the remoteMessaging
# service type (API 34), so its copy of the manifest leaves that one attribute out.
sed 's/ android:foregroundServiceType="remoteMessaging"//' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$work/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$work/framework-extra.apk" \
    "${res_args[@]}" -A "$base/src/main/assets" -A "$cap/assets" \
    --extra-packages "$extra" -J "$out/generated-sources/r" -F "$work/resources.apk"

# 5. Robolectric reads these three keys.
mkdir -p "$out/test-config/com/android/tools"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.apk
android_merged_manifest=$work/AndroidManifest.xml
android_custom_package=lk.posex.app
PROPS
