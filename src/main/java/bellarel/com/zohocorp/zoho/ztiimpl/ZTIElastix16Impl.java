/*
 * Bridges an Asterisk server to the inherited telephony adapter. AsteriskEvents logs in through
 * the Asterisk-Java live API, listens to property changes on every channel and MeetMe user, and
 * turns the RINGING, UP and HUNGUP states into received, connected and ended callbacks on the
 * adapter's static ZOHO object. Each callback carries both parties' numbers, a GMT creation time,
 * and on hangup the billable seconds and a recording URL. The outer class answers outbound call
 * requests by originating a call, using a request-id cache so repeated requests dial once. init()
 * must succeed before makeCall, because it creates both the shared listener and that cache.
 */
package bellarel.com.zohocorp.zoho.ztiimpl;

import com.zohocorp.zoho.ztiadapter.ZohoTeleAdapter;

import bellarel.com.zohocorp.zoho.ztiimpl.utils.LRUCache2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.asteriskjava.live.AsteriskAgent;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskQueue;
import org.asteriskjava.live.AsteriskQueueEntry;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.AsteriskServerListener;
import org.asteriskjava.live.CallDetailRecord;
import org.asteriskjava.live.CallerId;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.MeetMeRoom;
import org.asteriskjava.live.MeetMeUser;
import org.asteriskjava.live.internal.AsteriskAgentImpl;

/**
 * Only makeCall does real work among the call-control overrides; endCall, transferCall and
 * holdCall report success without touching the server.
 */
public class ZTIElastix16Impl extends ZohoTeleAdapter {

    private static Logger logger = Logger.getLogger(ZTIElastix16Impl.class.getName());
    private static final int LRUCACHE2SIZE = 500;
    /**
     * Static, so every adapter instance shares the listener built by the most recent successful
     * ConfManager.initialize in init().
     */
    private static AsteriskEvents asteriskevents = null;
    /**
     * Counts how many makeCall requests arrived for each httpReqId; only the first one for an id
     * dials. Its capacity is LRUCACHE2SIZE.
     */
    private LRUCache2<String, Integer> httpReqIdVsCount; // caching multiple
                                                         // events received for
                                                         // single http request
                                                         // on ZOHO Calls

    public ZTIElastix16Impl(String protocol, Integer interval) {
        super(protocol, interval);
    }

    @Override
    public boolean init(int serverIdx) {
        // The server index is only logged; every index reaches the same single configured server.
        logger.log(Level.INFO, "ZTIAsterisk14Impl init serverIdx {0}", serverIdx);
        return init();
    }

    @Override
    public boolean init() {
        logger.log(Level.INFO, "ZTIAsterisk14Impl init started {0}", getHome());
        // ConfManager must be loaded first, because the AsteriskEvents constructor reads the
        // server name and manager credentials from it.
        if (ConfManager.initialize(getHome())) {
            asteriskevents = new AsteriskEvents();
            // run() is called directly, so listener registration finishes before init returns; no
            // separate thread is started. It is false when the login or the registration failed.
            boolean listening = asteriskevents.run();
            // The cache is built even when run() returned false, but init() still reports that
            // failure.
            httpReqIdVsCount = new LRUCache2<>(LRUCACHE2SIZE);
            return listening;
        }
        return false;
    }

    @Override
    protected boolean isLive() {
        return true;
    }

    @Override
    public boolean makeCall(String fromNumber, String toNumber, Hashtable attachments) {
        logger.log(Level.INFO, "Make Call : fromNumber = {0}, toNumber = {1}, attachments : {2}",
                new Object[] { fromNumber, toNumber, attachments });
        try {
            // Without an httpReqId, the current time in milliseconds becomes the key, so such
            // requests are almost always counted as new.
            String httpReqId = attachments.containsKey("httpReqId") ? (attachments.get("httpReqId") + "")
                    : (System.currentTimeMillis() + "");

            // Example: the first request with id "r7" reads 0, stores 1 and dials; a repeat with
            // "r7" reads 1, stores 2 and is skipped.
            Integer wmsNotifiedCount = httpReqIdVsCount.containsKey(httpReqId) ? httpReqIdVsCount.get(httpReqId)
                    : 0;
            logger.log(Level.INFO, "Make Call wmsNotifiedCount : {0}", wmsNotifiedCount);

            httpReqIdVsCount.put(httpReqId, wmsNotifiedCount + 1);
            if (wmsNotifiedCount < 1) {
                // A missing attachment becomes the text "null" through string concatenation;
                // AsteriskEvents.makeCall tests dialCode for exactly that text.
                asteriskevents.makeCall(fromNumber, ("" + attachments.get("fromuser")), toNumber,
                        ("" + attachments.get("dialCode")));
            }
        } catch (Exception e) {
            // Failures from the cache or from originating the call are logged here and reported as
            // false.
            logger.log(Level.WARNING, "Error in makeCall", e);
            return false;
        }

        return true;
    }

