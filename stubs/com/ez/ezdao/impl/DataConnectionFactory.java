/*
 * Stand-in for the maker's database layer (com.ez.ezdao), here plain JDBC on H2: it stands in for the DB2 and
 * SQL Server servers with an H2 in-memory database named by the database, kept while the JVM lives, in H2's mode
 * for the server type.
 */
package com.ez.ezdao.impl;

import com.ez.ezdao.api.DatabaseException;
import com.ez.ezdao.api.DatabaseInfo;
import com.ez.ezdao.api.EZSourceDataType;
import com.ez.ezdao.api.ParameterInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.Configuration;

public class DataConnectionFactory {

    public DataConnectionFactory(Configuration conf) {
    }

    /** Opens a connection to the database and answers the operations on it. */
    public DataOperation create(String database, DatabaseInfo dbi) {
        String mode = "";
        if ("db2".equalsIgnoreCase(dbi.getServerType()) || "db2z".equalsIgnoreCase(dbi.getServerType())) {
            mode = ";MODE=DB2";
        } else if ("sqlserver".equalsIgnoreCase(dbi.getServerType())) {
            mode = ";MODE=MSSQLServer";
        }
        String user = dbi.getUser() != null ? dbi.getUser() : "";
        String password = dbi.getPassword() != null ? dbi.getPassword() : "";
        try {
            Connection c = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1" + mode, user, password);
            if (dbi.getSchema() != null) {
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE SCHEMA IF NOT EXISTS " + dbi.getSchema());
                }
                c.setSchema(dbi.getSchema());
            }
            return new JdbcOperation(c);
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    public void destroy(DataOperation op) {
        op.end();
        try {
            op.getConnection().close();
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    private interface Work<T> {
        T run() throws SQLException;
    }

    private static class JdbcOperation implements DataOperation {

        private final Connection conn;
        private volatile Statement running;
        private Statement cursorStatement;
        private ResultSet cursor;
        private int cursorLeft;
        private boolean rollbackVoted;

        JdbcOperation(Connection conn) {
            this.conn = conn;
        }

        /** Runs the work on the statement, which cancel() may cancel meanwhile. */
        private <T> T run(Statement st, Work<T> work) {
            running = st;
            try {
                return work.run();
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            } finally {
                running = null;
            }
        }

        private static String[][] rows(ResultSet rs, int max) throws SQLException {
            int columns = rs.getMetaData().getColumnCount();
            List<String[]> rows = new ArrayList<>();
            while (rows.size() < max && rs.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
            return rows.toArray(new String[0][]);
        }

        private static String[][] results(Statement st, boolean hasResultSet) throws SQLException {
            if (!hasResultSet) {
                return new String[0][];
            }
            try (ResultSet rs = st.getResultSet()) {
                return rows(rs, Integer.MAX_VALUE);
            }
        }

        private static String call(String procedureName, int params) {
            return "{call " + procedureName + "(" + String.join(", ", Collections.nCopies(params, "?")) + ")}";
        }

        private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }

        @Override
        public String[][] executeSql(String sql) {
            try (Statement st = conn.createStatement()) {
                return run(st, () -> results(st, st.execute(sql)));
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public int executeUpdate(String sql) {
            try (Statement st = conn.createStatement()) {
                return run(st, () -> st.executeUpdate(sql));
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public void executeInsert(String sql) {
            executeUpdate(sql);
        }

        @Override
        public int[] execBatch(String sql, Object[][] params) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                return run(ps, () -> {
                    for (Object[] row : params) {
                        bind(ps, row);
                        ps.addBatch();
                    }
                    return ps.executeBatch();
                });
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public void insertBatch(String table, String[][] recordSet, List<EZSourceDataType> types) {
            String sql = "INSERT INTO " + table + " VALUES (" + String.join(", ", Collections.nCopies(types.size(), "?")) + ")";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                run(ps, () -> {
                    for (String[] row : recordSet) {
                        for (int i = 0; i < types.size(); i++) {
                            if (types.get(i) == EZSourceDataType.String) {
                                ps.setString(i + 1, row[i]);
                            } else if (row[i] == null) {
                                ps.setNull(i + 1, Types.BIGINT);
                            } else {
                                ps.setLong(i + 1, Long.parseLong(row[i]));
                            }
                        }
                        ps.addBatch();
                    }
                    return ps.executeBatch();
                });
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public String[][] execStoredProc(String procedureName, String[] params) {
            return execStoredProc(procedureName, (Object[]) params);
        }

        @Override
        public String[][] execStoredProc(String procedureName, Object[] params) {
            try (CallableStatement cs = conn.prepareCall(call(procedureName, params.length))) {
                return run(cs, () -> {
                    bind(cs, params);
                    return results(cs, cs.execute());
                });
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public String[][] execStoredProc(String procedureName, Object[] params, ParameterInfo[] paramsInfo) {
            return execStoredProc(procedureName, params);
        }

        /** Opens the cursor of the statement's query and answers its total rows count. */
        private Integer open(PreparedStatement ps, Object[] params, int rowsCount) {
            end();
            cursorStatement = ps;
            return run(ps, () -> {
                bind(ps, params);
                ps.setFetchSize(rowsCount);
                cursor = ps.executeQuery();
                cursor.last();
                cursorLeft = cursor.getRow();
                cursor.beforeFirst();
                return cursorLeft;
            });
        }

        @Override
        public Integer beginExecuteSql(String sql, int rowsCount) {
            try {
                return open(conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY), new Object[0], rowsCount);
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public Integer beginStoredProc(String procedureName, Object[] params, int rowsCount) {
            try {
                return open(conn.prepareCall(call(procedureName, params.length), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY), params, rowsCount);
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public String[][] getAvailableData(int rowsCount) {
            if (finished()) {
                return null;
            }
            String[][] data = run(cursorStatement, () -> rows(cursor, rowsCount));
            cursorLeft -= data.length;
            return data.length > 0 ? data : null;
        }

        @Override
        public boolean finished() {
            return cursor == null || cursorLeft <= 0;
        }

        @Override
        public void end() {
            try {
                if (cursorStatement != null) {
                    cursorStatement.close();
                }
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            } finally {
                cursorStatement = null;
                cursor = null;
                cursorLeft = 0;
            }
        }

        @Override
        public void beginTransaction() {
            try {
                conn.setAutoCommit(false);
                rollbackVoted = false;
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public void voteCommitTransaction() {
            // a commit vote leaves the outcome to the other votes: any rollback vote wins
        }

        @Override
        public void voteRollbackTransaction() {
            rollbackVoted = true;
        }

        @Override
        public void endTransaction() {
            try {
                if (rollbackVoted) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } catch (SQLException ex) {
                throw new DatabaseException(ex);
            }
        }

        @Override
        public void cancel() {
            Statement st = running;
            if (st != null) {
                try {
                    st.cancel();
                } catch (SQLException ex) {
                    throw new DatabaseException(ex);
                }
            }
        }

        @Override
        public Connection getConnection() {
            return conn;
        }
    }
}
