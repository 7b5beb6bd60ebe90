#!/usr/bin/env bash
# Build step that pom.xml runs: unpacks the AndroidX AARs in target/aar onto the class path
# (target/classes) and links the app's resources with theirs through aapt into target/app.apk,
# which Robolectric reads. The libraries' R classes are compiled; the app's R is src/main/java's.
set -e
cd target
rm -rf aarres gen && mkdir -p aarres gen classes
res=() pkgs=()
for f in aar/*; do
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d classes; continue; fi
  d=aarres/$(basename "$f"); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes; done
  [ ! -s "$d/R.txt" ] || pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
done
# Android 10's aapt rejects two newer forms in the AARs' values.
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/"android:lStar"/"android_lStar" format="float"/' aarres/*/res/values/values.xml
aapt p -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find gen -name R.java ! -path '*/se/elveria/*')
