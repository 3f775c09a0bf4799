#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (Maven has no Android plug-in here).
# Arguments: the build folder (target) and framework-res.apk.
set -euo pipefail
out="$1"; framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
app_package=com.elvania.imenu4u.iserve4u
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar"

unpack() { # aar, folder for its classes
  local aar="$1" dest="$2" dir="$out/aar/$(basename "$1" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # aapt1 does not read the short form <id name="x"/>
    if [ -d "$dir/res" ]; then
      grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  return 0
}

res_args=(-S "$root/src/main/res")
packages=com.stripe.stripeterminal
for aar in "$out"/aars/main/*.aar; do
  [ -e "$aar" ] || continue
  unpack "$aar" "$out/classes"
  dir="$out/aar/$(basename "$aar" .aar)"
  if { [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; } || [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  fi
done
for aar in "$out"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$out/aars/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$out/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$packages" > "$out/aapt.log" 2>&1 || { cat "$out/aapt.log" >&2; exit 1; }

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_package
PROPS
