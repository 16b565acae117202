#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources:  aapt-package.sh <target dir> <framework-res.apk>
# 1) classes of every androidx jar/AAR copied by maven-dependency-plugin (target/aar-main, target/aar-test)
#    go into target/classes resp. target/test-classes, so the compilers and surefire see them;
# 2) aapt packages src/main/res + every AAR's res/ into target/resources.ap_ and writes R.java for each
#    AAR package that has resources (library R classes). The app's own R.java is hand-written.
set -euo pipefail
T=$1; FW=$2; BASE=$(dirname "$T")
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

RES_ARGS=(); PKGS=()
# keep META-INF/*.kotlin_module (kotlinc needs them to find top-level functions); drop manifests/signatures
unjar() { unzip -qo "$1" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$2"; }
explode() {  # $1 = folder of copied artifacts, $2 = classes destination
  mkdir -p "$2"
  for f in "$1"/*.jar; do [ -f "$f" ] && unjar "$f" "$2"; done
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    local d="${f%.aar}"; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$2"; done
    if [ -d "$d/res" ]; then
      # aapt2-only shorthand <id name="x"/> -> aapt1's <item type="id" name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      # android:lStar is API 31, Debian's framework-res.apk is API 29: drop it (core's ColorStateListItem)
      find "$d/res" -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"[^>]*\/>/d; s# android:lStar="[^"]*"##g' {} +
      RES_ARGS+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  return 0
}
explode "$T/aar-main" "$T/classes"
[ -d "$T/aar-test" ] && explode "$T/aar-test" "$T/test-classes"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$T/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FW" \
  --min-sdk-version 24 --target-sdk-version 35 \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$T/resources.ap_"
# the app's R stays hand-written (ids pinned by res/values/public.xml); keep aapt's copy for comparison
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$T/aapt-app-R"; mv "$GEN/${APP_PKG//.//}/R.java" "$T/aapt-app-R/R.java"
echo "aapt: $(unzip -l "$T/resources.ap_" | tail -1 | awk '{print $2}') entries; library R for: $EXTRA"
