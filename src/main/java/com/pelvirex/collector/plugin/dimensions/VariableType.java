/*
 * Enumerates the three kinds a variable can be: date, expression, constant.
 */
package com.pelvirex.collector.plugin.dimensions;

public enum VariableType {
    DATE, EXPRESSION, CONSTANT;

}
