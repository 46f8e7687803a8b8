#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to the class path (Robolectric's
# own to the tests' only) and their res to Debian's aapt, which compiles the app's
# resources with them into target/resources.ap_ and writes the libraries' R classes.
set -e
t=target
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    case $(basename "$d") in monitor-* | espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt v1 takes an id only as <item type="id" .../>.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$d/res")
    fi
done
gen=$t/generated-sources/r
mkdir -p $gen
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/resources.ap_
# The app's own R.java is in src/main/java, with the ids that res/values/public.xml keeps.
rm $gen/com/example/arnaviallmap/R.java
