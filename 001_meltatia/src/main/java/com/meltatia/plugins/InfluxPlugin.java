/*
 * Builds an InfluxDB client from a URI-based service description: the one passed to the
 * constructor, or otherwise the "influx" service looked up in setBootstrap, so setBootstrap must
 * run before createOnce. createOnce turns the URI parts into an OkHttp-backed client with timeouts
 * from props(), then calls configureInfluxDB, which a subclass can override to tweak the finished
 * client. destroyOnce closes it.
 */
package com.meltatia.plugins;

import com.google.common.net.HostAndPort;
import com.meltatia.boot.Bootstrap;
import com.meltatia.common.SSL;
import com.meltatia.di.AbstractBootstrapPlugin;
import com.meltatia.influxdb.InfluxDBConfigurer;
import com.meltatia.ups.UPSs;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.influxdb.InfluxDB;
import org.influxdb.impl.InfluxDBImpl;
import org.springframework.cloud.service.UriBasedServiceInfo;

/**
 * plugin to manage {@link InfluxDB} instances
 *
 * @see InfluxDBConfigurer
 * @see InfluxDB
 */
public class InfluxPlugin extends AbstractBootstrapPlugin<InfluxDB> implements InfluxDBConfigurer {

    /**
     * Null after the no-argument constructor until setBootstrap resolves it.
     */
    private UriBasedServiceInfo info;

    /**
     * default constructor.
     * 
     * NOTE: {@link UriBasedServiceInfo} would be resolved lazily by the "influx" service name when the bootstrap is set
     */
    public InfluxPlugin() {
        super(InfluxDB.class);
    }

    public InfluxPlugin(UriBasedServiceInfo info) {
        super(InfluxDB.class);
        this.info = Objects.requireNonNull(info);
    }

    @Override
    public void setBootstrap(Bootstrap bootstrap) throws Exception {
        super.setBootstrap(bootstrap);
        // Info passed to the constructor wins; otherwise the "influx" service must exist.
        if (info == null)
            info = UPSs.findRequiredServiceInfoByName(bootstrap, "influx");
    }

    @Override
    protected InfluxDB createOnce() throws Exception {
        // The URI path is used directly as the default database name.
        String db = info.getPath();
        String scheme = info.getScheme();
        String hostname = info.getHost();
        int port = info.getPort();

        OkHttpClient.Builder okhttp = new OkHttpClient.Builder();
        okhttp.connectTimeout(props().TCP_CONNECTION_TIMEOUT.get(), TimeUnit.SECONDS);
        okhttp.readTimeout(props().TCP_SOCKET_TIMEOUT.get(), TimeUnit.SECONDS);

        // In dev mode over https (case-insensitive), the host's certificates are added to an SSL
        // helper, and its socket factory and trust manager replace OkHttp's defaults.
        if (bootstrap.isDevMode() && "https".equalsIgnoreCase(info.getScheme())) {
            SSL ssl = new SSL();
            ssl.addUntrustedCertificates(HostAndPort.fromHost(info.getHost()));

            Map.Entry<SSLSocketFactory, X509TrustManager> entry = ssl.buildSSLFactory();
            okhttp.sslSocketFactory(entry.getKey(), entry.getValue());
        }

        // BODY level logs whole requests and responses, sent to logger.debug.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(logger::debug);
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        okhttp.addInterceptor(logging);

        InfluxDBImpl influxDB = new InfluxDBImpl(String.format("%s://%s:%d", scheme, hostname, port), null, null, okhttp);
        influxDB.setDatabase(db);
        influxDB.setConsistency(InfluxDB.ConsistencyLevel.QUORUM);

        // Runs last so an override sees the client with its database and consistency already set.
        configureInfluxDB(influxDB);
        return influxDB;
    }

    @Override
    public void destroyOnce(InfluxDB influxDB) throws Exception {
        influxDB.close();
    }

    // 
    // callbacks.
    // 

    @Override
    public void configureInfluxDB(InfluxDB influx) throws Exception {
    }
}
