/*
 * Stores the toString text of any non-null object as a TEXT field; for null the constructor
 * returns early and sets neither a value nor a type.
 */
package com.pelvirex.collector.plugin.types;

public class TextField extends DataField {

  public TextField(Object object) {
    if (object == null) {
      return;
    }
    setObject(object.toString());
    setFieldType(FieldType.TEXT);
  }

}
