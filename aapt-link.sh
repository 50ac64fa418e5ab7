#!/bin/sh
# Links the app's res with every AAR's res (unpacked in target/aar-x) through Debian's aapt into
# target/app.ap_, writes the R classes of the app and of every library package, and the
# test_config.properties through which Robolectric loads that resource package.
# Usage: aapt-link.sh <project dir> <target dir>
set -e
P=$1; T=$2
FIX=$T/aar-res-fixed; GEN=$T/generated-sources/aapt-r
rm -rf "$FIX" "$GEN"; mkdir -p "$FIX" "$GEN"
SARGS=""; PKGS=""
for d in "$T"/aar-x/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ] || continue
  cp -r "$d/res" "$FIX/$n"
  # aapt v1 reads no <id name=".."/> and knows no android:lStar (API 31; its framework-res is API 29)
  find "$FIX/$n" -name '*.xml' -path '*values*' -print0 | xargs -0 sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d'
  SARGS="$SARGS -S $FIX/$n"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  PKGS="${PKGS:+$PKGS:}$p"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" $SARGS \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" -F "$T/app.ap_" --extra-packages "$PKGS"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=net.quatavik.android.sendsmsapi
P
