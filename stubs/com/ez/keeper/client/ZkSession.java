/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import java.util.concurrent.Future;

public interface ZkSession {

    /** Runs the request; the listener hears of its outcome and of what it watches. */
    Future<ZkResult> executeAsync(ZkRequest request, ZkEventListenerAdapter listener) throws Exception;
}
