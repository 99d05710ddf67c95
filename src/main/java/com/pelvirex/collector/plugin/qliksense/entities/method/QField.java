/*
 * Holds one field value for a selection request, either as an integer or as text, with a flag
 * telling which is set.
 */
package com.pelvirex.collector.plugin.qliksense.entities.method;

public class QField {
  
  private String qText;
  private boolean qIsNumeric;
  private int qNumber;

  public QField(String value, boolean qIsNumeric) {
    this.qIsNumeric = qIsNumeric;
    if(qIsNumeric)
      qNumber = Integer.parseInt(value);
    else
      qText = value;
  }
  
  public QField(String value) {
    // Only whole numbers with an optional minus sign count as numeric, so "12" becomes 12 and
    // "1.5" stays text; digit strings beyond int range throw NumberFormatException.
    this.qIsNumeric = value.matches("-?\\d+");
    if(qIsNumeric)
      qNumber = Integer.parseInt(value);
    else
      qText = value;
  }

  public String getqText() {
    return qText;
  }

  public int getqNumber() {
    return qNumber;
  }

  public boolean isqIsNumeric() {
    return qIsNumeric;
  }

}
