/* Stand-in for the client application's connection API (com.ez.ezsource.connection), which this library implements. */
package com.ez.ezsource.connection;

public interface EZSourceRemoteConnectionListener {

    void onRemoteNetworkEvent(EZSourceConnectionStateEvent e);
}
