#!/usr/bin/env bash
# Build-time setup for the stub server (stubs/server/StubServer.java), run from the project root.
# Makes, once (a file already there is kept):
#   target/stub/hosts       for -Djdk.net.hosts.file: every host the app calls -> $STUB_IP (default
#                           127.0.0.1; written every time)
#   target/stub/server.jks  the server's key and certificate (CN=stub, SAN = those hosts), password changeit
#   target/stub/trust.jks   that certificate as trusted, for -Djavax.net.ssl.trustStore, password changeit
set -e
D=target/stub
HOSTS="api.example newsapi.org api.discountapi.com maps.googleapis.com api.giphy.com media.giphy.com i.giphy.com
www.countryflags.io countryflags.io firebasestorage.googleapis.com web.example"
mkdir -p $D
# keytool is chatty (JKS format warnings): its output is shown only when it fails
kt() { keytool "$@" > $D/keytool.log 2>&1 || { cat $D/keytool.log >&2; exit 1; }; rm -f $D/keytool.log; }
IP=${STUB_IP:-127.0.0.1}
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "$IP $h"; done; } > $D/hosts
if [ ! -f $D/server.jks ]; then
    san="ip:127.0.0.1,dns:localhost"
    for h in $HOSTS; do san="$san,dns:$h"; done
    rm -f $D/trust.jks $D/server.jks.tmp
    kt -genkeypair -keystore $D/server.jks.tmp -storetype JKS -storepass changeit -keypass changeit \
        -alias stub -keyalg RSA -keysize 2048 -validity 9000 -dname CN=stub -ext "SAN=$san" -noprompt
    mv $D/server.jks.tmp $D/server.jks
fi
if [ ! -f $D/trust.jks ]; then
    rm -f $D/stub.cer $D/trust.jks.tmp
    kt -exportcert -keystore $D/server.jks -storepass changeit -alias stub -file $D/stub.cer
    kt -importcert -keystore $D/trust.jks.tmp -storetype JKS -storepass changeit -alias stub \
        -file $D/stub.cer -noprompt
    mv $D/trust.jks.tmp $D/trust.jks
    rm -f $D/stub.cer
fi
