/* Stand-in for the maker's database layer (com.ez.ezdao), here plain JDBC on H2. */
package com.ez.ezdao.impl;

import java.sql.Connection;

public interface DataOperation extends JdbcDataOperation {

    /** Cancels the statement that is running. */
    void cancel();

    /** True once the open cursor is exhausted (or when none is open). */
    boolean finished();

    Connection getConnection();
}
