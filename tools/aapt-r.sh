#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path
# (target/aar-classes for kotlinc, target/classes for javac and surefire) and runs Debian's aapt:
# R.java for the app and every AAR package, and resources.ap_ for Robolectric.
# Usage: aapt-r.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }
aars=$out/aars; aar_classes=$out/aar-classes; classes=$out/classes; gen=$out/generated-sources/r
rm -rf "$aars" "$gen" "$aar_classes"; mkdir -p "$aars" "$gen" "$classes" "$aar_classes"

res_args=(-S "$base/src/main/res")   # the first -S wins on duplicates: the app's own res first
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
pkgs=()
for f in "$out"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$aar_classes" -x 'META-INF/*' >/dev/null 2>&1
  done
  if [ -d "$d/res" ]; then
    # Debian's framework-res is API 29 and has no android:lStar (API 31), which core 1.9 names in
    # a styleable; only its compat colour inflation below API 31 reads it. aapt v1 also wants
    # <item type="id"> where newer AARs write <id>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
cp -R "$aar_classes"/. "$classes"/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
