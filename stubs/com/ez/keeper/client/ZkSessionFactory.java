/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZkSessionFactory {

    private static final int CONNECT_TIMEOUT_SECONDS = 30;

    private final String connectString;

    /** A factory of sessions on the ZooKeeper ensemble of the connect string (host:port[,host:port...]). */
    public ZkSessionFactory(String connectString) {
        this.connectString = connectString;
    }

    /** A new session, connected. */
    public ZkSession getSession() {
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
        client.start();
        boolean connected = false;
        try {
            connected = client.blockUntilConnected(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (!connected) {
            client.close();
            throw new IllegalStateException("Can't connect to ZooKeeper at " + connectString);
        }
        return new ZkSessionImpl(client);
    }

    /** Closes the session: its ephemeral nodes go with it. */
    public void release(ZkSession session) {
        ((ZkSessionImpl) session).getClient().close();
    }
}
