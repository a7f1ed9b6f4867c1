/*
 * Supplies web3j Credentials to a Guice injector by decrypting a JSON wallet file. setBootstrap
 * stores the bootstrap and, unless the constructor gave service info, looks up a service named
 * "web3j-credentials". get() then lazily reads the wallet from that service's path, using the
 * password in the URI authority. In dev mode with nothing loaded yet, it falls back to a bundled
 * wallet resource and the default password. configure binds Credentials to this provider as an
 * eager singleton, so setBootstrap must run before the injector is built.
 */
package com.meltatia.plugins;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Binder;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.boot.BootstrapPlugin;
import com.meltatia.common.PlatformUtil;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Wallet;
import org.web3j.crypto.WalletFile;

public class Web3jCredentialsBootstrapPlugin implements BootstrapPlugin, Provider<Credentials>, BootstrapAware {
    public static final String DEFAULT_WALLET_FILE = "wallet.json";
    public static final String DEFAULT_WALLET_CREDENTIALS = "changeit";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private PlainServiceInfo serviceInfo;
    private Bootstrap bootstrap;
    private Credentials credentials;

    public Web3jCredentialsBootstrapPlugin() {}

    public Web3jCredentialsBootstrapPlugin(PlainServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
        // Constructor-supplied info wins, and the lookup runs only when none was given. If no
        // service is found, serviceInfo stays null and get() can only use the dev-mode fallback.
        if (serviceInfo == null) {
            Optional<PlainServiceInfo> opt = UPSs.findServiceInfoByName(bootstrap, "web3j-credentials");
            if (opt.isPresent())
                serviceInfo = opt.get();
        }
    }

    @Override
    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    @Override
    public Credentials get() {
        // The first successful call caches the result, so later calls return the same Credentials
        // without reading the file again.
        if (credentials == null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                if (serviceInfo != null) {
                    URI uri = new URI(serviceInfo.getUri());
                    String authority = uri.getAuthority();
                    // The service path is made absolute, e.g. path "keys/w.json" becomes the file
                    // "/keys/w.json".
                    File walletFile = new File('/' + serviceInfo.getPath());

                    logger.info("loading wallet file from '{}' ...", walletFile.toURI().toURL());
                    // the wallet password is taken from the uri authority (username:password)
                    String password = DEFAULT_WALLET_CREDENTIALS;
                    if (StringUtils.isNotEmpty(authority)) {
                        // Given authority "user:secret", the username "user" is only traced and
                        // "secret" decrypts the wallet. An authority without ':' leaves split[1]
                        // out of bounds, and that runtime exception propagates unchanged.
                        String[] split = StringUtils.split(authority, ':');
                        String username = split[0];
                        password = split[1];
                        logger.trace("ignoring username = '{}'", username);
                    }

                    WalletFile wf = mapper.readValue(Files.readAllBytes(walletFile.toPath()), WalletFile.class);
                    logger.debug("decrypting wallet file '{}' ...", wf);
                    credentials = Credentials.create(Wallet.decrypt(password, wf));
                }

                // Runs only in dev mode and only when the service wallet did not already produce
                // credentials.
                if (bootstrap.isDevMode() && credentials == null) {
                    Optional<URL> opt = PlatformUtil.getResource(DEFAULT_WALLET_FILE);
                    if (!opt.isPresent())
                        throw new NoSuchElementException(String.format("unable to load default '%s' file", DEFAULT_WALLET_FILE));
                    try (InputStream io = opt.get().openStream()) {
                        WalletFile wf = mapper.readValue(io, WalletFile.class);
                        credentials = Credentials.create(Wallet.decrypt(DEFAULT_WALLET_CREDENTIALS, wf));
                    }
                }

                // Logs the address in its mixed-case checksum form.
                String checksumAddress = Keys.toChecksumAddress(credentials.getAddress());
                logger.info("loaded web3j credentials for address='{}' ...", checksumAddress);
            }
            catch (RuntimeException err) {
                // Runtime exceptions pass through unchanged, while checked ones such as URI, I/O
                // or decryption failures are wrapped below.
                throw err;
            }
            catch (Exception err) {
                throw new RuntimeException("failed to configure plugin", err);
            }
        }
        return credentials;
    }

    @Override
    public void configure(Binder binder) {
        // As an eager singleton, get() runs while the injector is created, so wallet errors
        // surface at startup.
        binder.bind(Credentials.class).toProvider(this).asEagerSingleton();
    }
}
