package com.meltatia.cfg;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.DefaultSettableConfig;

/**
 * The application's configuration, settable in memory.
 */
public class ApplicationConfig extends DefaultSettableConfig {

    /**
     * a configuration for local runs and tests, with dev mode on
     */
    public static ApplicationConfig mock() {
        ApplicationConfig cfg = new ApplicationConfig();
        cfg.setProperty(ApplicationProperties.APP_DEV_MODE_KEY, true);
        return cfg;
    }

    public PropertyFactory factory() {
        return DefaultPropertyFactory.from(this);
    }
}
