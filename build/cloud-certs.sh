#!/bin/bash
# For the stand-in cloud (stubs/test/java/standin/CloudServer.java), into <target>/cloud, once:
# a CA, the server's key and certificate for every host name the app names (chain server + CA),
# the trust store holding the CA, and the JVM hosts file that points those names at the checkout's
# own loopback address (made below from its path).
set -e
OUT="$1/cloud"
[ -f "$OUT/hosts" ] && exit 0
rm -rf "$OUT"; mkdir -p "$OUT"; cd "$OUT"
exec 3>&2 >keytool.log 2>&1
trap 'cat keytool.log >&3' ERR
HOSTS="assistant.vendorcloud.example www.vendorcloud.example push.vendorcloud.example vendor.example
 qa-assistant.vendorcloud.example qa.vendorcloud.example qa-push.vendorcloud.example qa-ota.vendorcloud.example
 prod-switching.vendor.example qa-switching.vendor.example"
K="keytool -storepass changeit -keypass changeit -noprompt"
$K -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in Cloud CA" -ext bc:c
$K -exportcert -keystore ca.p12 -alias ca -rfc -file ca.pem
$K -genkeypair -keystore server.p12 -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=assistant.vendorcloud.example"
$K -certreq -keystore server.p12 -alias server -file server.csr
SAN=$(printf 'dns:%s,' $HOSTS)
$K -gencert -keystore ca.p12 -alias ca -infile server.csr -outfile server.pem -rfc -validity 3650 -ext "san=${SAN%,}" -ext eku=serverAuth
$K -importcert -keystore server.p12 -alias ca -file ca.pem
$K -importcert -keystore server.p12 -alias server -file server.pem
$K -importcert -keystore truststore.p12 -alias ca -file ca.pem
# a loopback address of this checkout's own, so that two checkouts' test runs never share a port
N=$(echo "$1" | cksum | cut -d' ' -f1); IP="127.0.$((N / 250 % 250 + 1)).$((N % 250 + 1))"
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "$IP $h"; done; } > hosts
