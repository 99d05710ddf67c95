/*
 * Maps each supported ParameterType to a comparison factory created once in the constructor.
 * buildCompareCriteriaAndParameterType picks the factory for the type and returns its
 * CompareObjects for the operator. The type argument of each factory only feeds an erased
 * unchecked cast, so it does not change how values are compared.
 */
package com.pelvirex.collector.plugin.filter;

import com.pelvirex.collector.plugin.ParameterType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CompareFactory {

  Map<ParameterType, AbstractCompareTypeFactory<?>> typeFactories = new HashMap<ParameterType, AbstractCompareTypeFactory<?>>();

  /**
   * Creates CompareFactory
   */
  public CompareFactory() {
    typeFactories.put(ParameterType.TEXT, new CompareTypeFactory<String>());
    typeFactories.put(ParameterType.DATE, new CompareTypeFactory<Date>());
    typeFactories.put(ParameterType.INTEGER, new CompareTypeFactory<Double>());
    typeFactories.put(ParameterType.DECIMAL, new CompareTypeFactory<Date>());
  }

  /**
   * Builds CompareObjects with for a given CompareOperator and ParameterType
   * 
   * @param compareOperator
   *          CompareOperator
   * @param parameterType
   *          ParameterType
   * @return CompareObjects
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public CompareObjects buildCompareCriteriaAndParameterType(CompareOperator compareOperator, ParameterType parameterType) {

    AbstractCompareTypeFactory typeFactory = typeFactories.get(parameterType);
    // A parameter type with no entry leaves typeFactory null and throws NullPointerException here;
    // an operator with no entry returns null.
    return typeFactory.getCompare(compareOperator);
  }

}
