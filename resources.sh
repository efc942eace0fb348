#!/bin/bash
# Run by Maven: the AARs' classes into target/classes, all resources linked by aapt, Robolectric's config.
set -e
t=$PWD/target
mkdir -p $t/aars $t/gen $t/classes $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  if [ -d $d/res ]; then
    find $d/res -path '*/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
  fi
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -J $t/gen \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -F $t/resources.ap_
find $t/gen -name R.java ! -path '*/norsania/*' | xargs javac -nowarn -d $t/classes
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
END
