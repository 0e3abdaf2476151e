/*
 * Cuts every broker connection with rabbitmqctl and checks both ways back.
 * RabbitMQService.recoverConnection opens a new connection and channel, while MessageQueueService
 * with auto recovery lets the client library reopen the same channel.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import static com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer.QUEUE_NAME;
import static org.junit.Assert.*;

import com.ericsson.cms.neptune.rabbitmq.Broker;
import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.rabbitmq.client.Channel;

import org.junit.After;
import org.junit.Test;

public class RecoveryTest {

    @After
    public void tearDown() throws Exception {
        Broker.deleteTopology();
    }

    @Test
    public void recoverConnectionConnectsAgain() throws Exception {
        RabbitMQService service = MQServiceFactory.createRabbitMQService();
        service.start();
        Channel channel = service.getChannel();
        Broker.rabbitmqctl("close_all_connections", "recovery test");
        // Waits until the client has seen the close, so recovery starts from a dead channel.
        waitFor(channel, false);

        service.recoverConnection();
        assertNotSame(channel, service.getChannel());
        // A passive declare fails if the queue is missing, so this proves the new channel sees the
        // workflow queue.
        service.getChannel().queueDeclarePassive(QUEUE_NAME);
        service.stop();
    }

    @Test
    public void autoRecoveryIsLeftToTheClientLibrary() throws Exception {
        MessageQueueService queueService = MessageQueueService.getInstance(true);
        Channel channel = queueService.getChannel(true);
        Broker.rabbitmqctl("close_all_connections", "recovery test");
        waitFor(channel, false);

        queueService.recoveryConnection();
        // the library brings the same channel back; a restart of the service would give a new one
        waitFor(channel, true);
        assertSame(channel, queueService.getChannel(true));
    }

    private static void waitFor(Channel channel, boolean open) throws InterruptedException {
        // Polls every 100 ms for up to 200 rounds, about 20 s, then asserts, so a wait that never
        // succeeds fails instead of hanging.
        for (int i = 0; i < 200 && channel.isOpen() != open; i++) {
            Thread.sleep(100);
        }
        assertEquals(open, channel.isOpen());
    }
}
