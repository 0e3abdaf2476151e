/*
 * Runs RabbitMQService over TLS with the stores from TLS_DIR. A sender's message through the
 * status fanout comes back over the TLS channel, and a key store that cannot be read stops the
 * service at construction.
 */
package com.ericsson.cms.neptune.rabbitmq.util;

import static com.ericsson.cms.neptune.rabbitmq.service.AggregateDistributionStatusQueueDeclarer.*;
import static org.junit.Assert.*;

import com.ericsson.cms.neptune.rabbitmq.Broker;
import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.ericsson.cms.neptune.rabbitmq.sender.MessageSender;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;

import org.junit.Test;

/**
 * Runs against the TLS listener on 5671 and the stores that broker.sh writes.
 */
public class TlsTest {

	private static final String TLS_DIR = "/var/lib/rabbitmq/tls/";

	@Test
	public void serviceWorksOverTls() throws Exception {
		settings(TLS_DIR + "client_keystore.jks");
		RabbitMQService service = MQServiceFactory.createRabbitMQService();
		service.start();
		try {
			MessageSender sender = new MessageSender(service, MQServiceFactory.createMQPropertyLoader());
			// The status exchange is a fanout, so the send's routing key does not matter for
			// reaching the event queue.
			assertTrue(sender.send(AGGREGATE_DISTRIBUTION_STATUS_EVENT_EXCHANGE, "over tls"));
			assertEquals("over tls", Broker.get(service.getChannel(), AGGREGATE_DISTRIBUTION_STATUS_EVENT_QUEUE));
		} finally {
			service.stop();
			Broker.deleteTopology();
		}
	}

	@Test(expected = IllegalStateException.class)
	public void unreadableStoreFails() throws Exception {
		settings(TLS_DIR + "missing.jks");
		// The constructor alone throws, so the TLS context is built when the service is made,
		// before start().
		new RabbitMQService(new MQPropertyLoader());
	}

	/**
	 * The address has no port, so the SSL default port is taken.
	 */
	private static void settings(String keystore) throws Exception {
		// One pass file serves both the key store and the trust store.
		Broker.settings("tls-test", "mq.ssl.enabled=true", "mq.address.list=localhost", "mq.username=guest",
				"mq.password=guest", "mq.ssl.keystore=" + keystore, "mq.ssl.keystore.pass=" + TLS_DIR + "keystore.pass",
				"mq.ssl.truststore=" + TLS_DIR + "truststore.jks", "mq.ssl.truststore.pass=" + TLS_DIR + "keystore.pass");
	}
}
