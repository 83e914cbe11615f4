/*
 * Acts as a minimal UPnP AV control point, built on UDP sockets and HttpURLConnection, with
 * regular expressions in place of an XML parser. search multicasts an SSDP M-SEARCH and gathers
 * the LOCATION headers. It then fetches each description with get and turns it into a Device with
 * parseDescription. action posts SOAP envelopes to a device's AVTransport control URL. value,
 * escape, seconds and time convert between XML text, UPnP time strings and seconds.
 */
package com.fenlalor.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** DLNA control point: SSDP search, device descriptions, AVTransport SOAP calls. Blocking: call off the main thread. */
public class Dlna {
    public static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    /** A media renderer: its name, model, description address and AVTransport control address. */
    public static class Device {
        /**
         * location is the description URL from the SSDP reply; controlUrl stays null when the
         * description lists no AVTransport service.
         */
        public String name, model, location, controlUrl;
    }

    /** Sends M-SEARCH to address ("host:port"), collects LOCATION replies for waitMs, returns the renderers described there. */
    public static ArrayList<Device> search(String address, int waitMs) throws IOException {
        int i = address.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(address.substring(0, i));
        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                + RENDERER + "\r\n\r\n").getBytes("UTF-8");
        // A LinkedHashSet keeps each LOCATION once, in the order it was first seen.
        LinkedHashSet<String> locations = new LinkedHashSet<>();
        Pattern location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");
        DatagramSocket socket = new DatagramSocket();
        try {
            // Sent twice: UDP may lose one on a real network; the replies are deduplicated.
            for (int k = 0; k < 2; k++) {
                socket.send(new DatagramPacket(msg, msg.length, host, Integer.parseInt(address.substring(i + 1))));
            }
            long end = System.currentTimeMillis() + waitMs;
            byte[] buf = new byte[4096];
            // The timeout is recomputed before each receive, so the loop ends at the deadline.
            // left is always positive here, so setSoTimeout never gets 0, which would mean waiting
            // forever.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                Matcher m = location.matcher(new String(p.getData(), 0, p.getLength(), "UTF-8"));
                if (m.find()) locations.add(m.group(1));
            }
        } finally {
            socket.close();
        }
        ArrayList<Device> list = new ArrayList<>();
        // Descriptions are fetched one after another, each with 5-second timeouts, so the call can
        // last well past waitMs.
        for (String url : locations) {
            try {
                Device d = parseDescription(get(url), url);
                if (d.controlUrl != null) list.add(d);
            } catch (IOException ignored) {
                // a device whose description cannot be read is left out
            }
        }
        return list;
    }

    /** Reads a device description; the AVTransport control URL is resolved against URLBase or the description's address. */
    public static Device parseDescription(String xml, String location) throws IOException {
        Device d = new Device();
        d.location = location;
        d.name = value(xml, "friendlyName");
        d.model = value(xml, "modelName");
        // When URLBase is absent, value returns an empty string, which selects the description's
        // own address as the base below.
        String base = value(xml, "URLBase");
        Matcher m = Pattern.compile("<(?:\\w+:)?service>(.*?)</(?:\\w+:)?service>", Pattern.DOTALL).matcher(xml);
        // The loop stops at the first service whose type starts with the AVTransport prefix,
        // whatever its version number.
        while (m.find() && d.controlUrl == null) {
            if (value(m.group(1), "serviceType").startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                d.controlUrl = new URL(new URL(base.isEmpty() ? location : base), value(m.group(1), "controlURL")).toString();
            }
        }
        return d;
    }

    /** Calls an AVTransport action (InstanceID 0, then the name/value pairs); returns the answer, throws on a SOAP fault. */
    public static String action(String controlUrl, String action, String... args) throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + AVTRANSPORT
                + "\"><InstanceID>0</InstanceID>");
        // args are name/value pairs, so an odd trailing name has no value and is skipped. Names go
        // in as they are; values are escaped.
        for (int i = 0; i + 1 < args.length; i += 2) {
            b.append('<').append(args[i]).append('>').append(escape(args[i + 1])).append("</").append(args[i]).append('>');
        }
        b.append("</u:").append(action).append("></s:Body></s:Envelope>");
        HttpURLConnection c = (HttpURLConnection) new URL(controlUrl).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"" + AVTRANSPORT + "#" + action + "\"");
            OutputStream out = c.getOutputStream();
            out.write(b.toString().getBytes("UTF-8"));
            out.close();
            int code = c.getResponseCode();
            // For 4xx and 5xx answers the body comes only through getErrorStream, and a UPnP SOAP
            // fault arrives as HTTP 500.
            String body = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            // Any code other than 200 fails. For example, a 500 fault on Seek becomes "Seek: 500 "
            // followed by the device's errorDescription, or by nothing when there is none.
            if (code != 200) throw new IOException(action + ": " + code + " " + value(body, "errorDescription"));
            return body;
        } finally {
            c.disconnect();
        }
    }

    /** DIDL-Lite metadata for SetAVTransportURI, carrying the title. */
    public static String metadata(String title, String url) {
        // Title and URL are escaped here. When this string is passed as an argument, action
        // escapes it once more, so it travels as text inside the SOAP element.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>"
                + escape(title) + "</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:video/*:*\">"
                + escape(url) + "</res></item></DIDL-Lite>";
    }

    /** The text of the first element named tag (any prefix), unescaped; "" if there is none. */
    public static String value(String xml, String tag) {
        // The optional group allows attributes after the tag. [^<]* matches only elements that
        // hold text alone, so an element with children is passed over for a later match.
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        // &amp; is decoded last so that an escaped entity stays literal: &amp;lt; becomes &lt;,
        // not <.
        return m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : "";
    }

    static String escape(String s) {
        // & is replaced first so the entities added afterwards are not escaped again; for example,
        // a<b&c gives a&lt;b&amp;c.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** "H:MM:SS" (fractions ignored) to seconds; 0 for anything else (e.g. NOT_IMPLEMENTED). */
    public static int seconds(String time) {
        Matcher m = Pattern.compile("(\\d+):(\\d+):(\\d+)").matcher(time);
        // For example, 1:02:03.500 gives 3600 + 120 + 3 = 3723; the fraction is not part of the
        // match.
        return m.find() ? Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3)) : 0;
    }

    public static String time(int seconds) {
        // This is the inverse of seconds: 3723 gives 01:02:03, and hours above 99 print with more
        // digits.
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) throw new IOException(url + ": " + c.getResponseCode());
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body; that reads as empty text.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
