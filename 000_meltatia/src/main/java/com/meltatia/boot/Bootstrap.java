package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.PlainServiceInfo;

import java.util.List;

/**
 * What every plugin is handed before it is started: the properties and the service infos.
 */
public interface Bootstrap {

    ApplicationProperties props();

    boolean isDevMode();

    /**
     * user provided services, looked up by name through {@link com.meltatia.ups.UPSs}
     */
    List<PlainServiceInfo> serviceInfos();
}
