#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Unpacks the AARs that Maven copied to target/aar, puts
# their classes on the class path (target/classes), links the app's, Capacitor's and the AARs' res
# and assets with Debian's aapt into target/app.ap_, writes the library R classes to
# target/generated-sources/r and tells Robolectric where the .ap_ and the manifest are.
set -euo pipefail
cap=$1
cd "$(dirname "$0")"
t=target gen=target/generated-sources/r
rm -rf $t/aar-x $gen
mkdir -p $t/aar-x $t/classes $gen $t/test-classes/com/android/tools
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt1 reads neither <id name=".."/> nor android:lStar (newer than API 29's framework).
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages "$pkgs" \
    -A src/main/assets -A "$cap/assets" -J $gen -F $t/app.ap_
# The app's own R is src/main/java/at/conor/schulplaner/R.java; each resource it names must have
# its id in the .ap_ (res/values/public.xml gives them).
rm $gen/at/conor/schulplaner/R.java
table=$(aapt dump resources $t/app.ap_ | grep ' spec resource ')
while read -r type name id; do
    [ "$type" = style ] && name=${name//_/.}
    line=$(grep -m 1 "schulplaner:$type/$name:" <<<"$table") || continue
    if [[ $line != *$(printf '0x%08x' "$id")* ]]; then
        echo "R.java gives $type/$name the id $id, the .ap_ has: $line" >&2
        exit 1
    fi
done < <(awk '/ class /{type=$5} / int /{sub(/;/, ""); print type, $4, $6}' src/main/java/at/conor/schulplaner/R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=at.conor.schulplaner
PROPS
