#!/usr/bin/env bash
# Run by the pom in generate-sources, after dependency:build-classpath wrote target/aars.txt
# (every AAR, ':'-separated, in Maven's order). Makes:
#   target/classes/...                     the AARs' classes.jar (+ libs/*.jar) unpacked: on javac's and surefire's class path
#   target/generated-sources/r/**/R.java   R for the app and for each library package that uses one (--extra-packages)
#   target/resources.ap_                   compiled resources, read by Robolectric (binary resources mode)
#   target/test-classes/com/android/tools/test_config.properties   tells Robolectric where they are
set -euo pipefail
BASE=$(cd "$(dirname "$0")" && pwd)
T="$BASE/target"
FW=/usr/share/android-framework-res/framework-res.apk   # Android 10 / API 29, from Debian's android-framework-res
APP_PKG=com.quavelio.ppwn   # the app package
MANIFEST="$BASE/src/main/AndroidManifest.xml"
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-res.sh: missing $tool: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "android-res.sh: missing $FW: apt-get install -y android-framework-res" >&2; exit 1; }

# nothing changed since the last run: keep its output
if [ -f "$T/resources.ap_" ] && cmp -s "$T/aars.txt" "$T/aars.done" \
   && [ -z "$(find "$BASE/src/main/res" "$MANIFEST" -newer "$T/resources.ap_" | head -1)" ]; then
  echo "android-res.sh: up to date"; exit 0
fi

rm -rf "$T/aar" "$T/generated-sources/r" "$T/aars.done"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=(-S "$BASE/src/main/res")   # first -S wins: the app's own resources, then the libraries
pkgs=()
IFS=: read -r -a AARS < "$T/aars.txt" || true   # the file has no trailing newline
for a in "${AARS[@]}"; do
  [ -n "$a" ] || continue
  d="$T/aar/$(basename "$a" .aar)"
  mkdir -p "$d"
  unzip -q -o "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 knows no <id name=".."/> tag (lifecycle 2.3, savedstate 1.1), refuses a format on an android:
    # attribute in a declare-styleable (constraintlayout 2.0), and wants @+id before an @id reference
    # later in the same layout (material 1.4): rewrite all three.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then pkgs+=("$p"); fi
done
# an R class only for the library packages whose code uses one (all 62 would be 127 MB of R.java for javac)
for p in "${pkgs[@]}"; do echo "${p//.//}/R\$"; done | sort -u > "$T/aar/r-patterns.txt"
extra=$(for j in "$T"/aar/*/classes.jar; do unzip -p "$j"; done | { grep -aoF -f "$T/aar/r-patterns.txt" || true; } \
        | sort -u | sed -e 's#/R\$$##' -e 's#/#.#g' | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
cp "$T/aars.txt" "$T/aars.done"
