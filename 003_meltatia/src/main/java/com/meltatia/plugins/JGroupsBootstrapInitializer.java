/*
 * Creates and connects a JGroups channel during Spring Boot bootstrap, before any application
 * context exists, and publishes it in the bootstrap registry. When the bootstrap context closes,
 * the same channel is handed to the application context as the singleton "jgroups", along with a
 * "jgroups-lifecycle" bean whose destroy closes it at shutdown. A listener closes the channel
 * instead if application startup fails. Any failure while building or connecting is rethrown as a
 * BeanCreationException.
 */
package com.meltatia.plugins;

import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.jgroups.DNSPingChannel;
import com.meltatia.jgroups.JChannelDisposableBean;

import org.jgroups.JChannel;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.BootstrapContextClosedEvent;
import org.springframework.boot.BootstrapRegistry;
import org.springframework.boot.BootstrapRegistryInitializer;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.Ordered;

public class JGroupsBootstrapInitializer extends AbstractBootstrapAware
        implements BootstrapRegistryInitializer, Ordered {
    /**
     * Passed to setDiscardOwnMessages on the channel; the no-argument constructor sets it to true.
     */
    private final boolean discardOwnMessages;

    public JGroupsBootstrapInitializer() {
        this(true);
    }

    public JGroupsBootstrapInitializer(boolean discardOwnMessages) {
        this.discardOwnMessages = discardOwnMessages;
    }

    @Override
    public int getOrder() {
        // Sorts this initializer ahead of other Ordered initializers.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public void initialize(BootstrapRegistry registry) {
        // Dev mode uses JGroups' default stack; otherwise a DNSPingChannel is configured from the
        // bootstrap properties.
        try {
            // jgroups
            final JChannel channel = bootstrap.isDevMode()
                    ? new JChannel() // fallback to udp stack
                    : new DNSPingChannel(bootstrap.props());
            channel.setDiscardOwnMessages(discardOwnMessages);
            try {
                // CLOUD_APP_SPACE_NAME is the cluster name, so nodes connecting with the same
                // value join one group.
                channel.connect(bootstrap.props().CLOUD_APP_SPACE_NAME.get());
            } catch (Exception err) {
                // a failed connect releases the channel's sockets and threads
                channel.close();
                // Rethrows the original error so the outer catch wraps it.
                throw err;
            }

            // InstanceSupplier.of hands out this one channel on every lookup, so all bootstrap
            // consumers share it.
            registry.register(JChannel.class, BootstrapRegistry.InstanceSupplier.of(channel));
            registry.addCloseListener(new ApplicationListener<BootstrapContextClosedEvent>() {

                @Override
                public void onApplicationEvent(BootstrapContextClosedEvent event) {
                    ConfigurableApplicationContext applicationContext = event.getApplicationContext();
                    // close the channel if the application fails to start
                    applicationContext.addApplicationListener(new SmartApplicationListener() {
                        @Override
                        public void onApplicationEvent(ApplicationEvent e) {
                            // Only ApplicationFailedEvent reaches here, because supportsEventType
                            // filters out every other event type.
                            channel.close();
                        }

                        @Override
                        public boolean supportsEventType(
                                Class<? extends ApplicationEvent> eventType) {
                            return eventType.equals(ApplicationFailedEvent.class);
                        }
                    });
                    // The cast requires the context's bean factory to be a
                    // DefaultListableBeanFactory; any other type raises ClassCastException.
                    DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext
                            .getBeanFactory();
                    // regular singleton
                    beanFactory.registerSingleton("jgroups", channel);

                    // register lifecycle aware bean
                    GenericBeanDefinition bean = new GenericBeanDefinition();
                    // The container builds this bean and injects the "jgroups" singleton into its
                    // JChannel constructor parameter; its destroy then closes the channel on
                    // context shutdown.
                    bean.setBeanClass(JChannelDisposableBean.class);
                    bean.setAutowireCandidate(true);
                    beanFactory.registerBeanDefinition("jgroups-lifecycle", bean);
                }
            });
        } catch (Exception err) {
            // Wraps the failure, including connect errors, so bootstrap aborts with a Spring
            // bean-creation error.
            throw new BeanCreationException(err.getMessage(), err);
        }
    }
}
