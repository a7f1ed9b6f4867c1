package com.meltatia.influxdb;

import org.influxdb.InfluxDB;

/**
 * Hook for extra setup of an InfluxDB right after it is created.
 */
public interface InfluxDBConfigurer {

    /**
     * called when {@link InfluxDB} is created. good place to set additional parameters
     */
    void configureInfluxDB(InfluxDB influx) throws Exception;
}
