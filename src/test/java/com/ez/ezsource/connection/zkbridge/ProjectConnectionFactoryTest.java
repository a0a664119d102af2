/*
 * Checks the factory's lifecycle and the configuration it requires. initialize may run only once
 * and uninitialize closes the factory. In these tests, initialize succeeds only with licensing
 * disabled. The constructor fails when a required property is missing or not a UUID.
 */
package com.ez.ezsource.connection.zkbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.keeper.client.ZkSessionFactory;

import java.util.UUID;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProjectConnectionFactoryTest {

    TestEnv env;

    @BeforeEach
    void start() throws Exception {
        env = new TestEnv();
    }

    @AfterEach
    void stop() throws Exception {
        env.close();
    }

    @Test
    void startsWithLicensingDisabledAndStops() {
        // environmentId is set here as a UUID object, where TestEnv stores a string; the factory
        // accepts both forms.
        env.conf.setProperty("environmentId", TestEnv.ENVIRONMENT);
        ProjectConnectionFactory f = env.factory();
        f.initialize();
        assertFalse(f.isClosed());
        assertThrows(IllegalStateException.class, f::initialize);
        f.uninitialize();
        assertTrue(f.isClosed());
    }

    @Test
    void refusesToStartWithLicensingOn() {
        // Without disableLicensing, initialize fails on the fingerprint and leaves the factory
        // neither started nor closed: getCurrent is refused and isClosed stays false.
        env.conf.clearProperty("disableLicensing");
        ProjectConnectionFactory f = env.factory();
        RuntimeException ex = assertThrows(RuntimeException.class, f::initialize);
        assertEquals("Can't get fingerprint.", ex.getMessage());
        assertThrows(IllegalStateException.class, f::getCurrent);
        assertFalse(f.isClosed());
    }

    @Test
    void refusesAnIncompleteConfiguration() {
        ZkSessionFactory zk = new ZkSessionFactory(env.zk.getConnectString());
        String[][] cases = { { "environmentId", "Configuration not set: environmentId" },
                { "instanceSid", "Configuration property missing: instanceSid" },
                { "applicationId", "Configuration property missing: applicationId" } };
        for (String[] c : cases) {
            // Each case works on a clone, so clearing one property leaves the others in place and
            // leaves env.conf unchanged.
            BaseConfiguration conf = (BaseConfiguration) env.conf.clone();
            conf.clearProperty(c[0]);
            RuntimeException ex = assertThrows(RuntimeException.class, () -> new ProjectConnectionFactory(zk, conf));
            assertEquals(c[1], ex.getMessage());
        }
        BaseConfiguration conf = (BaseConfiguration) env.conf.clone();
        // A string that is not a UUID is refused with IllegalArgumentException, while UUID objects
        // for environmentId and instanceSid are accepted.
        conf.setProperty("environmentId", "not-a-uuid");
        assertThrows(IllegalArgumentException.class, () -> new ProjectConnectionFactory(zk, conf));
        conf.setProperty("environmentId", UUID.randomUUID());
        conf.setProperty("instanceSid", UUID.randomUUID());
        new ProjectConnectionFactory(zk, conf);
    }
}
