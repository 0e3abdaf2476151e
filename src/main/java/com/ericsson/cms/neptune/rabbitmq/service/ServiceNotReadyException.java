package com.ericsson.cms.neptune.rabbitmq.service;

/**
 * Thrown when RabbitMQ cannot serve a request: the topology cannot be declared, or a channel
 * operation fails.
 */
public class ServiceNotReadyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers of start() and consume() need not declare it; the cause holds the
     * broker failure.
     */
    public ServiceNotReadyException(String message, Throwable cause) {
        super(message, cause);
    }
}
