/*
 * Holds two named int type codes; the private constructor prevents instances.
 */
package com.pelvirex.collector.plugin.jdbc;

public class SQLTypes {

    public static final int BINARY_FLOAT = 100;
    public static final int BINARY_DOUBLE = 101;

    private SQLTypes() {}
}
