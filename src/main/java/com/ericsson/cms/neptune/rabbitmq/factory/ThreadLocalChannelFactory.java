/*
 * Hands out RabbitMQ channels from one shared connection so that each thread reuses its own
 * channel. A ThreadLocal creates the channel on a thread's first request, applies the optional
 * policy to it, and replaces it once it is found closed. A non-shared request gets a fresh channel
 * that is not cached.
 */
package com.ericsson.cms.neptune.rabbitmq.factory;

import com.ericsson.cms.neptune.rabbitmq.service.ChannelConfiguationPolicy;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 *	Provide a factory to create rabbitMQ channel per thread.
 *  In the service, sender and receiver are separated using their own channel 
 */
public class ThreadLocalChannelFactory implements IChannelFactory {
	
	private static final Logger LOGGER = Logger.getLogger(ThreadLocalChannelFactory.class);
	
	private ThreadLocal<Channel> channels;
	private Connection connection;
	
	public ThreadLocalChannelFactory(Connection connection) {
		this(connection, null);
	}
	
	/**
	 * 
	 * @param connection
	 * @param policy to configure new channel
	 */
	public ThreadLocalChannelFactory(final Connection connection, final ChannelConfiguationPolicy policy) {
		this.connection = connection;
		this.channels = new ThreadLocal<Channel>(){
			@Override
			protected  Channel initialValue() {
				return createChannel(connection, policy);
			}
		};
	}

	private Channel createChannel(Connection connection, ChannelConfiguationPolicy policy) {
		try {
			Channel c = connection.createChannel();
			if (policy != null) {
				policy.configure(c);
			}
			return c;
		} catch (IOException e) {
			LOGGER.error("Fail to create channel", e);
			// A null result is cached for the calling thread, and getChannel only replaces closed
			// channels that are not null. That thread keeps getting null until removeChannel is
			// called.
			return null;
		}
	}
	
	@Override
	public Channel getChannel() throws IOException {
		Channel channel = channels.get();
		if(channel != null && !channel.isOpen()){
			channels.remove();
			channel = channels.get();
		}
		return channel;
	}
	
	@Override
	public Channel getChannel(boolean threadSharedMode) throws IOException {
		if (threadSharedMode) {
			return getChannel();
		}
		return connection != null ?	connection.createChannel() : null; 
	}
	
	@Override
	public void removeChannel(Channel channel) {
		// Calling get here creates a channel if the thread has none yet; a matching channel is
		// only forgotten, not closed.
		if(channel == channels.get()) {			
			channels.remove();
		}
	}
	
}
