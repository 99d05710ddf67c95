package com.pelvirex.collector.plugin.sample.generators;

import com.pelvirex.collector.plugin.sample.entities.Person;

import java.util.List;

/**
 * Class that generates People
 * 
 */
public class GeneratorPerson extends Generator {
  private List<String> firstNames;
  private List<String> lastNames;

  /**
   * Create person generator.
   * 
   * @param hash is hash code
   * @param firstNames is list of available first names for emails
   * @param lastNames is list of available last names for emails
   */
  public GeneratorPerson(int hash, List<String> firstNames, List<String> lastNames) {
    super(hash);
    this.firstNames = firstNames;
    this.lastNames = lastNames;
  }

  /** {@inheritDoc} */
  @Override
  public Object getValue() {
    // Both name lists must be non-empty, since nextInt needs a positive bound.
    Person person = new Person(firstNames.get(getRandom().nextInt(firstNames.size())),
        lastNames.get(getRandom().nextInt(lastNames.size())));
    // Each generated person is stored in the shared list, so the email generator can build
    // addresses from the same names.
    listOfPersonsForEmailGenerator.add(person);
    return person.toString();
  }
}
