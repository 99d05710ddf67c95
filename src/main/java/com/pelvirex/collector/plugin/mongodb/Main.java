/*
 * Runs a new MongoQueryPlugin through the standalone PluginRunner with the command-line arguments.
 */
package com.pelvirex.collector.plugin.mongodb;

import com.pelvirex.collector.standalone.PluginRunner;

public class Main {
	public static void main(String[] args) {
	    PluginRunner r = PluginRunner.getInstance(new MongoQueryPlugin());
	    r.run(args);
	}
}