    @Override
    public boolean endCall(String extn, Hashtable attachments) {
        return true;
    }

    @Override
    public boolean transferCall(String transferFrom, String transferTo, Hashtable attachments) {
        return true;
    }

    @Override
    public boolean holdCall(String extn, Hashtable attachments) {
        return true;
    }

    static class AsteriskEvents implements AsteriskServerListener, PropertyChangeListener {

        /**
         * The live connection that run() registers on and makeCall originates through.
         */
        private AsteriskServer asteriskServer;
        private static Pattern pDomainNameOnly;
        /**
         * Each label is 1 to 63 letters, digits or hyphens, does not start or end with a hyphen,
         * and is followed by a dot. The name ends in 2 to 6 letters, so a bare host name without a
         * dot is rejected.
         */
        private static final String DOMAIN_NAME_PATTERN = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
        static {
            pDomainNameOnly = Pattern.compile(DOMAIN_NAME_PATTERN);
        }

        public AsteriskEvents() {
            // The password is masked in the log, while the real value goes to the server below.
            logger.log(Level.INFO, "Asterisk 1.4 - ASTERISK SERVER==> {0}, USERNAME==> {1}, password==> {2}",
                    new Object[] { ConfManager.getServerName(), ConfManager.getManagerUserName(),
                            "****" });
            asteriskServer = new DefaultAsteriskServer(ConfManager.getServerName(), ConfManager.getManagerUserName(),
                    ConfManager.getManagerPasswd());
        }

        public boolean run() {
            logger.log(Level.INFO, "AsteriskEvents run .....");
            try {
                // The server listener is added first, so channels created after this point arrive
                // through onNewAsteriskChannel, and those already present are covered by the loop
                // below.
                asteriskServer.addAsteriskServerListener(this);
                logger.log(Level.INFO, "Channels {0}", asteriskServer.getChannels());
                for (AsteriskChannel asteriskChannel : asteriskServer.getChannels()) {
                    logger.log(Level.INFO, "asteriskChannel :--> {0}", asteriskChannel);
                    asteriskChannel.addPropertyChangeListener(this);
                }

                // Queues are only logged; no listener is attached to them.
                for (AsteriskQueue asteriskQueue : asteriskServer.getQueues()) {
                	logger.log(Level.INFO, "asteriskQueue :--> {0}", asteriskQueue);
                }
                
                for (MeetMeRoom meetMeRoom: asteriskServer.getMeetMeRooms()) {
                	logger.log(Level.INFO, "meetMeRoom :--> {0}", meetMeRoom);
                	// Users already in MeetMe rooms get the same property listener, so their
                	// changes also reach propertyChange.
                	for(MeetMeUser user :meetMeRoom.getUsers()) {
                		user.addPropertyChangeListener(this);
                	}
                }
            } catch (Exception e) {
                // Any failure during registration makes init() return false, even if some
                // listeners were already attached.
                logger.log(Level.WARNING, "Error in addAsteriskServerListener or ... ", e);
                return false;
            }
            return true;
        }

        @Override
        public void onNewAsteriskChannel(AsteriskChannel channel) {
            logger.log(Level.INFO, "onNewAsteriskChannel :--> {0}", channel);
            // Each new channel is watched from creation, so its later state changes drive
            // propertyChange.
            channel.addPropertyChangeListener(this);
        }

