package com.pelvirex.collector.plugin.sample.generators;

import com.pelvirex.collector.plugin.sample.SampleSettings;
import com.pelvirex.collector.plugin.sample.entities.ReportField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for generators
 */
public class GeneratorFactory {
  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorFactory.class);

  private static GeneratorFactory instance;

  private SampleSettings settings;

  /**
   * Create factory based on sample plugin settings
   * 
   * @param settings is sample plugin settings
   */
  private GeneratorFactory(SampleSettings settings) {
    this.settings = settings;
  }

  /**
   * Set plugin settings
   * 
   * @param settings is plugin settings
   */
  public void setSettings(SampleSettings settings) {
    this.settings = settings;
  }

  /**
   * Get singleton factory instance
   * 
   * @param settings is plugin settings
   * @return singleton instance
   */
  public static GeneratorFactory getInstance(SampleSettings settings) {
    // Lazy singleton; each later call replaces the settings, so generators built afterwards use
    // the most recent settings.
    if (instance == null) {
      instance = new GeneratorFactory(settings);
    } else {
      instance.setSettings(settings);
    }
    return instance;
  }

  /**
   * Get generator by field type
   * 
   * @param fieldType is report field type
   * @param hash is hash code
   * @return generator
   */
  public Generator getGenerator(ReportField.Type fieldType, int hash) {
    // Each call returns a new generator, so per-generator state such as id counters starts over.
    switch (fieldType) {
      case ID:
        return new GeneratorId(hash);
      case PERSON:
        return new GeneratorPerson(hash, settings.getListOfFirstNames(), settings.getListOfLastNames());
      case EMAIL:
        return new GeneratorEmail(hash, settings.getListOfDomains());
      case COUNTRY:
        return new SampleGenerator(hash, settings.getListOfCountries());
      case REGION:
        return new SampleGenerator(hash, settings.getListOfRegions());
      case DATE:
        return new GeneratorDate(hash);
      case VALUE:
        return new GeneratorValue(hash, settings.getMinValue(), settings.getMaxValue());
      case VALUEFROMFILTER:
        return new GeneratorFromFilter(hash);
      // Types with no case here give null, which callers must check for.
      default:
        LOGGER.warn("Generator for this value not supported");
        return null;
    }
  }
}
