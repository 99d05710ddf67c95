/*
 * Represents one chart or other object on a sheet, linked to its sheet and through that to the
 * app. Its identifiers join app, sheet and object ids with asterisks, and its titles join the
 * three names with slashes, so the parent chain must be set before either is asked for. Two
 * objects are equal by id alone.
 */
package com.pelvirex.collector.plugin.qliksense.entities.base;

import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.qliksense.entities.app.QlikSenseApp;

import java.util.Arrays;
import java.util.List;

public class QlikSenseObject implements QlikSensePullable {

  private String id;
  private String title;
  private String type;
  /**
   * The sheet this object sits on; every id and title method reaches the app through it.
   */
  private QlikSenseSheet parent;

  public QlikSenseObject(String id) {
    this.id = id;
  }

  public QlikSenseObject(String id, String title, String type, QlikSenseSheet parent) {
    super();
    this.id = id;
    this.title = title;
    this.type = type;
    this.parent = parent;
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

  public QlikSenseSheet getParent() {
    return parent;
  }

  public void setParent(QlikSenseSheet parent) {
    this.parent = parent;
  }

  /**
   * 
   * MI format: app_id*sheet_id*object_id
   * 
   */
  @Override
  public String getMIId() {
    // The sheet is checked before the app, so the exception message names which id is absent; for
    // app "a1", sheet "s2" and object "o3" the result is "a1*s2*o3".
    if (parent == null || parent.getId() == null || parent.getId().isEmpty())
      throw new IllegalStateException("Sheet id missed");
    if (parent.getParent() == null || parent.getParent().getId() == null
        || parent.getParent().getId().isEmpty())
      throw new IllegalStateException("App id missed");
    return String.format("%s*%s*%s", parent.getParent().getId(), parent.getId(), id);
  }

  @Override
  public String getMITitle() {

    String appTitle = null;
    String sheetTitle = null;

    if (parent != null) {
      // At each level the title falls back to the id; with no parent, both the app and sheet parts
      // print as the text null, as in "null / null / Sales".
      sheetTitle = parent.getTitle() != null ? parent.getTitle() : parent.getId();
      appTitle = parent.getParent() != null
          ? (parent.getParent().getTitle() != null ? parent.getParent().getTitle() : parent.getParent().getId())
          : null;
    }

    String objTitle = title == null ? id : title;
    return String.format("%s / %s / %s", appTitle, sheetTitle, objTitle);
  }

  @Override
  public List<ReportCapability> getCapabilities() {
    return Arrays.asList(ReportCapability.DATA, ReportCapability.IMAGE);
  }

  @Override
  public String toString() {
    String appId = null;
    String sheetId = null;
    String objId = id;
    if (parent != null) {
      sheetId = parent.getId();
      if (parent.getParent() != null) {
        appId = parent.getParent().getId();
      }
    }
    return String.format("QSObj [%s*%s*%s]: %s (%s)", appId, sheetId, objId, title, type);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof QlikSenseObject)) return false;
    QlikSenseObject another = (QlikSenseObject) obj;

    // Both ids must be non-null and equal; title, type and parent are not compared.
    if (id == null || another.id == null) return false;
    return id.equals(another.id);
  }
  
  public ExternalReport toExternalReport() {
    // The report carries the asterisk id, the object's own title and both DATA and IMAGE
    // capabilities.
    ExternalReport report = new ExternalReport(getExternalReportId(), title, getCapabilities());
    report.setTitle("Qlik Sense Chart");
    return report;
  }
  
  
  /**
   * Unlike getMIId this does not check the parent chain, so the sheet and its app must be set or a
   * NullPointerException follows.
   */
  public String getExternalReportId() {
    QlikSenseApp parentApp = parent.getParent();
    return String.format("%s*%s*%s", parentApp.getId(), parent.getId(), id);
  }
  
}
