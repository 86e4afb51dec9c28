#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it): "main" copies the sources to compile, unpacks the
# AARs onto the class path and makes R and the resource apk with Debian's aapt; "test" does the test AARs and
# writes the config through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
strip=(-x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*')

unpack() { # $1: main|test, $2: classes folder; prints each AAR's unpacked folder
  local aar name dir
  for aar in "$target/aar-files/$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aars/$1/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" "$2"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" "${strip[@]}" 2>/dev/null || true
      done
    fi
    echo "$dir"
  done
}

if [ "$1" = main ]; then
  excluded=${2:-/dev/null}
  rm -rf "$target/main-sources"
  mkdir -p "$target/main-sources" "$target/classes" "$target/aar-res"
  (cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort \
    | grep -vxF -f <(grep -v '^[[:space:]]*\(#\|$\)' "$excluded" || true) \
    | while read -r f; do mkdir -p "$target/main-sources/$(dirname "$f")"; cp "$f" "$target/main-sources/$f"; done)
  res_args=(-S src/main/res)
  packages=()
  for dir in $(unpack main "$target/classes"); do
    [ -d "$dir/res" ] || continue
    fixed=$target/aar-res/$(basename "$dir")
    if [ ! -d "$fixed" ]; then
      cp -r "$dir/res" "$fixed"
      find "$fixed" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    res_args+=(-S "$fixed")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
  assets=()
  [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf "$target/generated-sources/r"
  mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 35 \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
else
  unpack test "$target/test-classes" > /dev/null
  mkdir -p "$target/test-classes/com/android/tools"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.drabelor.lookup
PROPS
fi
