/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client.lock;

import com.ez.keeper.client.ZkSessionImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.json.Json;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;

/**
 * A read / write lock at a ZooKeeper path (Curator's InterProcessReadWriteLock), its lock nodes holding the owner and
 * the info. Acquired and released by one thread; each acquire is undone by one release.
 */
public class ReadWriteLock {

    private final InterProcessReadWriteLock lock;
    private final String path;
    private final Deque<LockState> held = new ArrayDeque<>();

    public ReadWriteLock(ZkSessionImpl session, UUID owner, String path, Map<String, String> info) {
        byte[] data = Json.createObjectBuilder().add("owner", owner.toString())
                .add("info", Json.createObjectBuilder(Map.<String, Object>copyOf(info))).build().toString()
                .getBytes(StandardCharsets.UTF_8);
        this.lock = new InterProcessReadWriteLock(session.getClient(), path, data);
        this.path = path;
    }

    private InterProcessMutex mutex(LockState state) {
        return state == LockState.Write ? lock.writeLock() : lock.readLock();
    }

    /** Waits at most ms to acquire the lock in the state (Read or Write); false when it wasn't granted in time. */
    public synchronized boolean acquire(LockState state, long ms) {
        if (state == LockState.None) {
            throw new IllegalArgumentException("state");
        }
        try {
            if (!mutex(state).acquire(ms, TimeUnit.MILLISECONDS)) {
                return false;
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Can't acquire lock " + path, ex);
        }
        held.push(state);
        return true;
    }

    /** Releases the last acquire; answers the state still held. */
    public synchronized LockState release() {
        if (held.isEmpty()) {
            throw new IllegalStateException("Lock not held: " + path);
        }
        try {
            mutex(held.peek()).release();
        } catch (Exception ex) {
            throw new IllegalStateException("Can't release lock " + path, ex);
        }
        held.pop();
        return getState();
    }

    public synchronized LockState getState() {
        return held.contains(LockState.Write) ? LockState.Write : held.isEmpty() ? LockState.None : LockState.Read;
    }
}
