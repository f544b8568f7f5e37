#!/usr/bin/env bash
# Makes what the Maven build takes from the Android libraries, in .android/ (not tracked):
#   android-libs.jar   the classes of every AAR (classes.jar, libs/*.jar) and jar of android-libs.txt
#   gen/               R.java of the app, the SDK and each AAR's package (aapt, non-constant ids)
#   resources.apk      the linked resources, assets and manifest, which Robolectric loads through
#   test-config/com/android/tools/test_config.properties
# Needs Debian's aapt and android-framework-res (.ci/run installs them). Run from anywhere.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$top/.android
list=$top/build/android-libs.txt
stamp=$(sha1sum "$list" | cut -c1-12)
mkdir -p "$out"

# 1. fetch and unpack the pinned libraries (again only when the list changed)
if [ "$(cat "$out/libs.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$out/dl" "$out/aar" "$out/classes" "$out/android-libs.jar"
  mkdir -p "$out/dl" "$out/aar" "$out/classes"
  items=$(grep -v '^#' "$list" | grep . | while IFS=: read -r g a v t; do
    printf '<artifactItem><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type></artifactItem>' "$g" "$a" "$v" "$t"
  done)
  cat > "$out/fetch-pom.xml" <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>com.belsatro.build</groupId><artifactId>fetch-android-libs</artifactId><version>1</version><packaging>pom</packaging>
<repositories><repository><id>google</id><url>https://dl.google.com/dl/android/maven2/</url></repository></repositories>
<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version>
<executions><execution><id>fetch</id><phase>validate</phase><goals><goal>copy</goal></goals>
<configuration><outputDirectory>$out/dl</outputDirectory><artifactItems>$items</artifactItems></configuration>
</execution></executions></plugin></plugins></build></project>
POM
  mvn -B -q -f "$out/fetch-pom.xml" validate
  for f in "$out"/dl/*.aar; do
    d=$out/aar/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && unzip -qo "$f")
    # aapt 1 knows <item type="id">, not the short <id> tag of newer AARs
    # and Debian's framework-res is API 29: resources for API 30 and up name attributes it lacks
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)' -exec rm -rf {} + 2>/dev/null || true
    [ -d "$d/res/values" ] && sed -i -E 's/<id name=/<item type="id" name=/g' "$d"/res/values/*.xml
    # core 1.7 and up name android:lStar (API 31) in a styleable: an own attribute of the same R field
    # name (ColorStateListItem_android_lStar, which core's classes read) stands in for it
    [ -d "$d/res/values" ] && sed -i -E 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' "$d"/res/values/*.xml
    (cd "$out/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' 2>/dev/null)
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out/classes" && unzip -qo "$j" -x 'META-INF/*' 2>/dev/null); done
  done
  for f in "$out"/dl/*.jar; do (cd "$out/classes" && unzip -qo "$f" -x 'META-INF/*' 2>/dev/null); done
  (cd "$out/classes" && jar cf "$out/android-libs.jar" .)
  echo "$stamp" > "$out/libs.stamp"
fi

# 2. link the resources: R for the app, the SDK and every AAR package; the resource APK
# written beside, then swapped in, so that a compile running meanwhile sees a whole gen/
tmp=$(mktemp -d "$out/link.XXXX")
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$tmp/gen" "$out/test-config/com/android/tools"
res=() pkgs=com.belsatro.sdk
for d in "$out"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs=$pkgs:$p
done
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m -J "$tmp/gen" -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  "${assets[@]}" --auto-add-overlay --non-constant-id --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/resources.apk"
rm -rf "$out/gen.old"; [ -d "$out/gen" ] && mv "$out/gen" "$out/gen.old"
mv "$tmp/gen" "$out/gen" && mv "$tmp/resources.apk" "$out/resources.apk" && rm -rf "$out/gen.old"
{
  echo "android_resource_apk=$out/resources.apk"
  echo "android_merged_manifest=$top/src/main/AndroidManifest.xml"
  echo "android_custom_package=com.belsatro.studio.android"
  if [ -d "$top/src/main/assets" ]; then echo "android_merged_assets=$top/src/main/assets"; fi
} > "$out/test-config/com/android/tools/test_config.properties"
