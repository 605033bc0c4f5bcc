#!/bin/sh
# Run by the pom (generate-sources) after Ivy put the AAR/JAR closure into target/aar: library
# classes go into target/classes (on every classpath); aapt 1 packages app + library resources
# into target/app.ap_ and writes the R classes; Robolectric reads test_config.properties.
set -e
T=target C=target/classes
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1"; }
res="" pkgs=""
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  rm -rf "$d"/res/*-v[3-9][0-9]* # framework-res is API 29: drop API-30+ resource variants
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then pkgs="$pkgs:$(pkg "$d/AndroidManifest.xml")"; fi
done
jars=$(ls $T/aar/*.jar $T/aar/*/classes.jar $T/aar/*/libs/*.jar 2>/dev/null)
# A class shipped twice with different bytes means versions Gradle would align are not: fail.
dups=$(for j in $jars; do unzip -v "$j" | awk '/\.class$/ {print $8, $7}'; done | sort -u | awk '{print $1}' | uniq -d)
if [ -n "$dups" ]; then echo "Duplicate classes (align versions in pom.xml): $dups" >&2; exit 1; fi
for j in $jars; do unzip -qo "$j" -d $C; done
# aapt 1 predates <id name=".."/>; android:lStar (API 31) is also used in unqualified values.
find $T/aar -path '*/res/*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
  -e 's/ android:lStar="[^"]*"//' -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' {} +
rm -rf $T/r; mkdir -p $T/r $C/com/android/tools
# aapt does not know android:dataExtractionRules (API 31): it packages a copy without it.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages "${pkgs#:}" -J $T/r -F $T/app.ap_
P=$(pkg src/main/AndroidManifest.xml); rm "$T/r/$(echo "$P" | tr . /)/R.java" # hand-written R wins
rs=$(find $T/r -name R.java) # core reads R.styleable.ColorStateListItem_android_lStar: alias app:lStar
sed -i 's/\( *public static int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' $rs
javac -nowarn -d $C $rs
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" "$P" > $C/com/android/tools/test_config.properties
