package com.pelvirex.collector.plugin.sample.generators;

import java.util.Calendar;

/**
 * Class that generates date and time
 * 
 */
public class GeneratorDate extends Generator {
  /**
   * Create date generator
   * 
   * @param hash is hash code
   */
  public GeneratorDate(int hash) {
    super(hash);
  }

  /** {@inheritDoc} */
  @Override
  public Object getValue() {
    // Year falls in 2000 to 2017; day of year and hour are random, so lenient Calendar rolls
    // out-of-range values such as hour 24 into the next day. Minutes and seconds keep the current
    // time.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, getRandom().nextInt(18) + 2000);
    calendar.set(Calendar.DAY_OF_YEAR, getRandom().nextInt(calendar.getActualMaximum(Calendar.DAY_OF_YEAR)) + 1);
    calendar.set(Calendar.HOUR_OF_DAY, getRandom().nextInt(25));
    return calendar.getTime();
  }
}
