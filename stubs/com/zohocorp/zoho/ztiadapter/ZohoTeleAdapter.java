/*
 * Stand-in for the adapter base class of the host program that loads this adapter; that program
 * cannot be had here. It holds only what ZTIElastix16Impl calls and overrides.
 */
package com.zohocorp.zoho.ztiadapter;

import java.util.Hashtable;

public abstract class ZohoTeleAdapter {

    /** The host the adapter reports its call notifications to. */
    public static final Host ZOHO = new Host();

    public ZohoTeleAdapter(String protocol, Integer interval) {
    }

    /** The folder that holds conf/: the system property adapter.home, else the working directory. */
    public String getHome() {
        return Host.home();
    }

    public abstract boolean init(int serverIdx);

    public abstract boolean init();

    protected abstract boolean isLive();

    public abstract boolean makeCall(String fromNumber, String toNumber, Hashtable attachments);

    public abstract boolean endCall(String extn, Hashtable attachments);

    public abstract boolean transferCall(String transferFrom, String transferTo, Hashtable attachments);

    public abstract boolean holdCall(String extn, Hashtable attachments);
}
