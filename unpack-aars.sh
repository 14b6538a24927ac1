#!/bin/bash
# Build step run by Maven (pom.xml, generate-sources): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes into target/classes ($1: main AARs) or target/test-classes ($2: test
# AARs, colon-separated) and makes R with Debian's aapt from src/main/res plus the AARs' res.
set -e
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
n=0 res=() pkgs=()
unpack() { # $1 aar, $2 class folder
    n=$((n + 1)); d=$t/aar/$n
    unzip -qo "$1" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ "$2" = $t/classes ]; then
        [ -d $d/res ] && res+=(-S $d/res)
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    fi
    return 0
}
IFS=: read -ra main <<< "$1"
IFS=: read -ra test <<< "$2"
for a in "${main[@]}"; do unpack "$a" $t/classes; done
for a in "${test[@]}"; do unpack "$a" $t/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melrerio.qg.automaticwificonnection
PROPS
