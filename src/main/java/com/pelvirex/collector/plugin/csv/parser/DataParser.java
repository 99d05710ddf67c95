/*
 * Declares an empty interface, so implementing it adds no methods.
 */
package com.pelvirex.collector.plugin.csv.parser;

public interface DataParser {}
