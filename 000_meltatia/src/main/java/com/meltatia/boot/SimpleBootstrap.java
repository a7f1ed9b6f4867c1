/*
 * Collects properties, service infos, Guice plugins and Spring bootstrap initializers through
 * chained add calls. Then run starts them in a fixed order: it hands itself to each part that is
 * BootstrapAware, builds the injector from the plugins, and starts Spring with the initializers
 * and three named singletons. The context that run returns is kept so that shutdown can close it
 * before destroying the plugins.
 */
package com.meltatia.boot;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.di.PreDestroyable;
import com.meltatia.ups.PlainServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.BootstrapRegistryInitializer;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts an application: the Guice injector of its plugins, then the Spring application of its
 * sources, whose context holds the properties ("props"), this bootstrap ("bootstrap") and the
 * injector ("injector").
 */
public class SimpleBootstrap implements Bootstrap {
    private final ApplicationProperties props;
    private final Class<?>[] sources;
    /**
     * Kept in add order, so with two infos of the same name, the first-match lookup in UPSs finds
     * the earlier one.
     */
    private final List<PlainServiceInfo> serviceInfos = new ArrayList<>();
    private final List<BootstrapPlugin> plugins = new ArrayList<>();
    private final List<BootstrapRegistryInitializer> initializers = new ArrayList<>();
    private ConfigurableApplicationContext context;

    public SimpleBootstrap(ApplicationProperties props, Class<?>... sources) {
        this.props = props;
        this.sources = sources;
    }

    public SimpleBootstrap addServiceInfo(PlainServiceInfo serviceInfo) {
        serviceInfos.add(serviceInfo);
        return this;
    }

    public SimpleBootstrap addPlugin(BootstrapPlugin plugin) {
        plugins.add(plugin);
        return this;
    }

    public SimpleBootstrap addInitializer(BootstrapRegistryInitializer initializer) {
        initializers.add(initializer);
        return this;
    }

    @Override
    public ApplicationProperties props() {
        return props;
    }

    @Override
    public boolean isDevMode() {
        return props.APP_DEV_MODE.get();
    }

    @Override
    public List<PlainServiceInfo> serviceInfos() {
        return Collections.unmodifiableList(serviceInfos);
    }

    public ConfigurableApplicationContext run() throws Exception {
        // Initializers get the bootstrap too. Every part gets it before the injector exists,
        // because module configure methods and eager singletons read props through it while
        // createInjector runs.
        List<Object> parts = new ArrayList<>(plugins);
        parts.addAll(initializers);
        for (Object part : parts) {
            if (part instanceof BootstrapAware) {
                ((BootstrapAware) part).setBootstrap(this);
            }
        }
        // Eager singletons are built here, so a plugin that fails to create its object makes run
        // fail before Spring starts.
        Injector injector = Guice.createInjector(plugins);

        SpringApplication application = new SpringApplication(sources);
        initializers.forEach(application::addBootstrapRegistryInitializer);
        // Runs before the context refreshes, so beans of the sources can take props, the bootstrap
        // or the injector by name or by type.
        application.addInitializers(applicationContext -> {
            ConfigurableListableBeanFactory beanFactory = applicationContext.getBeanFactory();
            beanFactory.registerSingleton("props", props);
            beanFactory.registerSingleton("bootstrap", this);
            beanFactory.registerSingleton("injector", injector);
        });
        // If run throws, context keeps its earlier value, null on a first run, and shutdown skips
        // closing it.
        context = application.run();
        return context;
    }

    /**
     * closes the context, then calls {@link PreDestroyable#preDestroy()} on each plugin that is one
     */
    public void shutdown() throws Exception {
        if (context != null) {
            context.close();
        }
        for (BootstrapPlugin plugin : plugins) {
            if (plugin instanceof PreDestroyable) {
                ((PreDestroyable) plugin).preDestroy();
            }
        }
    }
}
