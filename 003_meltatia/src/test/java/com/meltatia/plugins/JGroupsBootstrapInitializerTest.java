/*
 * Runs SimpleBootstrap with the JGroups initializer and a small source class that takes a JChannel
 * in its constructor, then checks the channel Spring injects. In dev mode it must be connected and
 * closed on shutdown. It must be closed when startup fails. Outside dev mode it must find a peer
 * through DNS.
 */
package com.meltatia.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.jgroups.DNSPingChannel;
import com.meltatia.jgroups.JChannelDisposableBean;

import org.jgroups.JChannel;
import org.jgroups.blocks.ReplicatedHashMap;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The DNS case needs a DNS server on 127.0.0.1:5353 that answers jgroups.meltatia.test with
 * 127.0.0.1 (see .ci/run).
 */
public class JGroupsBootstrapInitializerTest {
	/**
	 * Static so the failing constructor can hand out its channel, even though it never returns an
	 * instance.
	 */
	private static JChannel failedChannel;

	public static class App {
		final JChannel channel;

		public App(JChannel channel) {
			this.channel = channel;
		}
	}

	public static class FailingApp {
		public FailingApp(JChannel channel) {
			failedChannel = channel;
			throw new IllegalStateException("fails to start");
		}
	}

	private static SimpleBootstrap bootstrap(ApplicationConfig cfg, Class<?> source) {
		return new SimpleBootstrap(new ApplicationProperties(cfg.factory()), source)
				.addInitializer(new JGroupsBootstrapInitializer());
	}

	@Test
	public void devModeChannelIsConnectedInjectedAndClosedOnShutdown() throws Exception {
		SimpleBootstrap bootstrap = bootstrap(ApplicationConfig.mock(), App.class);
		ConfigurableApplicationContext context = bootstrap.run();
		JChannel channel = context.getBean(App.class).channel;
		// The injected channel is the bean named jgroups; a separate bean named jgroups-lifecycle
		// sits beside it.
		assertSame(channel, context.getBean("jgroups"));
		assertInstanceOf(JChannelDisposableBean.class, context.getBean("jgroups-lifecycle"));
		assertTrue(channel.isConnected());
		// Matches the default of cloud.app.space.name.
		assertEquals("local", channel.getClusterName());
		bootstrap.shutdown();
		assertTrue(channel.isClosed());
	}

	@Test
	public void failedStartClosesTheChannel() {
		// The constructor throws during context refresh, so run fails, yet the channel it was
		// given must already be closed.
		assertThrows(BeanCreationException.class, bootstrap(ApplicationConfig.mock(), FailingApp.class)::run);
		assertTrue(failedChannel.isClosed());
	}

	@Test
	public void twoBootstrapsFormOneClusterThroughDns() throws Exception {
		// A fresh config leaves dev mode at its false default, so both bootstraps get
		// DNS-discovered channels.
		ApplicationConfig cfg = new ApplicationConfig();
		cfg.setProperty("jgroups.dns.query", "jgroups.meltatia.test");
		cfg.setProperty("jgroups.dns.address", "127.0.0.1:5353");
		SimpleBootstrap first = bootstrap(cfg, App.class);
		SimpleBootstrap second = bootstrap(cfg, App.class);
		try {
			JChannel one = first.run().getBean(App.class).channel;
			JChannel two = second.run().getBean(App.class).channel;
			assertInstanceOf(DNSPingChannel.class, two);
			// Both bootstraps' channels, found through the one A record, appear in a single view.
			assertEquals(2, two.getView().size());
			try (ReplicatedHashMap<String, Object> map = new ReplicatedHashMap<>(one);
					ReplicatedHashMap<String, Object> replica = new ReplicatedHashMap<>(two)) {
				map.start(10000);
				replica.start(10000);
				// Blocking updates make put wait until the replica has applied the change, so the
				// immediate get can assert it.
				map.setBlockingUpdates(true);
				map.put("key", "value");
				assertEquals("value", replica.get("key"));
			}
		} finally {
			first.shutdown();
			second.shutdown();
		}
	}
}
