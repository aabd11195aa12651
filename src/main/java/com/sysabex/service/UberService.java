/*
 * Holds one process-wide ISysabexService in a static field, written by set and read by instance,
 * which returns null until set has been called.
 */
package com.sysabex.service;

/**
 * Util class that contains instance of {@link ISysabexService}.
 */
final public class UberService {

    /**
     * Each set replaces the earlier value, and set(null) clears it.
     */
    private static ISysabexService sService;

    /**
     * Sets a service instance that is associated with current process.
     *
     * @param service {@link ISysabexService} that manages SysaBex Android Library.
     */
    public static void set(ISysabexService service) {
        sService = service;
    }

    /**
     * Returns a service instance that is associated with current process.
     *
     * @return {@link ISysabexService} that manages SysaBex Android Library
     * or <code>null</code> if no service exists.
     */
    public static ISysabexService instance() {
        return sService;
    }

}
