/*
 * Stand-in DLNA media renderer (a TV cannot be had here). Single file, JDK only. It answers SSDP M-SEARCH on
 * UDP 127.0.0.1:ssdpPort with a LOCATION to its description, serves that description over HTTP on
 * 127.0.0.1:httpPort and handles the AVTransport SOAP actions, keeping the state it is sent (URI, title,
 * transport state, position; the position advances while playing, every medium lasts DURATION seconds).
 * Run: java stubs/renderer/java/stubrenderer/TvRenderer.java [ssdpPort=1900] [httpPort=8766]
 * Tests: TvRenderer r = TvRenderer.start(ssdpPort, httpPort); ... r.stop();
 */
package stubrenderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvRenderer {
    /**
     * Every medium is given this one length, where a real renderer reports the duration of what it
     * plays; playback ends after it whatever the URI holds.
     */
    public static final int DURATION = 600;
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final int httpPort;
    private String uri = "", title = "", state = "NO_MEDIA_PRESENT";
    private long positionMs, playingSince;

    public static void main(String[] args) throws IOException {
        int ssdpPort = args.length > 0 ? Integer.parseInt(args[0]) : 1900, httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8766;
        start(ssdpPort, httpPort);
        System.out.println("TvRenderer (stand-in) on udp 127.0.0.1:" + ssdpPort + ", http://127.0.0.1:" + httpPort + "/dlna/description.xml");
    }

    public static TvRenderer start(int ssdpPort, int httpPort) throws IOException {
        return new TvRenderer(ssdpPort, httpPort);
    }

    private TvRenderer(int ssdpPort, int httpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(new InetSocketAddress(local, ssdpPort));
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        this.httpPort = http.getAddress().getPort();
        http.createContext("/dlna/description.xml", ex -> reply(ex, 200, description()));
        http.createContext("/dlna/control/AVTransport", this::control);
        http.start();
        Thread t = new Thread(this::answerSearches, "TvRenderer-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public synchronized String getUri() { return uri; }
    public synchronized String getTitle() { return title; }
    /** NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK. */
    public synchronized String getState() { return state; }
    public synchronized boolean isPlaying() { return state.equals("PLAYING"); }
    /** Position in seconds. */
    public synchronized int getPosition() { return (int) (position() / 1000); }

    private long position() {
        long p = positionMs + (isPlaying() ? System.currentTimeMillis() - playingSince : 0);
        if (p >= DURATION * 1000L) { // the end of the medium: stopped at the start
            state = "STOPPED";
            positionMs = p = 0;
        }
        return p;
    }

    private void setState(String s) {
        positionMs = position();
        playingSince = System.currentTimeMillis();
        state = s;
    }

    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(msg);
                if (!msg.startsWith("M-SEARCH") || !st.find()) continue;
                String target = st.group(1);
                if (!target.equals("ssdp:all") && !target.equals("upnp:rootdevice") && !target.equals("urn:schemas-upnp-org:device:MediaRenderer:1")) continue;
                byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:" + httpPort
                        + "/dlna/description.xml\r\nSERVER: Java/1 UPnP/1.0 TvRenderer/1\r\nST: " + target
                        + "\r\nUSN: uuid:stub-tv-renderer::" + target + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one bad packet: the loop condition decides
            }
        }
    }

    private String description() {
        // Only the AVTransport service is listed, while a UPnP MediaRenderer device also carries
        // ConnectionManager and RenderingControl. No HTTP context serves the SCPDURL and
        // eventSubURL given here, so requests to them get 404.
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Stub TV (stand-in)</friendlyName>"
                + "<manufacturer>stub</manufacturer><modelName>TvRenderer</modelName><UDN>uuid:stub-tv-renderer</UDN><serviceList><service>"
                + "<serviceType>" + AVT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>avtransport.xml</SCPDURL><controlURL>control/AVTransport</controlURL><eventSubURL>event/AVTransport</eventSubURL>"
                + "</service></serviceList></device></root>";
    }

    private void control(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String header = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION"));
        String action = header.substring(header.indexOf('#') + 1).replace("\"", "").trim();
        String out = "";
        synchronized (this) {
            // Only these six actions are handled and InstanceID is never read. Any other
            // AVTransport action, GetMediaInfo among them, gets UPnP error 401 instead of an
            // answer.
            switch (action) {
                case "SetAVTransportURI":
                    uri = arg(body, "CurrentURI");
                    title = arg(arg(body, "CurrentURIMetaData"), "dc:title");
                    positionMs = 0;
                    state = "STOPPED";
                    break;
                case "Play":
                    if (uri.isEmpty()) { fault(ex, 701, "Transition not available"); return; }
                    if (!isPlaying()) setState("PLAYING");
                    break;
                case "Pause":
                    if (!isPlaying()) { fault(ex, 701, "Transition not available"); return; }
                    setState("PAUSED_PLAYBACK");
                    break;
                case "Stop":
                    if (!uri.isEmpty()) { setState("STOPPED"); positionMs = 0; }
                    break;
                case "Seek":
                    int target = seconds(arg(body, "Target"));
                    // Only REL_TIME seeks are taken, while the AVTransport service also defines
                    // other units such as ABS_TIME and TRACK_NR.
                    if (!arg(body, "Unit").equals("REL_TIME")) { fault(ex, 710, "Seek mode not supported"); return; }
                    if (uri.isEmpty() || target < 0 || target >= DURATION) { fault(ex, 711, "Illegal seek target"); return; }
                    setState(state);
                    positionMs = target * 1000L;
                    break;
                case "GetPositionInfo":
                    String pos = time(getPosition()), dur = uri.isEmpty() ? "00:00:00" : time(DURATION);
                    out = "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track><TrackDuration>" + dur + "</TrackDuration><TrackMetaData></TrackMetaData>"
                            + "<TrackURI>" + escape(uri) + "</TrackURI><RelTime>" + pos + "</RelTime><AbsTime>" + pos
                            + "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
                    break;
                case "GetTransportInfo":
                    position(); // may reach the end
                    out = "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>"
                            + "<CurrentSpeed>1</CurrentSpeed>";
                    break;
                default:
                    fault(ex, 401, "Invalid Action");
                    return;
            }
        }
        reply(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + AVT + "\">" + out + "</u:" + action + "Response>"));
    }

    /** The unescaped text of the element named name (with or without prefix); "" if there is none. */
    static String arg(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "";
    }

    static int seconds(String t) {
        Matcher m = Pattern.compile("^(\\d+):(\\d\\d):(\\d\\d)").matcher(t.trim());
        return m.find() ? Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3)) : -1;
    }

    static String time(int s) {
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + text + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
