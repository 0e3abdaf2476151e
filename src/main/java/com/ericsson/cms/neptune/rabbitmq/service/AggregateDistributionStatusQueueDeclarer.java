/*
 * Declares the aggregate distribution status topology on a new channel of the given connection: a
 * fanout exchange, two durable queues, and a binding of the event queue to that exchange. The
 * trigger queue is declared but bound to nothing here, and updating exchange bindings does
 * nothing.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.List;

public class AggregateDistributionStatusQueueDeclarer implements IRabbitMQDeclarer {

    public static final String AGGREGATE_DISTRIBUTION_STATUS_UPDATE_QUEUE = "cms.queue.aggregate.distribution.status.trigger";

    public static final String AGGREGATE_DISTRIBUTION_STATUS_EVENT_QUEUE = "cms.queue.aggregate.distribution.status";

    public static final String AGGREGATE_DISTRIBUTION_STATUS_EVENT_EXCHANGE = "cms.exchange.aggregate.distribution.status";

    @Override
    public void declare(Connection connection) throws IOException {
        Channel channel = connection.createChannel();
        channel.exchangeDeclare(AGGREGATE_DISTRIBUTION_STATUS_EVENT_EXCHANGE, BuiltinExchangeType.FANOUT);
        channel.queueDeclare(AGGREGATE_DISTRIBUTION_STATUS_EVENT_QUEUE, true, false, false, null);
        channel.queueDeclare(AGGREGATE_DISTRIBUTION_STATUS_UPDATE_QUEUE, true, false, false, null);
        // A fanout exchange ignores the routing key, so the empty key still routes every message
        // published to the exchange into the event queue.
        channel.queueBind(AGGREGATE_DISTRIBUTION_STATUS_EVENT_QUEUE, AGGREGATE_DISTRIBUTION_STATUS_EVENT_EXCHANGE, "");
    }

    @Override
    public void updateExchangeBinding(Channel channel, List<String> allComponents, List<String> byPassComponents) {
        //nothing to do now
    }

}
