/* Stand-in for the client application's connection API (com.ez.ezsource.connection), which this library implements. */
package com.ez.ezsource.connection;

public interface EZSourceConnectionFactory {

    void initialize();

    void uninitialize();

    boolean isClosed();

    void addListener(EZSourceNotificationListener listener);

    void removeListener(EZSourceNotificationListener listener);

    void addRemoteConnectionListener(EZSourceRemoteConnectionListener listener);

    void removeListener(EZSourceRemoteConnectionListener listener);

    EZSourceConnection createConnection(ConnectionConfiguration configuration);

    EZSourceConnection getCurrent();

    void release(EZSourceConnection connection);
}
