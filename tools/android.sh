#!/bin/bash
# Called by the pom at generate-sources. The AARs that maven-dependency-plugin copied to target/aar
# are unpacked: their classes go to target/classes (Robolectric's own, androidx.test, to
# target/test-classes), and their resources, with the app's, go through Debian's aapt into
# target/runner.ap_, which Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/gen
mkdir -p $T/classes $T/test-classes/com/android/tools $T/gen
res=(-S src/main/res)
packages=()
for aar in $T/aar/*.aar; do
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
  case $(basename "$aar") in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$out" && jar xf "$OLDPWD/$jar"); fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither aapt2's <id name=…/> in values files nor android:lStar (API 31); a
    # local attr takes lStar's place and keeps the styleable's field name.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/runner.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The hand-written R is compiled; the build fails where aapt's table gives one of its ids another value.
generated=$T/gen/com/cylenex/runner/R.java
grep -o '[A-Za-z_]* = [0-9]*' src/main/java/com/cylenex/runner/R.java | while read -r name _ value; do
  grep -q "int $name=$(printf '0x%x' "$value");" $generated || { echo "R.$name differs from aapt's id" >&2; exit 1; }
done
rm $generated
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$T/runner.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cylenex.runner
PROPERTIES
