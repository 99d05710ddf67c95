/*
 * Represents one sheet of an app, holding a link to its app and the objects placed on it. Its ids
 * join the app id and sheet id with an asterisk, so setParent must be called before they are asked
 * for. A sheet offers only the image capability.
 */
package com.pelvirex.collector.plugin.qliksense.entities.base;

import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.qliksense.entities.app.QlikSenseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QlikSenseSheet implements QlikSensePullable {

  private String id;
  private String title;
  private String type;
  private QlikSenseApp parent;
  
  /**
   * Created on the first addChild call; getObjects returns an immutable empty list while it is
   * null.
   */
  private List<QlikSenseObject> objects;

  public QlikSenseSheet(String id, String title, String type) {
    this.id = id;
    this.title = title;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public QlikSenseApp getParent() {
    return parent;
  }

  public void setParent(QlikSenseApp parent) {
    this.parent = parent;
  }

  public void addChild(QlikSenseObject obj) {
    if (objects == null)
      objects = new ArrayList<>();
    objects.add(obj);
  }

  public List<QlikSenseObject> getObjects() {
    if (objects == null)
      return Collections.emptyList();
    return objects;
  }

  public void setObjects(List<QlikSenseObject> objects) {
    this.objects = objects;
  }

  /**
   * 
   * MI format: app_id*sheet_id
   * 
   */
  @Override
  public String getMIId() {
    // For app "a1" and sheet "s2" this yields "a1*s2"; an unset or empty app id raises
    // IllegalStateException.
    if (parent == null || parent.getId() == null || parent.getId().isEmpty())
      throw new IllegalStateException("App id missed");
    return String.format("%s*%s", parent.getId(), id);
  }

  @Override
  public String getMITitle() {
    String appTitle = null;
    if (parent != null) {
      appTitle = parent.getTitle() != null ? parent.getTitle() : parent.getId();
    }

    // The id stands in for a null title; with no app the result begins with "null / ".
    String sheetTitle = title == null ? id : title;
    return String.format("%s / %s (sheet)", appTitle, sheetTitle);
  }

  @Override
  public List<ReportCapability> getCapabilities() {
    return Arrays.asList(ReportCapability.IMAGE);
  }
  
  public ExternalReport toExternalReport() {
    ExternalReport report = new ExternalReport(getExternalReportId(), title, getCapabilities());
    report.setTitle("Qlik Sense Sheet");
    return report;
  }
  
  public String getExternalReportId() {
    // Same format as getMIId but with no parent check, so a missing app ends in a
    // NullPointerException.
    return String.format("%s*%s", parent.getId(), id);
  }
}
