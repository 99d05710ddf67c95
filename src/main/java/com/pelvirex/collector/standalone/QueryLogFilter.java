package com.pelvirex.collector.standalone;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Simple logback filter that only allows the Query string to be logged out, so that it can be
 * safely captured later.
 */
public class QueryLogFilter extends AbstractMatcherFilter<ILoggingEvent>{

	//when log to file, skip all unneeded logs
	@Override
	public FilterReply decide(ILoggingEvent event) {
		// Matches only messages holding the "::QUERY:" marker; a null message would throw here.
		if(event.getMessage().contains("::QUERY:")){
			return onMatch;
		}
		return onMismatch;
	}

}
