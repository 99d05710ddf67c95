package com.pelvirex.collector.plugin.sample.entities;

import com.pelvirex.collector.plugin.ParameterType;

/**
 * A column of a sample report: its name and the kind of values generated for it.
 */
public class ReportField {
  /**
   * Kind of generated values, with the column type they are reported under.
   */
  public enum Type {
    ID(ParameterType.INTEGER), PERSON(ParameterType.TEXT), EMAIL(ParameterType.TEXT), COUNTRY(ParameterType.TEXT),
    REGION(ParameterType.TEXT), DATE(ParameterType.DATE), VALUE(ParameterType.INTEGER), VALUEFROMFILTER(ParameterType.TEXT);

    private final ParameterType parameterType;

    Type(ParameterType parameterType) {
      this.parameterType = parameterType;
    }

    public ParameterType getParameterType() {
      return parameterType;
    }
  }

  private String name;
  private Type type;

  public ReportField(String name, Type type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }
}
