package com.ericsson.cms.neptune.rabbitmq.factory;

import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;

public class MQServiceFactory {	
	
	private static MQPropertyLoader propertyLoader;
	
	private MQServiceFactory() {
	}
	
	/**
	 * Please used as a singleton.
	 * @return RabbitMQService
	 */
	public static RabbitMQService createRabbitMQService() {
		// Every call builds a new service; only the property loader below is shared between them.
		return new RabbitMQService(createMQPropertyLoader());
	}
	
	/**
	 * Please used as a singleton.
	 * @param autoRecoveryEnabled is set for retry the connection automatically after connection closed due to some exceptions
	 * @return RabbitMQService
	 */
	public static RabbitMQService createRabbitMQService(boolean autoRecoveryEnabled) {
		return new RabbitMQService(createMQPropertyLoader(), autoRecoveryEnabled);
	}
	
	/**
	 * Created on the first call and returned on every later one, so all services share one
	 * configuration.
	 */
	public static MQPropertyLoader createMQPropertyLoader() {
		if(propertyLoader == null) {
			propertyLoader = new MQPropertyLoader();
		}
		return propertyLoader;
	}
}
