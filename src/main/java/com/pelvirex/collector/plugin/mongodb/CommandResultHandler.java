/*
 * Receives the completion callbacks of an Apache Commons Exec process and reads the process output
 * from the byte buffer given to the constructor. On success it parses the whole buffer as a JSON
 * array. It then prints the raw text, the array size and the first key of each element, closes the
 * buffer and lets the parent record the exit value. On failure it records the exception first,
 * then prints the exit value, message, stack trace and whatever output was captured.
 */
package com.pelvirex.collector.plugin.mongodb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.ExecuteException;

public class CommandResultHandler extends DefaultExecuteResultHandler {

  private final ByteArrayOutputStream out;

  public CommandResultHandler(ByteArrayOutputStream out) {
    super();
    this.out = out;
  }

  @Override
  public void onProcessComplete(int exitValue) {
    try {
      String output = this.out.toString();
      System.out.println(output);
      JsonElement element = new JsonParser().parse(output);
      JsonArray jsonArray = element.getAsJsonArray();
      System.out.println(jsonArray.size());
      Iterator<JsonElement> iterator = jsonArray.iterator();
      JsonObject ele;
      while (iterator.hasNext()) {
        // Each array element is cast to an object, and only the key of its first entry is printed.
        ele = (JsonObject) iterator.next();
        System.out.println(ele.entrySet().iterator().next().getKey());
      }
      this.out.close();
      // The parent records the exit value only after the buffer has been parsed and closed, and
      // the IOException from close skips this call.
      super.onProcessComplete(exitValue);
    } catch (IOException e) {
      e.printStackTrace();
    }
    System.out.println("Test.MyExecuteResultHandler.onProcessComplete() exitValue=" + exitValue);
  }

  @Override
  public void onProcessFailed(ExecuteException e) {
    super.onProcessFailed(e);
    System.out.println("ExitValue=" + e.getExitValue());
    System.out.println("ExitMessage=" + e.getMessage());
    System.out.println("Test.MyExecuteResultHandler.onProcessFailed() e is");
    e.printStackTrace();
    System.out.println("out is '" + this.out.toString() + "'");
  }
}
