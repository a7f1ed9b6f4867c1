/*
 * Boots a Spring context whose configuration holds a JGroups factory bean, takes the resulting
 * JChannel and runs a ReplicatedHashMap over it: connect, wait for state, write two entries, then
 * clear. The bootstrap is shut down in the finally block even when the cache steps throw.
 */
package com.meltatia.infinispan;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.jgroups.JGroupsFactoryBean;

import org.jgroups.JChannel;
import org.jgroups.blocks.ReplicatedHashMap;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class JgroupsPluginTest {

	@Test
	public void works() throws Throwable {
		ApplicationConfig cfg = ApplicationConfig.mock();
		SimpleBootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), AppConfig.class);

		ConfigurableApplicationContext applicationContext = bootstrap.run();

		try {
			JChannel channel = applicationContext.getBean(JChannel.class);
			try (ReplicatedHashMap<String, Object> cache = new ReplicatedHashMap<>(channel)) {
				// The cluster name is the test's simple class name, "JgroupsPluginTest".
				channel.connect(getClass().getSimpleName());
				// The state-transfer timeout is 5 * 60000 = 300000 ms, five minutes.
				cache.start(5 * 60000);
				cache.put("1", 1);
				cache.put("2", 2);
				cache.clear();
			}
		} finally {
			bootstrap.shutdown();
		}

	}

	@Configuration
	public static class AppConfig {
		@Bean
		public JGroupsFactoryBean jgroups(ApplicationProperties props) {
			return new JGroupsFactoryBean(props);
		}
	}
}
