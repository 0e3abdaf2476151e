package com.ericsson.cms.neptune.rabbitmq;

import static org.junit.Assert.assertEquals;

import com.ericsson.cms.neptune.rabbitmq.configuration.ConfigConstants;
import com.ericsson.cms.neptune.rabbitmq.service.AggregateDistributionStatusQueueDeclarer;
import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the local broker that broker.sh starts, reached as guest on localhost:5672 without
 * the library, to set up, check and remove what the tests declare.
 */
public final class Broker {

    private Broker() {
    }

    /**
     * Library defaults: guest on localhost:5672, without TLS.
     */
    public static Connection connect() throws Exception {
        return new ConnectionFactory().newConnection();
    }

    /**
     * Points this JVM's install folder at target/FOLDER and writes the settings file there; the
     * folder is fixed when ConfigConstants is first used.
     */
    public static Path settings(String folder, String... lines) throws IOException {
        Path install = Paths.get("target", folder).toAbsolutePath();
        // Only takes effect if ConfigConstants has not been initialised yet in this JVM.
        System.setProperty(ConfigConstants.INSTALL_FOLDER_PROPERTY, install.toString());
        Path file = install.resolve(ConfigConstants.PROPERTIES_FILE);
        Files.createDirectories(file.getParent());
        // Overwrites any earlier file, so each call defines the whole settings file.
        return Files.write(file, Arrays.asList(lines));
    }

    public static void rabbitmqctl(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        command.add(0, "rabbitmqctl");
        // A nonzero exit code fails the calling test; the tool's output goes to this process's
        // output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Takes one message off the queue; null when it is empty.
     */
    public static String get(Channel channel, String queue) throws Exception {
        // Auto-ack: the message is removed from the queue as it is read.
        GetResponse response = channel.basicGet(queue, true);
        return response == null ? null : new String(response.getBody(), StandardCharsets.UTF_8);
    }

    /**
     * Uses its own connection, so it still works after the service has been stopped. Queues are
     * deleted before exchanges.
     */
    public static void deleteTopology() throws Exception {
        try (Connection connection = connect()) {
            Channel channel = connection.createChannel();
            for (String queue : new String[] { IRabbitMQDeclarer.QUEUE_NAME, IRabbitMQDeclarer.BYPASS_QUEUE_NAME,
                    AggregateDistributionStatusQueueDeclarer.AGGREGATE_DISTRIBUTION_STATUS_EVENT_QUEUE,
                    AggregateDistributionStatusQueueDeclarer.AGGREGATE_DISTRIBUTION_STATUS_UPDATE_QUEUE }) {
                channel.queueDelete(queue);
            }
            channel.exchangeDelete(IRabbitMQDeclarer.EXCHANGE_NAME);
            channel.exchangeDelete(IRabbitMQDeclarer.ALTERNATIVE_EXCHANGE_NAME);
            channel.exchangeDelete(AggregateDistributionStatusQueueDeclarer.AGGREGATE_DISTRIBUTION_STATUS_EVENT_EXCHANGE);
        }
    }
}
