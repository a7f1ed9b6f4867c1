package com.meltatia.boot;

import com.google.inject.Module;

/**
 * A Guice module that {@link SimpleBootstrap} creates its injector from.
 */
public interface BootstrapPlugin extends Module {
}
