package com.meltatia.cfg;

import com.netflix.archaius.api.Property;
import com.netflix.archaius.api.PropertyFactory;

/**
 * The properties that the framework and its plugins read.
 */
public class ApplicationProperties {
    public static final String APP_DEV_MODE_KEY = "app.dev.mode";

    public final Property<Boolean> APP_DEV_MODE;
    /** seconds */
    public final Property<Integer> TCP_CONNECTION_TIMEOUT;
    /** seconds */
    public final Property<Integer> TCP_SOCKET_TIMEOUT;
    /** the cluster name of the application's instances */
    public final Property<String> CLOUD_APP_SPACE_NAME;
    /** comma separated DNS names whose A records are the JGroups members */
    public final Property<String> JGROUPS_DNS_QUERY;
    /** host[:port] of the DNS server to ask, empty for the system's */
    public final Property<String> JGROUPS_DNS_ADDRESS;

    public ApplicationProperties(PropertyFactory factory) {
        APP_DEV_MODE = factory.get(APP_DEV_MODE_KEY, Boolean.class).orElse(false);
        TCP_CONNECTION_TIMEOUT = factory.get("tcp.connection.timeout", Integer.class).orElse(10);
        TCP_SOCKET_TIMEOUT = factory.get("tcp.socket.timeout", Integer.class).orElse(30);
        CLOUD_APP_SPACE_NAME = factory.get("cloud.app.space.name", String.class).orElse("local");
        JGROUPS_DNS_QUERY = factory.get("jgroups.dns.query", String.class);
        JGROUPS_DNS_ADDRESS = factory.get("jgroups.dns.address", String.class).orElse("");
    }
}
