/*
 * Collects filter criteria parsed from a filter string. Unless exactly one criterion results, it
 * also stores the Polish-notation form of that string.
 */
package com.pelvirex.collector.plugin.filter;

import com.pelvirex.collector.plugin.dimensions.AbstractVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for filters. Parses the filters string to set of @link{FilterCriteria}
 *
 */
public class Filter {

  private List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>();
  private List<String> polishNotation = new ArrayList<String>();

  public void parseFilters(String filters, List<AbstractVariable> variables) throws Exception {
    // Appends to the existing lists, so repeated calls accumulate, and the size test below counts
    // criteria from every call.
    filterCriterias.addAll(FilterUtils.parseFilterCollection(filters, variables));
    if(filterCriterias.size() != 1){
      polishNotation.addAll(FilterUtils.parseFilterToPolishForm(filters));
    }
  }

  public void setFilterCriterias(List<FilterCriteria> filterCriterias) {
    this.filterCriterias = filterCriterias;
  }

  public List<FilterCriteria> getFilterCriterias() {
    return filterCriterias;
  }

  public List<String> getPolishNotation() {
    return polishNotation;
  }


}
