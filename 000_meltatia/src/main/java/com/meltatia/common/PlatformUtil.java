package com.meltatia.common;

import java.net.URL;
import java.util.Optional;

public final class PlatformUtil {

    private PlatformUtil() {}

    /**
     * a resource of the class path, by its name
     */
    public static Optional<URL> getResource(String name) {
        return Optional.ofNullable(PlatformUtil.class.getClassLoader().getResource(name));
    }
}
