/*
 * Stand-in for the PBX, which cannot be had here: a small server on this machine's port 5038 that
 * speaks the PBX's manager interface as far as the adapter and asterisk-java use it. It logs in the
 * one manager user given on its command line by MD5 challenge, answers the actions asterisk-java
 * sends, and plays calls with the channel events a PBX sends: a call typed on standard input as
 * "call FROM TO [SECONDS]", or a click-to-call asked for by Originate; and a conference member.
 * Start: java -cp target/classes pbx.StandInPbx USER SECRET
 */
package pbx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPbx {

    static final int PORT = 5038;
    static final long RING_MILLIS = 1000;
    static final int DEFAULT_SECONDS = 2;
    private static final String[] STATE_NAMES = { "Down", "Rsrvd", "OffHook", "Dialing", "Ring", "Ringing", "Up" };

    private final String user;
    private final String secret;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** The channels in progress, by name. */
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    static class Channel {
        final String name;
        final String id;
        final String number;
        final String callerName;
        final long created = System.currentTimeMillis();
        final Map<String, String> variables = new ConcurrentHashMap<>();
        int state;
        String bridged = "";

        Channel(String name, String id, String number, String callerName, int state) {
            this.name = name;
            this.id = id;
            this.number = number;
            this.callerName = callerName;
            this.state = state;
        }
    }

    /** Listens on this machine's port 5038 and serves each connection on a thread of its own. */
    public StandInPbx(String user, String secret) throws IOException {
        this.user = user;
        this.secret = secret;
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("localhost"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Session session = new Session(server.accept());
                    sessions.add(session);
                    new Thread(session, "manager session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "manager port");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("usage: java -cp target/classes pbx.StandInPbx USER SECRET");
            return;
        }
        StandInPbx pbx = new StandInPbx(args[0], args[1]);
        System.out.println("PBX manager interface on port " + PORT + "; type: call FROM TO [SECONDS]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 3 || !"call".equals(words[0]) || words.length > 3 && !words[3].matches("\\d+")) {
                System.out.println("usage: call FROM TO [SECONDS]");
                continue;
            }
            int seconds = words.length > 3 ? Integer.parseInt(words[3]) : DEFAULT_SECONDS;
            new Thread(() -> pbx.call(words[1], words[2], seconds)).start();
        }
    }

    /** Phone FROM calls extension TO, which answers after a ring; they talk for the given seconds. */
    public void call(String from, String to, int seconds) {
        Channel caller = newChannel("SIP/" + from, from, "", 4);
        dial(caller, "default", to, seconds);
    }

    /** Phone FROM, answered by conference ROOM, joins it as its first user, talks and leaves. */
    public void conference(String from, String room) {
        Channel member = newChannel("SIP/" + from, from, "", 6);
        for (String event : new String[] { "MeetmeJoin", "MeetmeTalking", "MeetmeLeave" }) {
            broadcast("Event", event, "Meetme", room, "Usernum", "1", "Status", "MeetmeTalking".equals(event) ? "on" : null,
                    "Channel", member.name, "Uniqueid", member.id);
        }
        hangup(member);
    }

    /** Rings the channel asked for, tells the asker once it answers, then dials from it. */
    private void originate(Map<String, String> action) {
        String callerId = action.getOrDefault("callerid", "");
        int lt = callerId.indexOf('<');
        String number = lt < 0 ? callerId.trim() : callerId.substring(lt + 1, callerId.indexOf('>', lt));
        String name = lt < 0 ? "" : callerId.substring(0, lt).replace("\"", "").trim();
        Channel caller = newChannel(action.get("channel"), number, name, 0);
        setState(caller, 5);
        pause(RING_MILLIS);
        setState(caller, 6);
        broadcast("Event", "OriginateResponse", "ActionID", action.get("actionid"), "Response", "Success",
                "Channel", caller.name, "Context", action.get("context"), "Exten", action.get("exten"),
                "Reason", "4", "Uniqueid", caller.id, "CallerIDNum", number, "CallerIDName", name);
        dial(caller, action.get("context"), action.get("exten"), DEFAULT_SECONDS);
    }

    /** The caller records the call and dials TO; it rings, answers, talks, hangs up and is billed. */
    private void dial(Channel caller, String context, String to, int seconds) {
        String path = new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/" + caller.id + ".wav";
        broadcast("Event", "Newexten", "Channel", caller.name, "Context", context, "Extension", to, "Priority", "1",
                "Application", "MixMonitor", "AppData", path + ",abi(LOCAL_MIXMON_ID)", "Uniqueid", caller.id);
        Channel called = newChannel("SIP/" + to, to, "", 0);
        broadcast("Event", "Dial", "SubEvent", "Begin", "Channel", caller.name, "Destination", called.name,
                "CallerIDNum", caller.number, "CallerIDName", caller.callerName, "UniqueID", caller.id,
                "DestUniqueID", called.id, "DialString", to);
        setState(called, 5);
        pause(RING_MILLIS);
        setState(called, 6);
        if (caller.state != 6) {
            setState(caller, 6);
        }
        long answered = System.currentTimeMillis();
        bridge("Link", caller, called);
        pause(seconds * 1000L);
        bridge("Unlink", caller, called);
        hangup(called);
        long ended = System.currentTimeMillis();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        broadcast("Event", "Cdr", "Destination", to, "DestinationContext", context, "Channel", caller.name,
                "DestinationChannel", called.name, "StartTime", time.format(new Date(caller.created)),
                "AnswerTime", time.format(new Date(answered)), "EndTime", time.format(new Date(ended)),
                "Duration", String.valueOf(Math.round((ended - caller.created) / 1000.0)),
                "BillableSeconds", String.valueOf(Math.round((ended - answered) / 1000.0)),
                "Disposition", "ANSWERED", "UniqueID", caller.id);
        hangup(caller);
    }

    private Channel newChannel(String device, String number, String callerName, int state) {
        int n = sequence.incrementAndGet();
        Channel channel = new Channel(String.format("%s-%08x", device, n), System.currentTimeMillis() / 1000 + "." + n,
                number, callerName, state);
        channels.put(channel.name, channel);
        channelEvent("Newchannel", channel);
        return channel;
    }

    private void setState(Channel channel, int state) {
        channel.state = state;
        channelEvent("Newstate", channel);
    }

    private void bridge(String bridgeState, Channel one, Channel two) {
        one.bridged = "Link".equals(bridgeState) ? two.name : "";
        two.bridged = one.bridged.isEmpty() ? "" : one.name;
        broadcast("Event", "Bridge", "Bridgestate", bridgeState, "Bridgetype", "core", "Channel1", one.name,
                "Channel2", two.name, "Uniqueid1", one.id, "Uniqueid2", two.id, "CallerID1", one.number,
                "CallerID2", two.number);
    }

    private void hangup(Channel channel) {
        channels.remove(channel.name);
        broadcast("Event", "Hangup", "Channel", channel.name, "Uniqueid", channel.id, "CallerIDNum", channel.number,
                "CallerIDName", channel.callerName, "Cause", "16");
    }

    private void channelEvent(String event, Channel channel) {
        broadcast("Event", event, "Channel", channel.name, "ChannelState", String.valueOf(channel.state),
                "ChannelStateDesc", STATE_NAMES[channel.state], "CallerIDNum", channel.number, "CallerIDName",
                channel.callerName, "Uniqueid", channel.id);
    }

    /** Sends an event to every logged-in session. */
    private void broadcast(String... pairs) {
        String message = message(pairs);
        for (Session session : sessions) {
            // Every event goes to every logged-in session here, whatever the Events field of its
            // Login asked for. Asterisk honours that field and sends no events to a session that
            // logged in with Events: off.
            if (session.loggedIn) {
                session.write(message);
            }
        }
    }

    /** Name and value pairs as the lines of one message, ended by an empty line; null values are left out. */
    private static String message(String... pairs) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                text.append(pairs[i]).append(": ").append(pairs[i + 1]).append("\r\n");
            }
        }
        return text.append("\r\n").toString();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** One manager connection: reads actions, each a block of "Name: value" lines ended by an empty line. */
    class Session implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private String challenge;
        volatile boolean loggedIn;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            write("Asterisk Call Manager/1.1\r\n");
            try (Socket closing = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Map<String, String> action = new HashMap<>();
                for (String line; (line = in.readLine()) != null;) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        action.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    } else if (line.isEmpty() && !action.isEmpty()) {
                        handle(action);
                        action = new HashMap<>();
                    }
                }
            } catch (Exception e) {
                System.out.println("manager session ended: " + e);
            } finally {
                sessions.remove(this);
            }
        }

        private void handle(Map<String, String> action) throws Exception {
            String name = action.getOrDefault("action", "").toLowerCase();
            String id = action.get("actionid");
            if ("challenge".equals(name) && "md5".equalsIgnoreCase(action.get("authtype"))) {
                challenge = String.valueOf(100000000 + random.nextInt(900000000));
                write(message("Response", "Success", "ActionID", id, "Challenge", challenge));
            } else if ("login".equals(name)) {
                // Only the MD5 challenge key logs in here. A Login with a plain Secret field is
                // refused, while Asterisk also accepts the plain secret.
                loggedIn = challenge != null && user.equals(action.get("username"))
                        && md5(challenge + secret).equalsIgnoreCase(action.get("key"));
                System.out.println("manager login " + action.get("username") + (loggedIn ? " accepted" : " refused"));
                write(message("Response", loggedIn ? "Success" : "Error", "ActionID", id, "Message",
                        loggedIn ? "Authentication accepted" : "Authentication failed"));
            } else if (!loggedIn) {
                write(message("Response", "Error", "ActionID", id, "Message", "Permission denied"));
            } else if ("status".equals(name)) {
                write(message("Response", "Success", "ActionID", id, "Message", "Channel status will follow"));
                for (Channel c : channels.values()) {
                    write(message("Event", "Status", "ActionID", id, "Channel", c.name, "CallerIDNum", c.number,
                            "CallerIDName", c.callerName, "ChannelState", String.valueOf(c.state), "ChannelStateDesc",
                            STATE_NAMES[c.state], "Seconds", String.valueOf((System.currentTimeMillis() - c.created) / 1000),
                            "BridgedChannel", c.bridged.isEmpty() ? null : c.bridged, "Uniqueid", c.id));
                }
                write(message("Event", "StatusComplete", "ActionID", id, "Items", String.valueOf(channels.size())));
            } else if ("agents".equals(name) || "queuestatus".equals(name)) {
                write(message("Response", "Success", "ActionID", id, "Message", "Will follow"));
                write(message("Event", "agents".equals(name) ? "AgentsComplete" : "QueueStatusComplete", "ActionID", id));
            } else if (("setvar".equals(name) || "getvar".equals(name)) && channels.containsKey(action.getOrDefault("channel", ""))) {
                Map<String, String> variables = channels.get(action.get("channel")).variables;
                String variable = action.get("variable");
                if ("setvar".equals(name)) {
                    variables.put(variable, action.getOrDefault("value", ""));
                    write(message("Response", "Success", "ActionID", id, "Message", "Variable Set"));
                } else {
                    write(message("Response", "Success", "ActionID", id, "Variable", variable, "Value",
                            variables.getOrDefault(variable, "")));
                }
            } else if ("originate".equals(name)) {
                // The originate here always ends in a Success OriginateResponse, and the asked
                // channel always answers after one ring. Asterisk instead reports a failure when
                // the channel is unavailable or does not answer.
                write(message("Response", "Success", "ActionID", id, "Message", "Originate successfully queued"));
                new Thread(() -> originate(action)).start();
            } else {
                write(message("Response", "Error", "ActionID", id, "Message", "Invalid/unknown command or no such channel"));
            }
        }

        synchronized void write(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                sessions.remove(this);
            }
        }
    }
}
