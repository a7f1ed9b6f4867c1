/*
 * Starts one SimpleBootstrap in dev mode with the Influx plugin, both Web3j plugins and the
 * JGroups initializer. It then writes and reads an Influx point, runs the Web3j health check, and
 * prints the credentials' address and the channel's view.
 */
package com.meltatia.example;

import com.google.inject.Injector;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.healthchecks.Web3jHealthCheck;
import com.meltatia.plugins.InfluxPlugin;
import com.meltatia.plugins.JGroupsBootstrapInitializer;
import com.meltatia.plugins.Web3jCredentialsBootstrapPlugin;
import com.meltatia.plugins.Web3jPlugin;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;

import org.influxdb.InfluxDB;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.jgroups.JChannel;
import org.springframework.context.ConfigurableApplicationContext;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;

/**
 * Starts the framework with every part, in dev mode, and prints what each part gave. The
 * arguments are the services as name=uri: influx, web3j and, optionally, web3j-credentials.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SimpleBootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(ApplicationConfig.mock().factory()), Example.class)
                .addPlugin(new InfluxPlugin())
                .addPlugin(new Web3jPlugin())
                .addPlugin(new Web3jCredentialsBootstrapPlugin())
                .addInitializer(new JGroupsBootstrapInitializer());
        for (String arg : args) {
            String[] nameAndUri = arg.split("=", 2);
            bootstrap.addServiceInfo(new PlainServiceInfo(nameAndUri[0], nameAndUri[1]));
        }
        // Arguments are read before run because the Influx plugin looks up its service during run.
        ConfigurableApplicationContext context = bootstrap.run();
        try {
            Injector injector = context.getBean(Injector.class);

            InfluxDB influx = injector.getInstance(InfluxDB.class);
            // The database is named by the path of the influx service's URI.
            String db = UPSs.findRequiredServiceInfoByName(bootstrap, "influx").getPath();
            influx.createDatabase(db);
            influx.write(Point.measurement("example").addField("value", System.currentTimeMillis()).build());
            // LAST returns the newest value of the field, here the point just written.
            System.out.println("influx: " + influx.query(new Query("SELECT LAST(value) FROM example", db))
                    .getResults().get(0).getSeries().get(0).getValues());

            System.out.println("web3j: " + new Web3jHealthCheck(injector.getInstance(Web3j.class)).execute());
            System.out.println("credentials: " + injector.getInstance(Credentials.class).getAddress());

            // The channel is a Spring bean, not a Guice binding, so it comes from the context.
            JChannel channel = context.getBean(JChannel.class);
            System.out.println("jgroups: cluster " + channel.getClusterName() + ", view " + channel.getView());
        } finally {
            // Runs even when a step fails, closing the context and the plugins' clients.
            bootstrap.shutdown();
        }
    }
}
