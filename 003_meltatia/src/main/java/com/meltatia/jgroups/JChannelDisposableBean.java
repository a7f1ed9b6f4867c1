/*
 * Closes the injected JGroups channel when the Spring container destroys this bean, so the channel
 * shuts down with its context.
 */
package com.meltatia.jgroups;

import java.util.Objects;

import javax.inject.Inject;

import org.jgroups.JChannel;
import org.springframework.beans.factory.DisposableBean;

public class JChannelDisposableBean implements DisposableBean {
	
	private final JChannel channel;
	
	@Inject
	public JChannelDisposableBean(JChannel channel) {
		this.channel = Objects.requireNonNull(channel);
	}
	@Override
	public void destroy() throws Exception {
		channel.close();
	}
}
