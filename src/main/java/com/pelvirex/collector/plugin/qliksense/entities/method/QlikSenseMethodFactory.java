/*
 * Builds the requests the collector sends to the engine, one static method per engine call, each
 * returning a fresh QlikSenseMethod with its own id. Calls that need no open document use the
 * engine handle, while the rest take the handle of an opened document or object. Payloads are
 * nested maps and lists that Gson turns into the JSON shapes shown in the inline examples. The
 * sheet-list and export parameter sets are built once in static blocks and shared by every request
 * that uses them.
 */
package com.pelvirex.collector.plugin.qliksense.entities.method;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QlikSenseMethodFactory {

  private static final String EXPORT_DATA = "ExportData";

  private static final String GET_OBJECT = "GetObject";
  private static final String GET_LAYOUT = "GetLayout";

  private static final String CREATE_SESSION_OBJECT = "CreateSessionObject";

  private static final String SELECT_VALUES = "SelectValues";

  private static final String GET_FIELD = "GetField";
  private static final String QV_VERSION = "QvVersion";
  private static final String GET_DOC_LIST = "GetDocList";
  private static final String OPEN_DOC = "OpenDoc";
  private static final String EVALUATE = "Evaluate";
  private static final String GET_LOCALE_INFO = "GetLocaleInfo";
  private static final String GET_FIELD_DESCRIPTION = "GetFieldDescription";

  /**
   * One list shared by every createSessionObject request, so changing it would alter every later
   * sheet-list request.
   */
  private static List<Object> GET_OBJECT_LIST_PARAMS = new ArrayList<>();
  /**
   * One map shared by every XLSX export request.
   */
  private static Map<String, Object> EXPORT_XLSX_PARAMS = new HashMap<String,Object>();
  static {
    /*
     * 'Params': [{
     * qInfo: {
     * 'qId': 'SheetList',
     * 'qType': 'SheetList'
     * },
     * qAppObjectListDef: {
     * qType: 'sheet',
     * qData: {
     * title: '/qMetaDef/title',
     * cells: '/cells'
     * }
     * }
     * }]
     */
    Map<String, String> qInfo = new HashMap<>();
    // The session object takes SheetList as both id and type, and qData asks for each sheet's
    // title and cells at the given JSON paths.
    qInfo.put("qId", "SheetList");
    qInfo.put("qType", "SheetList");

    Map<String, Object> qAppObjectListDef = new HashMap<>();
    qAppObjectListDef.put("qType", "sheet");
    Map<String, String> qData = new HashMap<>();
    qData.put("title", "/qMetaDef/title");
    qData.put("cells", "/cells");
    qAppObjectListDef.put("qData", qData);

    Map<String, Object> mainMap = new HashMap<>();
    mainMap.put("qInfo", qInfo);
    mainMap.put("qAppObjectListDef", qAppObjectListDef);

    // The XLSX export writes an OOXML file named export_to_mi with an empty path.
    EXPORT_XLSX_PARAMS.put("qFileType", "OOXML");
    EXPORT_XLSX_PARAMS.put("qPath", "");
    EXPORT_XLSX_PARAMS.put("qFileName", "export_to_mi");
    // P = only present data; A = all data (if filtered);
    EXPORT_XLSX_PARAMS.put("qExportState", "P");
    // Only the one definition map goes into the list, so it is sent as a single positional
    // argument.
    GET_OBJECT_LIST_PARAMS.add(mainMap);
  }

  /**
   * Public and not final, so the list every CSV export sends can be replaced or edited from any
   * caller.
   */
  public static List<Object> EXPORT_CSV_PARAMS;
  static {
    // Templates: 0 - delimiter, 1 - cubePath, 2 - file name
    EXPORT_CSV_PARAMS = new ArrayList<>(Arrays.asList("CSV_C", "/qHyperCubeDef", "export_to_mi"));
  }

  private QlikSenseMethodFactory() {
  }

  public static QlikSenseMethod getVersion() {
    return new QlikSenseMethod(QV_VERSION);
  }

  public static QlikSenseMethod getDocList() {
    return new QlikSenseMethod(GET_DOC_LIST);
  }

  /**
   * The app id is sent as qDocName and the request targets the engine handle.
   */
  public static QlikSenseMethod openDoc(String appId) {
    Map<String, Object> params = new HashMap<>();
    params.put("qDocName", appId);
    return new QlikSenseMethod(OPEN_DOC, params);
  }

  public static QlikSenseMethod createSessionObject(int handleId) {
    // The handle is that of an opened document, and the shared sheet-list params are sent with it.
    return new QlikSenseMethod(CREATE_SESSION_OBJECT, handleId, GET_OBJECT_LIST_PARAMS);
  }

  public static QlikSenseMethod createAppOverviewSessionObject(int handleId) {
    /*
     * {
     * "qInfo": {
     * "qType": "FieldList"
     * },
     * "qFieldListDef": {
     * "qShowSystem": false,
     * "qShowHidden": true,
     * "qShowSemantic": true,
     * "qShowSrcTables": false
     * }
     * }
     */
    List<Object> params = new ArrayList<>();
    Map<String, String> qInfo = new HashMap<>();
    qInfo.put("qType", "FieldList");

    // Hidden and semantic fields are listed, while system fields and source tables are left out.
    Map<String, Object> qFieldListDef = new HashMap<>();
    qFieldListDef.put("qShowSystem", false);
    qFieldListDef.put("qShowHidden", true);
    qFieldListDef.put("qShowSemantic", true);
    qFieldListDef.put("qShowSrcTables", false);

    Map<String, Object> mainMap = new HashMap<>();
    mainMap.put("qInfo", qInfo);
    mainMap.put("qFieldListDef", qFieldListDef);
    params.add(mainMap);
    return new QlikSenseMethod(CREATE_SESSION_OBJECT, handleId, params);
  }

  public static QlikSenseMethod createSessionObjectListsType(int handleId) {
    /*
     * {
     * "delta": true,
     * "handle": -1,
     * "method": "CreateSessionObject",
     * "params": [{
     * "qInfo": {"qId": "", "qType": "SessionLists"},
     * "qSelectionObjectDef": {}
     * }
     * }
     */
    List<Object> params = new ArrayList<>();
    Map<String, Object> qInfo = new HashMap<>();
    qInfo.put("qType", "SessionLists");
    // The qId is sent as an empty string, and qSelectionObjectDef as an empty object.
    qInfo.put("qId", "");

    Map<String, Object> mainMap = new HashMap<>();
    mainMap.put("qInfo", qInfo);

    Map<String, Object> qSelectionObjectDef = new HashMap<>();
    mainMap.put("qSelectionObjectDef", qSelectionObjectDef);
    params.add(mainMap);
    return new QlikSenseMethod(CREATE_SESSION_OBJECT, handleId, params);
  }

  public static QlikSenseMethod createListObjectByField(int handleId, String fieldName) {
    // {"delta":true,"handle":7,"method":"CreateSessionObject","params":
    // [{"qListObjectDef":{"qDef":{"qFieldDefs":["CATEGORY"]},
    // "qShowAlternatives":true,
    // "qFrequencyMode":"V",
    // "qInitialDataFetch":[{"qTop":0,"qLeft":0,"qHeight":10000,"qWidth":1}]},
    // "qInfo":{"qType":"mashup"}}]}
    List<Object> params = new ArrayList<>();

    Map<String, Object> qListObjectDef = new HashMap<>();
    Map<String, Object> qDef = new HashMap<>();
    List<String> qFieldDefs = new ArrayList<>();
    // The list object covers exactly one field, the one named by fieldName.
    qFieldDefs.add(fieldName);
    qDef.put("qFieldDefs", qFieldDefs);
    qListObjectDef.put("qDef", qDef);
    qListObjectDef.put("qShowAlternatives", true);
    qListObjectDef.put("qFrequencyMode", "V");
    List<Object> qInitialDataFetch = new ArrayList<>();
    Map<String, Object> obj = new HashMap<>();
    // The initial data page starts at row 0 and column 0 and spans 10000 rows in one column.
    obj.put("qTop", 0);
    obj.put("qLeft", 0);
    obj.put("qHeight", 10000);
    obj.put("qWidth", 1);
    qInitialDataFetch.add(obj);
    qListObjectDef.put("qInitialDataFetch", qInitialDataFetch);

    Map<String, Object> qInfo = new HashMap<>();
    qInfo.put("qType", "mashup");
    Map<String, Object> mainMap = new HashMap<>();
    mainMap.put("qInfo", qInfo);
    mainMap.put("qListObjectDef", qListObjectDef);
    params.add(mainMap);

    return new QlikSenseMethod(CREATE_SESSION_OBJECT, handleId, params);
  }

  public static QlikSenseMethod getLayout(int handleId) {
    // Sent with an empty params map; only the handle selects what the layout is read from.
    return new QlikSenseMethod(GET_LAYOUT, handleId);
  }
  

  public static QlikSenseMethod getObject(int handleId, String objId) {
    Map<String, Object> map = new HashMap<>();
    // qId names the object to fetch from the document behind handleId.
    map.put("qId", objId);
    return new QlikSenseMethod(GET_OBJECT, handleId, map);
  }

  public static QlikSenseMethod exportData(int handleId, boolean isCSV) {
    // Picks the shared CSV list or the shared XLSX map; both name the file export_to_mi.
    if (isCSV)
      return new QlikSenseMethod(EXPORT_DATA, handleId, EXPORT_CSV_PARAMS);
    return new QlikSenseMethod(EXPORT_DATA, handleId, EXPORT_XLSX_PARAMS);
  }

  public static QlikSenseMethod selectValues(int handleId, List<String> values) {
    List<QField> valuesList = new ArrayList<>();
    for (String value : values) {
      // Each string becomes a QField, so "2020" is sent as a number and "AOT" as text.
      valuesList.add(new QField(value));
    }
    // SelectValues - with parameters:
    // field value: [{"qText":"AOT"}]
    // bool
    // bool
    List<Object> params = new ArrayList<>();
    // Params are positional, so the order must stay: the values, then false, then true.
    params.add(valuesList);
    params.add(false);
    params.add(true);

    return new QlikSenseMethod(SELECT_VALUES, handleId, params);
  }

  public static QlikSenseMethod getField(int handleId, String fieldName) {
    // The field name is the only positional param, in an immutable one-element list.
    return new QlikSenseMethod(GET_FIELD, handleId, Collections.singletonList(fieldName));
  }

  public static QlikSenseMethod evaluate(int handleId, String expression) {
    Map<String, Object> params = new HashMap<>();
    // The expression text is sent unchanged as qExpression.
    params.put("qExpression", expression);
    return new QlikSenseMethod(EVALUATE, handleId, params);
  }

  public static QlikSenseMethod getLocaleInfo(int handleId) {
    // Sent with an empty params map against the given handle.
    return new QlikSenseMethod(GET_LOCALE_INFO, handleId);
  }

  public static QlikSenseMethod getFieldDescription(int handleId, String fieldName) {
    Map<String, Object> params = new HashMap<>();
    // qFieldName names the field whose description is requested.
    params.put("qFieldName", fieldName);
    return new QlikSenseMethod(GET_FIELD_DESCRIPTION, handleId, params);
  }

}
