/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkResult;

public class ZkRequestEvent {

    private final ZkResult result;
    private final Exception error;

    public ZkRequestEvent(ZkResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public ZkResult getResult() {
        return result;
    }
}
