/*
 * Pairs each login session-handling choice with the integer code sent to login requests, and maps
 * codes back to constants.
 */
package com.pelvirex.collector.plugin.tenten;

public enum SessionHandling
{
  POSSESS(-1), KILL(1), DENY(0);

  private int val;
  SessionHandling(final int value) { this.val = value; }

  SessionHandling fromValue(int i) throws Exception
  {
    // Searches the three constants in turn, so any code other than -1, 0 or 1 throws.
    for (SessionHandling x : values()) if (x.val == i) return x;
    throw new Exception("SessionHandling can be one of -1, 0, 1");
  }

  public int value() { return this.val; }
}
