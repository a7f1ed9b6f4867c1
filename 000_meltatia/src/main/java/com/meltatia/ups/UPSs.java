/*
 * Static lookups of a Bootstrap's service infos by exact, case-sensitive id.
 */
package com.meltatia.ups;

import com.meltatia.boot.Bootstrap;

import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Looks up the user provided services of a {@link Bootstrap} by name.
 */
public final class UPSs {

    private UPSs() {}

    public static Optional<PlainServiceInfo> findServiceInfoByName(Bootstrap bootstrap, String name) {
        // Returns the first match in add order.
        return bootstrap.serviceInfos().stream().filter(info -> name.equals(info.getId())).findFirst();
    }

    public static PlainServiceInfo findRequiredServiceInfoByName(Bootstrap bootstrap, String name) {
        // The message quotes the name, e.g. "no service info named 'influx'", which callers can
        // match on.
        return findServiceInfoByName(bootstrap, name)
                .orElseThrow(() -> new NoSuchElementException(String.format("no service info named '%s'", name)));
    }
}
