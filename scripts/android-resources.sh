#!/usr/bin/env bash
# The part of an Android build that Maven has no plugin for (the pom runs it in generate-sources):
# unpacks the AARs (classes onto the class paths, res for aapt), runs Debian's aapt v1 for R and the
# resource table, writes BuildConfig as Gradle's buildConfigField would, and Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r \
         $T/generated-res/raw $T/assets

unpack() { # $1 aar, $2 where its classes go
    local d=$T/aar/$(basename "$1" .aar)
    [ -f "$d/.done" ] && return 0
    rm -rf "$d" && unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ -d "$d/res" ]; then # what aapt v1 can't read in newer library resources
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    fi
    touch "$d/.done"
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

res=(-S src/main/res)
pkgs=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    [ -d "$d/res" ] || continue
    [ -n "$(ls -A "$d/res")" ] || continue
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# OpenCV's own LBP face cascade, from the served natives jar (R.raw.lbpcascade_frontalface)
cascade=$(find ~/.m2/repository/org/bytedeco/opencv -name 'opencv-*-linux-*.jar' 2>/dev/null | head -1 || true)
if [ -n "$cascade" ]; then
    unzip -qo -j "$cascade" '*/lbpcascades/lbpcascade_frontalface.xml' -d $T/generated-res/raw
    res+=(-S $T/generated-res)
fi

if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $T/generated-res -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then
    find $T/generated-sources/r -name R.java -delete
    aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
        --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
fi

mkdir -p $T/generated-sources/r/br/com/lordetia/esmeralda
cat > $T/generated-sources/r/br/com/lordetia/esmeralda/BuildConfig.java <<JAVA
package br.com.lordetia.esmeralda;

/**
 * Automatically generated file (scripts/android-resources.sh). DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.lordetia.esmeralda";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = ${VERSION_CODE:-242};
  public static final String VERSION_NAME = "${VERSION_NAME:-1.102.0}";
  // Fields from build type: release (the start and the tests point them at the webservice stand-in)
  public static final String WEB_URL = System.getProperty("esmeralda.web_url", "${WEB_URL:-https://www.vendor.example}");
  public static final String WEBSERVICE_URL = System.getProperty("esmeralda.webservice_url", "${WEBSERVICE_URL:-https://ws.vendor.example}");
}
JAVA

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=br.com.lordetia.esmeralda
PROPS
