/*
 * Stand-in for the host program that loads the adapter; that program cannot be had here. Its
 * start creates ZTIElastix16Impl, calls init() and passes on click-to-call requests typed on
 * standard input; the adapter's notifications are each printed as one line on standard output,
 * and extensions are mapped to users by conf/users.properties under the home folder.
 */
package com.zohocorp.zoho.ztiadapter;

import bellarel.com.zohocorp.zoho.ztiimpl.ZTIElastix16Impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

public class Host {

    static String home() {
        return System.getProperty("adapter.home", System.getProperty("user.dir"));
    }

    public void callReceived(Object id, String from, String to, String time, Hashtable attachments) {
        System.out.println("callReceived id=" + id + " from=" + from + " to=" + to + " time=" + time
                + " attachments=" + attachments);
    }

    public void callConnected(Object id, String from, String to, String time, Hashtable attachments) {
        System.out.println("callConnected id=" + id + " from=" + from + " to=" + to + " time=" + time
                + " attachments=" + attachments);
    }

    public void callEnded(Object id, String from, String to, String time, int billableSeconds,
            Hashtable attachments) {
        System.out.println("callEnded id=" + id + " from=" + from + " to=" + to + " time=" + time
                + " billableSeconds=" + billableSeconds + " attachments=" + attachments);
    }

    /** The user mapped to the extension in conf/users.properties, or null. */
    public String getUserforExtension(String extension) {
        Properties users = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home(), "conf/users.properties"))) {
            users.load(in);
        } catch (IOException e) {
            return null;
        }
        return users.getProperty(extension);
    }

    /** Lines: dial FROMNUMBER FROMUSER TONUMBER [HTTPREQID] [DIALCODE] */
    public static void main(String[] args) throws IOException {
        ZohoTeleAdapter adapter = new ZTIElastix16Impl("http", 0);
        System.out.println("init " + adapter.init());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 4 || !"dial".equals(words[0])) {
                System.out.println("usage: dial FROMNUMBER FROMUSER TONUMBER [HTTPREQID] [DIALCODE]");
                continue;
            }
            Hashtable<String, String> attachments = new Hashtable<>();
            attachments.put("fromuser", words[2]);
            if (words.length > 4) {
                attachments.put("httpReqId", words[4]);
            }
            if (words.length > 5) {
                attachments.put("dialCode", words[5]);
            }
            System.out.println("makeCall " + adapter.makeCall(words[1], words[3], attachments));
        }
        System.exit(0); // the manager connection's threads would keep the host running
    }
}
