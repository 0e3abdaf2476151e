#!/usr/bin/env bash
# Makes the local RabbitMQ broker run on this machine's loopback: installs Debian's
# rabbitmq-server when missing, writes its TLS material and config once, starts it in the
# background when it is not running and waits for it. Running it again is harmless.
set -euo pipefail

TLS_DIR=/var/lib/rabbitmq/tls
export RABBITMQ_CONFIG_FILE=$TLS_DIR/rabbitmq.conf

if ! command -v rabbitmqctl >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y rabbitmq-server
fi

if [ ! -f "$RABBITMQ_CONFIG_FILE" ]; then
	mkdir -p "$TLS_DIR"
	cd "$TLS_DIR"
	pass=$(openssl rand -hex 12)
	echo "$pass" > keystore.pass
	# a CA and the server certificate that it signs, for the broker's TLS listener
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=backend-test-ca -keyout ca.key -out ca.pem 2>/dev/null
	openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout server.key -out server.csr 2>/dev/null
	openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -out server.pem
	# the client's key store and the trust store that holds the CA
	keytool -genkeypair -alias client -keyalg RSA -dname CN=backend-client -validity 3650 \
		-keystore client_keystore.jks -storetype JKS -storepass "$pass" -keypass "$pass"
	keytool -importcert -noprompt -alias ca -file ca.pem -keystore truststore.jks -storetype JKS -storepass "$pass"
	cat > rabbitmq.conf.new <<CONF
listeners.tcp.default = 127.0.0.1:5672
listeners.ssl.default = 127.0.0.1:5671
ssl_options.cacertfile = $TLS_DIR/ca.pem
ssl_options.certfile = $TLS_DIR/server.pem
ssl_options.keyfile = $TLS_DIR/server.key
ssl_options.verify = verify_none
ssl_options.fail_if_no_peer_cert = false
CONF
	chown -R rabbitmq:rabbitmq "$TLS_DIR"
	mv rabbitmq.conf.new "$RABBITMQ_CONFIG_FILE"
fi

if ! rabbitmqctl -q status >/dev/null 2>&1; then
	rabbitmq-server -detached
fi
# await_startup fails at once while the node is not yet up, so it is asked again for a while
for i in $(seq 30); do
	rabbitmqctl -q await_startup >/dev/null 2>&1 && exit 0
	sleep 2
done
rabbitmqctl await_startup
