/*
 * Checks the topology that RabbitMQService.start() declares on the local broker: the exchanges and
 * queues with their arguments, the status fanout, routing by updateExchangBinding, and start()
 * against objects already declared another way. assertRoutes sends one message and reads it off
 * the expected queue.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import static com.ericsson.cms.neptune.rabbitmq.service.AggregateDistributionStatusQueueDeclarer.*;
import static com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer.*;
import static org.junit.Assert.*;

import com.ericsson.cms.neptune.rabbitmq.Broker;
import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.ericsson.cms.neptune.rabbitmq.sender.MessageSender;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class TopologyTest {

    private RabbitMQService service = MQServiceFactory.createRabbitMQService();

    private Connection broker;

    @After
    public void tearDown() throws Exception {
        service.stop();
        if (broker != null) {
            broker.close();
        }
        Broker.deleteTopology();
    }

    @Test
    public void startDeclaresTopologyOnce() throws Exception {
        service.start();
        Channel channel = service.getChannel();
        // declares that match the existing ones pass; any other argument would close the channel
        channel.exchangeDeclare(EXCHANGE_NAME, EXCHANGE_TYPE, false, false,
                Collections.<String, Object>singletonMap("alternate-exchange", ALTERNATIVE_EXCHANGE_NAME));
        channel.exchangeDeclare(ALTERNATIVE_EXCHANGE_NAME, BuiltinExchangeType.FANOUT);
        channel.exchangeDeclare(AGGREGATE_DISTRIBUTION_STATUS_EVENT_EXCHANGE, BuiltinExchangeType.FANOUT);
        channel.queueDeclare(QUEUE_NAME, true, false, false, WorkflowQueueDeclarer.getQueueArgs());
        channel.queueDeclare(BYPASS_QUEUE_NAME, true, false, false, WorkflowQueueDeclarer.getQueueArgs());

        // Confirms make sure the status message is enqueued before the get below reads it.
        channel.confirmSelect();
        channel.basicPublish(AGGREGATE_DISTRIBUTION_STATUS_EVENT_EXCHANGE, "", null, "status".getBytes());
        channel.waitForConfirmsOrDie(5000);
        // A fanout with an empty routing key fills the event queue but not the update queue, so
        // only the event queue is bound to it.
        assertEquals("status", Broker.get(channel, AGGREGATE_DISTRIBUTION_STATUS_EVENT_QUEUE));
        assertNull(Broker.get(channel, AGGREGATE_DISTRIBUTION_STATUS_UPDATE_QUEUE));

        // A second start() leaves the running connection alone: this thread still gets the same
        // channel.
        service.start();
        assertSame(channel, service.getChannel());
    }

    @Test
    public void componentsRouteToTheirQueues() throws Exception {
        service.start();
        List<String> all = Arrays.asList("encode", "transfer");
        // "transfer" is in both lists and goes to the bypass queue, while "encode" is only in the
        // full list and "unknown" is in neither; both of those end in the general queue.
        service.updateExchangBinding(all, Arrays.asList("transfer"));
        assertRoutes("transfer", BYPASS_QUEUE_NAME);
        assertRoutes("encode", QUEUE_NAME);
        assertRoutes("unknown", QUEUE_NAME);

        // With an empty bypass list the earlier bypass binding is gone, so "transfer" goes back to
        // the general queue.
        service.updateExchangBinding(all, Collections.<String>emptyList());
        assertRoutes("transfer", QUEUE_NAME);
    }

    @Test
    public void legacyExchangeIsRecreated() throws Exception {
        broker = Broker.connect();
        // An existing non-durable fanout with the workflow exchange's name; the routing asserts
        // below pass only once start() has replaced it with the direct exchange and its alternate.
        broker.createChannel().exchangeDeclare(EXCHANGE_NAME, BuiltinExchangeType.FANOUT, false);
        service.start();
        service.updateExchangBinding(Arrays.asList("encode"), Arrays.asList("transfer"));
        assertRoutes("transfer", BYPASS_QUEUE_NAME);
        assertRoutes("unknown", QUEUE_NAME);
    }

    @Test
    public void legacyQueuePriorityStopsStart() throws Exception {
        broker = Broker.connect();
        // The same queue name with another x-max-priority makes the broker reject start()'s
        // declare, which start() reports as ServiceNotReadyException.
        broker.createChannel().queueDeclare(QUEUE_NAME, true, false, false,
                Collections.<String, Object>singletonMap("x-max-priority", 10));
        try {
            service.start();
            fail("a queue with another priority must stop start()");
        } catch (ServiceNotReadyException expected) {
        }
        // once the queue is re-created by hand, recovery starts the service
        broker.createChannel().queueDelete(QUEUE_NAME);
        service.recoverConnection();
        assertTrue(service.getChannel().isOpen());
    }

    private void assertRoutes(String component, String queue) throws Exception {
        // A new sender per check, and the body is the component name, so the get can tell which
        // send arrived.
        MessageSender sender = new MessageSender(service, MQServiceFactory.createMQPropertyLoader());
        assertTrue(sender.send(EXCHANGE_NAME, component, null, 0, component));
        Channel channel = service.getChannel();
        assertEquals(component, Broker.get(channel, queue));
        // Reading the other workflow queue guards against a message reaching both; basicGet with
        // auto-ack also empties the queues for the next check.
        assertNull(Broker.get(channel, QUEUE_NAME.equals(queue) ? BYPASS_QUEUE_NAME : QUEUE_NAME));
    }
}
