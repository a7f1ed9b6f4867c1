package com.meltatia.boot;

import com.codahale.metrics.health.HealthCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHealtchCheck extends HealthCheck {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * true when the check is only meant to run while the application starts
     */
    public abstract boolean isBootstrapOnly();

    public abstract void destroy() throws Exception;
}
