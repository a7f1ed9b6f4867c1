/*
 * Starts a SimpleBootstrap with one Web3j plugin and any number of service infos. It tests the
 * Web3j client against a live node and against a closed port. It also tests the credentials plugin
 * reading an encrypted wallet named by a file URI, with or without a password, and falling back to
 * a bundled wallet only in dev mode.
 */
package com.meltatia.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.health.HealthCheck;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.CreationException;
import com.google.inject.Injector;
import com.meltatia.boot.BootstrapPlugin;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.healthchecks.Web3jHealthCheck;
import com.meltatia.ups.PlainServiceInfo;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Wallet;
import org.web3j.protocol.Web3j;

/**
 * Needs an Ethereum JSON-RPC node on 127.0.0.1:8545 (see .ci/run).
 */
public class Web3jPluginTest {
    /**
     * JUnit gives each test a fresh temporary directory for the wallet file.
     */
    @TempDir
    Path dir;
    private SimpleBootstrap bootstrap;

    private Injector start(boolean devMode, BootstrapPlugin plugin, PlainServiceInfo... serviceInfos) throws Exception {
        ApplicationConfig cfg = ApplicationConfig.mock();
        cfg.setProperty(ApplicationProperties.APP_DEV_MODE_KEY, devMode);
        bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), Web3jPluginTest.class).addPlugin(plugin);
        for (PlainServiceInfo serviceInfo : serviceInfos) {
            bootstrap.addServiceInfo(serviceInfo);
        }
        // Returns the injector so each test can ask for the type it needs.
        return bootstrap.run().getBean(Injector.class);
    }

    @AfterEach
    public void shutdown() throws Exception {
        bootstrap.shutdown();
    }

    @Test
    public void web3jAnswersAndIsHealthyWhileTheNodeIs() throws Exception {
        Web3j web3j = start(false, new Web3jPlugin(), new PlainServiceInfo("web3j", "http://127.0.0.1:8545"))
                .getInstance(Web3j.class);
        // A non-negative block number shows that the node answered the JSON-RPC call.
        assertTrue(web3j.ethBlockNumber().send().getBlockNumber().signum() >= 0);
        HealthCheck.Result result = new Web3jHealthCheck(web3j).execute();
        assertTrue(result.isHealthy());
        // The message is "net version: " followed by the node's network id, checked against a
        // second request.
        assertEquals("net version: " + web3j.netVersion().send().getNetVersion(), result.getMessage());
    }

    @Test
    public void healthCheckIsUnhealthyWhenTheNodeIsDown() throws Exception {
        // Nothing listens on port 1, yet startup still succeeds, so only the health check reports
        // the dead node.
        Web3j web3j = start(false, new Web3jPlugin(), new PlainServiceInfo("web3j", "http://127.0.0.1:1"))
                .getInstance(Web3j.class);
        assertFalse(new Web3jHealthCheck(web3j).execute().isHealthy());
    }

    @Test
    public void credentialsAreTheServiceWalletsWithThePasswordOfTheUri() throws Exception {
        ECKeyPair keys = Keys.createEcKeyPair();
        Path wallet = dir.resolve("wallet.json");
        // Writes a light-scrypt wallet of the key pair, encrypted with the password that the URI
        // below carries.
        new ObjectMapper().writeValue(wallet.toFile(), Wallet.createLight("secret", keys));
        Credentials credentials = start(false, new Web3jCredentialsBootstrapPlugin(),
                new PlainServiceInfo("web3j-credentials", "file://user:secret" + wallet)).getInstance(Credentials.class);
        assertEquals(Credentials.create(keys).getAddress(), credentials.getAddress());
        // Shut down before the next start replaces the field.
        bootstrap.shutdown();

        // A wrong password fails while the injector is built, which Guice reports as
        // CreationException.
        assertThrows(CreationException.class, () -> start(false, new Web3jCredentialsBootstrapPlugin(),
                new PlainServiceInfo("web3j-credentials", "file://user:wrong" + wallet)));

        // without an authority the password is "changeit"
        new ObjectMapper().writeValue(wallet.toFile(), Wallet.createLight("changeit", keys));
        assertEquals(Credentials.create(keys).getAddress(), start(false, new Web3jCredentialsBootstrapPlugin(),
                new PlainServiceInfo("web3j-credentials", "file://" + wallet)).getInstance(Credentials.class).getAddress());
    }

    @Test
    public void onlyDevModeFallsBackToTheBundledWallet() throws Exception {
        // In dev mode with no service info, the plugin falls back to a bundled wallet, whose fixed
        // address is checked.
        Credentials credentials = start(true, new Web3jCredentialsBootstrapPlugin()).getInstance(Credentials.class);
        assertEquals("0xbcf7fff13c2f657fbe56e9732bf6dbb36424945b", credentials.getAddress());
        bootstrap.shutdown();

        // Outside dev mode, the same missing service fails injector creation.
        assertThrows(CreationException.class, () -> start(false, new Web3jCredentialsBootstrapPlugin()));
    }
}
