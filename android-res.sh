#!/usr/bin/env bash
# Called by Maven (generate-sources) with the folder that maven-dependency-plugin copied the AARs
# into: unpacks each AAR, puts its classes on the main (or test) class path, readies its resources
# for Debian's aapt v1 and makes the R classes and the resource apk that Robolectric reads.
set -euo pipefail
aars=$1
target=$(dirname "$aars")
packages=()
resources=()
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$aars/$kind"/*.aar; do
        dir=$aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        [ -d "$dir/res" ] || continue
        # aapt v1 knows framework-res of API 29: no folders for API 30 and above, no android:lStar.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        resources+=(-S "$dir/res")
    done
done
mkdir -p "$aars/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J "$aars/r" --extra-packages "${extra//::/:}" \
    "${resources[@]}" -F "$target/resources.ap_"
