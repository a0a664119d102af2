/* Stand-in for the client application's connection API (com.ez.ezsource.connection), which this library implements. */
package com.ez.ezsource.connection;

import com.ez.ezdao.api.EZSourceDataType;
import com.ez.ezdao.api.NonBlockingOperationHandle;
import com.ez.ezdao.api.ParameterInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface EZSourceConnection {

    void addListener(EZSourceConnectionListener listener);

    void removeListener(EZSourceConnectionListener listener);

    void addRemoteConnectionListener(EZSourceRemoteConnectionListener listener);

    void removeListener(EZSourceRemoteConnectionListener listener);

    String[] getProjects();

    void updateFileTag(String projectName, String filePath, ResourceType rt);

    void updateFileTag(String projectName, String filePath, ResourceTypeInfo rti);

    void openProject(String projectName);

    void openProject(UUID projectId);

    void closeProject();

    void openConnection();

    void closeConnection();

    String[][] executeSQL(String sql);

    String[][] executeSQL(String sql, List<EZSourceDataType> types, List<?> values);

    NonBlockingOperationHandle beginExecuteSQL(String sql, int rowsCount);

    NonBlockingOperationHandle beginExecuteSQL(String sql, List<EZSourceDataType> types, List<?> values, int rowsCount);

    String[][] execStoredProc(String procedureName, String[] paramsList);

    String[][] execStoredProc(String procedureName, String[] paramsList, List<EZSourceDataType> types, List<?> values);

    String[][] execNonTransactionalStoredProc(String procedureName, String[] paramsList);

    String[][] execNonTransactionalStoredProc(String procedureName, Object[] paramsList);

    String[][] execNonTransactionalStoredProc(String procedureName, Object[] paramsList, ParameterInfo[] paramsInfo);

    String[][] execNonTransactionalStoredProc(String procedureName, String[] paramsList, List<EZSourceDataType> types, List<?> values);

    String[][] execNonTransactionalStoredProc(String procedureName, Object[] paramsList, ParameterInfo[] paramsInfo, List<EZSourceDataType> types, List<?> values);

    String[][] execNonTransactionalStoredProc(String procedureName, Object[] paramsList, List<EZSourceDataType> types, List<?> values);

    NonBlockingOperationHandle beginNonTransactionalStoredProc(String procName, Object[] paramsList, int rowsCount);

    NonBlockingOperationHandle beginNonTransactionalStoredProc(String procName, String[] paramsList, int rowsCount);

    NonBlockingOperationHandle beginNonTransactionalStoredProc(String procName, String[] paramsList, List<EZSourceDataType> types, List<?> values, int rowsCount);

    int[] execBatch(String sql, Object[][] params);

    void insertBatch(String table, String[][] recordSet, List<EZSourceDataType> types);

    void executeInsert(String sql);

    void executeUpdate(String sql);

    String getOpenedProject();

    ProjectInfo getProjectInfo();

    ProjectInfo getRefreshedProjectInfo();

    void beginTransaction();

    void endTransaction();

    void voteCommitTransaction();

    void voteRollbackTransaction();

    boolean acquireProjectLock(LockType type);

    boolean acquireProjectLock(LockType type, long timeout);

    boolean releaseProjectLock();

    LockType getProjectLockType();

    void setCurrentOperation(int operation);

    void setCurrentOperation(int operation, Map<String, String> params);

    void unsetCurrentOperation();

    void unsetCurrentOperation(Map<String, String> params);

    boolean isOperationAllowed(int operation);

    String getSessionId();

    boolean isConnectionValid();
}
