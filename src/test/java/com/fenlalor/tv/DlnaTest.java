/*
 * Exercises Dlna directly, without Robolectric. The first test parses a device description into a
 * name, a model and an absolute AVTransport control address. The second test runs discovery and
 * SOAP calls against a TvRenderer on port 1900. It checks that faults arrive as IOException and
 * that a URL and a title holding & and < reach the renderer unchanged.
 */
package com.fenlalor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import stubrenderer.TvRenderer;

public class DlnaTest {
    /**
     * The address the description claims to come from; relative control URLs resolve against it
     * when there is no URLBase.
     */
    private static final String LOC = "http://10.0.0.5:49152/dev/desc.xml";

    private static String desc(String base, String services) {
        // The name holds an escaped ampersand, so the parser must decode entities.
        return "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">" + base + "<device><friendlyName>TV &amp; Co</friendlyName>"
                + "<modelName>M1</modelName><serviceList>" + services + "</serviceList></device></root>";
    }

    private static String service(String type, String control) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + type + "</serviceType><controlURL>" + control + "</controlURL></service>";
    }

    @Test
    public void descriptionGivesNameAndAvTransportControlUrl() throws IOException {
        // ConnectionManager is listed first, so the parser has to find AVTransport rather than
        // take the first service.
        Dlna.Device d = Dlna.parseDescription(desc("", service("ConnectionManager:1", "cm") + service("AVTransport:1", "avt/ctl")), LOC);
        assertEquals("TV & Co", d.name);
        assertEquals("M1", d.model);
        // Resolving avt/ctl against .../dev/desc.xml replaces the last segment, which gives
        // .../dev/avt/ctl.
        assertEquals("http://10.0.0.5:49152/dev/avt/ctl", d.controlUrl);
        assertEquals("http://10.0.0.9:80/base/ctl", Dlna.parseDescription(
                desc("<URLBase>http://10.0.0.9:80/base/</URLBase>", service("AVTransport:2", "ctl")), LOC).controlUrl);
        // A description without AVTransport still parses and leaves the control URL null.
        assertNull(Dlna.parseDescription(desc("", service("RenderingControl:1", "rc")), LOC).controlUrl);
    }

    @Test
    public void soapAnswersAndFaults() throws IOException {
        TvRenderer tv = TvRenderer.start(1900, 0);
        try {
            List<Dlna.Device> found = Dlna.search("127.0.0.1:1900", 1500);
            assertEquals(1, found.size());
            String ctl = found.get(0).controlUrl;
            try {
                Dlna.action(ctl, "Pause");
                fail("a fault answered as done");
            } catch (IOException e) {
                // The renderer refuses Pause, and the fault message joins the action name, the
                // status code and the error description.
                assertEquals("Pause: 500 Transition not available", e.getMessage());
            }
            String url = "http://127.0.0.1:8765/media/v.mp4?a=1&b=<2>", title = "Tom & Jerry <1>";
            Dlna.action(ctl, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", Dlna.metadata(title, url));
            assertEquals(url, tv.getUri());
            assertEquals(title, tv.getTitle());
            String info = Dlna.action(ctl, "GetPositionInfo");
            assertEquals(TvRenderer.DURATION, Dlna.seconds(Dlna.value(info, "TrackDuration")));
            // A duration the renderer does not report counts as 0 seconds.
            assertEquals(0, Dlna.seconds("NOT_IMPLEMENTED"));
        } finally {
            tv.stop();
        }
    }
}
