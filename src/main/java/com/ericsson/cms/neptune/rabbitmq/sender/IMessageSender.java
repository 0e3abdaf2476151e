package com.ericsson.cms.neptune.rabbitmq.sender;

import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;

import java.util.Map;

/**
 * Publishes string messages to exchanges and reports whether the broker acknowledged them.
 */
public interface IMessageSender {
    void start();

	void stop();

	void recoverConnection();

	/**
	 * 
	 * Sends the message with persistent text/plain properties and an empty routing key.
	 * @return true if the send message was ack, otherwise false
	 * @throws MessageException
	 * @throws AlreadyClosedException if the underlying connection is in closed state
	 */
	Boolean send(String exchange, String message);
	/**
	 * Same as send(exchange, message), but sets the given priority on the persistent text/plain
	 * properties.
	 */
	Boolean send(String exchange, int priority, String message);
	/**
	 * 
	 * @param exchange
	 * @param routingKey
	 * @param headers
	 * @param priority
	 * @param message
	 * @return true if the send message was ack, otherwise false
	 * @throws MessageException
	 * @throws AlreadyClosedException if the underlying connection is in closed state
	 */
	Boolean send(String exchange, String routingKey,
			Map<String, Object> headers, int priority, String message);

	IMQConfiguration getMQConfiguration();

	/**
	 * @param waitForConfirmMilli
	 */
	void setWaitForConfirmMilli(int waitForConfirmMilli);

}
