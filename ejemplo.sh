#!/bin/sh
# Arranca el ejemplo (ver README): ./ejemplo.sh selector example/config.xml https://localhost:8443/
# Los ajustes (-Dpkcs11.library, -Dwindows.my.file, -Dwindows.my.password,
# -Djavax.net.ssl.trustStore...) se pasan en JAVA_OPTS.
cd "$(dirname "$0")" || exit 1
[ -f example/usuario.p12 ] || keytool -genkeypair -storetype PKCS12 -keystore example/usuario.p12 \
	-storepass ejemplo -alias usuario -keyalg RSA -keysize 2048 -dname "UID=EJEMPLO, CN=Usuario de ejemplo" \
	-ext KU=digitalSignature,nonRepudiation,keyEncipherment || exit 1
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt || exit 1
exec java --add-exports=java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED \
	--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
	-Djava.security.properties=stubs/java.security $JAVA_OPTS \
	-cp "target/classes:$(cat target/classpath.txt)" Ejemplo "$@"
