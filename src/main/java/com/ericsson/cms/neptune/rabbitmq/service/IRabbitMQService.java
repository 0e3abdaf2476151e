/*
 * Contract for the RabbitMQ connection service: start, stop and recover the connection, update
 * exchange bindings, lend and release channels, and accept a channel configuration hook.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.List;

/**
 * Standard interface for all RabbitMQ related operations
 */
public interface IRabbitMQService {

    void start();

    void stop();

    void recoverConnection();

    void updateExchangBinding(List<String> allComponents, List<String> byPassComponents);

    Channel getChannel() throws IOException;

    Channel getChannel(boolean threadSharedMode) throws IOException;

    boolean releaseChannel(Channel channel) throws IOException;

    /**
     * In RabbitMQService the policy is read only when start builds the channel factory, so it must
     * be added before start to take effect.
     */
    void addChannelConfigurationPolicy(ChannelConfiguationPolicy policy);

    /**
     * Get a IMQConfiguration instance
     *
     * @return a IMQConfiguration instance
     */
    IMQConfiguration getConfiguration();
}
