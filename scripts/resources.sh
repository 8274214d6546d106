#!/bin/sh
# Unpacks each AAR copied by Maven, puts its classes in the class output folder, and builds the
# resource table and R classes with Debian's aapt from the app's and the AARs' resources.
# Usage: resources.sh AAR_DIR CLASSES_DIR MANIFEST RES_DIR GEN_DIR OUT_AP
set -e
aars=$1; classes=$2; manifest=$3; appres=$4; gen=$5; out=$6
cd "$aars"
res=''; pkgs=''
for a in *.aar; do
    d="${a%.aar}"
    rm -rf "$d"; mkdir "$d"; unzip -q -o "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$classes" -x 'META-INF/*'; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res="$res -S $aars/$d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$appres" $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out" --extra-packages "${pkgs#:}"
