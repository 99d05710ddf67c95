package com.pelvirex.collector.plugin.sample.generators;

/**
 * Class that generates whole numbers between a minimum and a maximum, both included
 * 
 */
public class GeneratorValue extends Generator {
  private int min;
  private int max;

  /**
   * Create value generator.
   * 
   * @param hash is hash code
   * @param min is the least value
   * @param max is the greatest value
   */
  public GeneratorValue(int hash, int min, int max) {
    super(hash);
    this.min = min;
    this.max = max;
  }

  /** {@inheritDoc} */
  @Override
  public Object getValue() {
    return (long) (min + getRandom().nextInt(max - min + 1));
  }
}
