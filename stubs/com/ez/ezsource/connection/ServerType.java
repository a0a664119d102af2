/* Stand-in for the client application's connection API (com.ez.ezsource.connection), which this library implements. */
package com.ez.ezsource.connection;

public enum ServerType {
    Db2("db2"), Db2Z("db2z"), SqlServer("sqlserver");

    private final String name;

    ServerType(String name) {
        this.name = name;
    }

    /** The server type of a database's server type string (db2, db2z, sqlserver); null when unknown. */
    public static ServerType fromString(String serverType) {
        for (ServerType t : values()) {
            if (t.name.equalsIgnoreCase(serverType)) {
                return t;
            }
        }
        return null;
    }
}
