#!/usr/bin/env bash
# Called by the Maven build (generate-sources). Maven puts no AAR on a class path and no
# Android resource step runs, so this unpacks the AARs that dependency:copy-dependencies left
# in target/aar, puts their classes in target/classes, and links the app's resources with
# theirs through Debian's aapt into target/resources.ap_ (read by Robolectric). The app keeps
# its checked-in R.java; the libraries' R classes are compiled from aapt's output.
set -e
cd target
rm -rf aar-unpacked gen && mkdir -p aar-unpacked gen classes
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name="…"/> shorthand of newer libraries.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec \
            sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -J gen -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm gen/com/obtavik/obtavik01/R.java
javac -nowarn -d classes $(find gen -name R.java)