        public void onNewMeetMeUser(MeetMeUser user) {
        	logger.log(Level.INFO, "onNewMeetMeUser :--> {0}", user);
        	// New MeetMe users are handled like channels; propertyChange maps them back to their
        	// channel.
        	user.addPropertyChangeListener(this);
		}

        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            // A new table per event, so values such as callRecordingURL never leak from one call
            // to the next.
            Hashtable attachments = new Hashtable();
            logger.log(Level.INFO, "propertyChangeEvent :--> {0}", propertyChangeEvent);
            // Runs before the state dispatch, so a MixMonitor change seen here is already stored
            // on the channel when a later hangup reads it.
            setCallRecordingPathToChnVariable(propertyChangeEvent);
            // The source is a channel, or a MeetMe user whose change is taken through its channel.
            Object source = propertyChangeEvent.getSource();
            AsteriskChannel chn = source instanceof MeetMeUser ? ((MeetMeUser) source).getChannel() : (AsteriskChannel) source;
            ChannelState chnState = chn.getState();

            // States are compared by name, so any state other than the four handled below is only
            // logged.
            String chStat = chnState.toString();

            AsteriskChannel dialedchn = chn.getDialedChannel();
            AsteriskChannel dialingchn = chn.getDialingChannel();
            logger.log(Level.INFO, "Source Channel= {0}, Dialing Channel= {1}, Dialed Channel= {2}",
                    new Object[] { chn, dialingchn, dialedchn });
            CallerId ext = chn.getCallerId();
            String extNumber = ext.getNumber();
            
            logger.log(Level.INFO, " extNumber : {0} chStat : {1} <--", new Object[] { extNumber, chStat });
            // Normalises the caller id against the channel name; see getIDFromName.
            extNumber = getIDFromName(chn,extNumber);

