/* Stand-in for the maker's database layer (com.ez.ezdao), here plain JDBC on H2. */
package com.ez.ezdao.api;

public enum EZSourceDataType {
    String, Integer
}
