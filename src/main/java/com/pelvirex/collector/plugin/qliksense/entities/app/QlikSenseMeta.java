/*
 * Holds the app's published flag and stream from the JSON meta block; Gson fills both by their
 * serialized names, and published stays false when absent.
 */
package com.pelvirex.collector.plugin.qliksense.entities.app;

import com.google.gson.annotations.SerializedName;

public class QlikSenseMeta {

  @SerializedName("published")
  private boolean published;
  @SerializedName("stream")
  private QlikSenseStream stream;
  
  public boolean isPublished() {
    return published;
  }
  
  public void setPublished(boolean published) {
    this.published = published;
  }
  
  public QlikSenseStream getStream() {
    return stream;
  }
  
  public void setStream(QlikSenseStream stream) {
    this.stream = stream;
  }
}
