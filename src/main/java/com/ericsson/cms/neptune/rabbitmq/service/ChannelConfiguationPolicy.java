/*
 * Hook for applying settings to a channel; RabbitMQService hands it to its channel factory.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.rabbitmq.client.Channel;

public interface ChannelConfiguationPolicy {

    void configure(Channel channel);
}
