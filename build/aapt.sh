#!/bin/sh
# Распаковывает AAR из target/aar: классы - в target/classes, ресурсы - в aapt вместе
# с ресурсами приложения. aapt пишет R каждого пакета и resources.ap_ для Robolectric.
set -e
cd target
mkdir -p classes generated-sources/r
res="" packages=""
for aar in aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # aapt 1 знает только длинную форму <item type="id">
        [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -F resources.ap_ -J generated-sources/r
# R приложения - свой, в src/main/java
rm -f generated-sources/r/ru/pribevel/inbox/R.java
