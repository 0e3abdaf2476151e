package com.ericsson.cms.neptune.rabbitmq.exception;

/**
 * Thrown when a message cannot be published to RabbitMQ or its confirm does not arrive.
 */
public class MessageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so a send need not declare it; the cause holds the underlying failure.
	 */
	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
