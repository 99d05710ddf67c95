/*
 * Supplies a data step that does nothing, so a run of this class opens no pages and keeps no
 * results.
 */
package com.pelvirex.collector.plugin.spotfire.phantom;

import com.pelvirex.collector.plugin.spotfire.SpotfireSettings;

public class TestConnectionPJSRunnable extends AbstractPJSRunnable {

    public TestConnectionPJSRunnable(SpotfireSettings settings) {
        super(settings);
    }


    @Override
    protected void pullData() throws Exception { }
}
