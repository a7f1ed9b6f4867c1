package com.meltatia.di;

/**
 * Called by {@link com.meltatia.boot.SimpleBootstrap#shutdown()} on each plugin that implements it.
 */
public interface PreDestroyable {

    void preDestroy() throws Exception;
}
