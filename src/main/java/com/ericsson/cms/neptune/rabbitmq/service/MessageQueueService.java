/*
 * Process-wide facade that publishes, consumes and acknowledges RabbitMQ messages through one
 * lazily created IRabbitMQService. The first getInstance call fixes the auto-recovery flag and
 * starts the service, and later calls return that same instance whatever flag they pass. Each
 * broker failure is logged and rethrown as ServiceNotReadyException. recoveryConnection asks for a
 * manual reconnect only when automatic recovery is off.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class MessageQueueService {

    private static final String UTF_8 = "utf-8";

    private static final Logger logger = Logger.getLogger(MessageQueueService.class);

    private static MessageQueueService instance;

    private IRabbitMQService rabbitMQService;

    private boolean autoRecoveryEnabled;

    private MessageQueueService(boolean autoRecoveryEnabled) {
        this.autoRecoveryEnabled = autoRecoveryEnabled;
        this.start();
    }

    /**
     * The flag matters only on the first call: getInstance(true) followed by getInstance(false)
     * returns the instance built with true both times.
     */
    public static MessageQueueService getInstance(boolean autoRecoveryEnabled) {
        if (instance == null) {
            instance = new MessageQueueService(autoRecoveryEnabled);
        }
        return instance;
    }

    public void start() {
        getRabbitMQService(autoRecoveryEnabled).start();
    }

    public void publish(String exchange, String routingKey, String message) {
        try {
            // Messages go out as persistent plain text, encoded in UTF-8, on the thread-shared
            // channel.
            getChannel(true).basicPublish(exchange, routingKey, MessageProperties.PERSISTENT_TEXT_PLAIN,
                    message.getBytes(Charset.forName(UTF_8)));
        } catch (IOException | AlreadyClosedException e) {
            logger.error("fail to publish message : [" + message + "] to MQ , exchange: " + exchange
                    + " , routing key: " + routingKey, e);
            throw new ServiceNotReadyException("fail to publish message : [" + message + "] to RabbitMQ , exchange: "
                    + exchange + " , routing key: " + routingKey, e);
        }
    }

    public String consume(String queueName, boolean autoAck, Consumer consumer, Channel channel) {
        try {
            // A null channel falls back to the service's thread-shared channel; passing a channel
            // lets the caller consume on one it manages itself.
            if (channel == null) {
                return getChannel(true).basicConsume(queueName, autoAck, consumer);
            }
            return channel.basicConsume(queueName, autoAck, consumer);
        } catch (IOException | AlreadyClosedException e) {
            logger.error("fail to consume queue " + queueName, e);
            throw new ServiceNotReadyException("fail to consume queue " + queueName + "from RabbitMQ ", e);
        }
    }

    public void ack(Long deliveryTag, Channel channel) {
        try {
            // Acknowledges only this one tag because multiple is false, so earlier unacknowledged
            // deliveries stay pending; the tag must belong to this channel.
            channel.basicAck(deliveryTag, false);
        } catch (IOException | AlreadyClosedException e) {
            logger.error("fail to ack deliveryTag : " + deliveryTag);
            throw new ServiceNotReadyException("fail to deliveryTag " + deliveryTag + " in RabbitMQ", e);
        }
    }

    public Channel getChannel(boolean threadSharedMode) {
        try {
            return getRabbitMQService(autoRecoveryEnabled).getChannel(threadSharedMode);
        } catch (IOException | AlreadyClosedException e) {
            logger.error("fail to get channel ", e);
            throw new ServiceNotReadyException("fail to get channel", e);
        }
    }

    public void recoveryConnection() {
        // With automatic recovery on, the client library reconnects by itself, so the manual stop
        // and restart is skipped.
        if (!autoRecoveryEnabled) {
            getRabbitMQService(autoRecoveryEnabled).recoverConnection();
        }
    }

    /**
     * The argument is used only when the service is first created; after that the cached service
     * is returned.
     */
    private IRabbitMQService getRabbitMQService(boolean autoRecoveryEnabled) {
        if (rabbitMQService == null) {
            rabbitMQService = MQServiceFactory.createRabbitMQService(autoRecoveryEnabled);
        }
        return rabbitMQService;
    }

}
