/*
 * Defines the property keys for the messaging client's settings file and works out where that file
 * lives. The file path is built once, when the interface is first initialized, from a JVM system
 * property that holds the install folder.
 */
package com.ericsson.cms.neptune.rabbitmq.configuration;

import java.nio.file.Paths;

public interface ConfigConstants {
	
	public static final String INSTALL_FOLDER_PROPERTY = "com.tandbergtv.cms.product.dir";
	public static final String PROPERTIES_FILE = "conf/neptune/mq.properties";
	/**
	 * The system property must be set before first access, because if it is missing
	 * System.getProperty returns null and Paths.get throws NullPointerException. Example: with
	 * /opt/cms it yields /opt/cms/conf/neptune/mq.properties on a Unix file system.
	 */
	public static final String MQ_CONFIG_PATH = Paths.get(System.getProperty(INSTALL_FOLDER_PROPERTY), PROPERTIES_FILE).toString();
	
	public static final String KEY_MQ_USERNAME = "mq.username";
	public static final String KEY_MQ_PASSWORD = "mq.password";
	
	//connection properties
	public static final String KEY_MQ_CONNECTION_TIMEOUT = "mq.connection.timeout";
	/**
	 * Keys under mq.connection cover the connection timeout and automatic recovery of both the
	 * connection and its topology.
	 */
	public static final String KEY_MQ_CONNECTION_AUTORECOVER = "mq.connection.autorecover";
	public static final String KEY_MQ_CONNECTION_RECOVER_INTERVAL = "mq.connection.autorecover.interval";
	public static final String KEY_MQ_CONNECTION_TOPOLOGYRECOVER = "mq.connection.topologyrecover";                
	public static final String KEY_MQ_ADDRESS_LIST = "mq.address.list";
	public static final String KEY_MQ_DNS_LOOKUP = "mq.address.dns";
	
	//SSL properties
	public static final String KEY_MQ_SSL_ENABLED = "mq.ssl.enabled";
	public static final String KEY_MQ_SSL_KEYSTORE = "mq.ssl.keystore";
	public static final String KEY_MQ_SSL_KEYSTORE_PASS = "mq.ssl.keystore.pass";
	public static final String KEY_MQ_SSL_TRUSTSTORE = "mq.ssl.truststore";
	public static final String KEY_MQ_SSL_TRUSTSTORE_PASS = "mq.ssl.truststore.pass";
	
	//publish related property 
	public static final String KEY_PUBLISH_CONFIRM_TIMEOUT = "publish.confirm.timeout";
	
	public static final String KEY_CONSUMER_PREFETCH_COUNT = "consumer.prefetch.count";
	public static final String KEY_CONSUMER_WAITING_INTERVAL = "consumer.waiting.interval";
}
