/*
 * Reads Asterisk manager, outbound call and call-recording settings from a properties file into
 * static fields and serves them through static getters. The fields hold shared state for the whole
 * process. Until initialize runs, the getters return the field defaults: null, empty strings,
 * "SIP", "wav" or false. After initialize succeeds, each field holds whatever the file gives for
 * its key.
 */
package bellarel.com.zohocorp.zoho.ztiimpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 *
 * This class is to parse the asterisk properties in the elastix.properties file
 *
 */
public class ConfManager {

    /**
     * Full path of the properties file; it stays empty until initialize builds it.
     */
    private static String serverConfFile = "";
    private static String servername = null;
    private static String username = null;
    private static String passwd = null;
    private static String outgoingcallcontext = null;
    /**
     * This default lasts only until initialize runs, which replaces it with the file's value for
     * the key, even when that value is null.
     */
    private static String outboundcallchannel = "SIP";
    private static boolean isCallRecording = Boolean.FALSE;
    private static String callRecordingDomain = "";
    private static String callRecordingFolderStructure = "";
    private static String callRecordingFileStruture = "";
    private static String callRecordingFormat = "wav";
    private static boolean developement = Boolean.FALSE;
    private static boolean randomDuration = Boolean.FALSE;

    /**
     * Load the settings from conf/elastix.properties under the given path
     *
     * @param confpath
     * @return true if the settings were loaded, false otherwise
     */
    public static boolean initialize(String confpath) {
        // For example, confpath "/opt/app" on a Unix system gives
        // "/opt/app/conf/elastix.properties".
        serverConfFile = confpath + File.separator + "conf" + File.separator + "elastix.properties";
        try {
            // If the file can't be read, getProperties returns null. The first getProperty call
            // below then throws a NullPointerException, and the catch turns it into false with
            // every field left as it was.
            Properties serverConf = ConfManager.getProperties(serverConfFile);
            servername = serverConf.getProperty("asterisk.server");
            username = serverConf.getProperty("asterisk.manager.username");
            passwd = serverConf.getProperty("asterisk.manager.password");
            outgoingcallcontext = serverConf.getProperty("outgoingcallcontext");
            outboundcallchannel = serverConf.getProperty("outboundcallchannel");
            // Boolean.valueOf gives true only for "true" in any letter case, so an absent key or
            // any other text reads as false. The same holds for the two flags below.
            isCallRecording = Boolean.valueOf(serverConf.getProperty("callrecording"));
            callRecordingDomain = serverConf.getProperty("callrecording.domainname");
            callRecordingFolderStructure = serverConf.getProperty("callrecording.folderstructure");
            callRecordingFileStruture = serverConf.getProperty("callrecording.filenameformat");
            callRecordingFormat = serverConf.getProperty("callrecording.fileformat");
            developement = Boolean.valueOf(serverConf.getProperty("developement"));
            randomDuration = Boolean.valueOf(serverConf.getProperty("randomDuration"));
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * Get the values in properties file
     *
     * @param propsFile
     * @return
     */
    public static Properties getProperties(String propsFile) {
        // Try-with-resources closes the stream whether loading succeeds or fails.
        try (FileInputStream in = new FileInputStream(propsFile)) {
            Properties props = new Properties();
            // Properties.load with an InputStream decodes the file as ISO 8859-1, so other
            // characters must be written as Unicode escapes.
            props.load(in);
            return props;
        } catch (Exception exp) {
            System.out.println("Unable to load conf file " + propsFile);
            exp.printStackTrace();
            // Callers must handle null here, since no exception reaches them.
            return null;
        }
    }

    /**
     * Get the name of the asterisk server
     *
     * @return
     */
    public static String getServerName() {
        return servername;
    }

    /**
     * Get the asterisk manager user name
     *
     * @return
     */
    public static String getManagerUserName() {
        return username;
    }

    /**
     * Get the asterisk manager password
     *
     * @return
     */
    public static String getManagerPasswd() {
        return passwd;
    }

    /**
     * Get the outgoingcall context in the asterisk server
     *
     * @return
     */
    public static String getOutGoingCallContext() {
        return outgoingcallcontext;
    }

    /**
     * Get if the call recording functionality is enabled
     *
     * @return
     */
    public static boolean isCallRecordingEnabled() {
        return isCallRecording;
    }

    public static String getCallRecordingDomain() {
        return callRecordingDomain;
    }

    public static String getCallRecordingFolderStructure() {
        return callRecordingFolderStructure;
    }

    public static String getCallRecordingFileStruture() {
        return callRecordingFileStruture;
    }

    public static String getCallRecordingFormat() {
        return callRecordingFormat;
    }

    public static boolean isDevelopement() {
        return developement;
    }

    public static boolean isRandomDuration() {
        return randomDuration;
    }

	public static String getOutboundcallchannel() {
		return outboundcallchannel;
	}

	/**
	 * The new channel holds only until the next initialize call, which reads it from the file
	 * again.
	 */
	public static void setOutboundcallchannel(String outboundcallchannel) {
		ConfManager.outboundcallchannel = outboundcallchannel;
	}
}
