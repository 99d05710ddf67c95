/*
 * Stands for a missing value and serializes as the text "null", not as a Java null.
 */
package com.pelvirex.collector.plugin.types;

public class NullField extends DataField {

  @Override
  public Object serialize() {
    return "null";
  }

}