            // RINGING is taken as the called side: the dialing channel supplies the caller number
            // and this channel the receiving extension.
            if ("RINGING".equals(chStat)) {
                if (dialingchn != null) {
                	// The later of the two channel creation times, in GMT text, identifies the
                	// call.
                	String dateOfCreation = getUniqueDateOfCreation(chn.getDateOfCreation(),dialingchn.getDateOfCreation());
                    ext = dialingchn.getCallerId();
                    String fromNumber = ext.getNumber();
                    fromNumber = getIDFromName(dialingchn,fromNumber);
                    extNumber = getIDFromName(chn,extNumber);

                    logger.log(Level.INFO, "attachments === > {0}", attachments);
                    logger.log(Level.INFO, "ZOHO.callReceived(null, {0}, {1}, {2}, {3})",
                            new Object[] { fromNumber.trim(), extNumber.trim(), dateOfCreation, attachments });
                    ZohoTeleAdapter.ZOHO.callReceived(null, fromNumber.trim(), extNumber.trim(), dateOfCreation, attachments);
                } else {
                    // A ringing channel with no dialing channel is reported as a call started by
                    // makeCall, so no received event is sent.
                    logger.log(Level.INFO, "dialing channel is null. call initiated from code");
                }
            } else if ("UP".equals(chStat)) {
                // On answer, the linked channel gives the other party's number. The connected
                // event needs both a linked and a dialed channel; the dialed one only supplies a
                // creation time.
                AsteriskChannel linkedChannel = chn.getLinkedChannel();
                logger.log(Level.INFO, "LINKED CHANNEL ==> {0}", linkedChannel);
                if (linkedChannel != null) {
                    ext = linkedChannel.getCallerId();
                    if (dialedchn != null) {
                    	String dateOfCreation = getUniqueDateOfCreation(chn.getDateOfCreation(),dialedchn.getDateOfCreation());
                        String toNumber = ext.getNumber();
                        toNumber = getIDFromName(linkedChannel,toNumber);

                        logger.log(Level.INFO, "attachments === > {0}", attachments);
                        logger.log(Level.INFO, "ZOHO.callConnected(null, {0}, {1}, {2}, {3})",
                                new Object[] { extNumber.trim(), toNumber.trim(), dateOfCreation, attachments });
                        ZohoTeleAdapter.ZOHO.callConnected(null, extNumber.trim(), toNumber.trim(), dateOfCreation,
                                attachments);
                    }
                }
            } else if ("HUNGUP".equals(chStat)) {

                // The number is taken from the dialing channel's caller id when it exists,
                // otherwise from the dialed one. The ended event is only sent when a dialed
                // channel exists.
                if (dialingchn != null | dialedchn != null) {
                    ext = dialingchn != null ? dialingchn.getCallerId() : dialedchn.getCallerId();
                    if (dialedchn != null) {
                        String toNumber = ext.getNumber();
                        // The name check uses the dialed channel even when the caller id came from
                        // the dialing channel.
                        toNumber = getIDFromName(dialedchn,toNumber);
                        
                        
                        // Unlike RINGING and UP, the later date is chosen first and then formatted
                        // through the single-date overload.
                        Date validDOC = getValidDateOfCreation(chn.getDateOfCreation(),dialedchn.getDateOfCreation());
                        String dateOfCreation = getUniqueDateOfCreation(validDOC);

                        CallDetailRecord cdr = chn.getCallDetailRecord();
                        logger.log(Level.INFO, "Call Detail Record to get billablesec/callduration = {0}", cdr);
                        // -1 marks an unknown value; the ended event receives -1 when neither the
                        // record nor the development fallback supplies a number.
                        int billablesec = -1;
                        int callduration = -1;
                        logger.log(Level.INFO, "Call Detail Record => {0}", cdr);
                        if (cdr != null) {
                            try {
                                billablesec = cdr.getBillableSeconds();
                                callduration = cdr.getDuration();
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Error in getting Billable Second & Call Duration. ", e);
                            }
                            logger.log(Level.INFO, "billablesec = {0} , callduration = {1}", new Object[] { billablesec, callduration });
                            // Example: if billable seconds stay -1 and the duration reads 42, then
                            // 42 is reported as billable.
                            if (billablesec == -1 && callduration != -1) {
                                billablesec = callduration;
                            }
                        }

                        // In development with random duration on, an unknown length becomes a
                        // whole number from 0 to 100.
                        if (billablesec == -1 && ConfManager.isDevelopement() && ConfManager.isRandomDuration()) {
                            billablesec = (int) Math.round(Math.random() * 100);
                        }


                        // getCallRecordingURL never returns null, so the Hashtable put below
                        // always gets a value: "" when recording is off, otherwise a URL or "1".
                        String callRecordingURL = ConfManager.isCallRecordingEnabled() ? getCallRecordingURL(getCallRecordingPathFromChnVariable(chn)) : "";

                        attachments.put("callRecordingURL", callRecordingURL);

                        logger.log(Level.INFO, "attachments === > {0}", attachments);
                        logger.log(Level.INFO, "ZOHO.callEnded(null, {0}, {1}, {2}, {3}, {4}) ",
                                new Object[] { extNumber.trim(), toNumber.trim(), dateOfCreation, billablesec, attachments });
                        ZohoTeleAdapter.ZOHO.callEnded(null, extNumber.trim(), toNumber.trim(), dateOfCreation, billablesec,
                                attachments);
                    }
                } else {
                    logger.log(Level.INFO,
                            "dialing & dialed channels are null. Hungup for call originated from code by the owner before the receiver accepts");
                }

            } else if ("BUSY".equals(chStat)) {
                // Busy channels are only logged; no event is sent.
                logger.log(Level.INFO, " BUSYYYYYYYYYYYYYYYYYY ########");

            } else {
                logger.log(Level.INFO, "{0} - USELESS STATE ... Simply omit ...", chStat);
            }
            logger.log(Level.INFO, "====================================================================================== Process Done.");
        }

        public void makeCall(String fromNumber, String fromUser, String toNumber, String dialCode) throws Exception {

            String outgoingCallContext = ConfManager.getOutGoingCallContext();
            String outboundCallChannel = ConfManager.getOutboundcallchannel();

            // dialCode arrives as the text "null" when the request had none. Example: dialCode
            // "91" and toNumber "555" give "91555".
            if (!"null".equals(dialCode)) {
                toNumber = dialCode + toNumber;
            }

            // The user is the caller id name and fromNumber is its number.
            CallerId fromId = new CallerId(fromUser, fromNumber);

            logger.log(
                            Level.INFO,
                            " Inform Asterisk to Make Call ================= toNumber= {0}, fromNumber= {1}, from User= {2}, fromId= {3}, OutgoingCallContext= {4}, dialCode= {5}.",
                            new Object[] { toNumber, fromNumber, fromUser, fromId, outgoingCallContext, dialCode });

            // Rings the outbound channel of the requesting user, for example "SIP/101" when the
            // channel type is "SIP". When that side answers within 30 seconds, Asterisk sends it
            // to toNumber at priority 1 of the outgoing context. No channel variables are passed.
            asteriskServer.originateToExtension(outboundCallChannel + "/" + fromUser, outgoingCallContext, toNumber, 1, 30 * 1000,
                    fromId, null);
        }

