#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes, makes
# R and the binary resources with Debian's aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes/com/android/tools $T/generated-sources/r
RES=""
PAQUETES=""
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename $aar .aar)
    unzip -qo $aar -d $d
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes; fi
    if [ -d $d/res ]; then RES="$RES -S $d/res"; fi
    PAQUETES="$PAQUETES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay --extra-packages ${PAQUETES#:} -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/streamingaudiopro.ap_
cat > $T/classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/streamingaudiopro.ap_
android_custom_package=com.privavel.streamingaudiopro
FIN
