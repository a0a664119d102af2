/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client;

/** Hears of a request's outcome and of the node it watches; does nothing until overridden. */
public class ZkEventListenerAdapter {

    public void notifyNodeDeleted(ZkNodeEvent e) {
    }

    public void notifyNodeStatAvailable(ZkNodeEvent e) {
    }

    public void notifyRequestFinished(ZkRequestEvent e) {
    }
}
