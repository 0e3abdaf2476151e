/*
 * Fallback values for the messaging settings; all but the two port numbers are kept as strings, in
 * the same text form a properties file holds.
 */
package com.ericsson.cms.neptune.rabbitmq.configuration;

/**
 * Define default value of configuration
 */
public interface ConfigDefaultValue {
	/**
	 * Default port number
	 */
	public static final int DEFAULT_PORT = 5672;
	/**
	 * 5672 and 5671 are the standard AMQP ports for plain and TLS connections.
	 */
	public static final int DEFAULT_SSL_PORT = 5671;
	public static final String DEFAULT_DNS_NAME = "app-nodes.service";
	public static final String DEFAULT_NETWORK_RECOVER_INTERVAL = "3000";
	public static final String DEFAULT_IS_TOPOLOGY_RECOVER = "true";
	public static final String DEFAULT_IS_AUTO_RECOVER = "true";
	public static final String DEFAULT_CONNECTION_TIMEOUT = "5000";

	public static final String DEFAULT_SSL_ENABLED = "false";
	public static final String DEFAULT_USERNAME = "cms";
	public static final String DEFAULT_SECURITYCODE = "CHANGE_ME";
	public static final String DEFAULT_SSL_KEYSTORE = "/var/lib/nobody/client_auth_keystore.jks";
	/**
	 * The pass entries name a file path rather than holding a password, and the keystore and
	 * truststore defaults point to the same file.
	 */
	public static final String DEFAULT_SSL_KEYSTORE_PASS = "/var/lib/nobody/keystore.pass";
	public static final String DEFAULT_SSL_TRUSTSTORE = "/var/lib/nobody/cms_truststore.jks";
	public static final String DEFAULT_SSL_TRUSTSTORE_PASS = "/var/lib/nobody/keystore.pass";
	public static final String DEFAULT_PUBLISH_CONFIRM_TIMEOUT = "5000";
	
	public static final String DEFAULT_CONSUMER_PREFETCH_COUNT = "10";
	public static final String DEFAULT_CONSUMER_WAITING_INTERVAL = "10000";
}
