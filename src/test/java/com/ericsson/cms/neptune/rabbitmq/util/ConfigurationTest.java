/*
 * Writes a settings file into target/configuration-test before each test. It checks that values in
 * the file win and absent ones take their defaults, and that the DNS name decides which nodes
 * start() can reach.
 */
package com.ericsson.cms.neptune.rabbitmq.util;

import static org.junit.Assert.*;

import com.ericsson.cms.neptune.rabbitmq.Broker;
import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;

import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

public class ConfigurationTest {

	private Path file;

	@Before
	public void setUp() throws Exception {
		// The username and password are guest so the local broker accepts the login.
		file = Broker.settings("configuration-test", "mq.username=guest", "mq.password=guest",
				"mq.address.dns=localhost", "consumer.prefetch.count=3", "mq.connection.autorecover=false");
	}

	@Test
	public void settingsFallBackToDefaults() throws Exception {
		IMQConfiguration config = MQServiceFactory.createRabbitMQService().getConfiguration();
		assertEquals("guest", config.getUserName());
		assertEquals(3, config.getConsumerPrefetchCount());
		assertFalse(config.isAutoRecoverEnabled());
		assertEquals(5000, config.getConnectionTimeOut());
		assertTrue(config.isTopologyRecoveyEnabled());

		Files.delete(file);
		// A new loader reads the file again; with the file deleted, every getter returns its
		// default.
		config = new MQPropertyLoader();
		assertEquals("cms", config.getUserName());
		assertEquals(10, config.getConsumerPrefetchCount());
		assertTrue(config.isAutoRecoverEnabled());
	}

	@Test
	public void nodesComeFromTheDnsName() throws Exception {
		RabbitMQService service = MQServiceFactory.createRabbitMQService();
		service.start();
		assertTrue(service.getChannel().isOpen());
		service.stop();
		Broker.deleteTopology();

		// The same folder name is used because the install folder is fixed once ConfigConstants is
		// first used.
		Broker.settings("configuration-test", "mq.address.dns=no-such-node.invalid");
		try {
			new RabbitMQService(new MQPropertyLoader()).start();
			fail("a name that does not resolve gives no nodes");
		} catch (IllegalStateException expected) {
			// start() wraps the failed lookup in IllegalStateException.
			assertTrue(expected.getCause() instanceof UnknownHostException);
		}
	}
}
