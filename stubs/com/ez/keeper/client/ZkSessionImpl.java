/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import java.util.concurrent.Future;

import org.apache.curator.framework.CuratorFramework;

public class ZkSessionImpl implements ZkSession {

    private final CuratorFramework client;

    ZkSessionImpl(CuratorFramework client) {
        this.client = client;
    }

    public CuratorFramework getClient() {
        return client;
    }

    @Override
    public Future<ZkResult> executeAsync(ZkRequest request, ZkEventListenerAdapter listener) throws Exception {
        return request.execute(client, listener);
    }
}
