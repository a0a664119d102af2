/* Stand-in for the maker's database layer (com.ez.ezdao), here plain JDBC on H2. */
package com.ez.ezdao.impl;

import com.ez.ezdao.api.EZSourceDataType;
import com.ez.ezdao.api.ParameterInfo;

import java.util.List;

/** The database operations; a connection is working while one of these runs. */
public interface JdbcDataOperation {

    String[][] executeSql(String sql);

    int executeUpdate(String sql);

    void executeInsert(String sql);

    int[] execBatch(String sql, Object[][] params);

    void insertBatch(String table, String[][] recordSet, List<EZSourceDataType> types);

    String[][] execStoredProc(String procedureName, String[] params);

    String[][] execStoredProc(String procedureName, Object[] params);

    String[][] execStoredProc(String procedureName, Object[] params, ParameterInfo[] paramsInfo);

    /** Opens a cursor on the query; answers its total rows count. */
    Integer beginExecuteSql(String sql, int rowsCount);

    /** Opens a cursor on the procedure's result; answers its total rows count. */
    Integer beginStoredProc(String procedureName, Object[] params, int rowsCount);

    /** The next rows of the open cursor, at most rowsCount of them; null when none are left. */
    String[][] getAvailableData(int rowsCount);

    void end();

    void beginTransaction();

    void endTransaction();

    void voteCommitTransaction();

    void voteRollbackTransaction();
}
