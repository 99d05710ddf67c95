package com.pelvirex.collector.plugin.sample.generators;

/**
 * Class that picks random values from the filter values
 * 
 *
 */
public class GeneratorFromFilter extends Generator {
  public GeneratorFromFilter(int hash) {
    super(hash);
  }

  /** {@inheritDoc} */
  @Override
  public Object getValue() {
    // Values come from the inherited filter values; the list must be non-empty.
    return getValues().get(getRandom().nextInt(getValues().size()));
  }
}
