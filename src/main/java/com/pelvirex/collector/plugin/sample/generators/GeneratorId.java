package com.pelvirex.collector.plugin.sample.generators;

/**
 * Class that generates sequential ids
 * 
 */
public class GeneratorId extends Generator {
  private long increment = 0;
  /**
   * Create id generator.
   * 
   * @param hash is hash code
   */
  public GeneratorId(int hash) {
    super(hash);
  }

  /** {@inheritDoc} */
  @Override
  public Object getValue() {
    // Ids start at 0 and rise by one per call on this instance.
    return increment++;
  }
}
