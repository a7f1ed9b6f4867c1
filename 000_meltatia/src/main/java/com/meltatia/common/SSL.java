/*
 * Connects to each registered server, records the certificate chain it presents, and builds a TLS
 * socket factory whose trust store holds just those certificates. buildSSLFactory does this
 * network work on each call and returns the factory with its trust manager, so callers that need
 * both get a matching pair.
 */
package com.meltatia.common;

import com.google.common.net.HostAndPort;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an SSL socket factory that trusts the certificates the given servers present, such as
 * self-signed ones in development.
 */
public class SSL {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final List<HostAndPort> servers = new ArrayList<>();

    public void addUntrustedCertificates(HostAndPort... servers) {
        this.servers.addAll(Arrays.asList(servers));
    }

    /**
     * fetches each server's own certificate chain (port 443 when none is given) and trusts it
     */
    public Map.Entry<SSLSocketFactory, X509TrustManager> buildSSLFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // A key store must be loaded before entries can be set; loading from null leaves it
            // empty.
            trusted.load(null, null);
            for (HostAndPort server : servers) {
                X509Certificate[] chain = fetchCertificates(server.getHost(), server.getPortOrDefault(443));
                for (int i = 0; i < chain.length; i++) {
                    logger.info("trusting '{}' of {}", chain[i].getSubjectX500Principal(), server);
                    // Each alias is the server plus the chain index, e.g. host:8443#0 for the leaf
                    // and host:8443#1 for its issuer, so the entries of different servers stay
                    // apart.
                    trusted.setCertificateEntry(server + "#" + i, chain[i]);
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialised with this store alone, the trust manager accepts only the recorded
            // certificates, not the JDK's default authorities.
            factory.init(trusted);
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { trustManager }, null);
            return new AbstractMap.SimpleImmutableEntry<>(context.getSocketFactory(), trustManager);
        } catch (Exception err) {
            // A failure while connecting, handshaking or building the store surfaces as one
            // unchecked exception that names every server.
            throw new IllegalStateException("unable to trust the certificates of " + servers, err);
        }
    }

    private static X509Certificate[] fetchCertificates(String host, int port) throws Exception {
        // The one-slot array lets the anonymous trust manager pass the chain back, because it can
        // capture only effectively final locals.
        X509Certificate[][] chain = new X509Certificate[1][];
        // accepts any chain, only to record it
        X509TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                chain[0] = certs;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { recorder }, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            // The handshake calls checkServerTrusted, which fills chain[0]; the socket is then
            // closed, since only the chain is needed.
            socket.startHandshake();
        }
        return chain[0];
    }
}