        /**
         * Queue entries and agents are only logged.
         */
        public void onNewQueueEntry(AsteriskQueueEntry entry) {
            logger.log(Level.INFO, " onNewQueueEntry : {0}", entry);
        }

        @Override
        public void onNewAgent(AsteriskAgentImpl entry) {
            logger.log(Level.INFO, " onNewAgent : {0}", entry);
        }

        /**
         * The text uses a 12-hour clock with an AM/PM marker and the default locale. It returns
         * null when the conversion fails, and that null becomes the event's date text.
         */
        public String convertDateFormatAndToGMT(Date dateOfCreation) {
            String destFormat = "yyyy-MM-dd hh:mm:ss a";

            try {
                dateOfCreation = convertToGMT(dateOfCreation, destFormat);

                SimpleDateFormat destDateformat = new SimpleDateFormat(destFormat);
                return destDateformat.format(dateOfCreation);
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in converting TimeZone to GMT & date format. Error=", e);
            }
            return null;
        }

        /**
         * Treats the date's wall-clock fields as being in the JVM's default zone,
         * renders them in GMT, then parses that text back in the default zone. The returned Date
         * therefore holds GMT wall-clock time, not the same instant.
         */
        public static Date convertToGMT(Date fromDate, String stdDateTimeFormat) throws Exception {

            // The default zone, in which Calendar.getInstance() below gives the date's fields.
            TimeZone fromTZObj = TimeZone.getDefault();
            // The zone "GMT" gives zero offset.
            TimeZone toTZObj = TimeZone.getTimeZone("GMT");

            Calendar cal = Calendar.getInstance();
            cal.setTime(fromDate);

            Calendar fromCal = new GregorianCalendar(fromTZObj);
            // The fields are copied one by one; the millisecond field keeps whatever the new
            // calendar had. Formatting to whole seconds below discards it.
            fromCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

            Calendar toCal = new GregorianCalendar(toTZObj);
            toCal.setTimeInMillis(fromCal.getTimeInMillis());

            SimpleDateFormat format = new SimpleDateFormat(stdDateTimeFormat, Locale.US);
            format.setTimeZone(toTZObj);
            // Example: in a UTC+5:30 default zone, 10:00:00 AM local becomes the text "04:30:00
            // AM".
            String gmtDateTime = format.format(toCal.getTime());
            // This parser has no zone set, so "04:30:00 AM" is read back as 04:30 in the default
            // zone, which convertDateFormatAndToGMT then prints unchanged.
            SimpleDateFormat formatter = new SimpleDateFormat(stdDateTimeFormat, Locale.US);
            return new Timestamp(formatter.parse(gmtDateTime).getTime());
        }

		private String getIDFromName(AsteriskChannel chn, String extNumber) {
			logger.log(Level.INFO, "Ext No= {0}, Channel= {1}", new Object[] { extNumber, chn });
			try {
			// A name such as "SIP/101-0000a1" has "from-queue" removed, is cut at the first
			// hyphen, and takes the part after the slash, "101".
			String chnName = chn.getName().replaceAll("from-queue", "");
			String[] nameParts = chnName.split("-");
			String[] techAndExtension = nameParts[0].split("/");
			// A null caller id never equals the name part, so it falls into the checks below.
			if(!techAndExtension[1].equals(extNumber)) {
				// A name part that maps to a known user always wins over the caller id.
				if(ZOHO.getUserforExtension(techAndExtension[1]) != null) {
					extNumber = techAndExtension[1];
					logger.log(Level.INFO, "changed Ext No= {0}", extNumber);
				} else if (extNumber!=null && ZOHO.getUserforExtension(extNumber)==null && Pattern.matches("[0-9]*", techAndExtension[1]) && !Pattern.matches("[0-9]*", extNumber)) {
					extNumber = techAndExtension[1];
					logger.log(Level.INFO, "callerid has alphabets but name is numerical so changed Ext No= {0}", extNumber);
				}
			}
			}catch(Exception e) {
				// A name without a slash, for example, throws an index error here and the caller
				// id is kept as it was.
				logger.log(Level.INFO, "Could not get id from name");
			}
			// A channel with no caller id number and no usable name gives an empty number.
			return extNumber == null ? "" : extNumber;
		}
		
