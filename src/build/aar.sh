#!/bin/bash
# Run by Maven: puts the copied AARs' classes on the class path, links their res/ with the project's
# through Debian's aapt, compiles the R classes and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/../.."
T=$PWD/target
res=() pkgs=()
for aar in "$T"/aar/*/*.aar; do
  case "$aar" in "$T"/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  d=${aar%.aar}
  mkdir -p "$out" "$d"
  (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # Debian's aapt knows ids only in the older form <item type="id" .../>, and its framework-res
    # (API 29) lacks API 31's android:lStar, which only androidx.core's ColorStateListInflaterCompat reads.
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J "$T/generated-sources/r" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.utility
END
