#!/usr/bin/env bash
# Joins the Android libraries (AARs) that Maven copied to target/aar into the build: their classes
# go to target/classes (androidx.test ones to target/test-aar-classes, for the test class path),
# and one aapt run links src/main/res with every AAR's res into target/resources.ap_ and writes
# the R classes of the app, of com.dratedor.pay and of each AAR package to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=com.dratedor.pay
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case $name in
    androidx.test*) classes=$t/test-aar-classes ;;
    *) classes=$t/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
  [[ $name == androidx.test* ]] && continue
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the shorthand <id name="…"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.gallatia.outseamh.yn
PROPS
