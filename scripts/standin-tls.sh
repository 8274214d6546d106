#!/bin/sh
# Makes the web stand-in's TLS key at build time (never committed): a self-signed certificate for
# every host name in the stand-in's hosts file, in a PKCS12 key store the stand-in serves https
# with, and the same certificate alone in a trust store the test run's JVM trusts
# (-Djavax.net.ssl.trustStore in surefire's argLine).
# Usage: standin-tls.sh HOSTS_FILE OUT_DIR
set -e
hosts=$1; out=$2; pass=standin
rm -rf "$out"; mkdir -p "$out"
san=$(grep -v '^#' "$hosts" | awk 'NF>=2 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
keytool -genkeypair -keystore "$out/keystore.p12" -storetype PKCS12 -storepass $pass -keypass $pass \
    -alias standin -keyalg RSA -keysize 2048 -validity 30 -dname CN=web-stand-in -ext "SAN=$san"
keytool -exportcert -keystore "$out/keystore.p12" -storepass $pass -alias standin -file "$out/standin.cer"
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass $pass \
    -alias standin -file "$out/standin.cer"
