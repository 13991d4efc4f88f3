/*
 * Runs ZTIElastix16Impl against StandInPbx on port 5038 and judges it only by the lines the host
 * prints on standard output, which a wrapped System.out collects. startPbxAndAdapter starts the
 * PBX with the manager login from conf/elastix.properties. It first inits with a home whose
 * password is changed, then inits with the shipped settings. incomingCall and clickToCall play the
 * calls shared by several tests once, lazily, and cache them in static fields, so the tests may
 * run in any order. Tests wait for a line by polling hostLines, not by any signal from the
 * adapter.
 */
package bellarel.com.zohocorp.zoho.ztiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pbx.StandInPbx;

/**
 * The adapter's jobs end to end: the shipped conf/, the host stand-in that prints each
 * notification, real asterisk-java and the stand-in PBX on this machine's port 5038. One manager
 * connection serves all tests, as each init() opens one that stays.
 */
public class ZTIElastix16ImplTest {

    /**
     * Every line printed through System.out after setup, in order. It is a copy-on-write list
     * because other threads add lines while test threads iterate over it.
     */
    private static final List<String> hostLines = new CopyOnWriteArrayList<>();
    /**
     * Handlers added to this parent logger also receive the records of asterisk-java's child
     * loggers; the MeetMe test uses one to catch logged exceptions.
     */
    private static final Logger libraryLog = Logger.getLogger("org.asteriskjava");
    private static ZTIElastix16Impl adapter;
    private static StandInPbx pbx;
    /**
     * The results of init with the wrong and the right password, kept for the start test to
     * assert.
     */
    private static boolean startedWithWrongPassword;
    private static boolean started;
    /**
     * The host lines of the shared calls, null until the call is first played.
     */
    private static List<String> incomingCall;
    private static List<String> clickToCall;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startPbxAndAdapter() throws Exception {
        // A zone other than GMT whose short name, SGT, is no zone ID, so that the GMT conversion of call times shows.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        // Every println(String) is recorded in hostLines and still printed. This covers the host's
        // notifications and the PBX's login lines alike.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                hostLines.add(line);
                super.println(line);
            }
        });
        Properties conf = ConfManager.getProperties("conf/elastix.properties");
        // The PBX accepts only the user and secret named in the shipped settings, so the adapter
        // logs in only when it reads those same settings.
        pbx = new StandInPbx(conf.getProperty("asterisk.manager.username"), conf.getProperty("asterisk.manager.password"));
        adapter = new ZTIElastix16Impl("http", 0);
        // The first init reads a home where password=amp111 is swapped for a wrong password, so
        // its login is refused. The property is cleared afterwards so that later inits read conf/
        // under the working directory.
        System.setProperty("adapter.home", homeWith("password=amp111", "password=wrong"));
        try {
            startedWithWrongPassword = adapter.init();
        } finally {
            System.clearProperty("adapter.home");
        }
        // This second init's connection stays open and serves every later test.
        started = adapter.init();
    }

    /** The host's lines for one call, once it has ended: ringing, answered and hung up. */
    private static List<String> awaitCall(String from, String to) throws InterruptedException {
        // The shared middle of the call's three lines: the host is given a null id. The trailing
        // space keeps to=101 from also matching to=1012.
        String tail = " id=null from=" + from + " to=" + to + " ";
        List<String> call = new ArrayList<>();
        for (String kind : new String[] { "callReceived", "callConnected", "callEnded" }) {
            call.add(awaitLine(kind + tail));
        }
        return call;
    }

    private static String awaitLine(String start) throws InterruptedException {
        // Polls up to 300 times at 50 ms, about 15 seconds. Each pass rescans every recorded line
        // from the start, so a line printed before the wait began is still found.
        for (int i = 0; i < 300; i++) {
            for (String line : hostLines) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        fail("the host got no line " + start);
        return null;
    }

    /**
     * Builds the attachments that makeCall takes: fromuser always, httpReqId and dialCode only
     * when given, because a Hashtable refuses null values.
     */
    private static Hashtable<String, String> request(String fromUser, String httpReqId, String dialCode) {
        Hashtable<String, String> attachments = new Hashtable<>();
        attachments.put("fromuser", fromUser);
        if (httpReqId != null) {
            attachments.put("httpReqId", httpReqId);
        }
        if (dialCode != null) {
            attachments.put("dialCode", dialCode);
        }
        return attachments;
    }

    /** Phone 5553001 calls extension 101, which answers and talks for a second. */
    private static synchronized List<String> incomingCall() throws InterruptedException {
        // The method is synchronized, so the call is played once even if tests run in parallel,
        // and every caller shares its three lines.
        if (incomingCall == null) {
            pbx.call("5553001", "101", 1);
            incomingCall = awaitCall("5553001", "101");
        }
        return incomingCall;
    }

    /** User 101, whose phone's caller id is 9876543210, clicks to call 5552001, and the request comes twice. */
    private static synchronized List<String> clickToCall() throws InterruptedException {
        if (clickToCall == null) {
            assertTrue(adapter.makeCall("9876543210", "5552001", request("101", "req-1", null)));
            // The same httpReqId is sent twice; the test that counts dials expects only one
            // ringing line from the pair.
            assertTrue(adapter.makeCall("9876543210", "5552001", request("101", "req-1", null)));
            clickToCall = awaitCall("101", "5552001");
        }
        return clickToCall;
    }

    private static String homeWith(String line, String replacement) throws Exception {
        // Copies the shipped settings into a fresh temporary home with the given text replaced.
        // String.replace changes every occurrence of that text.
        Path home = folder.newFolder().toPath();
        String settings = Files.readString(Path.of("conf/elastix.properties"));
        Files.writeString(Files.createDirectory(home.resolve("conf")).resolve("elastix.properties"),
                settings.replace(line, replacement));
        return home.toString();
    }

    @Test
    public void startLogsInWithTheSettingsAndNeedsTheirFileAndTheLogin() throws Exception {
        assertTrue(started);
        awaitLine("manager login admin accepted");
        assertFalse(startedWithWrongPassword);

        // The temporary root holds only randomly named folders from newFolder and no conf folder,
        // so init(1) finds no settings and returns false.
        System.setProperty("adapter.home", folder.getRoot().getPath());
        try {
            assertFalse(adapter.init(1));
        } finally {
            System.clearProperty("adapter.home");
        }
    }

    @Test
    public void clickToCallDialsTheNumberFromTheUsersPhoneOncePerRequest() throws Exception {
        clickToCall();
        // Counts the ringing lines for 5552001 across all output. Two would mean the repeated
        // request was dialled again.
        long dials = hostLines.stream().filter(line -> line.startsWith("callReceived") && line.contains("to=5552001 ")).count();
        assertEquals(1, dials);
    }

    @Test
    public void clickToCallPutsTheDialCodeBeforeTheNumber() throws Exception {
        adapter.makeCall("9876543210", "5552002", request("101", null, "91"));
        // The dial code goes in front of the number: 91 and 5552002 give 915552002.
        awaitLine("callReceived id=null from=101 to=915552002 ");
    }

    @Test
    public void ringingReportsCallerExtensionAndTheTimeInGmt() throws Exception {
        String line = incomingCall().get(0);
        // The time lies between time= and the attachments; the +5 skips the five characters of
        // time=.
        String time = line.substring(line.indexOf("time=") + 5, line.indexOf(" attachments="));
        // Read as a 12-hour clock with AM or PM in GMT. If the adapter gave Singapore's local
        // time, which is eight hours ahead, the result would be about 28800000 ms off and fail the
        // check below.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The ringing time must not be in the future and must be less than 30 seconds old.
        long late = System.currentTimeMillis() - gmt.parse(time).getTime();
        assertTrue(line + " is " + late + " ms off", late >= 0 && late < 30000);
    }

    @Test
    public void answeredReportsCallerExtensionAndTheRingingTime() throws Exception {
        String ringing = incomingCall().get(0);
        // The answered line must end with the same time= text as the ringing line, so both report
        // the moment ringing began.
        assertTrue(incomingCall().get(1).endsWith(ringing.substring(ringing.indexOf(" time="))));
    }

    @Test
    public void hungUpReportsTheBillableSecondsAndTheRecordingUrl() throws Exception {
        String line = incomingCall().get(2);
        // One second of talk gives billableSeconds=1. The URL joins the recording domain,
        // monitor/, and the yyyy/MM/dd path with uniqueid.wav that the PBX's MixMonitor step
        // named.
        assertTrue(line, line.matches(".* billableSeconds=1 attachments=\\{callRecordingURL="
                + "https://recordings\\.example\\.com/monitor/\\d{4}/\\d\\d/\\d\\d/\\d+\\.\\d+\\.wav}"));
    }

    @Test
    public void recordingUrlIsEmptyWhenRecordingIsOffAndOneForAnInvalidDomain() throws Exception {
        incomingCall();
        try {
            // The settings are read again when a call ends, so they may change under the open connection.
            ConfManager.initialize(homeWith("callrecording=true", "callrecording=false"));
            pbx.call("5553002", "102", 1);
            assertTrue(awaitCall("5553002", "102").get(2).endsWith(" attachments={callRecordingURL=}"));

            ConfManager.initialize(homeWith("domainname=recordings.example.com", "domainname=no_domain"));
            pbx.call("5553003", "103", 1);
            // With recording on but a domain that is not a valid host name, callRecordingURL holds
            // the text 1 instead of a link.
            assertTrue(awaitCall("5553003", "103").get(2).endsWith(" attachments={callRecordingURL=1}"));
        } finally {
            // Reloads the settings from the working directory's conf/, so the tests that follow
            // see the shipped values again.
            ConfManager.initialize(".");
        }
    }

    @Test
    public void notificationsCarryTheMappedExtensionFromTheChannelName() throws Exception {
        // The caller id 9876543210 is no user's; extension 101, of the channel SIP/101-..., is.
        for (String line : clickToCall()) {
            assertTrue(line, line.contains(" from=101 "));
        }
    }

    @Test
    public void channelNameGivesTheExtensionOnlyWhenMappedOrNumericBesideALetteredCallerId() throws Exception {
        // Expected outcomes: beside the lettered caller id alice, the channel's numeric extension
        // 107 is reported. Beside the numeric caller id 9876543210, extension 108 is not reported,
        // and the caller id is used instead.
        adapter.makeCall("alice", "5554001", request("107", null, null));
        adapter.makeCall("9876543210", "5554002", request("108", null, null));
        awaitLine("callReceived id=null from=107 to=5554001 ");
        awaitLine("callReceived id=null from=9876543210 to=5554002 ");
        // No caller id number, and the channel's name is no user's.
        pbx.call("unknown", "102", 1);
        // An empty from= is expected, since neither the caller id nor the channel name yields an
        // extension.
        awaitCall("", "102");
    }

    @Test
    public void meetMeUserChangesAreTakenThroughTheUsersChannel() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Collects any exception that asterisk-java logs while the conference plays; the test
        // fails if one is logged.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getThrown() != null) {
                    thrown.add(record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        libraryLog.addHandler(handler);
        try {
            // Plays join, talking and leave for channel SIP/104-… in room 600, then hangs the
            // member up.
            pbx.conference("104", "600");
            // Events are handled in order, so once this call has ended, the conference's events have been too.
            pbx.call("5553004", "104", 0);
            awaitCall("5553004", "104");
        } finally {
            libraryLog.removeHandler(handler);
        }
        // Comparing against an empty list, rather than asserting emptiness, puts any logged
        // exceptions in the failure message.
        assertEquals(List.of(), thrown);
    }
}
