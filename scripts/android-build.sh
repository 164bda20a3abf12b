#!/usr/bin/env bash
# What an Android build does before javac/kotlinc, for Maven: puts the classes of every AAR on the
# class path, makes the R classes and the resource apk with aapt from the app's, Capacitor's and the
# libraries' res and assets, and tells Robolectric where they are.
# Called by pom.xml (generate-sources) as: android-build.sh <basedir> <build dir> <server.url or empty>
set -euo pipefail
base=$1; out=$2; server_url=${3:-}
cap=$base/node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || (cd "$base" && npm ci --no-audit --no-fund)
work=$out/android; rm -rf "$work"; mkdir -p "$work/res" "$work/assets" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
cp -r "$cap/assets/." "$base/src/main/assets/." "$work/assets/"
packages=com.getcapacitor.android
resdirs=(-S "$cap/res")
for scope in main test; do
  dest=$out/classes; [ $scope = test ] && dest=$out/test-classes
  for aar in "$out"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); x=$work/aar/$name
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    [ -d "$x/assets" ] && cp -r "$x/assets/." "$work/assets/"
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # Debian's aapt (API 29) rejects android:lStar and <id name="x"/> in values files.
      find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
      resdirs+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    fi
  done
done
# server.url of capacitor.config.json: the app's own server unless the build names another.
if [ -n "$server_url" ]; then
  sed -i "s#\"url\": *\"[^\"]*\"#\"url\": \"$server_url\"#" "$work/assets/capacitor.config.json"
fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  "${resdirs[@]}" -A "$work/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$work/resources.ap_"
mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.ap_
android_merged_assets=$work/assets
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ru.zalrania.app
PROPS
