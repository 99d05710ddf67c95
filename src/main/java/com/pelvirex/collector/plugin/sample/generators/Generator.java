package com.pelvirex.collector.plugin.sample.generators;

import com.pelvirex.collector.plugin.sample.entities.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Base of the generators: each makes the values of one report column, from a random source seeded
 * with the hash of the request's credentials, so the same request gives the same values.
 */
public abstract class Generator {
  /**
   * Persons made by the person generators, in order, from which the email generators build
   * addresses; shared by all generators.
   */
  protected static final List<Person> listOfPersonsForEmailGenerator = new ArrayList<Person>();

  private final Random random;
  private List<String> values = new ArrayList<String>();

  /**
   * Create generator.
   * 
   * @param hash is hash code that seeds the random source
   */
  public Generator(int hash) {
    random = new Random(hash);
  }

  /**
   * Get the next value of the column.
   * 
   * @return generated value
   */
  public abstract Object getValue();

  public Random getRandom() {
    return random;
  }

  public List<String> getValues() {
    return values;
  }

  public void setValues(List<String> values) {
    this.values = values;
  }
}
