#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths and builds R and the resource apk with Debian's aapt.
set -e
cd target
res=""
paquetes=""
for aar in aar/*.aar aar-test/*.aar; do
    dir="${aar%.aar}"
    destino=classes
    if [ "${aar%%/*}" = aar-test ]; then
        [ -f "aar/${aar#*/}" ] && continue
        destino=test-classes
    fi
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $destino
    if [ $destino = classes ] && [ -d "$dir/res" ]; then
        # Debian's aapt rejects the shorthand <id name="x"/>
        sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values*/*.xml
        res="$res -S $dir/res"
        paquetes="$paquetes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F app.ap_ --extra-packages "${paquetes#:}"
