#!/usr/bin/env bash
# Passo Android do build Maven: tira classes.jar e res dos AARs (copiados em target/aar),
# gera as classes R (app e bibliotecas) e o apk de recursos com o aapt do Debian,
# e escreve a configuração que o Robolectric lê.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aarx" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aarx" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
    d="$T/aarx/$(basename "$aar" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
    done
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
    if [ -d "$d/res" ]; then
        # O aapt v1 não conhece <id name=.../> nem android:lStar (API 31, fora do framework-res)
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$d/res")
    fi
done
rm -rf "$T/classes/META-INF"

cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
    -A "$T/assets" -J "$T/generated-sources/r" -F "$T/app-resources.apk"

# android:lStar saiu dos recursos, mas as classes do core leem ColorStateListItem_android_lStar:
# o R o recebe de volta, com o id da API 31, na ordem dos ids
find "$T/generated-sources/r" -name R.java -exec perl -0pi \
    -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;' \
    -e 's/ColorStateListItem_alpha = 2;/ColorStateListItem_alpha = 3;/;' \
    -e 's/ColorStateListItem_lStar = 3;/ColorStateListItem_lStar = 4;\n        public static final int ColorStateListItem_android_lStar = 2;/;' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app-resources.apk
android_custom_package=br.com.zalvebex.app
PROPS
