/*
 * Spring factory bean that builds one JChannel on the first getObject and returns that same
 * channel afterwards; destroy closes it when the context shuts down.
 */
package com.meltatia.jgroups;

import com.meltatia.cfg.ApplicationProperties;

import java.util.Objects;

import org.jgroups.JChannel;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

/**
 * An unconnected channel (dev mode: the default UDP stack, else {@link DNSPingChannel}), closed
 * with the context.
 */
public class JGroupsFactoryBean implements FactoryBean<JChannel>, DisposableBean {

	private final ApplicationProperties props;
	private JChannel channel;

	public JGroupsFactoryBean(ApplicationProperties props) {
		this.props = Objects.requireNonNull(props);
	}
	@Override
	public synchronized JChannel getObject() throws Exception {
		if (channel == null) {
			// Dev mode uses the JChannel default stack; otherwise the DNS-based stack reads its
			// query and server from the properties.
			channel = props.APP_DEV_MODE.get() ? new JChannel() : new DNSPingChannel(props);
		}
		return channel;
	}
	@Override
	public Class<?> getObjectType() {
		return JChannel.class;
	}
	@Override
	public synchronized void destroy() throws Exception {
		if (channel != null) {
			channel.close();
		}
	}
}
