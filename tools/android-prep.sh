#!/usr/bin/env bash
# Called by Maven (generate-sources). Turns the AARs copied to target/aar/{main,test}
# into: classes on the class path, one linked resource APK, R.java for the app and for
# every library package, BuildConfig.java, Robolectric's test_config.properties, and a TLS
# keystore for the backend stand-in.
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3; BACKEND=$4
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

X=$TARGET/aar-x
mkdir -p "$X" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r"
RES_ARGS=(); PKGS=()
for kind in main test; do
  out=$TARGET/classes; [ $kind = test ] && out=$TARGET/test-classes
  for aar in "$TARGET"/aar/$kind/*.aar; do
    name=$(basename "$aar" .aar); d=$X/$name
    stamp=$out/.aar-$name   # lives in the class output dir, so deleting that dir re-extracts
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && jar xf "$aar")
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$j")
      done
      # aapt (v1) does not know aapt2's <id name=".."/> shorthand
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar" ?/>#<attr name="android_lStar" format="float"/>#g' {} +
        # android:lStar is API 31, newer than Debian's framework-res (API 29); the local
        # stand-in keeps the R.styleable field name androidx.core expects
      fi
      touch "$stamp"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      RES_ARGS+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && PKGS+=("$pkg")
    fi
  done
done
# the libraries' jar manifests would end up in our jar; drop them
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --custom-package mx.com.zenranor.hermano --extra-packages "$EXTRA" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"

# The backend address setting: the hermano.backend.url system property, else the build's value
cat > "$TARGET/generated-sources/r/mx/com/zenranor/hermano/BuildConfig.java" <<JAVA
package mx.com.zenranor.hermano;

public final class BuildConfig {
    public static final String HERMANO_BACKEND_URL = System.getProperty("hermano.backend.url", "$BACKEND");
}
JAVA

# Robolectric reads this from the test class path (the same file the Android Gradle plugin writes)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=mx.com.zenranor.hermano
PROPS

# self-signed cert for the backend stand-in on localhost
C=$TARGET/certs
if [ ! -f "$C/truststore.p12" ]; then
  mkdir -p "$C"
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -keystore "$C/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias localhost -keystore "$C/server.p12" -storepass changeit -rfc -file "$C/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias localhost -file "$C/server.crt" \
    -keystore "$C/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
