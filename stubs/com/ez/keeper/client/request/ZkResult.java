/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client.request;

public class ZkResult {

    private final String data;

    public ZkResult(String data) {
        this.data = data;
    }

    /** The node's data; null when the node is absent. */
    public String getData() {
        return data;
    }
}
