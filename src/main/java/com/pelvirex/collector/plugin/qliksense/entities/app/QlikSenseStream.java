package com.pelvirex.collector.plugin.qliksense.entities.app;

import com.google.gson.annotations.SerializedName;

/**
 * The stream an app is published to, filled by Gson from the qMeta.stream block of the doc list.
 */
public class QlikSenseStream {

  @SerializedName("name")
  private String name;

  public String getName() {
    return name;
  }
}
