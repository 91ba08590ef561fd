#!/usr/bin/env bash
# Run by Maven (generate-sources): unzips the support-library AARs onto the class paths, makes R and
# the resource package with Debian's aapt, and tells Robolectric where they are.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar $t/generated-sources/aapt
unpack() { # $1: folder of AARs, $2: where their classes go
  for a in $t/$1/*.aar; do
    n=$t/aar/$(basename $a .aar); mkdir -p $n; unzip -qo $a -d $n
    for j in $n/classes.jar $n/libs/*.jar; do
      [ -f $j ] || continue
      unzip -qo $j -d $2 -x 'META-INF/*' || [ $? = 11 ] # 11: nothing but META-INF in the jar
    done
  done
}
unpack aars $t/classes
unpack test-aars $t/test-classes
pkgs=; res=
for a in $t/aars/*.aar; do
  n=$t/aar/$(basename $a .aar)
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml | head -1)
  [ -d $n/res ] && res="$res -S $n/res"
done
assets=; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M src/main/AndroidManifest.xml -S src/main/res $res \
  $assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt -F $t/app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.torvilia.nehakakkar\n' \
  "$PWD/$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
