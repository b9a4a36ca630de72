#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build directory as its argument.
# Unpacks the support library AARs that Maven copied to target/aars, puts each one's classes.jar
# on the class path (target/classes; androidx.test:monitor, needed by Robolectric alone, in
# target/test-classes), then links src/main/res with the libraries' resources using Debian's
# aapt: R.java for the app and the libraries, and the resource package Robolectric reads.
set -euo pipefail
target=$1
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar" && touch .unpacked)
        dest=$target/classes
        [ "$name" = monitor ] && dest=$target/test-classes
        (cd "$dest" && jar xf "$dir/classes.jar")
    fi
done
packages=android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat
packages=$packages:android.support.coreui:android.support.coreutils:android.support.fragment
packages=$packages:android.support.graphics.drawable:android.support.asynclayoutinflater
packages=$packages:android.support.coordinatorlayout:android.support.customview
packages=$packages:android.support.drawerlayout:android.support.loader:android.support.slidingpanelayout
packages=$packages:android.support.swiperefreshlayout:android.support.v7.viewpager
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$aars/appcompat-v7/res" -S "$aars/recyclerview-v7/res" \
    -S "$aars/coordinatorlayout/res" -S "$aars/support-compat/res" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/app.ap_"
