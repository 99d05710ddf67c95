package com.pelvirex.collector.plugin.filter;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Gson maps the JSON keys name, values and alias to these fields.
 */
public class ExternalFilterCriteria {
  @SerializedName("name")
  private String filterName;
  @SerializedName("values")
  private List<String> filterValues = new ArrayList<String>();
  @SerializedName("alias")
  private String filterAlias;

  /**
   * Create an empty ExternalFilterCriteria
   */
  public ExternalFilterCriteria() {
  }

  /**
   * Create a criteria with the given name and values
   * 
   * @param filterName
   * @param filterValues
   */
  public ExternalFilterCriteria(String filterName, String ... filterValues) {
    this.filterName = filterName;
    // Copied into an ArrayList so the list can be modified, unlike the fixed-size list from
    // Arrays.asList.
    this.filterValues = new ArrayList<String>(Arrays.asList(filterValues));
  }

  /**
   * Create a criteria with the given name and values
   * 
   * @param filterName
   * @param filterValues
   */
  public ExternalFilterCriteria(String filterName, List<String> filterValues) {
    this.filterName = filterName;
    // The given list is stored as-is and not copied.
    this.filterValues = filterValues;
  }

  /**
   * @return the filterName
   */
  public String getFilterName() {
    return filterName;
  }

  /**
   * @param filterName
   *          the filterName to set
   */
  public void setFilterName(String filterName) {
    this.filterName = filterName;
  }

  /**
   * @return the filterValues
   */
  public List<String> getFilterValues() {
    return filterValues;
  }

  /**
   * @param filterValues
   *          the filterValues to set
   */
  public void setFilterValues(List<String> filterValues) {
    this.filterValues = filterValues;
  }

  @Override
  public String toString() {
    // Example: name "region" with values a and b gives "region = a, b".
    return String.format("%s = %s", filterName, StringUtils.join(filterValues, ", "));
  }

	public String getFilterAlias() {
		return filterAlias;
	}

	public void setFilterAlias(String filterAlias) {
		this.filterAlias = filterAlias;
	}
}
