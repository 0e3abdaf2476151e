package com.ericsson.cms.neptune.rabbitmq.factory;

import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * 
 * Use this interface, user can create different kinds of channel management 
 * such as access the channel per thread, channel per process
 */
public interface IChannelFactory {
	public Channel getChannel() throws IOException;
	/**
	 * When threadSharedMode is true, a reused per-thread channel is returned; when false, a new
	 * channel is returned and the caller must close it.
	 */
	public Channel getChannel(boolean threadSharedMode) throws IOException;
	
	public void removeChannel(Channel channel);
}
