/* Stand-in for the maker's database layer (com.ez.ezdao), here plain JDBC on H2. */
package com.ez.ezdao.api;

public class DatabaseInfoBuilder {

    private final DatabaseInfo d;

    private DatabaseInfoBuilder(DatabaseInfo d) {
        this.d = d;
    }

    public static DatabaseInfoBuilder fromHost(String serverType, String host) {
        DatabaseInfo d = new DatabaseInfo();
        d.serverType = serverType;
        d.host = host;
        return new DatabaseInfoBuilder(d);
    }

    public static DatabaseInfoBuilder from(DatabaseInfo info) {
        return new DatabaseInfoBuilder(new DatabaseInfo(info));
    }

    public void setUseTLS(boolean useTLS) {
        d.useTLS = useTLS;
    }

    public void setNodeName(String nodeName) {
        d.nodeName = nodeName;
    }

    public void setInstance(String instance) {
        d.instance = instance;
    }

    public void setPort(int port) {
        d.port = port;
    }

    public void setUser(String user) {
        d.user = user;
    }

    public void setPassword(String password) {
        d.password = password;
    }

    public void setStorageGroup(String storageGroup) {
        d.storageGroup = storageGroup;
    }

    public void setDatabase(String database) {
        d.database = database;
    }

    public void setSchema(String schema) {
        d.schema = schema;
    }

    public DatabaseInfo build() {
        return new DatabaseInfo(d);
    }
}
