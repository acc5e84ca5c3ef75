#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and runs Debian's aapt over
# the app's and the AARs' resources: R for the manifest package and the extra packages, the
# resource file and the config that Robolectric reads.
# Usage: android-res.sh <basedir> <build dir> <extra R packages, colon-separated>
set -eu
base=$1 target=$2 extra=${3:-}
aar_dir=$target/aar
mkdir -p "$aar_dir" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/merged-assets"
res_args=(-S "$base/src/main/res")
refs=()
packages=()

unpack() { # $1 aar file, $2 classes dir
  local aar=$1 name dir
  name=$(basename "$aar" .aar)
  dir=$aar_dir/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fix_res "$name" "$dir"
  fi
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  for jar in "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null; done
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && refs+=("$pkg")
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/merged-assets/"; fi
  return 0
}

fix_res() { # aapt v1 cannot read some newer resource forms; fix the unpacked copy
  local name=$1 dir=$2
  [ -d "$dir/res" ] || return 0
  for d in "$dir"/res/*-v3[0-9]*; do
    if [ -d "$d" ]; then rm -rf "$d"; echo "aapt-fix $name: dropped $(basename "$d")"; fi
  done
  grep -rlE '<id name=' "$dir/res" 2>/dev/null | while read -r f; do
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$f"; echo "aapt-fix $name: <id> in $(basename "$f")"; done
  grep -rl 'format="dimension" name="android:' "$dir/res" 2>/dev/null | while read -r f; do
    sed -i -E 's#<attr format="[a-z|]*" name="(android:[^"]*)"#<attr name="\1"#g' "$f"; echo "aapt-fix $name: android attr format in $(basename "$f")"; done
  grep -rlE '<dimen name="[^"]*">[0-9.]+%</dimen>' "$dir/res" 2>/dev/null | while read -r f; do
    sed -i -E 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' "$f"; echo "aapt-fix $name: fraction dimen in $(basename "$f")"; done
  grep -rl '"@id/' "$dir"/res/layout* 2>/dev/null | while read -r f; do
    sed -i 's#"@id/#"@+id/#g' "$f"; echo "aapt-fix $name: @id in $(basename "$f")"; done
  return 0
}

read_list() { [ -f "$1" ] && { tr ':' '\n' < "$1"; echo; } | sed '/^$/d' || true; }
while read -r aar; do unpack "$aar" "$target/classes"; done < <(read_list "$target/aar-main.txt")
while read -r aar; do unpack "$aar" "$target/test-classes"; done < <(read_list "$target/aar-test.txt")
[ ! -d "$base/src/main/assets" ] || cp -r "$base/src/main/assets/." "$target/merged-assets/"

# only the library packages whose R some AAR's classes use (each R.java is a full copy)
for p in "${refs[@]}"; do
  if grep -rqaF "${p//.//}/R\$" "$target/classes" "$target/test-classes" --include='*.class'; then packages+=("$p"); fi
done
all=$extra
for p in "${packages[@]}"; do all=${all:+$all:}$p; done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" \
  -A "$target/merged-assets" \
  -J "$target/generated-sources/r" \
  ${all:+--extra-packages "$all"} \
  -F "$target/resources.ap_"

manifest_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_resource_apk=$target/resources.ap_
android_custom_package=$manifest_pkg
PROPS
