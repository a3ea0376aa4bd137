#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path (target/classes), and links the app's
# resources with every library's into R (for each package that imports one) and the
# resource package that Robolectric reads.
set -euo pipefail
base=$1
target=$2
unpacked=$target/unpacked
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$unpacked"
rm -rf "$gen" && mkdir -p "$gen"
for archive in "$target"/libraries/*; do
  [ -f "$archive" ] || continue
  name=$(basename "$archive"); name=${name%.*}
  [ -d "$unpacked/$name" ] || unzip -qo "$archive" -d "$unpacked/$name"
done
# The indicator's 2012 source hides a method that LinearLayout has had as protected since.
ics=$(find "$unpacked" -path '*viewpagerindicator*' -name IcsLinearLayout.java)
[ -z "$ics" ] || sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' $ics

packages="se.cytatia.bim:se.cytatia.resourceutil:se.cytatia.karlstadsbuss.menudrawermodule"
res=()
for lib in "$unpacked"/*/; do
  [ -f "$lib/classes.jar" ] && unzip -qo "$lib/classes.jar" -d "$target/classes"
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then res+=(-S "$lib/res"); fi
  if [ -f "$lib/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quarozo.Karlstadsbuss
PROPS
