/*
 * Subclasses give the type to bind and implement createOnce and destroyOnce; get and preDestroy
 * share the instance field under this object's lock.
 */
package com.meltatia.di;

import com.meltatia.boot.BootstrapPlugin;
import com.meltatia.cfg.ApplicationProperties;

import javax.inject.Provider;

/**
 * Binds T eagerly to the one instance that {@link #createOnce()} builds when the injector is
 * created, and hands it to {@link #destroyOnce(Object)} on shutdown.
 */
public abstract class AbstractBootstrapPlugin<T> extends AbstractBootstrapAwareModule
        implements BootstrapPlugin, Provider<T>, PreDestroyable {
    private final Class<T> type;
    private T instance;

    protected AbstractBootstrapPlugin(Class<T> type) {
        this.type = type;
    }

    protected ApplicationProperties props() {
        // Needs setBootstrap to have run first; before that, bootstrap is null and this throws
        // NullPointerException.
        return bootstrap.props();
    }

    protected abstract T createOnce() throws Exception;

    protected abstract void destroyOnce(T instance) throws Exception;

    @Override
    public synchronized T get() {
        if (instance == null) {
            try {
                instance = createOnce();
            } catch (RuntimeException err) {
                throw err;
            } catch (Exception err) {
                throw new RuntimeException("failed to create " + type.getName(), err);
            }
        }
        return instance;
    }

    @Override
    public synchronized void preDestroy() throws Exception {
        if (instance != null) {
            T created = instance;
            // Clearing the field first makes a repeated preDestroy a no-op; a get after it would
            // create a new instance.
            instance = null;
            destroyOnce(created);
        }
    }

    @Override
    protected void configure() {
        bind(type).toProvider(this).asEagerSingleton();
    }
}
