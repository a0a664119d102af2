/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventListenerAdapter;
import com.ez.keeper.client.ZkNodeEvent;
import com.ez.keeper.client.ZkRequestEvent;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * Checks a node and watches it until the answered Future is cancelled: notifyRequestFinished with the node's data
 * (null when absent), then notifyNodeDeleted on its deletion and notifyNodeStatAvailable on its other changes.
 */
public class ZkNodeExistsRequest implements ZkRequest {

    private final String path;

    public ZkNodeExistsRequest(String path) {
        this.path = path;
    }

    @Override
    public Future<ZkResult> execute(CuratorFramework client, ZkEventListenerAdapter listener) throws Exception {
        // completes only by cancel(), which ends the watch
        CompletableFuture<ZkResult> watching = new CompletableFuture<>();
        CuratorWatcher watcher = new CuratorWatcher() {
            @Override
            public void process(WatchedEvent event) throws Exception {
                if (watching.isCancelled() || event.getType() == Watcher.Event.EventType.None) {
                    return;
                }
                String data = read(client, this);
                if (event.getType() == Watcher.Event.EventType.NodeDeleted) {
                    listener.notifyNodeDeleted(new ZkNodeEvent(null));
                } else {
                    listener.notifyNodeStatAvailable(new ZkNodeEvent(data));
                }
            }
        };
        listener.notifyRequestFinished(new ZkRequestEvent(new ZkResult(read(client, watcher)), null));
        return watching;
    }

    /** The node's data (null when absent), watching it again. */
    private String read(CuratorFramework client, CuratorWatcher watcher) throws Exception {
        if (client.checkExists().usingWatcher(watcher).forPath(path) == null) {
            return null;
        }
        try {
            return new String(client.getData().forPath(path), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException ex) {
            return null;
        }
    }
}
