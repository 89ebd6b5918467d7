#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the
# androidx AARs listed by dependency:build-classpath, merges their classes into target/classes
# (test-only ones into target/test-classes), compiles the app's resources with the libraries'
# through Debian's aapt, compiles the libraries' R classes and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
lista() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }
lista $t/aar-main.txt > $t/aar-main.lst
lista $t/aar-test.txt | grep -vxFf $t/aar-main.lst > $t/aar-test.lst || true

res=()
paquetes=()
desempacar() { # aar, destination of its classes
    local d=$t/aar/$(basename "$1" .aar) j
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    [ "$2" = $t/classes ] || return 0
    if [ -d "$d/res" ]; then
        # aapt does not know aapt2's shorthand <id name="x"/>.
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        paquetes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
}
while read -r aar; do desempacar "$aar" $t/classes; done < $t/aar-main.lst
while read -r aar; do desempacar "$aar" $t/test-classes; done < $t/aar-test.lst

# Debian's framework is API 29, which has no "microphone" service type yet: aapt gets a copy without it.
sed 's/"microphone|/"/' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M $t/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J $t/gen --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
    -F $t/resources.ap_
# The app's own R is the hand-written one in src/main/java.
rm -f $t/gen/com/talritec/cascara/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)

cat > $t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.talritec.cascara
FIN
