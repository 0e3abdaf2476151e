package com.ericsson.cms.neptune.rabbitmq.util;

/**
 * The RabbitMQ settings, each from the properties file or else its default.
 */
public interface IMQConfiguration {

	String getUserName();

	String getPassword();

	int getConnectionTimeOut();

	boolean isAutoRecoverEnabled();

	int getRecoverInterval();

	boolean isTopologyRecoveyEnabled();

	boolean isSSLEnabled();

	/**
	 * Tests pass this value to MessageSender.setWaitForConfirmMilli, so it is read as
	 * milliseconds.
	 */
	int getPublishConfirmTimeout();

	int getConsumerPrefetchCount();

	int getConsumerWaitingInterval();
}
