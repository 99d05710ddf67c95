/*
 * Wraps a reader and, at construction, drops up to three characters that come before a '<' found
 * within the first four, such as a byte-order mark. After that the first read starts at the
 * markup.
 */
package com.pelvirex.collector.plugin.ssrs.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSRSBufferedReader extends BufferedReader
{
  private static Logger logger = LoggerFactory.getLogger(SSRSBufferedReader.class);
  
  public SSRSBufferedReader(Reader in)
  {
    super(in);
    
    int buffSize = 4;
    try
    {
      mark(buffSize);
      char[] bom = new char[buffSize];
      int result = this.read(bom);
      
      // Empty input is left as it is.
      if(result == -1) return;
      
      int i = 0;
      for(i=0; i < buffSize; i++)
      {
        if (bom[i] == '<')
          break;
      }
      // Going back to the mark makes the skip count from the very start, so a BOM followed by '<'
      // gives i = 1 and skips one character.
      this.reset();
      // skip leading characters (e.g. a BOM) before the first '<'
      if (i != 0 && i != buffSize)
      {
        this.skip(i);
        logger.debug("Skip first {} bytes", i);
      }
    }
    catch (IOException e)
    {
      // Read errors are only logged, and the reader is still usable.
      logger.warn("Error while reading first character of input stream: {}", e.getMessage());
    }
  }
}
