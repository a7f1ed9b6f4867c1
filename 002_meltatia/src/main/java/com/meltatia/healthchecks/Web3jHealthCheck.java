/*
 * Checks a Web3j node by asking for its network version, reporting healthy with that version or
 * unhealthy with the caught exception.
 */
package com.meltatia.healthchecks;

import com.codahale.metrics.health.HealthCheck;
import com.meltatia.boot.AbstractHealtchCheck;

import java.util.Objects;

import org.web3j.protocol.Web3j;

public class Web3jHealthCheck extends AbstractHealtchCheck {

    private final Web3j web3j;

    public Web3jHealthCheck(final Web3j web3j) {
        // A null client is rejected here, so check() needs no null test.
        this.web3j = Objects.requireNonNull(web3j);
    }

    @Override
    protected HealthCheck.Result check() throws Exception {
        try {
            // send() blocks until the node replies; any failure lands in the catch below.
            final String version = web3j.netVersion().send().getNetVersion();
            return HealthCheck.Result.healthy("net version: " + version);
        } catch (Exception err) {
            // Logged before returning, so the failure is recorded as well as reported.
            logger.warn(err.getMessage(), err);
            return HealthCheck.Result.unhealthy(err);
        }
    }

    @Override
    public boolean isBootstrapOnly() {
        return false;
    }

    @Override
    public void destroy() throws Exception {}
}
