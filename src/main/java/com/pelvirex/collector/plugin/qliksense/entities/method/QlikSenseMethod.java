/*
 * Models one JSON-RPC 2.0 request to the engine: a method name, the handle it acts on, its params
 * and a request id. Ids come from one static counter, so each new instance in the process takes
 * the next number. toJSON serializes the whole object through the shared Gson instance.
 */
package com.pelvirex.collector.plugin.qliksense.entities.method;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.qliksense.utils.CustomGsonFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QlikSenseMethod {
  @SerializedName("jsonrpc")
  private String jsonRPC = "2.0";
  @SerializedName("id")
  private int id;
  @SerializedName("handle")
  private int handle;
  @SerializedName("params")
  private Object parameters;
  @SerializedName("method")
  private String method;
  /**
   * Shared by all instances and static, so Gson leaves it out of the JSON; getNextId is
   * synchronized so concurrent constructors never get the same id, and the first id issued is 1.
   */
  private static int currentId = 0;
  /**
   * Used whenever no handle is given, as for the version, document list and open-document calls.
   */
  public static final int ENGINE_HANDLE = -1;

  synchronized private static int getNextId() {
    return ++currentId;
  }

  public QlikSenseMethod(String _method) {
    // Requests without params send an empty map, which Gson writes as an empty JSON object.
    this(_method, ENGINE_HANDLE, new HashMap<>());
  }

  public QlikSenseMethod(String _method, int handleId) {
    this(_method, handleId, new HashMap<>());
  }

  public QlikSenseMethod(String _method, String params) {
    this(_method, ENGINE_HANDLE, params);
  }

  public QlikSenseMethod(String _method, Map<String, Object> params) {
    this(_method, ENGINE_HANDLE, params);
  }

  public QlikSenseMethod(String _method, List<Object> params) {
    this(_method, ENGINE_HANDLE, params);
  }

  public QlikSenseMethod(String _method, int handleId, String params) {
    method = _method;
    id = getNextId();
    handle = handleId;
    parameters = params;
  }

  public QlikSenseMethod(String _method, int handleId, List<?> params) {
    method = _method;
    id = getNextId();
    handle = handleId;
    parameters = params;
  }

  public QlikSenseMethod(String _method, int handleId, Map<String, Object> params) {
    method = _method;
    id = getNextId();
    handle = handleId;
    parameters = params;
  }

  public String toJSON() {
    return CustomGsonFactory.getGson().toJson(this);
  }

  public int getId() {
    return id;
  }

  public String getMethod() {
    return method;
  }

}
