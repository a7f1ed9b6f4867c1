/*
 * Base Guice module that stores the Bootstrap given by SimpleBootstrap.run before the injector is
 * built, so subclass configure methods can read it; it also provides a class-named logger.
 */
package com.meltatia.di;

import com.google.inject.AbstractModule;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBootstrapAwareModule extends AbstractModule implements BootstrapAware {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Bootstrap bootstrap;

    @Override
    public void setBootstrap(Bootstrap bootstrap) throws Exception {
        this.bootstrap = bootstrap;
    }

    @Override
    public Bootstrap getBootstrap() {
        return bootstrap;
    }
}
