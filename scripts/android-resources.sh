#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes) and links
# the app's resources with theirs through Debian's aapt into target/resources.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
AARS=target/aars OUT=target/classes EX=target/aar-extracted GEN=target/generated-r
rm -rf "$EX" "$GEN"
mkdir -p "$EX" "$OUT" "$GEN"
res=() pkgs=()
for aar in "$AARS"/*.aar; do
    d="$EX/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$OUT"
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$OUT"; done
    if [ -d "$d/res" ]; then
        # aapt 1 knows neither the short <id/> form nor the API 31 attribute android:lStar.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.fenranix.tv$' | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" --extra-packages "$extra" \
    -F target/resources.ap_
# androidx.core reads the android:lStar index that aapt could not make: it shares lStar's.
find "$GEN" -name R.java -exec sed -i -E \
    's#^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
javac -nowarn -d "$OUT" $(find "$GEN" -name R.java)
