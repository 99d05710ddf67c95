package com.pelvirex.collector.plugin.sample.generators;

import com.pelvirex.collector.plugin.sample.entities.Person;

import java.util.List;

/**
 * Class that generates email address
 * 
 */
public class GeneratorEmail extends Generator {
  private List<String> domains;
  private int increment = 0;

  /**
   * Create email generator.
   * 
   * @param hash is hash code
   */
  public GeneratorEmail(int hash) {
    super(hash);
  }

  /**
   * Create email generator.
   * 
   * @param hash is hash code
   * @param domains is list of available domains for emails
   */
  public GeneratorEmail(int hash, List<String> domains) {
    super(hash);
    this.domains = domains;
  }

  /** {@inheritDoc} */
  @Override
  public Object getValue() {
    // When no person generator has run, two default persons are used so the list is never empty.
    if (listOfPersonsForEmailGenerator.isEmpty()) {
      addDefPartOfEmail(listOfPersonsForEmailGenerator);
    }
    // Cycles through the shared person list in order, restarting at zero once every entry has been
    // used.
    if (increment == listOfPersonsForEmailGenerator.size()) {
      increment = 0;
    }
    Person person = listOfPersonsForEmailGenerator.get(increment++);
    // Only the two-argument constructor sets domains, so this generator needs a domain list.
    String domain = domains.get(getRandom().nextInt(domains.size()));
    String email = person.getFirstName() + "." + person.getLastName() + "@" + domain;
    return email.toLowerCase();
  }

  /**
   * Add default name and lastname of person for email generator.
   * 
   * @param listOfPersonsForEmailGenerator is list of persons forEmailGenerator.
   */
  private void addDefPartOfEmail(List<Person> listOfPersonsForEmailGenerator) {
    listOfPersonsForEmailGenerator.add(new Person("example", "example"));
    listOfPersonsForEmailGenerator.add(new Person("default", "default"));
  }
}
