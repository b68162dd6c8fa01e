#!/bin/sh
# Stand-in for the app's backend: makes its TLS files in DIR (first argument), when missing:
#   DIR/server.p12     the stand-in's key store (PKCS12, password "changeit"), a self-signed
#                      certificate with a SAN dns entry for every host name of stubs/server/hosts
#   DIR/truststore.jks a trust store (JKS, password "changeit") holding that certificate, for the
#                      app's JVM: -Djavax.net.ssl.trustStore=DIR/truststore.jks
set -e
DIR=${1:?usage: make-certs.sh DIR}
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$DIR"
if [ ! -f "$DIR/server.p12" ]; then
    SAN=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) { printf "%sdns:%s", sep, $i; sep = "," } }' "$HERE/hosts")
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=panel.backend.example, O=Backend stand-in" -ext "SAN=$SAN" \
        -storetype PKCS12 -keystore "$DIR/server.p12" -storepass changeit -keypass changeit
    rm -f "$DIR/truststore.jks"
fi
if [ ! -f "$DIR/truststore.jks" ]; then
    keytool -exportcert -rfc -alias backend -storetype PKCS12 -keystore "$DIR/server.p12" \
        -storepass changeit -file "$DIR/server.crt"
    keytool -importcert -noprompt -alias backend -file "$DIR/server.crt" \
        -storetype JKS -keystore "$DIR/truststore.jks" -storepass changeit
fi
