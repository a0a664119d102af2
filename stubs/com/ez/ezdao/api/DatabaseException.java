/* Stand-in for the maker's database layer (com.ez.ezdao), here plain JDBC on H2. */
package com.ez.ezdao.api;

import java.sql.SQLException;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    /** The database's own error, kept as the cause (its error code tells what went wrong). */
    public DatabaseException(SQLException cause) {
        super(cause.getMessage(), cause);
    }
}
