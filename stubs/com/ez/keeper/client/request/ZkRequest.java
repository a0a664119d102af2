/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventListenerAdapter;

import java.util.concurrent.Future;

import org.apache.curator.framework.CuratorFramework;

public interface ZkRequest {

    Future<ZkResult> execute(CuratorFramework client, ZkEventListenerAdapter listener) throws Exception;
}
