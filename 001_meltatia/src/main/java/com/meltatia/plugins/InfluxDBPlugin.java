/*
 * Provides one lazily built InfluxDB client to the injector, configured from a URI-based service
 * description. The service info comes from the constructor or is looked up during bootstrap, and
 * get() builds the client on first use from it and from the bootstrap's timeout properties. The
 * same instance is then returned until preDestroy closes it.
 */
package com.meltatia.plugins;

import com.google.common.net.HostAndPort;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapPlugin;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.SSL;
import com.meltatia.di.AbstractBootstrapAwareModule;
import com.meltatia.di.PreDestroyable;
import com.meltatia.influxdb.InfluxDBConfigurer;
import com.meltatia.ups.UPSs;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Provider;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.influxdb.InfluxDB;
import org.influxdb.impl.InfluxDBImpl;
import org.springframework.cloud.service.UriBasedServiceInfo;

public class InfluxDBPlugin
        extends AbstractBootstrapAwareModule
        implements BootstrapPlugin, Provider<InfluxDB>, PreDestroyable, InfluxDBConfigurer {
    /**
     * Set by the constructor or by setBootstrap; get() needs it non-null.
     */
    private UriBasedServiceInfo info;
    private InfluxDB influxDB;

    public InfluxDBPlugin() {}

    public InfluxDBPlugin(UriBasedServiceInfo info) {
        this.info = Objects.requireNonNull(info);
    }

    /**
     * Info given to the constructor takes precedence; only otherwise is the required "influx-db"
     * service looked up, so this must run before get().
     */
    @Override
    public void setBootstrap(final Bootstrap bootstrap) throws Exception {
        super.setBootstrap(bootstrap);
        if (info == null) {
            info = UPSs.findRequiredServiceInfoByName(bootstrap, "influx-db");
        }
    }

    /**
     * Does nothing if get() never created the client.
     */
    @PreDestroy
    public void preDestroy() throws Exception {
        if (influxDB != null) {
            influxDB.close();
        }
    }

    /**
     * Builds the client only on the first call and caches it in influxDB; later calls skip all
     * configuration.
     */
    @Override
    public InfluxDB get() {
        if (influxDB == null) {
            ApplicationProperties props = bootstrap.props();
            String db = info.getPath();
            String scheme = info.getScheme();
            String hostname = info.getHost();
            int port = info.getPort();

            OkHttpClient.Builder okhttp = new OkHttpClient.Builder();
            okhttp.connectTimeout(props.TCP_CONNECTION_TIMEOUT.get(), TimeUnit.SECONDS);
            okhttp.readTimeout(props.TCP_SOCKET_TIMEOUT.get(), TimeUnit.SECONDS);
            // in dev mode accept the server's own certificate for the configured host
            if (bootstrap.isDevMode() && "https".equalsIgnoreCase(info.getScheme())) {
                SSL ssl = new SSL();
                ssl.addUntrustedCertificates(HostAndPort.fromHost(info.getHost()));
                Map.Entry<SSLSocketFactory, X509TrustManager> entry = ssl.buildSSLFactory();
                okhttp.sslSocketFactory(entry.getKey(), entry.getValue());
            }
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(logger::debug);
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            okhttp.addInterceptor(logging);

            influxDB = new InfluxDBImpl(String.format("%s://%s:%d", scheme, hostname, port), null, null, okhttp);
            influxDB.setDatabase(db);
            influxDB.setConsistency(InfluxDB.ConsistencyLevel.QUORUM);

            // Unchecked errors are rethrown unchanged, and checked ones are wrapped, because get()
            // cannot declare them.
            try {
                configureInfluxDB(influxDB);
            } catch (RuntimeException err) {
                throw err;
            } catch (Exception err) {
                throw new RuntimeException("failed to configure plugin", err);
            }
        }
        return influxDB;
    }

    /**
     * Empty hook that runs once per client after database and consistency are set.
     */
    @Override
    public void configureInfluxDB(InfluxDB influx) throws Exception {}

    /**
     * Binds InfluxDB to this provider as an eager singleton.
     */
    @Override
    public void configure() {
        super.configure();
        bind(InfluxDB.class).toProvider(this).asEagerSingleton();
    }
}
