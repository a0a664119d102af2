/* Stand-in for the maker's database layer (com.ez.ezdao), here plain JDBC on H2. */
package com.ez.ezdao.api;

/** Where a database is and how to log in to it; built by DatabaseInfoBuilder, never changed after. */
public class DatabaseInfo {

    String serverType;
    String host;
    Integer port;
    String instance;
    String nodeName;
    boolean useTLS;
    String user;
    String password;
    String storageGroup;
    String database;
    String schema;

    DatabaseInfo() {
    }

    DatabaseInfo(DatabaseInfo d) {
        serverType = d.serverType;
        host = d.host;
        port = d.port;
        instance = d.instance;
        nodeName = d.nodeName;
        useTLS = d.useTLS;
        user = d.user;
        password = d.password;
        storageGroup = d.storageGroup;
        database = d.database;
        schema = d.schema;
    }

    public String getServerType() {
        return serverType;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /** Domain (single sign on) authentication is used when no user is set. */
    public boolean useDomainAuth() {
        return user == null;
    }

    @Override
    public String toString() {
        return "DatabaseInfo[" + serverType + "://" + host + (port != null ? ":" + port : "") + "/" + database + ", schema: " + schema + "]";
    }
}
