package com.pelvirex.collector.plugin.tenten;

import com.fenlano.javasdk1010.JavaSDK1010;

/**
 * Simple class to encapsulate whatever message 1010Data is complaining
 * about at the time.  Unlike some other exceptions, this one only needs
 * to infer the correct message to be useful.
 */
public class TenTenException extends Exception
{
    private static final long serialVersionUID = 1L;

	private JavaSDK1010 link;
    private int handle;
    private String message = "";

    TenTenException(JavaSDK1010 link, int handle)
    {
        this.link = link;
        this.handle = handle;
    }

    TenTenException(JavaSDK1010 link, int handle, String message)
    {
        this.link = link;
        this.handle = handle;
        this.message = message;
    }

    TenTenException(String msg)
    {
        this.message = msg;
    }

    @Override
    public String getMessage()
    {
        // Without a link only the stored message is used; with one, the gateway message and return
        // code for the handle are added.
        if (link==null) return this.message;

        String msg = this.message;
        if (!msg.isEmpty()) msg += " :: ";
        msg+= String.format("1010 errmsg = %s [%s]", link.msg1010(handle), link.rc1010(handle));
        return msg;
    }
}
