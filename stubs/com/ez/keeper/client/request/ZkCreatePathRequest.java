/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventListenerAdapter;
import com.ez.keeper.client.ZkRequestEvent;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/** Creates a node with its data, and any missing parents. */
public class ZkCreatePathRequest implements ZkRequest {

    private final String path;
    private final String data;
    private final boolean ephemeral;
    private final boolean sequential;

    public ZkCreatePathRequest(String path, String data, boolean ephemeral, boolean sequential) {
        this.path = path;
        this.data = data;
        this.ephemeral = ephemeral;
        this.sequential = sequential;
    }

    @Override
    public Future<ZkResult> execute(CuratorFramework client, ZkEventListenerAdapter listener) throws Exception {
        CreateMode mode = ephemeral ? (sequential ? CreateMode.EPHEMERAL_SEQUENTIAL : CreateMode.EPHEMERAL)
                : (sequential ? CreateMode.PERSISTENT_SEQUENTIAL : CreateMode.PERSISTENT);
        CompletableFuture<ZkResult> done = new CompletableFuture<>();
        client.create().creatingParentsIfNeeded().withMode(mode).inBackground((c, event) -> {
            KeeperException.Code code = KeeperException.Code.get(event.getResultCode());
            ZkRequestEvent e = new ZkRequestEvent(new ZkResult(data),
                    code == KeeperException.Code.OK ? null : KeeperException.create(code, path));
            done.complete(e.getResult());
            listener.notifyRequestFinished(e);
        }).forPath(path, data.getBytes(StandardCharsets.UTF_8));
        return done;
    }
}
