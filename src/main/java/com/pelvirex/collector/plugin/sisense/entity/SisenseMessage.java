/*
 * Reads an error response whose error object carries a code and a message. asException wraps that
 * message in a SisenseException, and getError returns null when the response has no error key.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.sisense.exception.SisenseException;

public class SisenseMessage {
    public class SisenseError {
        private int code;
        private String message;

        public String getMessage() {
            return message;
        }

        public SisenseException asException() {
            return new SisenseException(getMessage());
        }
    }

    @SerializedName("error")
    private SisenseError error;

    public SisenseError getError() {
        return error;
    }
}
