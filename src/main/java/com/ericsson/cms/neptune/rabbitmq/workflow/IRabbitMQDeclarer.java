package com.ericsson.cms.neptune.rabbitmq.workflow;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.List;

/**
 * Declares a part of the RabbitMQ topology on a connection. The names are those of the workflow
 * topology: component names are exact routing keys on the direct workflow exchange, and a key
 * that matches no binding falls through the fanout alternate exchange to the general queue.
 */
public interface IRabbitMQDeclarer {

    String EXCHANGE_NAME = "cms.exchange.workflow";

    BuiltinExchangeType EXCHANGE_TYPE = BuiltinExchangeType.DIRECT;

    String ALTERNATIVE_EXCHANGE_NAME = "cms.exchange.workflow.alternative";

    String QUEUE_NAME = "cms.queue.workflow";

    String BYPASS_QUEUE_NAME = "cms.queue.workflow.bypass";

    /**
     * A declare must repeat the arguments of an existing exchange or queue; the broker closes the
     * channel on any mismatch.
     */
    void declare(Connection connection) throws IOException;

    /**
     * Components in byPassComponents route to the bypass queue, the rest of allComponents to the
     * general queue.
     */
    void updateExchangeBinding(Channel channel, List<String> allComponents, List<String> byPassComponents);
}
