/*
 * Publishes string messages to a RabbitMQ exchange and reports whether the broker confirmed them.
 * Lifecycle calls are passed to the IRabbitMQService. Each send borrows a channel from that
 * service, switches the channel to publisher-confirm mode, publishes, waits up to
 * waitForConfirmMilli for the confirm and hands the channel back in a finally block. The public
 * send overloads only build AMQP properties, all persistent text/plain, and pass them to the
 * protected send.
 */
package com.ericsson.cms.neptune.rabbitmq.sender;

import com.ericsson.cms.neptune.rabbitmq.exception.MessageException;
import com.ericsson.cms.neptune.rabbitmq.service.IRabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class MessageSender implements IMessageSender {
	private static final int DEFAULT_WAIT_FOR_CONFIRM_MS = 30000;
	private static final Logger LOGGER = Logger.getLogger(MessageSender.class);
	
	private IRabbitMQService mqService;
	private MQPropertyLoader propertyLoader;
	/**
	 * This is the upper bound passed to waitForConfirms on each send; 30000 applies until
	 * setWaitForConfirmMilli changes it.
	 */
	private int waitForConfirmMilli = DEFAULT_WAIT_FOR_CONFIRM_MS;
	
	public MessageSender(IRabbitMQService mqService, MQPropertyLoader propertyLoader) {
		this.mqService = mqService;
		this.propertyLoader = propertyLoader;
	}
	
	/* (non-Javadoc)
	 * @see com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender#start()
	 */
	@Override
	public void start() {
		if(mqService == null)
			throw new IllegalStateException("RabbitMQService is not initialized yet, failed to start MessageSender.");
		
		mqService.start();
	}

	/* (non-Javadoc)
	 * @see com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender#stop()
	 */
	@Override
	public void stop(){
		if(mqService != null)
			mqService.stop();
	}
	
	/* (non-Javadoc)
	 * @see com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender#recoverConnection()
	 */
	@Override
	public void recoverConnection() {
		mqService.recoverConnection();
	}
	
	/**
	 * confirmSelect is called on every borrowed channel so that waitForConfirms can be used
	 * afterwards. An IOException from the service or from enabling confirms is rethrown as the
	 * unchecked MessageException.
	 */
	private Channel openChannel () {
		
		Channel channel;		
		try {
			channel = mqService.getChannel();
			channel.confirmSelect();
		} catch (IOException e) {
			LOGGER.error("Errors in configration channel. ", e);
			throw new MessageException("Errors in configration channel. ", e);
		}		
		return channel;
		
	}
	
	/**
	 * Release failures are only logged, so an error here, inside send's finally block, cannot
	 * replace the result or an exception already under way.
	 */
	private void closeChannel (Channel channel) {
		try {
			mqService.releaseChannel(channel);
		} catch (IOException e) {
			LOGGER.error("Errors in configration channel. ", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender#send(java.lang.String, java.lang.String)
	 */
	@Override
	public Boolean send(String exchange, String message) {
		return send(exchange, "", MessageProperties.PERSISTENT_TEXT_PLAIN, message);
	}
	
	/* (non-Javadoc)
	 * @see com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender#send(java.lang.String, int, java.lang.String)
	 */
	@Override
	public Boolean send(String exchange, int priority, String message) {
		// builder() starts from the persistent text/plain properties and overrides only the
		// priority on the built copy.
		AMQP.BasicProperties properties = MessageProperties.PERSISTENT_TEXT_PLAIN.builder()
				.priority(priority)
				.build();
		return send(exchange, "", properties, message);
	}
	/* (non-Javadoc)
	 * @see com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender#send(java.lang.String, java.lang.String, java.util.Map, int, java.lang.String)
	 */
	@Override
	public Boolean send(String exchange, String routingKey, Map<String, Object> headers, int priority, String message) { 
		AMQP.BasicProperties properties = MessageProperties.PERSISTENT_TEXT_PLAIN.builder()
				.headers(headers)
				.priority(priority)
				.build();
		return send(exchange, routingKey, properties, message);
	}
	
	/**
	 * This is the core publish path: it publishes with the mandatory flag set and blocks until the
	 * broker confirms or the wait runs out. It returns true when every outstanding message on the
	 * channel was acked and false when any was nacked. A timeout surfaces as TimeoutException and
	 * becomes a MessageException.
	 */
	protected Boolean send(String exchange, String routingKey, AMQP.BasicProperties properties, String message) {
		Channel channel = null;
		long startTime = 0l;
		long channelTime = 0l;
		long publishTime = 0l;
		Boolean isAcked;
		try {
			startTime = System.currentTimeMillis();
			channel = this.openChannel();
			LOGGER.debug("Message deliverying ... to exchange:" + exchange);
			channelTime = System.currentTimeMillis();
			channel.basicPublish(exchange, routingKey, true, properties, message.getBytes());
			LOGGER.debug("Send message waiting for confirmMilli: "+waitForConfirmMilli);
			publishTime = System.currentTimeMillis();
			isAcked = channel.waitForConfirms(waitForConfirmMilli);
			
			LOGGER.debug("Message delivered. ack:" + isAcked);
		} catch (AlreadyClosedException ace) {
			throw ace;
		} catch (ShutdownSignalException sse) {
			throw new AlreadyClosedException(sse);
		} catch (InterruptedException |TimeoutException | IOException e) {
			LOGGER.error("Errors while publishing message message to RabbitMQ.", e);
			throw new MessageException("Errors while publishing message to RabbitMQ.", e);
		} finally {
			// Timings are computed only when debug logging is on. Example: start 1000, channel
			// ready 1004, publish done 1006 and confirm at 1050 give total 50, channel 4, publish
			// 2, confirm 44.
			if(LOGGER.isDebugEnabled()) {
				long waittingTime = System.currentTimeMillis();
				String costTimes = String.format("The cost times of publishing a message are: total %d, channel %d, publish %d, confirm %d",
						waittingTime-startTime,channelTime - startTime, publishTime - channelTime, waittingTime - publishTime );
				LOGGER.debug(costTimes);
			}
			this.closeChannel(channel);
		}		
		return isAcked;
	}
		
	public void setMqService(IRabbitMQService mqService) {
		this.mqService = mqService;
	}

	/**
	 * @return the waitForConfirmMilli
	 */
	public int getWaitForConfirmMilli() {
		return waitForConfirmMilli;
	}

	/**
	 * @param waitForConfirmMilli the waitForConfirmMilli to set
	 */
	 @Override
	public void setWaitForConfirmMilli(int waitForConfirmMilli) {
		this.waitForConfirmMilli = waitForConfirmMilli;
	}

	/* (non-Javadoc)
	 * @see com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender#getMQConfiguration()
	 */
	@Override
	public IMQConfiguration getMQConfiguration() {
		// The property loader doubles as the configuration view returned to callers.
		return propertyLoader;
	}
}
