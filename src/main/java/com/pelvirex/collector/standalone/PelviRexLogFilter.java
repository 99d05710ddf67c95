package com.pelvirex.collector.standalone;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * A simple Logback filter to only show logging from the com.pelvirex (and
 * com.treasure_data) package and never the PLAIN query strings (so that we
 * never log data/passwords)
 */
public class PelviRexLogFilter extends AbstractMatcherFilter<ILoggingEvent> {

    /**
     * Overrides {@link AbstractMatcherFilter#decide(Object)} (see documentation in the superclass)
     */
    @Override
    public FilterReply decide(ILoggingEvent event) {
        String loggerName = event.getLoggerName();

        boolean isPelviRexPackage = loggerName.startsWith("com.pelvirex") || loggerName.startsWith("com.treasure_data");
        // messages carrying the PLAIN query string are recognized by their "::QUERY:" marker
        return (!isPelviRexPackage || event.getMessage().contains("::QUERY:")) ?
                onMismatch : onMatch;
    }

}
