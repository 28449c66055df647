#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes; androidx.test's on the test class path), and links the
# app's resources with the AARs' by Debian's aapt: R classes for the app and each AAR package, and
# the resource apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    x="$t/aar-x/$name"
    unzip -q -o "$aar" -d "$x"
    out="$t/classes"
    case "$name" in monitor-*) out="$t/test-classes" ;; esac
    if [ -f "$x/classes.jar" ]; then
        unzip -q -o "$x/classes.jar" -d "$out"
    fi
    if [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
        # aapt 1 reads neither resources for APIs above the framework's (29) nor some newer forms.
        find "$x/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="fraction">\2</item>#g' {} +
        for f in $(grep -rhoE '<item name="[^"]*" type="fraction">' "$x/res" | cut -d'"' -f2); do
            grep -rl "@dimen/$f\b" "$x/res" | xargs -r sed -i "s#@dimen/$f\b#@fraction/$f#g"
        done
        find "$x/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$x/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -m -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
