package com.ericsson.cms.neptune.rabbitmq;

import static com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer.*;

import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.ericsson.cms.neptune.rabbitmq.sender.MessageSender;
import com.ericsson.cms.neptune.rabbitmq.service.MessageQueueService;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller's short example against the local broker: routes "encode" to the general queue and
 * "transfer" to the bypass queue, sends a message for each and one for a name that no binding
 * has, and reads the queues back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        RabbitMQService service = MQServiceFactory.createRabbitMQService();
        service.start();
        // transfer is in both lists; being in the bypass list sends it to the bypass queue.
        service.updateExchangBinding(Arrays.asList("encode", "transfer"), Arrays.asList("transfer"));

        MessageSender sender = new MessageSender(service, MQServiceFactory.createMQPropertyLoader());
        sender.setWaitForConfirmMilli(sender.getMQConfiguration().getPublishConfirmTimeout());
        for (String component : new String[] { "encode", "transfer", "unknown" }) {
            // unknown has no binding, so it reaches the general queue through the alternate
            // exchange.
            Boolean acked = sender.send(EXCHANGE_NAME, component, null, 0, "job for " + component);
            System.out.println("sent job for " + component + ", ack: " + acked);
        }

        MessageQueueService queueService = MessageQueueService.getInstance(false);
        // Three deliveries are expected: encode and unknown on the general queue, and transfer on
        // the bypass queue.
        CountDownLatch received = new CountDownLatch(3);
        for (String queue : new String[] { QUEUE_NAME, BYPASS_QUEUE_NAME }) {
            queueService.consume(queue, false, new DefaultConsumer(queueService.getChannel(true)) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    System.out.println(queue + " got: " + new String(body, StandardCharsets.UTF_8));
                    // Manual ack, since autoAck is false, on the channel that delivered the
                    // message.
                    queueService.ack(envelope.getDeliveryTag(), getChannel());
                    received.countDown();
                }
            }, null);
        }
        // Waits at most ten seconds; a message that never arrives does not fail the example.
        received.await(10, TimeUnit.SECONDS);
        sender.stop();
        // the queue service lives as long as the process
        System.exit(0);
    }
}
