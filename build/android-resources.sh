#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpack the AARs' classes into target/classes,
# link the app's and the AARs' resources with Debian's aapt (R.java for each library package),
# and write the config by which Robolectric finds the manifest and the resource table.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-res $T/generated-sources/aapt $T/test-classes/com/android/tools $T/native
if [ ! -f $T/aars.done ]; then
  packages=()
  for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    work=$T/aar-res/$name
    rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$aar" -d "$work"
    [ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -d $T/classes
    for jar in "$work"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
    if [ -d "$work/res" ]; then
      # aapt v1 knows framework attributes up to API 29 and not the <id name=""/> shorthand
      find "$work/res" -name '*.xml' -exec sed -i -E \
        -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' \
        -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
  done
  printf '%s\n' "${packages[@]}" | sort -u | grep -v '^$' > $T/aar-packages.txt
  unzip -q -o -j $T/native-jar/libtorrent4j-linux-*.jar 'lib/x86_64/libtorrent4j.so' -d $T/native || true
  touch $T/aars.done
fi
res_args=()
for d in $T/aar-res/*/res; do res_args+=(-S "$d"); done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 24 --target-sdk-version 35 \
  -F $T/resources.ap_ -m -J $T/generated-sources/aapt --extra-packages "$(paste -sd: $T/aar-packages.txt)"
# the app keeps its checked-in R.java, whose ids res/values/public.xml pins
rm -f $T/generated-sources/aapt/com/dorlalor/cinema/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dorlalor.cinema
PROPS
