/*
 * Checks how RabbitMQService hands out channels against the local broker. The shared channel is
 * kept per thread until it is released, each channel passes through the configuration policy, and
 * an unshared request opens a new channel every time.
 */
package com.ericsson.cms.neptune.rabbitmq.factory;

import static org.junit.Assert.*;

import com.ericsson.cms.neptune.rabbitmq.Broker;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.rabbitmq.client.Channel;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

public class ChannelTest {

	private RabbitMQService service = MQServiceFactory.createRabbitMQService();

	@After
	public void tearDown() throws Exception {
		service.stop();
		Broker.deleteTopology();
	}

	@Test
	public void eachThreadKeepsItsConfiguredChannelUntilReleased() throws Exception {
		List<Channel> configured = new CopyOnWriteArrayList<Channel>();
		// The policy records every channel it is given, so the asserts can tell which channels the
		// service configured.
		service.addChannelConfigurationPolicy(configured::add);
		service.start();

		Channel mine = service.getChannel();
		// supplyAsync runs on a pool thread, which gets its own channel rather than this thread's.
		Channel other = CompletableFuture.supplyAsync(service::getChannel).get();
		assertNotSame(mine, other);
		assertSame(mine, service.getChannel());
		assertTrue(configured.contains(mine));
		assertTrue(configured.contains(other));

		service.releaseChannel(mine);
		assertFalse(mine.isOpen());
		Channel next = service.getChannel();
		assertNotSame(mine, next);
		assertTrue(configured.contains(next));
	}

	@Test
	public void unsharedChannelIsNewEachTime() throws Exception {
		service.start();
		Channel first = service.getChannel(false);
		Channel second = service.getChannel(false);
		assertNotSame(first, second);
		assertNotSame(service.getChannel(), first);
		assertTrue(first.isOpen() && second.isOpen());
	}
}
