#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (so both compilers and the tests see them; target/classes is laid anew from them at
# every build, so that no class of a file now excluded stays behind), their res/ is linked with the app's
# res/ by Debian's aapt into target/build-src (one R class a package) and
# target/resources.ap_, which the tests hand to Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-classes $T/aar-unpacked $T/build-src $T/test-classes/com/android/tools
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/aar-classes -x 'META-INF/*'
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d $T/aar-classes -x 'META-INF/*'; done
    # aapt 10 reads ids only as <item type="id">, newer AARs write <id>.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' {} +
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/classes && cp -r $T/aar-classes $T/classes
manifest=src/main/AndroidManifest.xml
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}"):ch.sysatec.ble.lib  # R of the BLE library: its code names R.string.app_name
aapt package -f -m -M $manifest "${app_res[@]}" "${res_args[@]}" "${assets[@]}" --auto-add-overlay \
  --extra-packages "$extra" --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/build-src -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$manifest
android_custom_package=com.dorsaza.app.digistatgateway
PROPS
