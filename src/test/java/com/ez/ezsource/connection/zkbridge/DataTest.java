/*
 * Exercises a connection's data calls against the databases TestEnv serves: plain and
 * parameterised SQL, batches, stored procedures, chunked fetches, transactions, server types and
 * shutdown. Before each test, start() builds a fresh TestEnv, initializes a factory and takes the
 * calling thread's connection. A test opens a project and then its database connection with
 * open(), and releases the connection at the end. stop() uninitializes the factory only if it is
 * still open, then closes the environment. After each parameterised call, the tests count PARAMS
 * to see that the SESSION parameter tables were emptied again. sumParams and range are bound as H2
 * aliases, so SQL can call them as procedures by name.
 */
package com.ez.ezsource.connection.zkbridge;

import static com.ez.ezdao.api.EZSourceDataType.Integer;
import static com.ez.ezdao.api.EZSourceDataType.String;
import static com.ez.ezsource.connection.zkbridge.TestEnv.await;
import static com.ez.ezsource.connection.zkbridge.TestEnv.on;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.ezdao.api.DatabaseException;
import com.ez.ezdao.api.NonBlockingOperationHandle;
import com.ez.ezdao.api.ParameterInfo;
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.EZSourceConnectionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DataTest {

    /**
     * Counts the cross product of the two parameter tables, so the answer is "0" whenever either
     * table is empty; the tests read that as the sign that a call's staged parameters were
     * removed.
     */
    static final String PARAMS = "SELECT COUNT(*) FROM SESSION.numeric_param_temp, SESSION.string_param_temp";

    TestEnv env;
    ProjectConnectionFactory factory;
    EZSourceConnection c;

    /** A procedure of the database: the sum of the numeric parameters. */
    public static long sumParams(Connection conn) throws SQLException {
        // H2 passes the calling connection, so this reads the values that connection staged for
        // the call. COALESCE makes the sum of an empty table 0 rather than SQL NULL.
        ResultSet rs = conn.createStatement().executeQuery("SELECT COALESCE(SUM(num_param), 0) FROM SESSION.numeric_param_temp");
        rs.next();
        return rs.getLong(1);
    }

    /** A procedure of the database: the rows 1 to n. */
    public static ResultSet range(Connection conn, int n) throws SQLException {
        // n goes straight into the SQL text: n = 4 gives the rows 1, 2, 3, 4, and n = 0 gives no
        // rows.
        return conn.createStatement().executeQuery("SELECT X FROM SYSTEM_RANGE(1, " + n + ")");
    }

    @BeforeEach
    void start() throws Exception {
        env = new TestEnv();
        factory = env.factory();
        factory.initialize();
        c = factory.getCurrent();
    }

    @AfterEach
    void stop() throws Exception {
        // shutdownCancelsTheRunningStatement ends with its factory already closed, so a second
        // uninitialize is skipped when isClosed reports true.
        if (!factory.isClosed()) {
            factory.uninitialize();
        }
        env.close();
    }

    /**
     * Opens the project and then its database connection, the order every test uses; returning the
     * connection lets a lambda hand it back from another thread through on(...).
     */
    static EZSourceConnection open(EZSourceConnection c, String project) {
        c.openProject(project);
        c.openConnection();
        return c;
    }

    @Test
    void runsSqlWithItsParameters() {
        open(c, "PAYROLL");
        c.executeUpdate("DROP TABLE IF EXISTS EMP");
        c.executeUpdate("CREATE TABLE EMP (ID BIGINT, NAME VARCHAR(20))");
        c.executeInsert("INSERT INTO EMP VALUES (1, 'ann')");
        // execBatch runs the statement once per row of arguments and returns one update count per
        // row: two rows, each inserting one employee, give {1, 1}.
        assertArrayEquals(new int[] { 1, 1 }, c.execBatch("INSERT INTO EMP VALUES (?, ?)", new Object[][] { { 2, "bob" }, { 3, "cid" } }));
        // insertBatch takes every value as a string, with one data type per column: ID as Integer,
        // NAME as String.
        c.insertBatch("EMP", new String[][] { { "4", "dan" }, { "5", "eve" } }, List.of(Integer, String));
        // EZ.EMP and the unqualified EMP count the same 5 rows, because the project's schema is
        // EZ.
        assertEquals("5", c.executeSQL("SELECT COUNT(*) FROM EZ.EMP")[0][0]);

        // The type list decides where each value is staged: 1 and 3L, typed Integer, go to
        // SESSION.numeric_param_temp, and "dan", typed String, goes to SESSION.string_param_temp.
        // So rows 1 and 3 match by ID and row 4 matches by name.
        String[][] rows = c.executeSQL("SELECT ID, NAME FROM EMP WHERE ID IN (SELECT num_param FROM SESSION.numeric_param_temp)"
                + " OR NAME IN (SELECT str_param FROM SESSION.string_param_temp) ORDER BY ID", List.of(Integer, String, Integer), List.of(1, "dan", 3L));
        assertArrayEquals(new String[][] { { "1", "ann" }, { "3", "cid" }, { "4", "dan" } }, rows);
        assertEquals("0", c.executeSQL(PARAMS)[0][0]);
        // A second openConnection adds a user, so the first closeConnection leaves the connection
        // open for the first user.
        c.openConnection();
        c.closeConnection();
        assertEquals("5", c.executeSQL("SELECT COUNT(*) FROM EMP")[0][0], "still open for its first user");
        c.closeConnection();
        // After the last close, a query fails with IllegalArgumentException and one more close
        // fails with IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> c.executeSQL("SELECT 1 FROM SYSIBM.SYSDUMMY1"));
        assertThrows(IllegalStateException.class, c::closeConnection);
        factory.release(c);
    }

    @Test
    void parametersAreCheckedAndCleanedAfterAFailure() {
        open(c, "PAYROLL");
        EZSourceConnectionException ex = assertThrows(EZSourceConnectionException.class,
                () -> c.executeSQL("SELECT 1 FROM SYSIBM.SYSDUMMY1", List.of(Integer), List.of(1, 2)));
        assertInstanceOf(IllegalArgumentException.class, ex.getCause());
        // Here the values are staged, but the query names a column that does not exist, so the
        // database itself fails. The count that follows shows the staged values were removed
        // despite the failure.
        ex = assertThrows(EZSourceConnectionException.class, () -> c.executeSQL("SELECT nothing FROM SESSION.numeric_param_temp", List.of(Integer, String), List.of(1, "a")));
        assertInstanceOf(DatabaseException.class, ex.getCause());
        assertEquals("0", c.executeSQL(PARAMS)[0][0]);
        factory.release(c);
    }

    @Test
    void callsStoredProcedures() {
        open(c, "PAYROLL");
        // Each alias binds an SQL name to a static Java method: MAXOF to Math.max(long,long) and
        // SUMPARAMS to sumParams above.
        c.executeUpdate("CREATE ALIAS IF NOT EXISTS MAXOF FOR 'java.lang.Math.max(long,long)'");
        c.executeUpdate("CREATE ALIAS IF NOT EXISTS SUMPARAMS FOR '" + DataTest.class.getName() + ".sumParams'");
        // The overloads take their arguments as strings, as objects, or as objects with a
        // ParameterInfo array, and each returns rows of strings, so max(3, 9) reads back as "9".
        assertEquals("9", c.execNonTransactionalStoredProc("MAXOF", new String[] { "3", "9" })[0][0]);
        assertEquals("8", c.execNonTransactionalStoredProc("MAXOF", new Object[] { 8L, 2L })[0][0]);
        assertEquals("7", c.execNonTransactionalStoredProc("MAXOF", new Object[] { 7L, 2L }, new ParameterInfo[2])[0][0]);
        // With staged values, the procedure gets no arguments of its own (a null or empty array)
        // and sums the numeric table: 4 + 5 = 9. In the next call only 3 is typed Integer and "x"
        // goes to the string table, so the sum is 3.
        assertEquals("9", c.execNonTransactionalStoredProc("SUMPARAMS", (String[]) null, List.of(Integer, Integer), List.of(4, 5))[0][0]);
        assertEquals("3", c.execNonTransactionalStoredProc("SUMPARAMS", new Object[0], List.of(Integer, String), List.of(3, "x"))[0][0]);
        // The overload that takes both null arguments and null parameter info still stages 6 and
        // returns it.
        assertEquals("6", c.execNonTransactionalStoredProc("SUMPARAMS", null, null, List.of(Integer), List.of(6))[0][0]);
        assertEquals("0", c.executeSQL(PARAMS)[0][0]);
        factory.release(c);
    }

    /**
     * Drains a handle: while finished() is false it asserts data is ready and records the size of
     * each chunk, then it closes the handle. An empty result gives an empty list.
     */
    static List<Integer> chunks(NonBlockingOperationHandle h) {
        List<Integer> sizes = new ArrayList<>();
        while (!h.finished()) {
            assertTrue(h.dataAvailable());
            sizes.add(h.getAvailableData().size());
        }
        h.close();
        return sizes;
    }

    @Test
    void fetchesInChunks() {
        open(c, "PAYROLL");
        c.executeUpdate("CREATE ALIAS IF NOT EXISTS RANGE_OF FOR '" + DataTest.class.getName() + ".range'");
        // With a chunk size of 2, the 5 rows arrive as 2, 2 and 1; totalRowsCount reports all 5
        // before any chunk is read.
        NonBlockingOperationHandle h = c.beginExecuteSQL("SELECT X FROM SYSTEM_RANGE(1, 5)", 2);
        assertEquals(5, h.totalRowsCount());
        assertEquals(List.of(2, 2, 1), chunks(h));

        // The chunk size 5 exceeds the 3 staged values, so one chunk holds 7, 8 and 9, and the
        // handle is finished after it.
        h = c.beginExecuteSQL("SELECT num_param FROM SESSION.numeric_param_temp", List.of(Integer, Integer, Integer), List.of(7, 8, 9), 5);
        assertEquals(List.of("7", "8", "9"), List.of(h.getAvailableData().stream().map(r -> r[0]).toArray()));
        assertTrue(h.finished());
        h.close();
        assertEquals("0", c.executeSQL(PARAMS)[0][0]);

        // RANGE_OF(4) with a chunk size of 3 yields 3 rows and then 1; RANGE_OF(2) fits in a
        // single chunk of 2.
        assertEquals(List.of(3, 1), chunks(c.beginNonTransactionalStoredProc("RANGE_OF", new Object[] { 4 }, 3)));
        assertEquals(List.of(2), chunks(c.beginNonTransactionalStoredProc("RANGE_OF", new String[] { "2" }, 3)));
        // The string "p" is staged, yet the procedure still gets 1 as its argument and returns one
        // row.
        assertEquals(List.of(1), chunks(c.beginNonTransactionalStoredProc("RANGE_OF", new String[] { "1" }, List.of(String), List.of("p"), 3)));
        assertEquals(0, chunks(c.beginExecuteSQL("SELECT X FROM SYSTEM_RANGE(1, 0)", 3)).size());

        // A chunk size of 0 is refused, with IllegalArgumentException as the cause.
        EZSourceConnectionException ex = assertThrows(EZSourceConnectionException.class, () -> c.beginExecuteSQL("SELECT 1 FROM SYSIBM.SYSDUMMY1", 0));
        assertInstanceOf(IllegalArgumentException.class, ex.getCause());
        factory.release(c);
    }

    @Test
    void transactionsCommitOrRollBackByVote() {
        open(c, "PAYROLL");
        c.executeUpdate("DROP TABLE IF EXISTS TX");
        c.executeUpdate("CREATE TABLE TX (ID INT)");
        c.beginTransaction();
        c.executeInsert("INSERT INTO TX VALUES (1)");
        c.voteCommitTransaction();
        c.endTransaction();
        c.beginTransaction();
        c.executeInsert("INSERT INTO TX VALUES (2)");
        c.voteCommitTransaction();
        // A rollback vote after a commit vote makes endTransaction roll back, so row 2 is lost and
        // only row 1 remains.
        c.voteRollbackTransaction();
        c.endTransaction();
        assertArrayEquals(new String[][] { { "1" } }, c.executeSQL("SELECT ID FROM TX"));
        assertTrue(c.isConnectionValid());
        factory.release(c);
    }

    @Test
    void queriesFollowTheServerType() {
        // Each server type stages parameters in its own temp table: MSAPP in #numeric_param_temp,
        // ZOSAPP in the SESSION table. Both sums come to 1 + 1 = 2.
        for (String project : new String[] { "ZOSAPP", "MSAPP" }) {
            open(c, project);
            assertEquals("secret", c.getProjectInfo().getDatabaseInfo().getPassword(), "ZOSAPP's entity has no format version");
            String table = project.equals("MSAPP") ? "#numeric_param_temp" : "SESSION.numeric_param_temp";
            assertEquals("2", c.executeSQL("SELECT SUM(num_param) FROM " + table, List.of(Integer, Integer), List.of(1, 1))[0][0]);
            assertTrue(c.isConnectionValid());
            c.closeConnection();
            c.closeProject();
        }
        // ORAAPP opens as a project; its server type is refused only when the database connection
        // is opened, and the cause's message names that type.
        c.openProject("ORAAPP");
        EZSourceConnectionException ex = assertThrows(EZSourceConnectionException.class, c::openConnection);
        assertEquals("Unknown server type: oracle", ex.getCause().getMessage());
        c.closeProject();
        factory.release(c);
    }

    @Test
    void shutdownCancelsTheRunningStatement() throws Exception {
        // The second thread gets its own connection from getCurrent. The query is a cross join of
        // 100000 by 100000 rows in which no pair matches, so it keeps running until it is
        // cancelled.
        ExecutorService other = Executors.newSingleThreadExecutor();
        EZSourceConnection busy = on(other, () -> open(factory.getCurrent(), "PAYROLL"));
        Future<?> running = other.submit(() -> busy.executeSQL("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B WHERE A.X + B.X = 0"));
        // A separate JDBC session to the same in-memory database polls H2's session table until
        // the long statement shows as executing, so the factory is shut down only while that
        // statement runs.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:PAYROLLDB", "ezuser", "secret")) {
            await(() -> {
                try {
                    return h2.createStatement().executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.SESSIONS WHERE EXECUTING_STATEMENT LIKE '%SYSTEM_RANGE(1, 100000)%'").next();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        // Uninitializing cancels the running statement, so the other thread's call fails with
        // EZSourceConnectionException. Later calls on that connection are refused until it is
        // released.
        factory.uninitialize();
        Exception ex = assertThrows(ExecutionException.class, () -> running.get(30, TimeUnit.SECONDS));
        assertInstanceOf(EZSourceConnectionException.class, ex.getCause());
        ex = assertThrows(IllegalStateException.class, () -> on(other, () -> busy.executeSQL("SELECT 1 FROM SYSIBM.SYSDUMMY1")));
        assertEquals("The factory is shutting down. The connection must be closed.", ex.getMessage());
        // The factory stays open while any connection is still out; releasing the last one, c,
        // closes it.
        on(other, () -> { factory.release(busy); return null; });
        assertFalse(factory.isClosed());
        factory.release(c);
        assertTrue(factory.isClosed(), "closed on the last release()");
        other.shutdown();

        // A second factory whose connection is never released: with
        // factoryShutdownConnectionWaitInterval at 200, uninitialize returns with the factory
        // still open, and it closes on its own afterwards.
        env.conf.setProperty("factoryShutdownConnectionWaitInterval", 200);
        env.conf.setProperty("environmentId", TestEnv.ENVIRONMENT);
        ProjectConnectionFactory late = env.factory();
        late.initialize();
        late.getCurrent();
        late.uninitialize();
        assertFalse(late.isClosed());
        await(late::isClosed);
    }
}
