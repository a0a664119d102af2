/*
 * Watches, through a separate Curator client on the same ZooKeeper, the nodes the factory writes.
 * One is the session node, with its JSON description, which is rewritten while the factory runs
 * and removed after it stops. The others are the project lock nodes, through which two connections
 * on two threads share or exclude each other. stat() wraps checkExists, which returns null for an
 * absent node, so await can poll for a node to appear or to vanish.
 */
package com.ez.ezsource.connection.zkbridge;

import static com.ez.ezsource.connection.zkbridge.TestEnv.await;
import static com.ez.ezsource.connection.zkbridge.TestEnv.on;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.EZSourceConnectionException;
import com.ez.ezsource.connection.LockType;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ZooKeeperJobsTest {

    TestEnv env;
    CuratorFramework zk;

    @BeforeEach
    void start() throws Exception {
        env = new TestEnv();
        // RetryOneTime retries a failed operation once, after 100 ms.
        zk = CuratorFrameworkFactory.newClient(env.zk.getConnectString(), new RetryOneTime(100));
        zk.start();
    }

    @AfterEach
    void stop() throws Exception {
        zk.close();
        env.close();
    }

    Stat stat(String path) {
        try {
            return zk.checkExists().forPath(path);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void sessionNodeIsMappedAndRecreated() throws Exception {
        // The session node's name carries the session id from the configured SessionInfo.
        String node = "/ez/ad/session/session-" + env.session.getSessionId();
        ProjectConnectionFactory f = env.factory();
        f.initialize();
        await(() -> stat(node) != null);
        // A non-zero ephemeral owner means the node is ephemeral, tied to the factory's ZooKeeper
        // session.
        assertNotEquals(0, stat(node).getEphemeralOwner());
        JsonObject json = Json.createReader(new StringReader(new String(zk.getData().forPath(node), StandardCharsets.UTF_8))).readObject();
        assertEquals("1.0", json.getString("formatVersion"));
        assertEquals(env.session.getSessionId().toString(), json.getString("sessionId"));
        assertEquals(7, json.getJsonObject("application").getInt("id"));
        assertEquals("tests", json.getJsonObject("application").getString("name"));
        JsonObject created = json.getJsonObject("created");
        // Only the shapes of the date and time are checked (two, two and four digits; then three
        // pairs of digits), since the values change with each run.
        assertTrue(created.getString("date").matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(created.getString("time").matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("tester", created.getJsonObject("user").getString("name"));
        assertEquals("EZ", created.getJsonObject("user").getString("domain"));
        assertEquals("localhost", created.getString("host"));
        // The configured environment is the first entry of ext.environments.
        assertEquals(TestEnv.ENVIRONMENT.toString(), json.getJsonObject("ext").getJsonArray("environments").getString(0));

        // Deleting the node from outside makes the factory write it again; after uninitialize it
        // is removed and not written back.
        zk.delete().forPath(node);
        await(() -> stat(node) != null);

        f.uninitialize();
        await(() -> stat(node) == null);
    }

    @Test
    void projectLocksAreSharedOrExclusive() throws Exception {
        // lockAcquireWait is the wait an acquireProjectLock without a timeout uses; at 300, the
        // untimed attempt below gives up while a holds the lock.
        env.conf.setProperty("lockAcquireWait", 300);
        ProjectConnectionFactory f = env.factory();
        f.initialize();
        ExecutorService a = Executors.newSingleThreadExecutor();
        ExecutorService b = Executors.newSingleThreadExecutor();
        // getCurrent gives each thread a separate connection, so every call on ca runs on thread a
        // and every call on cb on thread b.
        EZSourceConnection ca = on(a, f::getCurrent);
        EZSourceConnection cb = on(b, f::getCurrent);
        on(a, () -> { ca.openProject("PAYROLL"); return null; });
        on(b, () -> { cb.openProject("PAYROLL"); return null; });
        // The lock path joins the environment id and the project id; while the exclusive lock is
        // held, the path has a child node.
        String lockPath = "/ez/ad/environment/environment-" + TestEnv.ENVIRONMENT + "/synchro/slock/project-" + TestEnv.PAYROLL;

        assertTrue(on(a, () -> ca.acquireProjectLock(LockType.Exclusive, 1000)));
        assertEquals(LockType.Exclusive, on(a, ca::getProjectLockType));
        assertFalse(zk.getChildren().forPath(lockPath).isEmpty());
        // Against a's exclusive lock, both a shared and an exclusive request from b fail once
        // their wait runs out, leaving b with no lock.
        assertFalse(on(b, () -> cb.acquireProjectLock(LockType.Shared, 300)));
        assertFalse(on(b, () -> cb.acquireProjectLock(LockType.Exclusive)), "lockAcquireWait runs out");
        assertEquals(LockType.None, on(b, cb::getProjectLockType));
        assertTrue(on(a, ca::releaseProjectLock));
        assertEquals(LockType.None, on(a, ca::getProjectLockType));

        // Shared locks coexist: b and then a both hold one, while an exclusive request from a must
        // wait on b's shared lock.
        assertTrue(on(b, () -> cb.acquireProjectLock(LockType.Shared, 1000)));
        assertTrue(on(a, () -> ca.acquireProjectLock(LockType.Shared)));
        assertEquals(LockType.Shared, on(b, cb::getProjectLockType));
        assertFalse(on(a, () -> ca.acquireProjectLock(LockType.Exclusive, 300)), "a shared lock of the other holds it off");
        assertTrue(on(b, cb::releaseProjectLock));
        assertTrue(on(a, ca::releaseProjectLock));

        // LockType.None cannot be acquired; the connection reports this as an
        // EZSourceConnectionException wrapping an IllegalArgumentException.
        EZSourceConnectionException ex = assertThrows(EZSourceConnectionException.class, () -> on(a, () -> ca.acquireProjectLock(LockType.None)));
        assertInstanceOf(IllegalArgumentException.class, ex.getCause());
        // Each connection is released on its own thread before the factory is stopped.
        on(a, () -> { f.release(ca); return null; });
        on(b, () -> { f.release(cb); return null; });
        f.uninitialize();
        a.shutdown();
        b.shutdown();
    }
}
