package com.pelvirex.collector.plugin.pig;

import com.pelvirex.collector.standalone.PluginRunner;

/**
 * Entry point that hands a single PigPlugin to the standalone runner with the command-line
 * arguments.
 */
public class Main {

    public static void main(String[] args) {
        // initialize PluginRunner with pig plugin instance
        PluginRunner r = PluginRunner.getInstance(new PigPlugin());
        // call run method with command line args and start runner
        r.run(args);
    }

}
