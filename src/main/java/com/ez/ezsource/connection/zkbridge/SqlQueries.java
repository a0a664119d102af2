/*
 * Holds the SQL used by ProjectConnection for each server type: DB2, DB2 on z/OS and SQL Server.
 * The static block runs fill once per server type when the class loads. fill turns a create
 * template and two table names into the create and clear statements of the numeric and string
 * parameter tables, and also stores the bare table names as fragments for splicing into other SQL.
 * All six maps are full before any caller can read them.
 */
package com.ez.ezsource.connection.zkbridge;

import java.util.HashMap;

/**
 * The queries and fragments of ProjectConnection, per server type. The parameter tables numeric_param_temp and
 * string_param_temp are temporary tables of the connection, from which a caller's SQL reads its parameters.
 */
public class SqlQueries {

    public static final HashMap<String, String> DB2_QUERIES = new HashMap<>();
    public static final HashMap<String, String> DB2_FRAGMENTS = new HashMap<>();
    public static final HashMap<String, String> DB2_ZOS_QUERIES = new HashMap<>();
    public static final HashMap<String, String> DB2_ZOS_FRAGMENTS = new HashMap<>();
    public static final HashMap<String, String> SQL_SERVER_QUERIES = new HashMap<>();
    public static final HashMap<String, String> SQL_SERVER_FRAGMENTS = new HashMap<>();

    /**
     * The leading space is needed because each create template joins the table name and this
     * column list with %s%s and no space between them.
     */
    private static final String NUM_COLUMNS = " (num_param BIGINT)";
    private static final String STRING_COLUMNS = " (str_param VARCHAR(4000))";

    static {
        // Worked example: the template with SESSION.numeric_param_temp and NUM_COLUMNS gives
        // DECLARE GLOBAL TEMPORARY TABLE SESSION.numeric_param_temp (num_param BIGINT) WITH
        // REPLACE NOT LOGGED; the z/OS template below has no WITH REPLACE.
        fill(DB2_QUERIES, DB2_FRAGMENTS, "SESSION.numeric_param_temp", "SESSION.string_param_temp",
                "DECLARE GLOBAL TEMPORARY TABLE %s%s WITH REPLACE NOT LOGGED");
        fill(DB2_ZOS_QUERIES, DB2_ZOS_FRAGMENTS, "SESSION.numeric_param_temp", "SESSION.string_param_temp",
                "DECLARE GLOBAL TEMPORARY TABLE %s%s NOT LOGGED");
        // The leading # makes these SQL Server local temporary tables.
        fill(SQL_SERVER_QUERIES, SQL_SERVER_FRAGMENTS, "#numeric_param_temp", "#string_param_temp", "CREATE TABLE %s%s");
    }

    /**
     * createTemplate must hold exactly two %s, filled first by the table name and then by the
     * column list.
     */
    private static void fill(HashMap<String, String> queries, HashMap<String, String> fragments, String numTable,
            String stringTable, String createTemplate) {
        queries.put("SQL_CREATE_NUM_PARAM", String.format(createTemplate, numTable, NUM_COLUMNS));
        queries.put("SQL_CREATE_STRING_PARAM", String.format(createTemplate, stringTable, STRING_COLUMNS));
        queries.put("SQL_CLEAR_NUM_PARAM", "DELETE FROM " + numTable);
        queries.put("SQL_CLEAR_STRING_PARAM", "DELETE FROM " + stringTable);
        fragments.put("SQL_TABLE_NUMERIC_PARAM", numTable);
        fragments.put("SQL_TABLE_STRING_PARAM", stringTable);
    }
}
