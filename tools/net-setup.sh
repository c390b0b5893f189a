#!/usr/bin/env bash
# Network set-up for the stand-ins of the app's backend and OSS storage (stubs/server/java/standin), written for this
# app's tests and start command. Usage: tools/net-setup.sh <outdir>
# Writes <outdir>/hosts (the app's host names and OSS bucket hosts -> 127.0.0.1; used as -Djdk.net.hosts.file) and,
# unless already present, a self-signed <outdir>/server.p12 for api.app.example (the stand-in backend's key) and
# <outdir>/truststore.p12 trusting it (-Djavax.net.ssl.trustStore); PKCS12, password changeit.
set -euo pipefail
out="${1:?usage: $0 <outdir>}"
mkdir -p "$out"

cat > "$out/hosts.tmp" <<'EOF'
127.0.0.1 api.app.example
127.0.0.1 oss-cn-beijing.aliyuncs.com
127.0.0.1 evaluationcloud-image.oss-cn-beijing.aliyuncs.com
127.0.0.1 evaluationcloud-video.oss-cn-beijing.aliyuncs.com
127.0.0.1 localhost
EOF
mv "$out/hosts.tmp" "$out/hosts"

if [ -s "$out/server.p12" ] && [ -s "$out/truststore.p12" ]; then
  exit 0
fi
run() { local o; if ! o=$("$@" 2>&1); then echo "$o" >&2; exit 1; fi; }
rm -f "$out/server.p12" "$out/truststore.p12" "$out/api.cer"
run keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.app.example" \
  -ext "SAN=dns:api.app.example,dns:localhost,ip:127.0.0.1" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
run keytool -exportcert -alias api -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -file "$out/api.cer"
run keytool -importcert -noprompt -alias api -file "$out/api.cer" -keystore "$out/truststore.p12" -storetype PKCS12 \
  -storepass changeit
rm -f "$out/api.cer"
