/*
 * Exception that carries only a message; its constructor is package-private, so only this package
 * can create it.
 */
package com.pelvirex.collector.daemon;

import com.pelvirex.collector.exception.MIException;

public class RemoteException extends MIException {
	private static final long serialVersionUID = 1L;

	RemoteException(String s) {
        super(s);
    }
}
