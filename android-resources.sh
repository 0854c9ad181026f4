#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs onto the class paths, links the app's
# resources with Debian's aapt2 into the APK that Robolectric loads, and makes the backend stand-in's certificate.
set -euo pipefail
t=target
rm -rf $t/aar $t/flat $t/r
mkdir -p $t/aar $t/flat $t/r $t/classes $t/test-classes/com/android/tools
packages=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$t/classes; [[ $aar == $t/aars/test/* ]] && out=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    [[ $aar == $t/aars/main/* ]] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] && aapt2 compile --dir "$dir/res" -o $t/flat/"$(basename "$dir")".zip
done
aapt2 compile --dir src/main/res -o $t/app-res.zip
cat > $t/stable-ids.txt <<IDS
com.syletia.shell:drawable/splash = 0x7f08006c
com.syletia.shell:mipmap/ic_launcher = 0x7f0d0000
com.syletia.shell:mipmap/ic_launcher_round = 0x7f0d0001
com.syletia.shell:string/app_name = 0x7f0e001c
com.syletia.shell:style/Theme.AppShell = 0x7f0f010a
com.syletia.shell:xml/file_paths = 0x7f110000
IDS
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    -A src/main/assets --auto-add-overlay $(printf -- '-R %s ' $t/flat/*.zip) -R $t/app-res.zip --java $t/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids $t/stable-ids.txt
rm $t/r/com/syletia/shell/R.java
echo "android_resource_apk=$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
[ -f $t/stub.p12 ] || keytool -genkeypair -keystore $t/stub.p12 -storetype PKCS12 -storepass changeit -alias localhost \
    -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost -validity 3650
