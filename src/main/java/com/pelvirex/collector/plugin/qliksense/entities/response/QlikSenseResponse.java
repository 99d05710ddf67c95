/*
 * A JSON-RPC message from the Qlik Sense engine: either a reply with result or error, or a
 * notification with method and params. isError turns the two notification methods it knows into a
 * QlikSenseError stored on this instance. Call isError before getError so those notifications show
 * up as errors.
 */
package com.pelvirex.collector.plugin.qliksense.entities.response;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class QlikSenseResponse {
	
	public static final String ON_AUTHENTICATION_INFORMATION = "OnAuthenticationInformation";
	private static final String ON_LICENSE_ACCESS_DENIED = "OnLicenseAccessDenied";
	private static final String ON_NO_ENGINE_AVAILABLE = "OnNoEngineAvailable";

	@SerializedName("jsonrpc")
	private String jsonRPC = "2.0";
	
	/**
	 * -1 remains when the message carries no id, as with notifications.
	 */
	@SerializedName("id")
	private int id = -1;
	
	@SerializedName("isHandled")
	private Boolean handled;
	
	@SerializedName("error")
	private QlikSenseError error;
	
	@SerializedName("result")
	private QlikSenseResult result;
	
	@SerializedName("method")
	private String method;
	
	@SerializedName("params")
	private Map<String, String> params;

	public int getId() {
		return id;
	}

	public QlikSenseResult getResult() {
		return result;
	}

	public QlikSenseError getError() {
		return error;
	}

	public String getMethod() {
		return method;
	}

	public String getParam(String key) {
		return params==null ? null : params.get(key);
	}

	/**
	 * This method has a side effect: it sets error for license-denied and no-engine notifications,
	 * so later calls return true at the first check.
	 */
	public boolean isError() {
		if (this.error != null) return true;

		// Example: method OnLicenseAccessDenied with params {message: "m"} gives code -1 and
		// message "OnLicenseAccessDenied : m". Without a message key the message is just the
		// method name.
		if (ON_LICENSE_ACCESS_DENIED.equals(method)) {
			if (params != null && params.containsKey("message"))
				error = new QlikSenseError(QlikSenseError.LICENSE_ACCESS_DENIED_CODE, String.format("%s : %s", ON_LICENSE_ACCESS_DENIED, params.get("message")));
			else
				error = new QlikSenseError(QlikSenseError.LICENSE_ACCESS_DENIED_CODE, ON_LICENSE_ACCESS_DENIED);
			return true;
		} else if (ON_NO_ENGINE_AVAILABLE.equals(method)) {
			error = new QlikSenseError(QlikSenseError.ON_NO_ENGINE_AVAILABLE_CODE, ON_NO_ENGINE_AVAILABLE);;
			return true;
		}

		return error != null;
	}

	/**
	 * Only valid on a reply that has a result with qReturn; otherwise it throws
	 * NullPointerException.
	 */
	public int getHandle() {
		return result.getReturnedObject().getHandle();
	}
}
