/*
 * Keeps one shared set of default connection settings, seeded once by a static block when the
 * class loads: the environment id key, a lock-acquire wait of 60000 and session entity mapping
 * switched on. getInstance returns that same mutable object on every call, and the connection
 * factory layers it beneath the user's configuration, so user values win.
 */
package com.ez.ezsource.connection.zkbridge;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * Default configuration for connection/factory.
 */
public class ProjectConnectionConfiguration {
    // @formatter:off
    public static final String COPYRIGHT =
          "\n\nLicensed Materials - Property of Contoso\n" +
          "5737-B16\n" +
          "\ufffd\ufffd Copyright Contoso 2003, 2016.\n" +
          "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
          "restricted by GSA ADP Schedule Contract with Contoso.\n\n";
    // @formatter:on
    /**
     * Mandatory.
     */
    public static final String ENVIRONMENT_ID = "environmentId";
    /**
     * Timeout amount for lock acquiring
     */
    public static final String LOCK_ACQUIRE_WAIT = "lockAcquireWait";
    public static final int LOCK_ACQUIRE_WAIT_DEFAULT_VALUE = 60000;

    public static final String ENABLE_SESSION_ENTITY_MAPPING = "enableZkSessionMapping";
    public static final boolean ENABLE_SESSION_ENTITY_MAPPING_DEFAULT_VALUE = true;

    public static final String SESSION_INFO = "sessionInfo";

    /**
     * Static and package-visible, so a change made to it is seen by every factory constructed
     * afterwards.
     */
    static final BaseConfiguration CONFIG = new BaseConfiguration();

    static {
        CONFIG.addProperty(ENVIRONMENT_ID, null);
        CONFIG.addProperty(LOCK_ACQUIRE_WAIT, LOCK_ACQUIRE_WAIT_DEFAULT_VALUE);
        CONFIG.addProperty(ENABLE_SESSION_ENTITY_MAPPING, ENABLE_SESSION_ENTITY_MAPPING_DEFAULT_VALUE);
    }

    public static Configuration getInstance() {
        return CONFIG;
    }
}
