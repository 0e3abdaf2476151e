/*
 * Tests MessageSender against the local broker, with the confirm wait taken from the configured
 * publish confirm timeout. It covers what a confirmed send delivers, how a missing confirm or a
 * channel that cannot confirm becomes MessageException, and that nothing works after stop.
 */
package com.ericsson.cms.neptune.rabbitmq.sender;

import static com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer.*;
import static org.junit.Assert.*;

import com.ericsson.cms.neptune.rabbitmq.Broker;
import com.ericsson.cms.neptune.rabbitmq.exception.MessageException;
import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MessageSenderTest {

	private RabbitMQService service = MQServiceFactory.createRabbitMQService();

	private MessageSender sender = new MessageSender(service, MQServiceFactory.createMQPropertyLoader());

	@Before
	public void setUp() {
		sender.start();
		sender.setWaitForConfirmMilli(sender.getMQConfiguration().getPublishConfirmTimeout());
	}

	@After
	public void tearDown() throws Exception {
		sender.stop();
		Broker.deleteTopology();
	}

	@Test
	public void eachSendIsAckedAndArrivesWithItsProperties() throws Exception {
		// No binding is set in this test, so these messages reach the general queue through the
		// alternate exchange.
		assertTrue(sender.send(EXCHANGE_NAME, "plain"));
		assertTrue(sender.send(EXCHANGE_NAME, 5, "urgent"));
		assertTrue(sender.send(EXCHANGE_NAME, "encode", Collections.<String, Object>singletonMap("job", "42"), 9, "headed"));

		// the general queue hands out the highest priority first
		Channel channel = service.getChannel();
		GetResponse headed = channel.basicGet(QUEUE_NAME, true);
		assertEquals("headed", new String(headed.getBody()));
		// The properties arrive as sent: priority, header, text/plain content type and persistent
		// delivery mode 2.
		assertEquals(Integer.valueOf(9), headed.getProps().getPriority());
		assertEquals("42", headed.getProps().getHeaders().get("job").toString());
		assertEquals("text/plain", headed.getProps().getContentType());
		assertEquals(Integer.valueOf(2), headed.getProps().getDeliveryMode());
		GetResponse urgent = channel.basicGet(QUEUE_NAME, true);
		assertEquals("urgent", new String(urgent.getBody()));
		assertEquals(Integer.valueOf(5), urgent.getProps().getPriority());
		// The plain send sets no priority, so it comes out after 9 and 5.
		assertEquals("plain", Broker.get(channel, QUEUE_NAME));
	}

	@Test
	public void unconfirmedSendFails() throws Exception {
		sender.setWaitForConfirmMilli(1000);
		// with no memory allowed, the broker blocks publishers and confirms nothing; releasing the
		// channel waits for the broker too, so the watermark is restored while the send runs
		Broker.rabbitmqctl("set_vm_memory_high_watermark", "0");
		// Restores the watermark after 3 s, well after the 1 s confirm wait has run out, so the
		// send fails first and the broker then lets the channel go.
		Thread restore = new Thread(() -> {
			try {
				Thread.sleep(3000);
				Broker.rabbitmqctl("set_vm_memory_high_watermark", "0.4");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		restore.start();
		try {
			sender.send(EXCHANGE_NAME, "blocked");
			fail("an unconfirmed send must fail");
		} catch (MessageException expected) {
		} finally {
			// Joined in every case, so the watermark is back before the next test starts.
			restore.join();
		}
	}

	@Test(expected = MessageException.class)
	public void channelWithoutConfirmsFails() throws Exception {
		// a channel in transaction mode cannot take confirms
		service.stop();
		// Added while the service is stopped, so the channels opened by the next start() go
		// through txSelect before the sender asks for confirms.
		service.addChannelConfigurationPolicy(channel -> {
			try {
				channel.txSelect();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		service.start();
		sender.send(EXCHANGE_NAME, "plain");
	}

	@Test
	public void stopClosesTheConnection() throws Exception {
		Channel channel = service.getChannel();
		sender.stop();
		// Stopping the sender closes the service's connection, not only the sender.
		assertFalse(channel.getConnection().isOpen());
		// After stop both paths fail with the client's AlreadyClosedException rather than
		// MessageException.
		try {
			service.getChannel();
			fail("no channel after stop");
		} catch (AlreadyClosedException expected) {
		}
		try {
			sender.send(EXCHANGE_NAME, "late");
			fail("no send after stop");
		} catch (AlreadyClosedException expected) {
		}
	}
}
