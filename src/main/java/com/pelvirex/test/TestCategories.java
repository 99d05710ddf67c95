package com.pelvirex.test;

/**
 * Tags for tests:
 * - {@link All}: basic label for every test. Include or exclude that category
 * will select ALL tests in module;
 * - {@link Standalone}: label for tests that doesn't require installed UNIX
 * server (one that gathers data via dc-sources : bash or perl). These tests
 * ARE included into Integration test set;
 * - {@link Integration}: label for tests that require installed, configured and
 * running UNIX server (e.g. creating patterns, DB selects, column unique value
 * lookups, etc.)
 */
public class TestCategories {
  /**
   * Every other category extends this one, so selecting or excluding All selects or excludes every
   * tagged test in the module.
   */
  public static interface All {
  }

  /**
   * Extends All, so an All filter also matches tests tagged None.
   */
  public static interface None extends All {
  }

  public static interface Standalone extends All {
  }

  public static interface Integration extends All {
  }

}
