#!/bin/bash
# Android build steps that Maven has no plugin for, run from pom.xml (generate-sources):
# copies the sources in the build, unpacks the AARs that maven-dependency-plugin copied,
# runs Debian's aapt over the app's and the AARs' resources (R.java and the resource apk
# that Robolectric loads), and writes small R classes for the library packages.
# Usage: prepare-android.sh "<paths below src/main/java left out of the build>"
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. sources in the build
rm -rf $T/app-src
mkdir -p $T/app-src
cp -a src/main/java/. $T/app-src/
for path in $1; do rm -rf "${T:?}/app-src/$path"; done

# 2. AARs: classes into the class folders, resources and packages noted for aapt
rm -rf $T/aar-res
mkdir -p $T/aar-res $T/classes $T/test-classes $T/generated-sources/r
packages=()
unpack() { # aar, class folder
    local aar=$1 classes=$2 name work
    name=$(basename "$aar" .aar)
    work=$T/aar-res/$name
    mkdir -p "$work"
    unzip -qo "$aar" -d "$work"
    if [ -f "$work/classes.jar" ]; then unzip -qo "$work/classes.jar" -d "$classes"; fi
    for jar in "$work"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" || true; done
    rm -rf "$work"/classes.jar "$work"/libs "$work"/jni
}
for aar in $T/aar/main/*.aar; do
    unpack "$aar" $T/classes
    work=$T/aar-res/$(basename "$aar" .aar)
    if [ -s "$work/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
        packages+=("$pkg:$work/R.txt")
    fi
done
for aar in $T/aar/test/*.aar; do unpack "$aar" $T/test-classes; done
rm -rf $T/aar   # copy-dependencies never removes an older version

# 3. fix-ups that aapt v1 needs in the AARs' resources
resdirs=()
for dir in $T/aar-res/*/res; do
    [ -d "$dir" ] || continue
    find "$dir" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    resdirs+=(-S "$dir")
done
# layouts that use @id/x before any @+id/x: declare every id once
mkdir -p $T/aar-res/_ids/res/values
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $T/aar-res/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
        sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'
} > $T/aar-res/_ids/res/values/ids.xml
resdirs+=(-S $T/aar-res/_ids/res)

# 4. aapt: the app's R and the resource apk
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    "${assets[@]}" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
# library R classes extend the app's, so the inner classes must not be final
sed -i 's/public static final class /public static class /' $T/generated-sources/r/ru/drarano/drcu/R.java

# 5. an R class in each library package, reading the app's fields through its superclasses
for entry in "${packages[@]}"; do
    pkg=${entry%%:*}
    rtxt=${entry#*:}
    [ "$pkg" = ru.drarano.drcu ] && continue
    dir=$T/generated-sources/r/${pkg//.//}
    mkdir -p "$dir"
    {
        echo "package $pkg;"
        echo "public final class R {"
        awk '{print $2}' "$rtxt" | sort -u | while read -r type; do
            echo "    public static final class $type extends ru.drarano.drcu.R.$type {}"
        done
        echo "}"
    } > "$dir/R.java"
done

# 6. what Robolectric reads from the test classpath
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.drarano.drcu
EOF
