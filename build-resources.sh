#!/usr/bin/env bash
# Links src/main/res with the manifest into target/resources.apk for Robolectric, keeping every id
# that the committed R.java gives (aapt2 --stable-ids), and makes the stand-in server's key store.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p $out/res-compiled $out/test-config/com/android/tools
pkg=kr.co.fennenia.banzicomicbook
awk -v pkg=$pkg '/static final class/ {type=$5}
  /static final int/ {split($5, kv, /[=;]/); print pkg ":" type "/" kv[1] " = " kv[2]}' \
  src/main/java/kr/co/fennenia/banzicomicbook/R.java > $out/stable-ids.txt
rm -f $out/res-compiled/*
aapt2 compile --dir src/main/res -o $out/res-compiled/res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --stable-ids $out/stable-ids.txt -o $out/resources.apk $out/res-compiled/res.zip
cat > $out/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
[ $out/stub-server.p12 -nt stubs/server/hosts ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -storetype PKCS12 -keystore $out/stub-server.p12 -storepass changeit -dname CN=api.comicbook.example \
  -ext SAN=$(awk '!/^#/ {printf "%sdns:%s", n++ ? "," : "", $2}' stubs/server/hosts) >/dev/null 2>&1
(cd $out/monitor && jar xf monitor.aar classes.jar)
