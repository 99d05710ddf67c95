/*
 * Kinds of value a field holds; PercentField stores its fractions as DECIMAL.
 */
package com.pelvirex.collector.plugin.types;

public enum FieldType {
  NULL, DATE, PERCENT, DECIMAL, INTEGER, TEXT
}
