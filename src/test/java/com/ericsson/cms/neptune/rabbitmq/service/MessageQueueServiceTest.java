/*
 * Tests MessageQueueService against the local broker. A text published to the workflow exchange
 * comes back through a manual-ack consumer exactly once, and consuming a queue that does not exist
 * fails with ServiceNotReadyException.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import static com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer.*;
import static org.junit.Assert.*;

import com.ericsson.cms.neptune.rabbitmq.Broker;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

public class MessageQueueServiceTest {

    private MessageQueueService queueService = MessageQueueService.getInstance(false);

    @AfterClass
    public static void tearDown() throws Exception {
        Broker.deleteTopology();
    }

    @Test
    public void publishedTextIsConsumedOnceAndAcked() throws Exception {
        // Non-ASCII text checks that the body round-trips as UTF-8.
        queueService.publish(EXCHANGE_NAME, "encode", "grüße");
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        Channel channel = queueService.getChannel(true);
        // autoAck is false, so the consumer must ack each delivery itself.
        queueService.consume(QUEUE_NAME, false, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                received.add(new String(body, StandardCharsets.UTF_8));
                queueService.ack(envelope.getDeliveryTag(), getChannel());
            }
        }, null);

        assertEquals("grüße", received.poll(5, TimeUnit.SECONDS));
        // Nothing more arrives within half a second, so the message was delivered once and not
        // redelivered.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        // closing the channel would give an unacked message back to the queue
        channel.close();
        // A count of zero after the close proves the ack reached the broker.
        assertEquals(0, queueService.getChannel(true).queueDeclarePassive(QUEUE_NAME).getMessageCount());
    }

    @Test(expected = ServiceNotReadyException.class)
    public void consumingAMissingQueueFails() {
        // The consumer is never called, so it needs no channel.
        queueService.consume("cms.queue.missing", true, new DefaultConsumer(null), null);
    }
}
