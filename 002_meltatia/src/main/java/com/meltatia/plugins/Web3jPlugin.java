/*
 * Builds the Web3j JSON-RPC client for the service named "web3j" by overriding createOnce and
 * destroyOnce of AbstractBootstrapPlugin. setBootstrap resolves the service info unless the
 * constructor supplied it. createOnce then builds an OkHttp client with configured timeouts, a
 * dev-mode SSL setup for https, and body logging, and wraps it in an HttpService. destroyOnce
 * shuts the client down.
 */
package com.meltatia.plugins;

import com.google.common.net.HostAndPort;
import com.meltatia.boot.Bootstrap;
import com.meltatia.common.SSL;
import com.meltatia.di.AbstractBootstrapPlugin;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;

public class Web3jPlugin extends AbstractBootstrapPlugin<Web3j> {
    private PlainServiceInfo serviceInfo;

    public Web3jPlugin() {
        super(Web3j.class);
    }
    public Web3jPlugin(PlainServiceInfo serviceInfo) throws Exception {
        super(Web3j.class);
        // A null argument is rejected here, so the lookup in setBootstrap is skipped only for a
        // real value.
        this.serviceInfo = Objects.requireNonNull(serviceInfo);
    }
    @Override
    public void setBootstrap(Bootstrap bootstrap) throws Exception {
        super.setBootstrap(bootstrap);
        if (serviceInfo == null) {
            // Uses the required lookup variant, unlike the optional lookup in the credentials
            // plugin.
            serviceInfo = UPSs.findRequiredServiceInfoByName(bootstrap, "web3j");
        }
    }

    @Override
    protected Web3j createOnce() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Both timeouts come from props() and are read as seconds.
        builder.connectTimeout(props().TCP_CONNECTION_TIMEOUT.get(), TimeUnit.SECONDS);
        builder.readTimeout(props().TCP_SOCKET_TIMEOUT.get(), TimeUnit.SECONDS);

        // Only in dev mode with an https scheme, compared case-insensitively, does it replace
        // OkHttp's default TLS setup with an SSL factory built for the service host.
        if (bootstrap.isDevMode() && "https".equalsIgnoreCase(serviceInfo.getScheme())) {
            SSL ssl = new SSL();
            ssl.addUntrustedCertificates(HostAndPort.fromHost(serviceInfo.getHost()));
            Map.Entry<SSLSocketFactory, X509TrustManager> entry = ssl.buildSSLFactory();
            builder.sslSocketFactory(entry.getKey(), entry.getValue());
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(logger::debug);
        // BODY level sends headers and bodies of each request and response to logger.debug.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(logging);

        OkHttpClient okhttp = builder.build();
        String uri = serviceInfo.getUri();
        // The false argument leaves raw responses off.
        HttpService httpService = new HttpService(uri, okhttp, false);
        return Web3j.build(httpService);
    }
    @Override
    protected void destroyOnce(Web3j web3j) throws Exception {
        // Shutting down the Web3j instance releases its HTTP service.
        web3j.shutdown();
    }
}
