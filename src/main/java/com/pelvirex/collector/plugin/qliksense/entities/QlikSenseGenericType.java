/*
 * Lists the chart kinds known by name, and checks whether a type string names one of them while
 * ignoring hyphens and case.
 */
package com.pelvirex.collector.plugin.qliksense.entities;

public enum QlikSenseGenericType {
  BARCHART, FILTERPANE, LINECHART, TREEMAP, SCATTERPLOT, PIVOTTABLE, TABLE, GAUGE,
  PIECHART, KPI, COMBOCHART, TEXTIMAGE, MAP;

  public static boolean isExistValue(String genericType) {
    // Hyphens are removed first, so "pivot-table" becomes "pivottable" and, after upper-casing,
    // matches PIVOTTABLE; a null argument throws NullPointerException here.
    if(genericType.contains("-")) genericType = genericType.replaceAll("-", "");
    for (QlikSenseGenericType type : QlikSenseGenericType.values())
      if (type.toString().equals(genericType.toUpperCase()))
        return true;
    return false;
  }
}
