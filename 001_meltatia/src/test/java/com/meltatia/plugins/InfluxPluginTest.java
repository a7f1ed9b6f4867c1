/*
 * Each test starts a SimpleBootstrap with one service info and one Influx plugin, takes the
 * InfluxDB client through the registered injector, and exercises it. The cases are a write and a
 * bound-parameter read through both plugin classes, a failed run when the named service is absent,
 * and certificate handling over https with dev mode on and off. The bootstrap field holds the
 * latest start, which the AfterEach method shuts down.
 */
package com.meltatia.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.meltatia.boot.BootstrapPlugin;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.PlainServiceInfo;

import java.net.InetAddress;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBIOException;
import org.influxdb.dto.BoundParameterQuery.QueryBuilder;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Needs InfluxDB 1.x on 127.0.0.1:8086 (see .ci/run); the https cases bind 127.0.0.1:443.
 */
public class InfluxPluginTest {
    private SimpleBootstrap bootstrap;

    private InfluxDB start(boolean devMode, BootstrapPlugin plugin, String name, String uri) throws Exception {
        ApplicationConfig cfg = ApplicationConfig.mock();
        // Overrides the true that mock sets, so callers choose the mode.
        cfg.setProperty(ApplicationProperties.APP_DEV_MODE_KEY, devMode);
        bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg.factory()), InfluxPluginTest.class)
                .addServiceInfo(new PlainServiceInfo(name, uri))
                .addPlugin(plugin);
        // The injector is found by type because run registered it as a singleton.
        return bootstrap.run().getBean(Injector.class).getInstance(InfluxDB.class);
    }

    @AfterEach
    public void shutdown() throws Exception {
        bootstrap.shutdown();
    }

    private void writesAndReadsBack(BootstrapPlugin plugin, String name) throws Exception {
        InfluxDB influx = start(true, plugin, name, "http://127.0.0.1:8086/meltatia");
        influx.query(new Query("CREATE DATABASE meltatia"));
        influx.write(Point.measurement("jobs").tag("plugin", name).addField("value", 42L).build());
        // the configureInfluxDB overrides of the tests below turn batching on
        influx.flush();
        // Column 0 of each row is the time, so index 1 is value; the client reads numbers back as
        // doubles, hence 42.0 for 42L.
        Object value = influx.query(QueryBuilder.newQuery("SELECT value FROM jobs WHERE plugin = $plugin")
                .forDatabase("meltatia").bind("plugin", name).create())
                .getResults().get(0).getSeries().get(0).getValues().get(0).get(1);
        assertEquals(42.0, value);
        // Shutting down here lets the test inspect the client after destroy; the AfterEach call
        // then repeats shutdown on the same bootstrap.
        bootstrap.shutdown();
        // closing the client turns batching off
        assertFalse(influx.isBatchEnabled());
    }

    @Test
    public void influxPluginWritesAndReads() throws Exception {
        writesAndReadsBack(new InfluxPlugin() {
            @Override
            public void configureInfluxDB(InfluxDB influx) {
                influx.enableBatch();
            }
        }, "influx");
    }

    @Test
    public void influxDBPluginWritesAndReads() throws Exception {
        writesAndReadsBack(new InfluxDBPlugin() {
            @Override
            public void configureInfluxDB(InfluxDB influx) {
                influx.enableBatch();
            }
        }, "influx-db");
    }

    @Test
    public void runFailsWithoutTheNamedServiceInfo() throws Exception {
        // No service info is added, so the plugin's lookup of its default name influx fails inside
        // run.
        bootstrap = new SimpleBootstrap(new ApplicationProperties(ApplicationConfig.mock().factory()), InfluxPluginTest.class)
                .addPlugin(new InfluxPlugin());
        assertTrue(assertThrows(NoSuchElementException.class, bootstrap::run).getMessage().contains("'influx'"));
        // a service info given to the constructor needs none
        assertTrue(start(true, new InfluxPlugin(new PlainServiceInfo("other", "http://127.0.0.1:8086/meltatia")), "unused", "http://127.0.0.1:1").ping().isGood());
    }

    @Test
    public void onlyDevModeTrustsTheServersOwnCertificate() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        try (MockWebServer server = new MockWebServer()) {
            // false serves TLS directly instead of tunnelling through a proxy.
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            // One response is enough: only the dev-mode ping completes a handshake, and the second
            // fails before any HTTP exchange.
            server.enqueue(new MockResponse().setResponseCode(204).addHeader("X-Influxdb-Version", "1.6"));
            server.start(InetAddress.getByName("127.0.0.1"), 443);

            // With dev mode on, the self-signed certificate is accepted and the ping gets the
            // queued 204.
            assertTrue(start(true, new InfluxPlugin(), "influx", "https://127.0.0.1:443/meltatia").ping().isGood());
            // Shut down before start replaces the field, because the AfterEach method would
            // otherwise never close this bootstrap.
            bootstrap.shutdown();
            InfluxDB refusing = start(false, new InfluxPlugin(), "influx", "https://127.0.0.1:443/meltatia");
            // Without dev mode the handshake fails, and the client wraps the SSLHandshakeException
            // in InfluxDBIOException.
            assertInstanceOf(SSLHandshakeException.class, assertThrows(InfluxDBIOException.class, refusing::ping).getCause());
        }
    }
}
