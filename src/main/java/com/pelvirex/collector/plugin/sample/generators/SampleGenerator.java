package com.pelvirex.collector.plugin.sample.generators;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that generates values from a given list, such as countries or regions
 * 
 */
public class SampleGenerator extends Generator {
  private List<String> countries = new ArrayList<String>();

  /**
   * Create sample values generator.
   * 
   * @param hash is hash code
   * @param countries is list of available values for the generator
   */
  public SampleGenerator(int hash, List<String> countries) {
    super(hash);
    this.countries = countries;
  }
  /** {@inheritDoc} */
  @Override
  public Object getValue() {
    // The list passed in is used directly and must be non-empty.
    return countries.get(getRandom().nextInt(countries.size()));
  }
}
