/*
 * Tests AdFoxSource against a local MockWebServer. A VAST answer must come back as an AdmanData
 * and a document without an ad as null. Bad XML, a bad number, an error status or a refused
 * connection must come back as a failure. Because the source asks a fixed https host, setUp
 * installs a JVM-wide URL handler that sends every https connection to the server's port, read
 * from a system property.
 */
package com.pelrorio.adman.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrorio.adman.AdmanId;
import com.pelrorio.adman.UserId;
import com.pelrorio.adman.data.AdmanData;
import com.pelrorio.adman.data.AdmanStatData;
import com.pelrorio.core.net.ICallback;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Async;

@RunWith(RobolectricTestRunner.class)
public class AdFoxSourceTest {
    /**
     * Has two placeholders: the linear Duration and the skipTime extension. The title is escaped
     * twice, so XML parsing leaves "Tom &amp; Jerry", and the expected "Tom & Jerry" needs one
     * more HTML unescape.
     */
    private static final String AD = "<VAST><Ad id=\"42\"><InLine>"
            + "<Impression>http://stat/impression</Impression><Error>http://stat/error</Error>"
            + "<Linear><Duration>%s</Duration><TrackingEvents>"
            + "<Tracking event=\"start\">http://stat/start</Tracking>"
            + "<Tracking event=\"complete\">http://stat/complete</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://click</ClickThrough></VideoClicks>"
            + "<MediaFiles><MediaFile>http://media/ad.mp3</MediaFile></MediaFiles></Linear>"
            + "<Extensions><Extension type=\"linkTxt\">Tom &amp;amp; Jerry</Extension>"
            + "<Extension type=\"skipTime\">%s</Extension>"
            + "<Extension type=\"skipAd\">http://stat/skip</Extension></Extensions>"
            + "</InLine></Ad></VAST>";

    private MockWebServer adHost;

    @Before
    public void setUp() throws IOException {
        adHost = new MockWebServer();
        adHost.start();
        // Each test gets a new server on a new port; the handler reads this property on every
        // connection because the factory is set only once per JVM.
        System.setProperty("test.adhost.port", String.valueOf(adHost.getPort()));
        pointHttpsAtTheStandIn();
    }

    @After
    public void tearDown() throws IOException {
        adHost.shutdown();
    }

    @Test
    public void requestAsksTheHostAndParsesTheAd() throws Exception {
        // "0:01:30" is 0 h 1 min 30 s, expected as a duration of 90 seconds; "00:05" is expected
        // as a skip time of 5.
        adHost.enqueue(new MockResponse().setBody(String.format(AD, "0:01:30", "00:05")));
        AdmanData ad = (AdmanData) request(new AdmanId("77"), 1);

        RecordedRequest asked = adHost.takeRequest();
        // The site id is a path segment, the space of "dev 1" is encoded as "+", and preview
        // follows device_id.
        assertEquals("/adfox/77?device_id=dev+1&preview=1", asked.getPath());
        // Expected as the Ad element's id 42 with an "adfox:" prefix.
        assertEquals("adfox:42", ad.id);
        assertEquals("http://click", ad.url);
        assertEquals("Tom & Jerry", ad.title);
        assertEquals("http://media/ad.mp3", ad.sound.url);
        assertEquals(Integer.valueOf(90), ad.sound.duration);
        assertTrue(ad.settings.skipable);
        assertEquals(Integer.valueOf(5), ad.settings.skipTime);
        StringBuilder stats = new StringBuilder();
        for (AdmanStatData stat : ad.stat) stats.append(stat.event).append('=').append(stat.url).append(' ');
        // The expected order is skip, then the Tracking events in document order, then error and
        // impression.
        assertEquals("skip=http://stat/skip start=http://stat/start complete=http://stat/complete "
                + "error=http://stat/error impression=http://stat/impression ", stats.toString());
    }

    @Test
    public void answersNullOrFailure() throws Exception {
        adHost.enqueue(new MockResponse().setBody("<adfox><nobanner/></adfox>"));
        // A null site id drops the path segment and a null preview drops its parameter, leaving
        // only device_id.
        assertNull(request(new AdmanId(null), null));
        assertEquals("/adfox?device_id=dev+1", adHost.takeRequest().getPath());

        adHost.enqueue(new MockResponse().setBody(String.format(AD, "30", "30")));
        // With skip time and duration both 30, the ad is expected not to be skipable.
        assertFalse(((AdmanData) request(new AdmanId("1"), null)).settings.skipable);

        // Truncated XML: any Throwable passes.
        adHost.enqueue(new MockResponse().setBody("<VAST><Ad"));
        assertTrue(request(new AdmanId("1"), null) instanceof Throwable);
        adHost.enqueue(new MockResponse().setBody(String.format(AD, "half a minute", "5")));
        // A duration that is not a number is expected to fail with NumberFormatException.
        assertTrue(request(new AdmanId("1"), null) instanceof NumberFormatException);
        adHost.enqueue(new MockResponse().setResponseCode(500).setBody(String.format(AD, "30", "5")));
        // Status 500 fails before parsing, with an IOException.
        assertTrue(request(new AdmanId("1"), null) instanceof IOException);
        adHost.shutdown();
        // With the server shut down, the refused connection is also an IOException.
        assertTrue(request(new AdmanId("1"), null) instanceof IOException);
    }

    /** What the callback got: the ad, null, or the failure. */
    private static Object request(AdmanId aid, Integer preview) throws InterruptedException {
        // The sentinel stays when neither callback runs, so a missing callback is not mistaken for
        // a null ad.
        final Object[] result = {"no callback"};
        new AdFoxSource().request(aid, new UserId("dev 1"), preview, new ICallback<AdmanData>() {
            @Override
            public void onSuccess(AdmanData data) {
                result[0] = data;
            }

            @Override
            public void onFail(Throwable e) {
                result[0] = e;
            }
        });
        // The result is read only after Async.drain returns.
        Async.drain();
        return result[0];
    }

    /** Sends the code's fixed https ad host to the stand-in on 127.0.0.1, once per JVM. */
    private static void pointHttpsAtTheStandIn() {
        try {
            // Returning null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    int port = Integer.parseInt(System.getProperty("test.adhost.port"));
                    // getFile keeps the path and query, so the server records them unchanged.
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM; it reads the port of the current stand-in
        }
    }
}
