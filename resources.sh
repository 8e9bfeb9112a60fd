#!/usr/bin/env bash
# Build step, run by Maven in generate-sources (needs Debian's aapt and android-framework-res).
# Unpacks the classes of the AARs that Maven copied to target/aars-main and target/aars-test into
# target/classes and target/test-classes, then compiles src/main/res with the libraries' resources
# into target/resources.ap_, the resource apk that Robolectric loads. The libraries' R classes go to
# target/generated-sources/r; the app's own R.java stays as written, its ids pinned in public.xml.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes
res=()
pkgs=()
for a in $t/aars-main/*.aar $t/aars-test/*.aar; do
    n=$(basename "$a" .aar)
    d=$t/aar/$n
    out=$t/classes
    case $a in */aars-test/*) [ -e $t/aars-main/$n.aar ] && continue; out=$t/test-classes ;; esac
    unzip -qo "$a" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    if [ $out = $t/classes ] && [ -d $d/res ]; then
        # aapt v1 takes an id declared in values only in the <item type="id"> form.
        find $d/res -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S $d/res)
        pkgs+=("$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
    fi
done

# androidx.core names android:lStar, which Debian's framework-res (API 29) lacks: a package
# "android" that declares only that attribute, at its framework id, fills the gap. aapt warns
# for each use of it; those warnings are dropped.
s=$t/lstar
mkdir -p $s/res/values
echo '<manifest package="android"/>' > $s/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $s/res/values/values.xml
aapt package -f -x -M $s/AndroidManifest.xml -S $s/res -F $s/lstar.apk

pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I $s/lstar.apk \
    -F $t/resources.ap_ -m -J $t/generated-sources/r \
    --custom-package "${pkgs[0]}" --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")" \
    2>&1 | { grep -v 'beyond type entryCount' || true; }
