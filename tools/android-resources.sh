#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class path, res/ and assets/ for aapt) and runs aapt,
# which writes cn.sytarex.banhui.R, cn.sytarex.sdk.R and each library's R, and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
RES=()
ASSETS=()
PKGS=cn.sytarex.sdk
unpack() { # $1 aar, $2 classes folder
    local d=$T/aar-x/$(basename "$1" .aar)
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
}
for a in $T/aars/*.aar; do
    unpack "$a" $T/classes
    d=$T/aar-x/$(basename "$a" .aar)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
    if [ -d "$d/assets" ]; then ASSETS+=(-A "$d/assets"); fi
done
for a in $T/test-aars/*.aar; do
    [ -e "$a" ] && unpack "$a" $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
    -J $T/generated-sources/r -F $T/resources.ap_
# The project keeps its own cn.sytarex.banhui.Manifest with the custom permission names.
rm -f $T/generated-sources/r/cn/sytarex/banhui/Manifest.java
