/*
 * Holds one app as Gson reads it from JSON, with its document id, name, title and meta, plus the
 * sheets gathered under it. Sheets are added one at a time or set all at once, and the app's id
 * becomes the first segment of the sheet and object ids built below it. As a pullable item it
 * reports its id and name, has no capabilities, and converts to an external report with an empty
 * capability list.
 */
package com.pelvirex.collector.plugin.qliksense.entities.app;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSensePullable;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QlikSenseApp implements QlikSensePullable {

  @SerializedName("qDocId") private String id;
  @SerializedName("qDocName") private String name;
  @SerializedName("qTitle") private String title;
  @SerializedName("qMeta") private QlikSenseMeta meta;
  /**
   * Created by the first addSheet call; until then getSheets returns an empty list.
   */
  private List<QlikSenseSheet> sheets;

  public QlikSenseApp(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public QlikSenseMeta getMeta() {
    return meta;
  }

  public void setMeta(QlikSenseMeta meta) {
    this.meta = meta;
  }

  public void addSheet(QlikSenseSheet sheet) {
    if (sheets == null)
      sheets = new ArrayList<>();
    sheets.add(sheet);
  }

  /**
   * While no sheet exists, the returned empty list is immutable, so callers must add through
   * addSheet; after that the live internal list is returned.
   */
  public List<QlikSenseSheet> getSheets() {
    if (sheets == null)
      return Collections.emptyList();
    return sheets;
  }

  public void setSheets(List<QlikSenseSheet> sheets) {
    this.sheets = sheets;
  }

   /**
    * Uses the document id and name, not the title field, and gives no capabilities, unlike sheets
    * and charts.
    */
   public ExternalReport toExternalReport() {
     ExternalReport report = new ExternalReport(id, name, Collections.emptyList());
     report.setTitle("Qlik Sense Application");
     return report;
  }

  @Override
  public String getMIId() {
    return id;
  }

  @Override
  public String getMITitle() {
    // The title reported is the document name, not the qTitle value.
    return name;
  }

  @Override
  public List<ReportCapability> getCapabilities() {
    return Collections.emptyList();
  }

}
