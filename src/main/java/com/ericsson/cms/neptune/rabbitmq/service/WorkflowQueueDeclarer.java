/*
 * Sets up the workflow exchange, its fanout alternate exchange and two priority queues, and routes
 * component types to either the main queue or the bypass queue. declare creates both exchanges and
 * then the queues. When the broker rejects the existing main exchange over its type or alternate
 * exchange, declare deletes and recreates it. Messages that match no binding reach the main queue
 * through the alternate exchange. updateExchangeBinding re-declares the queues and binds each
 * listed component key to one of them. Broker rejections are recognized from the text of the
 * ShutdownSignalException that caused them.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WorkflowQueueDeclarer implements IRabbitMQDeclarer {

    private static final Logger LOGGER = Logger.getLogger(WorkflowQueueDeclarer.class);

    /**
     * An empty key serves both to bind the main queue to the alternate exchange and to remove any
     * empty-key bindings from the main exchange.
     */
    private String generalRoutingKey = "";

    public void declare(Connection connection) throws IOException {
        Channel channel = connection.createChannel();
        try {
            Map<String, Object> args = new HashMap<String, Object>();
            // Messages on the main exchange that match no binding go to this alternate exchange,
            // and from there to the main queue.
            args.put("alternate-exchange", ALTERNATIVE_EXCHANGE_NAME);
            try {
                channel.exchangeDeclare(ALTERNATIVE_EXCHANGE_NAME, BuiltinExchangeType.FANOUT);
                channel.exchangeDeclare(EXCHANGE_NAME, EXCHANGE_TYPE, false, false, args);
            } catch (Exception e)
            {
                // Only type or alternate-exchange mismatches are repaired; for example, an
                // existing exchange declared without the alternate-exchange argument is deleted
                // and declared again.
                if (!isCausedByExistedWrongTypeExchange(e))
                {
                    throw new IllegalStateException(e);
                }
                LOGGER.warn("Found a legacy exchange type, Re-create the exchange:" + EXCHANGE_TYPE);
                // The broker closes a channel whose declare conflicts with an existing exchange,
                // so the retry needs a new channel.
                channel = connection.createChannel();
                // ifUnused is false, so the exchange is deleted even while bound; its component
                // bindings stay gone until updateExchangeBinding runs again.
                channel.exchangeDeleteNoWait(EXCHANGE_NAME, false);
                channel.exchangeDeclare(EXCHANGE_NAME, EXCHANGE_TYPE, false, false, args);
            }
            declareQueue(channel);
        } finally {
            // A channel the broker has already closed, such as the one from a failed attempt, is
            // skipped by the isOpen check.
            if(channel != null && channel.isOpen()) {
                try {
                    channel.close();
                }catch(Exception e) {
                    LOGGER.debug("Fail to close channel", e);
                }
            }
        }
    }

    /**
     * Both queues use the same max-priority argument, so an existing queue with another value
     * makes the broker refuse the declare. That case becomes ServiceNotReadyException and needs
     * the queue recreated by hand. The unbind calls drop empty-key bindings from the main
     * exchange, so only named component keys route through it.
     */
    private void declareQueue(Channel channel) {
        try {
            Map<String, Object> m = getQueueArgs();
            channel.queueDeclare(BYPASS_QUEUE_NAME, true, false, false, m);
            channel.queueDeclare(QUEUE_NAME, true, false, false, m);
            channel.queueBind(QUEUE_NAME, ALTERNATIVE_EXCHANGE_NAME, generalRoutingKey);
            channel.queueUnbind(QUEUE_NAME, EXCHANGE_NAME, generalRoutingKey);
            channel.queueUnbind(BYPASS_QUEUE_NAME, EXCHANGE_NAME, generalRoutingKey);
        } catch (Exception e) {
            if (isCausedByExistedLegacyPriorityQueue(e))
            {
                String message ="Found the invalid legacy queue with differnt priority, Please re-create the queue by manual to resolve it.";
                LOGGER.error(message);
                throw new ServiceNotReadyException(message, new IllegalStateException(getShutdowReasonMessage(e)));
            } else {
                LOGGER.error("Failed to create binding for queue and exchange.", e);
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void updateExchangeBinding(Channel channel, List<String> allComponents, List<String> byPassComponents) {
        try {
            declareQueue(channel);
            // Null or empty lists are skipped. A name in both lists ends up on the bypass queue,
            // because the bypass loop runs second and unbinds the name from the main queue.
            if (isNotEmpty(allComponents)) {
                for (String name : allComponents) {
                    channel.queueBind(QUEUE_NAME, EXCHANGE_NAME, name);
                    channel.queueUnbind(BYPASS_QUEUE_NAME, EXCHANGE_NAME, name);
                }
            }
            if (isNotEmpty(byPassComponents)) {
                for (String name : byPassComponents) {
                    channel.queueBind(BYPASS_QUEUE_NAME, EXCHANGE_NAME, name);
                    channel.queueUnbind(QUEUE_NAME, EXCHANGE_NAME, name);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create binding for component type", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * The returned map is unmodifiable; with x-max-priority 79, the queues honour message
     * priorities from 0 to 79.
     */
    public static Map<String, Object> getQueueArgs() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("x-max-priority", 79);
        return Collections.unmodifiableMap(m);
    }

    private boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    private boolean isCausedByExistedWrongTypeExchange(Exception e)
    {
        String reason = getShutdowReasonMessage(e);
        return reason.contains("inequivalent arg 'type' for exchange") || reason.contains("inequivalent arg 'alternate-exchange' for exchange");
    }


    private boolean isCausedByExistedLegacyPriorityQueue(Exception e)
    {
        return getShutdowReasonMessage(e).contains("inequivalent arg 'x-max-priority' for queue");
    }

    /**
     * Returns the trimmed message of a ShutdownSignalException cause, or an empty string for any
     * other exception, in which case the checks above match nothing.
     */
    private String getShutdowReasonMessage(Exception e)
    {
        Throwable cause = e.getCause();
        String reason = "";
        if (cause != null && cause instanceof ShutdownSignalException)
        {
            reason = StringUtils.trimToEmpty(cause.getLocalizedMessage());
        }
        return reason;
    }

}
