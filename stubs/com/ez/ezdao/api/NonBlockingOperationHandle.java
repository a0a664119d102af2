/* Stand-in for the maker's database layer (com.ez.ezdao), here plain JDBC on H2. */
package com.ez.ezdao.api;

import java.util.List;

/** A paged fetch: the rows come in chunks until finished(). */
public interface NonBlockingOperationHandle {

    Integer totalRowsCount();

    List<String[]> getAvailableData();

    boolean dataAvailable();

    void close();

    boolean finished();
}
