/*
 * Holds the Bootstrap that SimpleBootstrap.run hands it, for subclasses to read through the
 * protected field.
 */
package com.meltatia.boot;

public abstract class AbstractBootstrapAware implements BootstrapAware {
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
