/*
 * Runs the image plugin standalone through PluginRunner with command-line arguments.
 */
package com.pelvirex.collector.plugin.image;

import com.pelvirex.collector.standalone.PluginRunner;

public class Main {
  public static void main(String[] args) {
    PluginRunner r = PluginRunner.getInstance(new ImagePlugin());
    r.run(args);
  }
}
