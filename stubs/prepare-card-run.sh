#!/usr/bin/env bash
# Prepares a working folder for a try of CheckReader001 with the simulated card readers (stubs/):
# target/card-run/work to start it from (it writes ../cardlogs and ../logscard beside it),
# ../conf/card.p12 (a test key pair made with keytool, password changeit) and ../hosts (maps
# xml.cardaccess.example and this machine's host name to 127.0.0.1, for -Djdk.net.hosts.file) and
# ../cards with the first sample card and its photo (the second is copied in once the first is read).
set -euo pipefail
run=${1:-target/card-run}
mkdir -p "$run/work" "$run/conf" "$run/cards"
rm -f "$run/cards/"*.properties
cp stubs/cards/card1.properties stubs/cards/photo.jpg "$run/cards/"
[ -f "$run/conf/card.p12" ] || keytool -genkeypair -alias card -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=reader01.example,OU=BRALALOR Administration,O=Electronic Data Interchange Promotion Association,C=TH" \
  -storetype PKCS12 -keystore "$run/conf/card.p12" -storepass changeit -keypass changeit
echo "127.0.0.1 localhost xml.cardaccess.example $(hostname)" > "$run/hosts"
