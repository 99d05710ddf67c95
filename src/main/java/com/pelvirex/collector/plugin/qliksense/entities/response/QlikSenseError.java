/*
 * Holds an error that a Qlik Sense server sent, read by Gson from code, parameter and message, and
 * turns it into a plain Exception whose text adds a hint picked by the numeric code.
 * QlikSenseResponse also builds instances directly for the notifications it treats as errors.
 */
package com.pelvirex.collector.plugin.qliksense.entities.response;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.util.StringUtils;

public class QlikSenseError
{
    public static final int LICENSE_ACCESS_DENIED_CODE = -1;
    public static final int STACKED_CHART_CODE = 11;
    public static final int FORBIDDEN_CODE = 403;
    public static final int ON_NO_ENGINE_AVAILABLE_CODE = 404;

    @SerializedName("code")
    private int code;

    @SerializedName("parameter")
    private String parameter;

    @SerializedName("message")
    private String message;

    public QlikSenseError()
    {
    }

    public QlikSenseError(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public Exception getAsException()
    {
        // The hint stays empty unless code matches one of the four constants. The parameter suffix
        // is empty when parameter is null or whitespace.
        String cause = "";
        String param = StringUtils.isNullOrWhitespace(parameter) ? "" : " : " + parameter;
        switch (code) {
            case FORBIDDEN_CODE:
                cause = " Possible cause: Qlik Sense QMC configured for 'Always anonymous user' access mode. Northwind Analytics plugin connector does not support this mode."; break;
            case LICENSE_ACCESS_DENIED_CODE:
                cause = " Possible causes: Username is invalid. All license access pass was spent. Try again in few minutes."; break;
            case STACKED_CHART_CODE:
                cause = " Possible cause: Exporting data from a Stacked Chart. Change chart to non-stacked form."; break;
            case ON_NO_ENGINE_AVAILABLE_CODE:
                cause = " Possible cause: QlikSense application was removed or unpublished. Try to refresh objects list";
        }
        // Example: code 11, message "X", parameter "p" gives "[11] X : p. Possible cause:
        // Exporting data…". Code 500 with no parameter gives "[500] X." with nothing after the
        // period.
        String mes = String.format("QlikSense server sent an error: [%s] %s%s.%s",
                                    code, message, param, cause);
        return new Exception(mes);
    }

    public boolean isStackedChartCode() {
        return code == STACKED_CHART_CODE;
    }
}
