#!/usr/bin/env bash
# Unpacks the library AARs that Maven copied to target/aar: their classes go into target/classes,
# their res/ into target/aar-res for aapt. Then aapt makes R (target/generated-sources/r) and the
# resource apk (target/resources.ap_) from the app's res/, stubs/res and the AARs' res.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-x $T/aar-res $T/classes $T/generated-sources/r
res_args=()
pkgs=()
for aar in $T/aar/*.aar; do
    n=$(basename "$aar" .aar)
    d=$T/aar-x/$n
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qq -o "$d/classes.jar" -d $T/classes
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        cp -r "$d/res" "$T/aar-res/$n"
        # aapt v1 does not know <id name="x"/> in values
        find "$T/aar-res/$n" -path '*values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$T/aar-res/$n")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        # androidx.cardview keeps the R.java of the first commit
        [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
    fi
done
# javax/annotation from the AARs shadows a class Robolectric needs
rm -rf $T/classes/javax/annotation
# library stand-ins in stubs/ whose resources live in stubs/res
pkgs+=(com.ybs.countrypicker)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res -S stubs/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
