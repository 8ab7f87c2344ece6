#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes into the class folder,
# has Debian's aapt make R (for the app and every AAR with resources) and the resource apk, and writes
# the test_config.properties through which Robolectric finds them.
set -euo pipefail
aar=$1; target=$2; top=$(pwd)
classes=$target/classes
mkdir -p "$classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(); pkgs=(agency.mobster)
support=$target/support-res; rm -rf "$support"; mkdir -p "$support"
for a in "$aar"/*.aar; do
  d=${a%.aar}/; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$classes"
  done
  if [ -s "$d"R.txt ]; then
    # the old support library's values clash with androidx's, which stand for them (same names);
    # its drawables that androidx lacks are added last
    if [ -d "$d"res ] && [[ $d == */com.android.support.* ]]; then
      for v in "$d"res/*/; do
        [[ $(basename "$v") != drawable* ]] || { mkdir -p "$support/$(basename "$v")"; cp -rn "$v". "$support/$(basename "$v")/"; }
      done
    elif [ -d "$d"res ]; then
      # Debian's aapt knows <item type="id">, not the short <id> tag
      sed -i 's|<id name=|<item type="id" name=|' "$d"res/values/values.xml 2>/dev/null || true
      res+=(-S "$d"res)
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$support" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=tv.getsee.mobile
PROPS
