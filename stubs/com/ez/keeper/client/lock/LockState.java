/* Stand-in for the maker's ZooKeeper client (com.ez.keeper.client), on Apache Curator. */
package com.ez.keeper.client.lock;

public enum LockState {
    None, Read, Write
}
