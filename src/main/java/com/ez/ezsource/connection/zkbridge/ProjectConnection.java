/*
 * Exposes one project and its database through the EZSourceConnection interface, built on a
 * project catalog (ZkProjectConnection), a lock provider and a DataOperation. The lifecycle runs
 * in order: the constructor, then initialize(), then openProject, then openConnection, then data
 * calls, then closeConnection, closeProject and uninitialize(). Data calls go through a dynamic
 * proxy that can mark the connection Working and record the current controller, so notifyShutdown
 * can cancel a running statement. State, the current controller and the shutdown flag are shared
 * under stateGuard, and checkState gates every public call. List parameters reach SQL through two
 * temporary tables that are cleared before and after each call. Failures inside the operation
 * bodies reach callers as EZSourceConnectionException through handleEx.
 */
package com.ez.ezsource.connection.zkbridge;

import com.ez.ezdao.api.DatabaseException;
import com.ez.ezdao.api.DatabaseInfo;
import com.ez.ezdao.api.DatabaseInfoBuilder;
import com.ez.ezdao.api.EZSourceDataType;
import com.ez.ezdao.api.NonBlockingOperationHandle;
import com.ez.ezdao.api.ParameterInfo;
import com.ez.ezdao.impl.DataConnectionFactory;
import com.ez.ezdao.impl.DataOperation;
import com.ez.ezdao.impl.JdbcDataOperation;
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.EZSourceConnectionException;
import com.ez.ezsource.connection.EZSourceConnectionListener;
import com.ez.ezsource.connection.EZSourceRemoteConnectionListener;
import com.ez.ezsource.connection.LockType;
import com.ez.ezsource.connection.ProjectInfo;
import com.ez.ezsource.connection.ProjectInfoFactory;
import com.ez.ezsource.connection.ResourceType;
import com.ez.ezsource.connection.ResourceTypeInfo;
import com.ez.ezsource.connection.ServerType;
import com.ez.ezsource.connection.zkbridge.lock.LockImplementation;
import com.ez.ezsource.connection.zkbridge.lock.LockImplementationFactory;
import com.ez.ezsource.connection.zkbridge.project.ZkProjectConnection;
import com.ez.ezsource.connection.zkbridge.project.ZkProjectConnectionFactory;
import com.ez.ezsource.connection.zkbridge.project.ZkProjectInfo;
import com.ez.ezsource.connection.zkbridge.proxy.Proxies;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectConnection implements EZSourceConnection {

    public static final String COPYRIGHT =
            "\n\nLicensed Materials - Property of Example Vendor\n"
                    + "5737-B16\n"
                    + "\ufffd Copyright Example Vendor Corp. 2003, 2021.\n"
                    + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
                    + "restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";
  
  private static final Logger L = LoggerFactory.getLogger(ProjectConnection.class);
  /**
   * Dialect query map, chosen by initQueries when the data connection opens and set back to null
   * when it closes, so getQuery works only while a data connection is open.
   */
  private HashMap<String, String> SQL_QUERIES;
  private HashMap<String, String> SQL_FRAGMENTS;
  /**
   * Counted by increaseUsage/decreaseUsage and read by getUsageCount; this class never acts on the
   * value itself.
   */
  private int usageCount = 0;
  /**
   * Guarded by its own monitor; notificationReceived copies it under that lock before dispatching.
   */
  private final Set<EZSourceConnectionListener> notifyListeners = new HashSet<EZSourceConnectionListener>();
  private final Set<EZSourceRemoteConnectionListener> remoteNotifyListeners = new HashSet<EZSourceRemoteConnectionListener>();
  /**
   * Raw DataOperation from the factory, kept so closeDatabaseConnection hands the same instance
   * back to dataConnFactory.destroy.
   */
  private DataOperation origDataConn;
  private ZkProjectConnection prjConnImpl;
  /**
   * Proxy around origDataConn through which every data call passes; null means no data connection
   * is open.
   */
  private DataOperation dataConn;
  private LockImplementation lockFacade;
  /**
   * Reference count of openConnection calls: the first opens the database, later ones only
   * increment, and closeConnection closes at zero. Example: open, open, close leaves 1 and the
   * connection stays open.
   */
  private int dataConnCounter = 0;
  private String sessionId;
  /**
   * Set by notifyShutdown; once true, checkState rejects every non-closing call even after the
   * state returns to Initialized.
   */
  private boolean isShuttingDown;
  /**
   * Non-null exactly while a project is open; openProject, closeProject and the lock methods test
   * it.
   */
  private ProjectInfo pi = null;
  private boolean fillProjInfo = true;

  private final ZkProjectConnectionFactory projConnFactory;
  private final DataConnectionFactory dataConnFactory;
  private final LockImplementationFactory lockFactory;
  private final Configuration conf;
  /**
   * Lock for state, currentOpCtrl and isShuttingDown; initialize and uninitialize also hold it.
   */
  private final Object stateGuard = new Object();
  
  /**
   * Created after construction, Initialized after initialize(), Working during a proxied call,
   * Canceling when notifyShutdown interrupts a Working call, and Closed after uninitialize().
   * checkState accepts only Initialized and, for closing calls, Canceling.
   */
  private enum State {
    Created,
    Initialized,
    Working,
    Canceling,
    Closed
  }
  
  /**
   * Cancels whatever operation is running on the enclosing connection; the proxy records which
   * controller is active.
   */
  private abstract class OperationController {
    protected final ProjectConnection connection;
    OperationController() {
      connection = ProjectConnection.this;
    }
    public abstract void cancel();
  }
  
  private class DataOperationController extends OperationController {
    
    private DataOperationController() {
      super();
    }
    
    @Override
    public void cancel() {
      // Goes through the proxy, since dataConn holds the wrapped instance, not origDataConn.
      connection.dataConn.cancel();
    }
  }
  
  /**
   * One controller shared by every data proxy this connection creates.
   */
  private final OperationController dataOpCtrl = new DataOperationController();
  
  /**
   * Set when a proxied call starts and cleared when it ends; notifyShutdown reads it to cancel.
   */
  private OperationController currentOpCtrl = null;
  
  private State state;
  
  /**
   * Delegates with fillProjInfo set to true.
   */
  ProjectConnection(ZkProjectConnectionFactory projConnFactory, LockImplementationFactory lockFactory, DataConnectionFactory connFactory, Configuration conf) {
    this(projConnFactory, lockFactory, connFactory, conf, true);
  }
  
  /**
   * Only validates and stores its arguments. The connection stays unusable, since checkState
   * rejects Created, until initialize() runs.
   */
  ProjectConnection(ZkProjectConnectionFactory projConnFactory, LockImplementationFactory lockFactory, DataConnectionFactory connFactory, Configuration conf, boolean fillProjInfo) {
    if(projConnFactory == null) {
      throw new IllegalArgumentException("projConnFactory");
    }
    if(lockFactory == null) {
      throw new IllegalArgumentException("lockFactory");
    }
    if(connFactory == null) {
      throw new IllegalArgumentException("dataConnFactory");
    }
    if(conf == null) {
      throw new IllegalArgumentException("conf");
    }
    this.conf = conf;
    this.projConnFactory = projConnFactory;
    this.lockFactory = lockFactory;
    this.dataConnFactory = connFactory;
    this.fillProjInfo = fillProjInfo;
    this.state = State.Created;
  }
  
  @Override
  public void addListener(EZSourceConnectionListener listener) {
    checkState();
    L.info("addListener(EZSourceConnectionListener listener): DUMMY");
    
  }

  @Override
  public void removeListener(EZSourceConnectionListener listener) {
    // Passing true lets this run while canceling or shutting down, like the other closing calls.
    checkState(true);
    L.info("removeListener(EZSourceConnectionListener listener): DUMMY");
    
  }


  @Override
  public synchronized void addRemoteConnectionListener(EZSourceRemoteConnectionListener listener) {
    checkState();
    L.info("addRemoteConnectionListener(EZSourceRemoteConnectionListener listener): DUMMY");
    
  }


  @Override
  public synchronized void removeListener(EZSourceRemoteConnectionListener listener) {
    checkState(true);
    L.info("removeListener(EZSourceRemoteConnectionListener listener): DUMMY");
    
  }

  @Override
  public String[] getProjects() {
    checkState();
    LinkedList<String> r = new LinkedList<String>();
    try {
      final List<ZkProjectInfo> prjs = prjConnImpl.getProjects();
      for (ZkProjectInfo p : prjs) {
        r.add(p.getName());
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
    return r.toArray(new String[0]);
  }

  @Override
  public void updateFileTag(String projectName, String filePath, ResourceType rt) {
    throw new RuntimeException("Not implemented.");
  }

  @Override
  public void updateFileTag(String projectName, String filePath, ResourceTypeInfo rti) {
    throw new RuntimeException("Not implemented.");
  }

  @Override
  public void openProject(String projectName) {
    checkState();
    if(pi != null) {
      throw new IllegalStateException("Project already open: " + pi);
    }
    try {
      ZkProjectInfo zkpi = prjConnImpl.getProject(projectName);
      if(zkpi == null) {
        throw new EZSourceConnectionException("No such project: " + projectName);
      }
      openProject(zkpi);
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void openProject(UUID projectId) {
    checkState();
    if(pi != null) {
      throw new IllegalStateException("Project already open: " + pi);
    }
    try {
      ZkProjectInfo zkpi = prjConnImpl.getProject(projectId);
      if(zkpi == null) {
        throw new EZSourceConnectionException("No project with id: " + projectId);
      }
      openProject(zkpi);
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void closeProject() {
    checkState(true);
    if(pi == null) {
      throw new IllegalStateException("Project not opened.");
    }
    try {
      try {
        lockFacade.closeProject();
      } catch(Exception ex) {
        L.error("", ex);
      }
      try {
        // Closes the database whatever the count is, so outstanding openConnection references are
        // dropped at once.
        if(dataConnCounter > 0) {
          L.warn("Closing project: database opened.");
          closeDatabaseConnection();
        }
      } finally {
        pi = null;
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void openConnection() {
    checkState();
    if(pi == null) {
      throw new IllegalStateException("Project not opened.");
    }
    try {
      ensureDataConnection();
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void closeConnection() {
    checkState(true);
    if(dataConnCounter <= 0) {
      throw new IllegalStateException("Data connection already closed / not opened.");
    }
    try {
      if(--dataConnCounter <= 0) {
        closeDatabaseConnection();
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public String[][] executeSQL(String sql) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    String[][] r = null;
    try {
      r = dataConn.executeSql(sql);
    } catch(Exception ex) {
      handleEx(ex);
    }
    return r;
  }

  @Override
  public String[][] executeSQL(String sql, List<EZSourceDataType> types, List<?> values) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    
    String[][] rez = null;
    try {
      L.trace("in: executeSQL()");
      {
        boolean ok = false;
        cleanTempTables();
        fillTempTable(types, values);
        try {
          rez = dataConn.executeSql(sql);
          ok = true;
        } finally {
          try {
            cleanTempTables();
          } catch(EZSourceConnectionException ex) {
            if(ok) {
              throw ex;
            } else {
              L.error("Can't clean temporary tables", ex);
            }
          }
        }
      }
      L.trace("out: executeSQL()");
    } catch(Exception ex) {
      handleEx(ex);
    }
    return rez;
  }

  @Override
  public NonBlockingOperationHandle beginExecuteSQL(String sql, int rowsCount) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    NonBlockingOperationHandle h = null;
    try {
      h = doBeginExecuteSql(sql, null, null, rowsCount);
    } catch(Exception ex) {
      handleEx(ex);
    }
    return h;
  }
  
  @Override
  public NonBlockingOperationHandle beginExecuteSQL(String queryString, List<EZSourceDataType> varParamsTypes, List<?> varParams, int rowsCount) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    NonBlockingOperationHandle h = null;
    try {
      h = doBeginExecuteSql(queryString, varParamsTypes, varParams, rowsCount);
    } catch(Exception ex) {
      handleEx(ex);
    }
    return h;
  }

  @Deprecated
  @Override
  public String[][] execStoredProc(String procedureName, String[] paramsList) {
    throw new RuntimeException("Pseudo procedure call not implemented.");
  }

  @Deprecated
  @Override
  public String[][] execStoredProc(String procedureName, String[] paramsList, List<EZSourceDataType> types, List<?> values) {
    throw new RuntimeException("Pseudo procedure call not implemented.");
  }

  @Override
  public String[][] execNonTransactionalStoredProc(String procedureName, String[] paramsList) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    String[][] rez = null;
    try {
      {
        L.trace("in: execNonTransactionalStoredProc(procedure, parameters)");
        rez = dataConn.execStoredProc(procedureName, paramsList != null ? paramsList : new String[0]);
        L.trace("out: execNonTransactionalStoredProc(procedure, parameters)");
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
    return rez;
  }

  @Override
  public String[][] execNonTransactionalStoredProc(String procedureName, Object[] paramsList) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    String[][] rez = null;
    try {
      {
        L.trace("in: execNonTransactionalStoredProc(procedure, parameters)");
        rez = dataConn.execStoredProc(procedureName, paramsList != null ? paramsList : new Object[0]);
        L.trace("out: execNonTransactionalStoredProc(procedure, parameters)");
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
    return rez;
  }

  @Override
  public String[][] execNonTransactionalStoredProc(String procedureName, Object[] paramsList, ParameterInfo[] paramsInfo) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    String[][] rez = null;
    try {
      {
        L.trace("in: execNonTransactionalStoredProc(procedures, parameters, parameters info)");
        rez = dataConn.execStoredProc(procedureName, paramsList != null ? paramsList : new Object[0], paramsInfo != null ? paramsInfo : new ParameterInfo[0]);
        L.trace("out: execNonTransactionalStoredProc(procedures, parameters, parameters info)");
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
    return rez;
  }

  @Override
  public String[][] execNonTransactionalStoredProc(String procedureName, String[] paramsList, List<EZSourceDataType> types, List<?> values) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    String[][] rez = null;
    try {
      {
        boolean ok = false;
        cleanTempTables();
        fillTempTable(types, values);
        try {
          L.trace("in: execNonTransactionalStoredProc(procedure, parameters, types, values)");
          rez = dataConn.execStoredProc(procedureName, paramsList != null ? paramsList : new String[0]);
          L.trace("out: execNonTransactionalStoredProc(procedure, parameters, types, values)");
          ok = true;
        } finally {
          try {
            cleanTempTables();
          } catch(EZSourceConnectionException ex) {
            if(ok) {
              throw ex;
            } else {
              L.error("Can't clean temporary tables", ex);
            }
          }
        }
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
    return rez;
  }

  @Override
  public String[][] execNonTransactionalStoredProc(String procedureName, Object[] paramsList, ParameterInfo[] paramsInfo, List<EZSourceDataType> types, List<?> values) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    String[][] rez = null;
    try {
      {
        boolean ok = false;
        cleanTempTables();
        fillTempTable(types, values);
        try {
          L.trace("in: execNonTransactionalStoredProc(procedure, parameters, parameters info, types, values)");
          rez = dataConn.execStoredProc(procedureName, paramsList != null ? paramsList : new Object[0], paramsInfo != null ? paramsInfo : new ParameterInfo[0]);
          L.trace("out: execNonTransactionalStoredProc(procedure, parameters, parameters info, types, values)");
          ok = true;
        } finally {
          try {
            cleanTempTables();
          } catch(EZSourceConnectionException ex) {
            if(ok) {
              throw ex;
            } else {
              L.error("Can't clean temporary tables", ex);
            }
          }
        }
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
    return rez;
  }

  @Override
  public String[][] execNonTransactionalStoredProc(String procedureName, Object[] paramsList, List<EZSourceDataType> types, List<?> values) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    String[][] rez = null;
    try {
      {
        boolean ok = false;
        cleanTempTables();
        fillTempTable(types, values);
        try {
          L.trace("in: execNonTransactionalStoredProc(procedure, parameters, types, values) with list of parameters as Objects");
          rez = dataConn.execStoredProc(procedureName, paramsList != null ? paramsList : new Object[0]);
          L.trace("out: execNonTransactionalStoredProc(procedure, parameters, types, values)");
          ok = true;
        } finally {
          try {
            cleanTempTables();
          } catch(EZSourceConnectionException ex) {
            if(ok) {
              throw ex;
            } else {
              L.error("Can't clean temporary tables", ex);
            }
          }
        }
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
    return rez;
  }
  

  @Override
  public NonBlockingOperationHandle beginNonTransactionalStoredProc(String procName, Object[] paramsList, int rowsCount) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    NonBlockingOperationHandle h = null;
    try {
      h = doBeginNonTransactionalStoredProc(procName, paramsList, null, null, rowsCount);
    } catch(Exception ex) {
      handleEx(ex);
    }
    return h;
  }

  @Override
  public NonBlockingOperationHandle beginNonTransactionalStoredProc(String procName, String[] paramsList, int rowsCount) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    NonBlockingOperationHandle h = null;
    try {
      h = doBeginNonTransactionalStoredProc(procName, paramsList, null, null, rowsCount);
    } catch(Exception ex) {
      handleEx(ex);
    }
    return h;
  }

  @Override
  public NonBlockingOperationHandle beginNonTransactionalStoredProc(String procName, String[] paramsList, List<EZSourceDataType> varParamsTypes, List<?> varParams, int rowsCount) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    NonBlockingOperationHandle h = null;
    try {
      h = doBeginNonTransactionalStoredProc(procName, paramsList, varParamsTypes, varParams, rowsCount);
    } catch(Exception ex) {
      handleEx(ex);
    }
    return h;
  }

  @Override
  public int[] execBatch(String sql, Object[][] params) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    int[] r = null;
    try {
      L.trace("in: execBatch()");
      r = dataConn.execBatch(sql, params);
      L.trace("out: execBatch()");
    } catch(Exception ex) {
      handleEx(ex);
    }
    return r;
  }

  @Override
  public void insertBatch(String table, String[][] recordSet, List<EZSourceDataType> types) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    try {
      L.trace("in: insertBatch()");
      dataConn.insertBatch(table, recordSet, types);
      L.trace("out: insertBatch()");
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void executeInsert(String sql) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    try {
      L.trace("in: executeInsert()");
      dataConn.executeInsert(sql);
      L.trace("out: executeInsert()");
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void executeUpdate(String sql) {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    try {
      L.trace("in: executeUpdate()");
      dataConn.executeUpdate(sql);
      L.trace("out: executeUpdate()");
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public String getOpenedProject() {
    checkState();
    String pname = null;
    try {
      pname = pi != null ? pi.getProjectName() : null;
    } catch(Exception ex) {
      handleEx(ex);
    }
    return pname;
  }

  @Override
  public ProjectInfo getProjectInfo() {
    checkState();
    if(pi == null) {
      throw new IllegalStateException("Project not opened.");
    }
    return pi;
  }

  @Override
  public ProjectInfo getRefreshedProjectInfo() {
    checkState();
    if(pi == null) {
      throw new IllegalStateException("Project not opened.");
    }
    try {
      // refresh...
      ZkProjectInfo zkpi = prjConnImpl.getProject(pi.getProjectName());
      if(zkpi == null) {
        throw new EZSourceConnectionException("No such project: " + pi.getProjectName());
      }
      ProjectInfoFactory b = new ProjectInfoFactory(this.pi);
      // set values...
      b.setUSeBRD(zkpi.useBRD());
      b.setUseCross(zkpi.useCross());
      pi = b.build();
    } catch(Exception ex) {
      handleEx(ex);
    }
    return pi;
  }

  @Override
  public void beginTransaction() {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    try {
      {
        L.trace("in: beginTransaction()");
        dataConn.beginTransaction();
        L.trace("out: beginTransaction()");
      }
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void endTransaction() {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    try {
      L.debug("in: endTransaction()");
      dataConn.endTransaction();
      L.debug("out: endTransaction()");
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void voteCommitTransaction() {
    checkState();
    if(dataConnCounter == 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    try {
      L.debug("in: voteCommitTransaction()");
      dataConn.voteCommitTransaction();
      L.debug("out: voteCommitTransaction()");
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public void voteRollbackTransaction() {
    checkState();
    if(dataConnCounter <= 0) {
      throw new IllegalArgumentException("Data connection not opened.");
    }
    try {
      L.debug("in: voteRollbackTransaction()");
      dataConn.voteRollbackTransaction();
      L.debug("out: voteRollbackTransaction()");
    } catch(Exception ex) {
      handleEx(ex);
    }
  }

  @Override
  public boolean acquireProjectLock(LockType type) {
    checkState();
    if(pi == null) {
      throw new IllegalStateException("Project not opened.");
    }
    boolean ok = false;
    try {
      ok = lockFacade.acquireProjectLock(type);
    } catch(Exception ex) {
      handleEx(ex);
    }
    return ok;
  }

  @Override
  public boolean acquireProjectLock(LockType type, long timeout) {
    checkState();
    if(pi == null) {
      throw new IllegalStateException("Project not opened.");
    }
    boolean ok = false;
    try {
      ok = lockFacade.acquireProjectLock(type, timeout);
    } catch(Exception ex) {
      handleEx(ex);
    }
    return ok;
  }

  @Override
  public boolean releaseProjectLock() {
    checkState();
    if(pi == null) {
      throw new IllegalStateException("Project not opened.");
    }
    boolean ok = false;
    try {
      ok = lockFacade.releaseProjectLock();
    } catch(Exception ex) {
      handleEx(ex);
    }
    return ok;
  }

  @Override
  public LockType getProjectLockType() {
    checkState();
    if(pi == null) {
      throw new IllegalStateException("Project not opened.");
    }
    LockType type = LockType.None;
    try {
      type = lockFacade.getProjectLockType();
    } catch(Exception ex) {
      handleEx(ex);
    }
    return type;
  }

  @Override
  public void setCurrentOperation(int operation) {
    L.debug("setCurrentOperation() DUMMY");
    checkState();
    // dummy for now...
  }

  @Override
  public void setCurrentOperation(int operation, Map<String, String> params) {
    L.info("setCurrentOperation() DUMMY");
    checkState();
    // dummy for now...
  }

  @Override
  public void unsetCurrentOperation() {
    L.info("unsetCurrentOperation() DUMMY");
    checkState();
    // dummy for now...
    
  }

  @Override
  public void unsetCurrentOperation(Map<String, String> params) {
    L.info("unsetCurrentOperation() DUMMY");
    checkState();
    // dummy for now...
    
  }

  @Override
  public boolean isOperationAllowed(int operation) {
    L.info("isOperationAllowed() DUMMY");
    checkState();
    // no check here for now....
    return true;
  }
  
  @Override
  public String getSessionId() {
    return sessionId;
  }
  
  void openSession() {
    // create uuid...
    sessionId = UUID.randomUUID().toString();
  }

  void closeSession() {
    
  }

  private void openDataConnection(DatabaseInfo dbi) {
    
    if(dataConnCounter > 0) {
      throw new IllegalStateException("Database connection already opened.");
    }
    
    origDataConn = dataConnFactory.create(dbi.getDatabase(), dbi);
    dataConn = this.createDataProxy(origDataConn);
    dataConnCounter = 1;
    this.initQueries(dbi.getServerType());
    this.createTempTables(dbi);
  }

  void closeDatabaseConnection() {
    // Tables are emptied while the query maps still exist, since safeDropTempTables needs
    // getQuery. The finally resets the fields even if destroy throws, so later calls see no open
    // connection.
    this.safeDropTempTables();
    this.uninitQueries();
    try {
      dataConnFactory.destroy(origDataConn);
    } finally {
      dataConnCounter = 0;
      origDataConn = null;
      dataConn = null;
    }
  }

  private void ensureDataConnection() {
    // A null dataConn means nothing is open yet, so the project's DatabaseInfo opens it; otherwise
    // only the reference count grows.
    if(dataConn == null) {
      this.openDataConnection(pi.getDatabaseInfo());
    } else {
      ++dataConnCounter;
    }
  }
  
  void initialize() {
    // Creates the project connection first, then the lock provider. If the lock provider comes
    // back null, the project connection is destroyed and cleared. If lockFactory.create throws,
    // the same cleanup runs in finally and the exception escapes before the state changes, so the
    // state stays Created.
    synchronized(stateGuard) {
      this.prjConnImpl = projConnFactory.create(conf);
      try {
        this.lockFacade = lockFactory.create(null, null);
      } finally {
        // cleanup in case of problems...
        if(lockFacade == null) {
          try {
            L.error("Can't create lock provider, project factory will be destroyed.");
            projConnFactory.destroy(prjConnImpl);
          } catch(Exception ex) {
            L.error("Can't destroy project factory.", ex);
          } finally {
            this.prjConnImpl = null;
          }
        }
      }
      this.state = State.Initialized;
    }
  }
  
  void uninitialize() {
    // A second call does nothing because of the Closed check. Each release sits in its own try, so
    // one failure doesn't skip the rest, and the state becomes Closed in finally even if closing a
    // leftover database connection throws.
    synchronized(stateGuard) {
      if(state != State.Closed) {
        try {
          try {
            lockFactory.release(lockFacade);
          } catch(Exception ex) {
            L.error("", ex);
          } finally {
            lockFacade = null;
          }
          try {
            projConnFactory.destroy(prjConnImpl);
          } catch(Exception ex) {
            L.error("", ex);
          } finally {
            this.prjConnImpl = null;
          }
          if(dataConnCounter > 0) {
            L.error("Database connection not closed.");
            if(L.isDebugEnabled()) {
              // The stack is logged only at debug level, to show which caller left the connection
              // open.
              L.debug("Stack: {}", new RuntimeException());
            }
            this.closeDatabaseConnection();
          }
        } finally {
          this.state = State.Closed;
        }
      }
    }
  }

  void notifyShutdown() {
    // Cancels only when a proxied call is in progress; otherwise it just sets the shutdown flag,
    // which keeps later non-closing calls rejected.
    synchronized(stateGuard) {
      if(state == State.Working) {
        if(currentOpCtrl != null) {
          L.debug("Start canceling...");
          currentOpCtrl.cancel();
        } else {
          L.debug("Controller not set.");
        }
        // Canceling lasts until the running call ends, when the proxy's finally sets the state
        // back to Initialized.
        state = State.Canceling;
      }
      this.isShuttingDown = true;
    }
  }
  
  void increaseUsage() {
    ++usageCount;
  }
  
  void decreaseUsage() {
    --usageCount;
  }
  
  int getUsageCount() {
    return usageCount;
  }
  
  void notificationReceived(String message) {
    
    L.debug("Notification received, dispatching...");
    
    Set<EZSourceConnectionListener> all = null;
    synchronized(notifyListeners) {
      if(notifyListeners.size() > 0) {
        // The copy lets listeners change the set during dispatch and keeps the lock released while
        // they run.
        all = new HashSet<EZSourceConnectionListener>(notifyListeners);
      } else {
        L.debug("No listeners.");
      }
    }
    
    if(all != null) {
      for(EZSourceConnectionListener l : all) {
        try {
          l.notify(this, message);
        } catch(Exception ex) {
          // A failing listener is logged and the rest are still notified.
          L.error("Can't dispatch notification.", ex);
        }
      }
    }
    
  }
  
  
  private NonBlockingOperationHandle doBeginNonTransactionalStoredProc(String procName, Object[] paramsList, List<EZSourceDataType> varParamsTypes, List<?> varParams, int rowsCount) {
    // Records whether list parameters were loaded, so the returned handle knows to clear the
    // tables on close. Example: an empty varParams list gives false and skips filling the tables.
    final boolean cleanTmpTables = varParams != null && varParams.size() > 0;
    if(rowsCount <= 0) {
      throw new IllegalArgumentException("rowsCount must be > 0");
    }
    NonBlockingOperationHandle h;
    L.trace("Begin nonblocking procedure call...");
    if(varParams != null && varParams.size() > 0) {
      this.cleanTempTables();
      this.fillTempTable(varParamsTypes, varParams);
    }
    L.trace("Initiating...");
    // A null paramsList is sent as an empty String array. The total may be null, and the handle
    // reports it unchanged.
    final Integer totalRowsCount = dataConn.beginStoredProc(procName, (paramsList != null ? paramsList : new String[0]), rowsCount);
    L.trace("Initiation done.");
    // The handle's initial end-of-data flag is read right after the call starts, so an empty
    // result can count as finished before any fetch.
    h = new NonBlockingOperationHandleImpl(rowsCount, totalRowsCount, cleanTmpTables, dataConn.finished());
    L.trace("End nonblocking procedure call.");
    return h;
  }
  
  private NonBlockingOperationHandle doBeginExecuteSql(String queryString, List<EZSourceDataType> varParamsTypes, List<?> varParams, int rowsCount) {
    // Same flow as the procedure variant, but starts a chunked SQL query.
    final boolean cleanTmpTables = varParams != null && varParams.size() > 0;
    if(rowsCount <= 0) {
      throw new IllegalArgumentException("rowsCount must be > 0");
    }
    NonBlockingOperationHandle h;
    L.trace("Begin nonblocking execute sql...");
    if(varParams != null && varParams.size() > 0) {
      this.cleanTempTables();
      this.fillTempTable(varParamsTypes, varParams);
    }
    L.trace("Initiating...");
    final Integer totalRowsCount = dataConn.beginExecuteSql(queryString, rowsCount);
    L.trace("Initiation done.");
    h = new NonBlockingOperationHandleImpl(rowsCount, totalRowsCount, cleanTmpTables, dataConn.finished());
    L.trace("End nonblocking execute sql.");
    return h;
  }
  
  private void createTempTables(DatabaseInfo dbi) {
    // create the temporary tables first...
    L.trace("Creating temp table numeric_param_temp");
    try {
      dataConn.executeUpdate(this.getQuery("SQL_CREATE_NUM_PARAM"));
      L.trace("Table created.");
    } catch(Exception ex) {
      // an "already exists" error is tolerated, anything else is rethrown
      this.handleCreateTempTableEx(ex, dbi);      
    }
    
    L.trace("Creating temp table string_param_temp");
    try {
      dataConn.executeUpdate(this.getQuery("SQL_CREATE_STRING_PARAM"));
      L.trace("Table created.");
    } catch(Exception ex) {
      // an "already exists" error is tolerated, anything else is rethrown
      this.handleCreateTempTableEx(ex, dbi);
    }
    
 }
  
  private void handleCreateTempTableEx(Exception ex, DatabaseInfo dbi) {
    // Ignores a failure only when it is a DatabaseException whose cause is an SQLException with
    // the error code that matches the server type.
    boolean rethrow = true;
    L.debug("Failed to create temporary table.");
    if((ex instanceof DatabaseException)) {
      Exception cex = (Exception) ex.getCause();
      if(cex instanceof SQLException) {
        int error = ((SQLException) cex).getErrorCode();
        L.debug("Error code: {}", error);

        // && binds tighter than ||, so each code counts only with its own server type. Example:
        // code 2714 on db2z is rethrown.
        if(error == 2714 && dbi.getServerType().equalsIgnoreCase("sqlserver") || error == -601 && dbi.getServerType().equalsIgnoreCase("db2z")) {
          rethrow = false;
        }
      }
    }

    if(rethrow) {
      // Checked exceptions are wrapped in RuntimeException so this method needs no throws clause.
      if(ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } else {
      L.debug(ex.getMessage());
    }

  }
  
  
  private void fillTempTable(List<EZSourceDataType> types, List<?> values) {
    
    if(types.size() != values.size()) {
      throw new IllegalArgumentException("types and values must have same size.");
    }
    int k = 0;
    List<String[]> list1 = new ArrayList<String[]>();
    List<String[]> list2 = new ArrayList<String[]>();
    for(Object p : values) {
      EZSourceDataType t = types.get(k++);
      if(p != null) {
        if(t == EZSourceDataType.String) {
          if(p instanceof String) {
            list1.add(new String[] {(String)p});
          } else {
            final String str = p.toString();
            list1.add(new String[] {str});
            // A non-String value declared as String is stored through toString and flagged at warn
            // level.
            L.warn(String.format("Non string parameter %s with type string. See trace for more details.", (str == null ? "'null'" : str)));
            L.trace("Non string parameter ({}) with type string.", p.getClass());
          }
        } else {
          if(p instanceof String) {
            list2.add(new String[] {(String)p});
          } else {
            list2.add(new String[] {p.toString()});
          }
        }
      }  
    }
    if(!list1.isEmpty()) {
      // Each value becomes a one-column row, so a single type entry describes the whole batch.
      String[][] stringList = list1.toArray(new String[0][]);
      List<EZSourceDataType> stringTypes = new ArrayList<EZSourceDataType>();
      stringTypes.add(EZSourceDataType.String);
      insertBatch(this.getFragment("SQL_TABLE_STRING_PARAM"), stringList, stringTypes); 
    }
    
    if(!list2.isEmpty()) {
      String[][] intList = list2.toArray(new String[0][]);
      List<EZSourceDataType> intTypes = new ArrayList<EZSourceDataType>();
      intTypes.add(EZSourceDataType.Integer);
      insertBatch(this.getFragment("SQL_TABLE_NUMERIC_PARAM"), intList, intTypes); 
    }    
  }

  private void cleanTempTables() {
    // delete rows from temporary tables...
    L.trace("clean numeric_param_temp temp table table");
    dataConn.executeUpdate(this.getQuery("SQL_CLEAR_NUM_PARAM"));
    L.trace("delete done.");
    L.trace("clean string_param_temp temp table");
    dataConn.executeUpdate(this.getQuery("SQL_CLEAR_STRING_PARAM"));
    L.trace("delete done.");
  }
  
  private void safeDropTempTables() {
    // Runs the same clear queries as cleanTempTables, but only logs failures so closing the
    // connection can go on.
    L.trace("Clear numeric_param_temp temp table");
    try {
      dataConn.executeUpdate(this.getQuery("SQL_CLEAR_NUM_PARAM"));
    } catch(Exception ex) {
      // ignore
      L.debug("Clear numeric_param_temp failed.", ex);
    }
    L.trace("Clear done.");

    L.trace("Clear string_param_temp temp table");
    try {
      dataConn.executeUpdate(this.getQuery("SQL_CLEAR_STRING_PARAM"));
    } catch(Exception ex) {
      // ignore
      L.debug("Clear string_param_temp failed.", ex);
    }
    L.trace("drop done.");
  }
  

  private void openProject(ZkProjectInfo zkpi) {
    // Builds ProjectInfo from a catalog entry, then registers the project with the lock provider.
    String projectName = zkpi.getName();
    Long projectType = zkpi.getProjectType();

    // Project type 16384 is compared by value; a null type takes the database branch.
    if(projectType != null && projectType.equals(Long.valueOf("16384"))) {
      // this project type has no database info
      try {
        ProjectInfoFactory b = new ProjectInfoFactory(this.fillProjInfo, projectName, zkpi.getProjectType(), zkpi.getlocalPath(), null, zkpi.useBRD(), zkpi.useCross(), zkpi.getId());
        b.setUMCDB(false);
        b.setOnMainframe(zkpi.isOnMainframe());
        b.setLastBuild(zkpi.getLastBuild());
        b.setMetadataJson(zkpi.getMetadataJson());
        pi = b.build();
      } catch(Throwable th) {
        L.error("Error building information for project: {}", projectName, th);
        // Any Throwable from building the info, errors included, is wrapped so callers get one
        // exception type.
        throw new EZSourceConnectionException(String.format("Project %s: can't build project information.", projectName), th);
      }
    } else {
      // DB info...
      final UUID dbId = zkpi.getDbId();
      // The database branch needs both a server id and a database name; the schema may be null and
      // is passed on as is.
      if(dbId == null) {
        throw new EZSourceConnectionException(String.format("Project %s: database info not set.", projectName));
      }
      final String database = zkpi.getDatabase();
      if(database == null) {
        throw new EZSourceConnectionException(String.format("Project %s: database name not set.", projectName));
      }
      final String schema = zkpi.getDatabaseSchema();

      DatabaseInfo dbi = prjConnImpl.getDatabaseInfo(dbId);
      if(dbi == null) {
        throw new EZSourceConnectionException(String.format("Project %s: database server id %s not found.", projectName, dbId));
      }

      if(dbi.useDomainAuth()) {
        L.debug("Project {}: single sign on enabled.", projectName);
      } else {
        L.debug("Project {}: database authentication enabled.", projectName);
      }

      // Copies the server-level DatabaseInfo and puts the project's own database and schema on the
      // copy.
      DatabaseInfoBuilder dbib = DatabaseInfoBuilder.from(dbi);
      dbib.setDatabase(database);
      dbib.setSchema(schema);
      dbi = dbib.build();

      try {
        ProjectInfoFactory b = new ProjectInfoFactory(this.fillProjInfo, projectName, zkpi.getProjectType(), zkpi.getlocalPath(), dbi, zkpi.useBRD(), zkpi.useCross(), zkpi.getId());
        b.setUMCDB(false);
        b.setOnMainframe(zkpi.isOnMainframe());
        b.setLastBuild(zkpi.getLastBuild());
        b.setMetadataJson(zkpi.getMetadataJson());
        pi = b.build();
      } catch(Throwable th) {
        L.error("Error building information for project: {}", projectName, th);
        throw new EZSourceConnectionException(String.format("Project %s: can't build project information.", projectName), th);
      }
    }
    // If registering with the lock provider throws, pi is set back to null so the project doesn't
    // count as open.
    boolean ok = false;
    try {
      lockFacade.openProject(projectName, zkpi.getId());
      ok = true;
    } finally {
      if(!ok) {
        // there is an exception thrown...
        pi = null;
      }
    }
  }
  
  private void checkState() {
    // Allows only non-closing use.
    checkState(false);
  }
  
  private void checkState(boolean allowClosing) {
    // Created, Working and Closed always throw with the state's name. Canceling allows only
    // closing calls, and Initialized allows everything unless a shutdown is pending. Example:
    // after notifyShutdown on an idle connection, executeSQL throws while closeConnection still
    // runs.
    synchronized(stateGuard) {
      if(state == State.Canceling) {
        if(!allowClosing) {
          throw new IllegalStateException("Operation was canceled.");
        }
      } else if(state == State.Initialized) {
        if(isShuttingDown && !allowClosing) {
          throw new IllegalStateException("The factory is shutting down. The connection must be closed.");
        }
      } else {
        throw new IllegalStateException(state.toString());
      }
    }
  }
  
  private class ConnectionInvocationHandler implements InvocationHandler {

    OperationController ctrl;
    ProjectConnection connection = ProjectConnection.this;
    Object target;
    Class<?> interfaceClazz;

    ConnectionInvocationHandler(Object target, OperationController ctrl, Class<?> interfaceClazz) {
      this.ctrl = ctrl;
      this.target = target;
      this.interfaceClazz = interfaceClazz;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Only methods whose declaring class equals interfaceClazz change the state; every other
      // call is forwarded with no tracking.
      if(method.getDeclaringClass().equals(interfaceClazz)) {
        // this starts the processing of the operation...
        synchronized(connection.stateGuard) {
          connection.state = State.Working;
          connection.currentOpCtrl = ctrl;
        }
      }
      try {
        return Proxies.invoke(target, method, args);
      } finally {
        if(method.getDeclaringClass().equals(interfaceClazz)) {
          // this SHOULD be the end of the processing of the operation....
          synchronized(connection.stateGuard) {
            // The state must still be Working or Canceling when the call ends. If something else,
            // such as uninitialize, changed it, this throws and replaces the call's own outcome.
            if(connection.state != State.Working && connection.state != State.Canceling) {
              throw new IllegalStateException(connection.state.toString());
            }
            connection.state = State.Initialized;
            connection.currentOpCtrl = null;
          }
        }
      }
    }

  }
  
  private DataOperation createDataProxy(Object target) {
    // The proxy implements only DataOperation, uses the shared data controller, and treats
    // JdbcDataOperation as the tracked class.
    return (DataOperation) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[] { DataOperation.class }, new ConnectionInvocationHandler(target, dataOpCtrl, JdbcDataOperation.class));
  }
  
  private void initQueries(String serverType) {
    // Matches the server type without regard to case. Any value other than db2, db2z or sqlserver
    // throws, so an unsupported database fails while the connection opens.
    if(serverType.equalsIgnoreCase("db2")) {
      SQL_QUERIES = SqlQueries.DB2_QUERIES;
      SQL_FRAGMENTS = SqlQueries.DB2_FRAGMENTS;
    } else if(serverType.equalsIgnoreCase("db2z")) {
      SQL_QUERIES = SqlQueries.DB2_ZOS_QUERIES;
      SQL_FRAGMENTS = SqlQueries.DB2_ZOS_FRAGMENTS;
    } else if(serverType.equalsIgnoreCase("sqlserver")) {
      SQL_QUERIES = SqlQueries.SQL_SERVER_QUERIES;
      SQL_FRAGMENTS = SqlQueries.SQL_SERVER_FRAGMENTS;
    } else {
      throw new DatabaseException("Unknown server type: " + serverType);
    }
  }
  
  private void uninitQueries() {
    SQL_QUERIES = null;
    SQL_FRAGMENTS = null;
  }

  private final String getQuery(String queryKey) {
    // A missing key throws here instead of sending null SQL to the database.
    String query = SQL_QUERIES.get(queryKey);
    if(query == null) {
      throw new RuntimeException("No query with this key: " + queryKey);
    }
    return query;
  }
  
  private final String getFragment(String fragmentKey) {
    // Fragments are table names used as insertBatch targets; a missing key throws the same way.
    String fragment = SQL_FRAGMENTS.get(fragmentKey);
    if(fragment == null) {
      throw new RuntimeException("No fragment with this key: " + fragmentKey);
    }
    return fragment;
  }
  
  @Override
  public boolean isConnectionValid() {
    boolean isValid = false;
    if(dataConn == null) {
      return false;
    }
    try {
      Connection conn = dataConn.getConnection();
      isValid = (pi.getDbEngine() == ServerType.Db2Z) ? conn.isValid(30) : true;
    } catch(SQLException e) {
      handleEx(e);
    }
    return isValid;
  }
  
  private class NonBlockingOperationHandleImpl implements NonBlockingOperationHandle {

    String[][] data = null;
    boolean closed, cleanTmpTables;
    int chunkRowsCount;
    Integer totalRowsCount;
    boolean eof;

    NonBlockingOperationHandleImpl(int chunkRowsCount, Integer totalRowsCount, boolean cleanTmpTables, boolean eof) {
      this.cleanTmpTables = cleanTmpTables;
      this.chunkRowsCount = chunkRowsCount;
      this.totalRowsCount = totalRowsCount;
      this.eof = eof;
    }

    @Override
    public Integer totalRowsCount() {
      checkState();
      return this.totalRowsCount;
    }

    @Override
    public List<String[]> getAvailableData() {
      checkState();
      if(closed) {
        throw new IllegalStateException("Handler closed.");
      }
      if(dataConn == null) {
        throw new IllegalStateException("Data connection closed.");
      }
      if(data == null && !eof) {
        L.debug("No data cached, no eof, do fetch...");
        fetchData();
      }
      List<String[]> r = (data != null) ? Arrays.asList(data) : Collections.<String[]>emptyList();
      data = null;
      return r;
    }

    @Override
    public boolean dataAvailable() {
      checkState();
      if(closed) {
        throw new IllegalStateException("Handler closed.");
      }
      if(dataConn == null) {
        throw new IllegalStateException("Data connection closed.");
      }
      if(data == null && !eof) {
        L.debug("No data cached, no eof, do fetch...");
        fetchData();
      }
      return data != null;
    }

    @Override
    public void close() {
      checkState(true);
      if(closed) {
        throw new IllegalStateException("Handler already closed.");
      }
      try {
        if(dataConn == null) {
          L.debug("Data connection closed, nothing to do.");
        } else {
          L.debug("Closing active fetch.");
          dataConn.end();
          if(cleanTmpTables) {
            ProjectConnection.this.cleanTempTables();
          }
        }
      } finally {
        closed = true;
      }
    }

    @Override
    public boolean finished() {
      checkState(true);
      if(closed) {
        throw new IllegalStateException("Handler closed.");
      }
      if(dataConn == null) {
        throw new IllegalStateException("Data connection closed.");
      }
      return data == null && eof;
    }

    private void fetchData() {
      // Fetch errors are wrapped; eof is read after the fetch. A null chunk with eof false means
      // rows aren't ready yet, not that the data has ended.
      try {
        L.trace("Begin fetching...");
        data = dataConn.getAvailableData(chunkRowsCount);
      } catch(Exception ex) {
        throw new EZSourceConnectionException("Can't fetch data.", ex);
      }
      eof = dataConn.finished();
      if(data == null) {
        if(!eof) {
          L.trace("Data not yet available.");
        }
      } else {
        L.trace(String.format("Fetched %d row(s).", data.length));
      }
      if(eof) {
        L.trace("No more data to transfer.");
      }
    }

  }

  private void handleEx(Exception ex) {
    // Always throws: connection exceptions pass through unchanged and others are wrapped. The
    // returns that follow catch blocks in callers therefore run only after success.
    if(ex instanceof EZSourceConnectionException) {
      throw (EZSourceConnectionException)ex;
    }
    throw new EZSourceConnectionException(ex);
  }
  
}
