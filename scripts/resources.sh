#!/usr/bin/env bash
# Maven's generate-sources step: puts the classes of the androidx AARs (from target/aars, where
# maven-dependency-plugin copies them) into target/classes, test-only ones into target/test-classes,
# and links the app's resources with those of the AARs through Debian's aapt, which writes R and
# target/resources.ap_ (the resource apk that Robolectric loads).
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"

unpack() { # aar, folder to put its classes in
  local d="$t/aar/$(basename "$1" .aar)"
  mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res=(-S src/main/res)
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
  d="$t/aar/$(basename "$aar" .aar)"
  [ -d "$d/res" ] || continue
  # aapt v1 links against API 29: drop folders for API 30 and up, and write the forms it can read.
  find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

packages=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.core.splashscreen:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.work
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
