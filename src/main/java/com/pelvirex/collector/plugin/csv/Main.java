/*
 * Declares an empty public class with no fields, methods or entry point.
 */
package com.pelvirex.collector.plugin.csv;

public class Main {
}
