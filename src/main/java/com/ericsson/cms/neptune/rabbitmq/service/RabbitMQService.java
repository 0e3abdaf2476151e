/*
 * Owns a single RabbitMQ connection, built from MQPropertyLoader settings, and lends channels from
 * a ThreadLocalChannelFactory bound to it. start opens the connection against the node addresses
 * and declares the workflow and aggregate distribution status topology. It then creates the
 * channel factory and registers shutdown and blocked listeners that only log. stop closes the
 * connection and clears the connection and the factory. recoverConnection serializes reconnects
 * under a lock and rebuilds only if the connection is no longer open. getChannel throws
 * AlreadyClosedException whenever it cannot return an open channel.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.factory.IChannelFactory;
import com.ericsson.cms.neptune.rabbitmq.factory.ThreadLocalChannelFactory;
import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

public class RabbitMQService implements IRabbitMQService {

    private static final Logger LOGGER = Logger.getLogger(RabbitMQService.class);

    /**
     * Guards only recoverConnection, not start or stop: concurrent reconnect attempts queue here,
     * and the ones that come later find the live connection and return.
     */
    private Lock startLock = new ReentrantLock();

    private IChannelFactory channelFactory;

    private Connection connection;

    private ChannelConfiguationPolicy channelConfiguationPolicy;

    private MQPropertyLoader mqPropertyLoader;

    private ConnectionFactory connectionFactory;

    private WorkflowQueueDeclarer workflowQueueDeclarer = new WorkflowQueueDeclarer();

    private AggregateDistributionStatusQueueDeclarer distributionStatusDeclare = new AggregateDistributionStatusQueueDeclarer();

    private boolean autoRecoveryEnabled;

    /**
     * Set only after a start that fully succeeds. start returns early while it is true, and stop
     * or a failed channel check during recovery clears it; volatile makes the change visible
     * across threads.
     */
    volatile boolean started = false;

    public RabbitMQService(MQPropertyLoader propertyLoader) {
        this(propertyLoader, new ConnectionFactory());
    }

    public RabbitMQService(MQPropertyLoader propertyLoader, boolean autoRecoveryEnabled) {
        this(propertyLoader, new ConnectionFactory(), autoRecoveryEnabled);
    }


    public RabbitMQService(MQPropertyLoader propertyLoader, ConnectionFactory connectionFactory) {
        this(propertyLoader, connectionFactory, false);
    }

    /**
     * Every public constructor ends here, and the factory is configured at once, so bad properties
     * fail construction with IllegalStateException. The two-argument form taking a
     * ConnectionFactory leaves automatic recovery off.
     */
    private RabbitMQService(MQPropertyLoader propertyLoader, ConnectionFactory connectionFactory, boolean autoRecoveryEnabled) {
        this.mqPropertyLoader = propertyLoader;
        this.connectionFactory = connectionFactory;
        this.autoRecoveryEnabled = autoRecoveryEnabled;
        this.initConnectionFactory();
    }

    @PostConstruct
    @Override
    public void start() {
        // Makes a second start, such as one after the PostConstruct call, a no-op.
        if (started) {
            return;
        }
        List<Address> addresses = null;
        try {
            addresses = this.mqPropertyLoader.getNodeAddresses();
        } catch (UnknownHostException ue) {
            String errorMessage = "Failed to get node addresses for RabbitMQ Service";
            LOGGER.error(errorMessage, ue);
            throw new IllegalStateException(errorMessage, ue);
        }
        try {
            this.connection = this.connectionFactory.newConnection(addresses);
            // Topology is declared before the channel factory exists, so if declaration fails
            // there is no factory and getChannel keeps throwing.
            bindQueueDeclarersForConnection();

            // The policy must already be set here; a policy added later is not seen by this
            // factory.
            this.channelFactory = new ThreadLocalChannelFactory(this.connection, channelConfiguationPolicy);

            addShutdownListener();
            addBlockedListener();
        } catch (IOException | TimeoutException ex) {
            throw new IllegalStateException("Cannot connect to  RabbitMQ service", ex);
        } catch (RuntimeException ex) {
            // The new connection is closed, so recovery finds no live connection and starts again.
            stop();
            throw ex;
        }
        started = true;
    }

    /**
     * Each declarer opens its own channel on the new connection. ServiceNotReadyException passes
     * through unchanged; the declarer raises it when a queue's max-priority conflicts. Any other
     * failure is logged and rethrown as IllegalStateException without the cause attached.
     */
    private void bindQueueDeclarersForConnection() {
        try {
            this.workflowQueueDeclarer.declare(this.connection);
            this.distributionStatusDeclare.declare(this.connection);
        } catch (ServiceNotReadyException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = "Cannot bind MQ declarer for current connection";
            LOGGER.warn(errorMessage, e);
            throw new IllegalStateException(errorMessage);
        }
    }

    @Override
    public void updateExchangBinding(List<String> allComponents, List<String> byPassComponents) {
        // Uses a non-shared channel and releases it in finally, so a failed binding update does
        // not leave the channel open.
        Channel channel = getChannel(false);
        try {
            workflowQueueDeclarer.updateExchangeBinding(channel, allComponents, byPassComponents);
        } catch (AlreadyClosedException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Failed to create binding for bypass message", e);
            throw new IllegalStateException("Failed to create binding for bypass message", e);
        } finally {
            try {
                this.releaseChannel(channel);
            } catch (Exception e) {
                LOGGER.error("Failed to create binding for bypass message", e);
            }
        }

    }

    @PreDestroy
    @Override
    public void stop() {
        // Works even if the service never started or is already stopped: the close is skipped and
        // the fields are reset. Close errors are logged rather than thrown, so the reset always
        // runs.
        if (connection != null && connection.isOpen()) {
            try {
                connection.close();
                LOGGER.debug("RabbitMQ connection is closed successfully!");
            } catch (Exception e) {
                LOGGER.warn("Cannot close RabbitMQ connection :" + e.getMessage(), e);
            }
        }
        this.started = false;
        this.connection = null;
        this.channelFactory = null;
        LOGGER.debug("RabbitMQService is stopped successfully!");
    }

    @Override
    public void recoverConnection() {
        try {
            startLock.lock();
            LOGGER.debug("Got lock to resetup connection:");
            // The calling thread's old channel is released first, so that after the rebuild this
            // thread gets a fresh channel from the new factory.
            cleanCurrentThreadOwnedChannel();
            // Another thread may have reconnected while this one waited for the lock; if the
            // connection is open, there is nothing to do.
            if (isAliveConnection()) {
                LOGGER.debug("The connection has gone back normal now, skip the reset up");
                return;
            }
            this.stop();
            this.start();
            // If no channel can be had, getChannel throws AlreadyClosedException; a closed one
            // marks the service not started.
            validateCurrentThreadOwnedChannel();
            LOGGER.info("Reconnected to RabbitMQ, ready to work");
        } finally {
            startLock.unlock();
        }
    }

    private void validateCurrentThreadOwnedChannel() {
        if (!getChannel().isOpen()) {
            started = false;
            throw new IllegalStateException("Failed to setup channel to RabbitMQ");
        }

    }

    private void cleanCurrentThreadOwnedChannel() {
        try {
            // The factory's no-argument getChannel looks up this thread's current channel.
            // Failures are only logged, because the channel is being discarded anyway.
            Channel channel = channelFactory != null ? channelFactory.getChannel() : null;
            if (channel != null) {
                this.releaseChannel(channel);
            }
        } catch (ShutdownSignalException e) {
            LOGGER.debug("Channel is closed", e);
        } catch (Exception e) {
            LOGGER.debug("Faled to close current thread owned channel", e);
        }
    }

    /**
     * The isOpen check is wrapped because a broken connection may throw, and any such error counts
     * as not alive.
     */
    private boolean isAliveConnection() {
        try {
            if (connection != null && connection.isOpen()) {
                return true;
            }

        } catch (Exception e) {
            LOGGER.debug("got error when check the status of connection. Illegal Connection status. ", e);
        }
        return false;
    }

    /**
     * Copies credentials, timeout and recovery flags onto the factory, plus an SSL context when
     * SSL is enabled. Any failure, including SSL setup, becomes IllegalStateException. It must run
     * before newConnection in start, which is why the constructor calls it.
     */
    public void initConnectionFactory() {
        try {
            this.connectionFactory.setUsername(mqPropertyLoader.getUserName());
            this.connectionFactory.setPassword(mqPropertyLoader.getPassword());
            this.connectionFactory.setConnectionTimeout(mqPropertyLoader.getConnectionTimeOut());
            this.connectionFactory.setAutomaticRecoveryEnabled(autoRecoveryEnabled);
            // Topology recovery comes from the properties, independently of the automatic recovery
            // flag given to the constructor.
            this.connectionFactory.setTopologyRecoveryEnabled(mqPropertyLoader.isTopologyRecoveyEnabled());

            if (mqPropertyLoader.isSSLEnabled()) {
                this.connectionFactory.useSslProtocol(mqPropertyLoader.createSSLContext());
            }
        } catch (Exception e) {
            throw new IllegalStateException("ConnectionFactory initialize failed", e);
        }

    }

    private void addShutdownListener() {
        this.connection.addShutdownListener(new ShutdownListener() {
            // Holds the connection that was current when the listener was registered, so the log
            // names that connection even after the field is cleared or replaced.
            Connection conn = connection;

            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                if (LOGGER.isDebugEnabled()) {
                    // A hard error is a connection-level shutdown; otherwise the shutdown is
                    // channel-level, and the signal's reference is that channel.
                    if (cause.isHardError()) {
                        if (cause.isInitiatedByApplication()) {
                            LOGGER.debug("RabbitMQ Connection[" + conn + "] is shutdown because of Connection error and the error is initialized by application.");
                        } else {
                            LOGGER.debug("RabbitMQ Connection[" + conn + "] is shutdown because of Connection error and the error is NOT initialized by application..");
                        }
                    } else {
                        Channel ch = Channel.class.cast(cause.getReference());
                        LOGGER.debug("RabbitMQ Connection[" + conn + "] is shutdown because of error on Channel [" + ch + "].");
                    }
                }
                LOGGER.info("RabbitMQ Connection[" + conn + "] is shutdown, reason:[" + cause.getReason() + "]; cause: " + cause.getCause());

            }
        });
    }

    private void addBlockedListener() {
        // Only logs; nothing here pauses publishing while the broker blocks the connection.
        this.connection.addBlockedListener(new BlockedListener() {

            @Override
            public void handleBlocked(String reason) throws IOException {
                LOGGER.error("RabbitMQ Connection is blocked. The reason is " + reason);
            }

            @Override
            public void handleUnblocked() throws IOException {
                LOGGER.warn("RabbitMQ Connection is unblocked..");
            }
        });
    }

    @Override
    public Channel getChannel() {
        return getChannel(true);
    }

    @Override
    public Channel getChannel(boolean threadSharedMode) {
        Channel channel = null;
        try {
            channel = channelFactory != null ? channelFactory.getChannel(threadSharedMode) : null;
        } catch (IOException e) {
            LOGGER.warn("Fail to get Channel due to " + e.getMessage(), e);
        }
        if (channel != null && channel.isOpen()) {
            return channel;
        } else {
            throw new AlreadyClosedException(new ShutdownSignalException(false, false, null, null), new IllegalStateException("Cannot find channel, connection is closed."));
        }
    }

    /**
     * Replaces the connection without rebuilding the channel factory, which stays bound to the
     * connection it was created with.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void addChannelConfigurationPolicy(ChannelConfiguationPolicy policy) {
        channelConfiguationPolicy = policy;
    }

    @Override
    public IMQConfiguration getConfiguration() {
        return mqPropertyLoader;
    }

    @Override
    public boolean releaseChannel(Channel channel) throws IOException {
        try {
            if (channelFactory != null) {
                channelFactory.removeChannel(channel);
            }
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
            LOGGER.error("Errors while close current channel.", e);
        }
        return false;
    }

}