		private Date getValidDateOfCreation(Date dateOfCreation1, Date dateOfCreation2) {
			// Returns the later date; on equal dates it returns the first argument. Neither date
			// may be null.
			return (dateOfCreation1.compareTo(dateOfCreation2)<0) ? dateOfCreation2 : dateOfCreation1;
		}

		private String getUniqueDateOfCreation(Date dateOfCreation) {
			logger.log(Level.INFO,"Selected Date Of Creation = {0}" , dateOfCreation);
			String doc = convertDateFormatAndToGMT(dateOfCreation);
			logger.log(Level.INFO,"Converted Date Of Creation  = {0}" , doc);
			return doc;
		}
		
		private String getUniqueDateOfCreation(Date dateOfCreation1, Date dateOfCreation2) {
			String doc = "";
			// Ties format the first date, matching getValidDateOfCreation.
			if(dateOfCreation1.compareTo(dateOfCreation2) < 0) {
				doc = convertDateFormatAndToGMT(dateOfCreation2);
			} else {
				doc = convertDateFormatAndToGMT(dateOfCreation1);
			}
			logger.log(Level.INFO,"Selected Date Of Creation = {0}" , doc);
			return doc;
		}

        public void onNewAgent(AsteriskAgent agent) {
            logger.log(Level.INFO,  "onNewAgent = {0}", agent);
        }

        private String getCallRecordingURL(String path) {
            logger.log(Level.INFO,  "isDevelopement {0} ", ConfManager.isDevelopement());
            // "1" is the result whenever the domain or path is null, or the domain fails the
            // pattern.
            String callRecordingURL = "1";
            logger.log(Level.INFO,"CallRecordingPath = {0}", path);
            String domain = ConfManager.getCallRecordingDomain();
            if(domain != null && path != null && isValidDomainName(domain)) {
                callRecordingURL = "https://" + domain + getFolderStructure() + "/" + path;
            }

            return callRecordingURL;
        }

        private static boolean isValidDomainName(final String domainName) {

            // find() with the pattern's ^ and $ anchors only succeeds when the whole name matches.
            return pDomainNameOnly.matcher(domainName).find();
        }

        private static String getFolderStructure() {
            String folderStructure = ConfManager.getCallRecordingFolderStructure();
            // Null or empty settings add no segment; otherwise the folder is lowercased and
            // prefixed with a slash.
            return (folderStructure != null && !"".equals(folderStructure)) ? ("/" + folderStructure.toLowerCase()) : "";
        }

        private void setCallRecordingPathToChnVariable(PropertyChangeEvent propertyChangeEvent) {
            logger.log(Level.INFO,  "setCallRecordingPathToChnVariable ------> {0}" , propertyChangeEvent.toString());
            try {
                // The new value is read through its string form, so a null value becomes the text
                // "null" and simply fails the check below.
                String newVal = propertyChangeEvent.getNewValue() + "";
                if (newVal != null && newVal.indexOf("application='MixMonitor'") != -1) {
                    logger.log(Level.INFO,"setCallRecordingPathToChnVariable newVal ------> {0} ", newVal);
                    String[] appDataParts = newVal.split("appData=");
                    // Keeps the text after "appData=" up to the marker matched by the second
                    // split; without that marker the whole remainder is kept.
                    String callRecordingPath = appDataParts.length > 1 ? appDataParts[1].split(",abi\\(LOCAL_MIXMON_ID\\)")[0] : null;
                    if (callRecordingPath != null) {
                        // The source must be a channel; any other source fails this cast and is
                        // only logged by the catch below.
                        AsteriskChannel chn = (AsteriskChannel) propertyChangeEvent.getSource();
                        chn.setVariable("callRecordingPath", callRecordingPath);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, propertyChangeEvent.toString(), e);
            }
        }

        private String getCallRecordingPathFromChnVariable(AsteriskChannel chn) {
            logger.log(Level.INFO,"getCallRecordingPathFromChnVariable ------> {0}", chn);
            String callRecordingPath = null;
            try {
                if (chn != null) {
                    // Read back at hangup; it is null when no MixMonitor event stored a path on
                    // this channel.
                    callRecordingPath = chn.getVariable("callRecordingPath");
                    logger.log(Level.INFO,"getCallRecordingPathFromChnVariable callRecordingPath------> {0}", callRecordingPath);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error {0}", e);
            }
            return callRecordingPath;
        }
    }
}
