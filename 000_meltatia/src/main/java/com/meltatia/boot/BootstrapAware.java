package com.meltatia.boot;

/**
 * Anything that {@link SimpleBootstrap} hands itself to before it starts.
 */
public interface BootstrapAware {

    void setBootstrap(Bootstrap bootstrap) throws Exception;

    Bootstrap getBootstrap();
}
