/*
 * Reads the RabbitMQ settings once, at construction, and answers every getter from that snapshot,
 * taking the ConfigDefaultValue default for any key the file leaves out. The typed getters all go
 * through get, which trims the value, and then parse it on each call. getNodeAddresses and
 * createSSLContext build the connection inputs from the same snapshot: broker nodes from an
 * address list or a DNS name, and a TLS context from JKS stores whose passwords sit in separate
 * files.
 */
package com.ericsson.cms.neptune.rabbitmq.util;

import static com.ericsson.cms.neptune.rabbitmq.configuration.ConfigConstants.*;
import static com.ericsson.cms.neptune.rabbitmq.configuration.ConfigDefaultValue.*;

import com.rabbitmq.client.Address;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Loads the settings from the properties file at ConfigConstants.MQ_CONFIG_PATH; a setting that
 * the file leaves out takes its value from ConfigDefaultValue.
 */
public class MQPropertyLoader implements IMQConfiguration {

	private static final Logger LOGGER = Logger.getLogger(MQPropertyLoader.class);

	private Properties properties = new Properties();

	public MQPropertyLoader() {
		try (InputStream in = new FileInputStream(MQ_CONFIG_PATH)) {
			properties.load(in);
		} catch (IOException e) {
			LOGGER.warn("Cannot read " + MQ_CONFIG_PATH + ", every setting takes its default", e);
			// Properties.load may have read some entries before failing, so clearing them keeps
			// the result all or nothing: either the whole file or defaults only.
			properties.clear();
		}
	}

	/**
	 * A value in the file wins over the default, and spaces around either are cut, so
	 * "mq.username= guest " gives "guest".
	 */
	private String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue).trim();
	}

	private int getInt(String key, String defaultValue) {
		// A value that is not a plain decimal int, such as "5s", makes Integer.parseInt throw
		// NumberFormatException out of the getter.
		return Integer.parseInt(get(key, defaultValue));
	}

	private boolean getBoolean(String key, String defaultValue) {
		// Only "true" in any letter case gives true; any other text, such as "yes" or "1", reads
		// as false rather than as an error.
		return Boolean.parseBoolean(get(key, defaultValue));
	}

	@Override
	public String getUserName() {
		return get(KEY_MQ_USERNAME, DEFAULT_USERNAME);
	}

	@Override
	public String getPassword() {
		return get(KEY_MQ_PASSWORD, DEFAULT_SECURITYCODE);
	}

	@Override
	public int getConnectionTimeOut() {
		return getInt(KEY_MQ_CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
	}

	@Override
	public boolean isAutoRecoverEnabled() {
		return getBoolean(KEY_MQ_CONNECTION_AUTORECOVER, DEFAULT_IS_AUTO_RECOVER);
	}

	@Override
	public int getRecoverInterval() {
		return getInt(KEY_MQ_CONNECTION_RECOVER_INTERVAL, DEFAULT_NETWORK_RECOVER_INTERVAL);
	}

	@Override
	public boolean isTopologyRecoveyEnabled() {
		return getBoolean(KEY_MQ_CONNECTION_TOPOLOGYRECOVER, DEFAULT_IS_TOPOLOGY_RECOVER);
	}

	@Override
	public boolean isSSLEnabled() {
		return getBoolean(KEY_MQ_SSL_ENABLED, DEFAULT_SSL_ENABLED);
	}

	@Override
	public int getPublishConfirmTimeout() {
		return getInt(KEY_PUBLISH_CONFIRM_TIMEOUT, DEFAULT_PUBLISH_CONFIRM_TIMEOUT);
	}

	@Override
	public int getConsumerPrefetchCount() {
		return getInt(KEY_CONSUMER_PREFETCH_COUNT, DEFAULT_CONSUMER_PREFETCH_COUNT);
	}

	@Override
	public int getConsumerWaitingInterval() {
		return getInt(KEY_CONSUMER_WAITING_INTERVAL, DEFAULT_CONSUMER_WAITING_INTERVAL);
	}

	/**
	 * The host[:port] entries of the address list, or else every address that the DNS name
	 * resolves to. An entry without a port takes the plain or the SSL default port.
	 */
	public List<Address> getNodeAddresses() throws UnknownHostException {
		int defaultPort = isSSLEnabled() ? DEFAULT_SSL_PORT : DEFAULT_PORT;
		List<Address> addresses = new ArrayList<Address>();
		// Read without a default, so an absent or blank list selects the DNS lookup below.
		String addressList = properties.getProperty(KEY_MQ_ADDRESS_LIST);
		if (StringUtils.isNotBlank(addressList)) {
			// For "a:5673, b" this gives a at 5673 and b at the default port for the SSL flag;
			// StringUtils.split skips empty pieces, so a doubled comma adds no entry.
			for (String entry : StringUtils.split(addressList, ',')) {
				Address address = Address.parseAddress(entry.trim());
				// Address.parseAddress leaves the port negative when the entry names none, and
				// only that case gets the default port.
				addresses.add(address.getPort() < 0 ? new Address(address.getHost(), defaultPort) : address);
			}
		} else {
			// Each address the name resolves to becomes one node, given as its IP text; a name
			// that does not resolve throws UnknownHostException to the caller.
			for (InetAddress node : InetAddress.getAllByName(get(KEY_MQ_DNS_LOOKUP, DEFAULT_DNS_NAME))) {
				addresses.add(new Address(node.getHostAddress(), defaultPort));
			}
		}
		return addresses;
	}

	/**
	 * A TLS context from the JKS key store and trust store; each pass setting names the file that
	 * holds the store's password.
	 */
	public SSLContext createSSLContext() throws GeneralSecurityException, IOException {
		// The same password opens the key store and the private keys in it, since keyPass goes to
		// both the store load and init.
		char[] keyPass = readPassword(KEY_MQ_SSL_KEYSTORE_PASS, DEFAULT_SSL_KEYSTORE_PASS);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(loadKeyStore(get(KEY_MQ_SSL_KEYSTORE, DEFAULT_SSL_KEYSTORE), keyPass), keyPass);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(loadKeyStore(get(KEY_MQ_SSL_TRUSTSTORE, DEFAULT_SSL_TRUSTSTORE),
				readPassword(KEY_MQ_SSL_TRUSTSTORE_PASS, DEFAULT_SSL_TRUSTSTORE_PASS)));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	private char[] readPassword(String key, String defaultValue) throws IOException {
		// The setting names a file, not the password; the file's whole text, trimmed so a trailing
		// newline is left out, is the password.
		return Files.readString(Paths.get(get(key, defaultValue))).trim().toCharArray();
	}

	private KeyStore loadKeyStore(String path, char[] password) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, password);
		}
		return store;
	}
}
