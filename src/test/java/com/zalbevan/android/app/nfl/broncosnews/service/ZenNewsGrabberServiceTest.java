/*
 * Serves canned feeds from a local HttpServer, runs the grabber through DeviceStart.boot and
 * checks what the provider stores. FEED holds five items: two distinct ones, a repeat of the first
 * link with another title, one without a title and one whose pubDate does not parse. Three rows
 * are therefore expected.
 */
package com.zalbevan.android.app.nfl.broncosnews.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import android.app.Application;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.zalbevan.android.app.nfl.broncosnews.DeviceStart;
import com.zalbevan.android.app.nfl.broncosnews.provider.ZenNewsDb.RssItemTable;

@RunWith(RobolectricTestRunner.class)
public class ZenNewsGrabberServiceTest {

    private static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
            + "<title>News</title><link>http://news/</link>"
            + "<item><title>Old</title><link>http://news/1</link><description>d1</description>"
            + "<pubDate>Mon, 27 Jul 2026 15:00:00 +0000</pubDate><dc:creator>c1</dc:creator>"
            + "<content:encoded><![CDATA[<p>x1</p>]]></content:encoded></item>"
            + "<item><title>New</title><link>http://news/2</link><author>a2</author>"
            + "<pubDate>Wed, 29 Jul 2026 09:30:00 -0600</pubDate></item>"
            + "<item><title>Again</title><link>http://news/1</link></item>"
            + "<item><link>http://news/3</link></item>"
            + "<item><title>Odd</title><link>http://news/4</link><pubDate>today</pubDate></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer server;

    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/feed", FEED);
        serve("/broken", "<rss><channel><item><title>Cut");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Cursor grab(String feedUrl) {
        DeviceStart.boot(app, feedUrl);
        // A null projection and a null sort return all columns in the provider's default order,
        // newest PUB_DATE first.
        return app.getContentResolver().query(RssItemTable.CONTENT_URI, null, null, null, null);
    }

    private static String get(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    @Test
    public void grabStoresEachItemOnceNewestFirst() {
        Cursor c = grab(base + "/feed");
        assertEquals(3, c.getCount());
        c.moveToNext();
        // The unparsed text today is stored as given and sorts above the digit-led UTC strings, so
        // it comes first.
        assertEquals("today", get(c, RssItemTable.PUB_DATE));
        c.moveToNext();
        assertEquals("New", get(c, RssItemTable.TITLE));
        // Offset -0600 adds six hours: 09:30 local becomes 15:30 UTC.
        assertEquals("2026-07-29 15:30:00", get(c, RssItemTable.PUB_DATE));
        assertEquals("a2", get(c, RssItemTable.AUTHOR));
        c.moveToNext();
        assertEquals("Old", get(c, RssItemTable.TITLE));
        // The repeat of this link, titled Again, did not replace the first row.
        assertEquals("http://news/1", get(c, RssItemTable.LINK));
        assertEquals("d1", get(c, RssItemTable.DESCRIPTION));
        assertEquals("2026-07-27 15:00:00", get(c, RssItemTable.PUB_DATE));
        assertEquals("c1", get(c, RssItemTable.CREATOR));
        // The CDATA section comes back as its literal markup text.
        assertEquals("<p>x1</p>", get(c, RssItemTable.CONTENT));
        // IS_READ false is read back as the string 0.
        assertEquals("0", get(c, RssItemTable.IS_READ));
        // This item had only dc:creator, so AUTHOR stays null.
        assertNull(get(c, RssItemTable.AUTHOR));
        c.close();

        // A second run over the same feed adds nothing, since every link is already stored.
        assertEquals(3, grab(base + "/feed").getCount());
    }

    @Test
    public void feedThatCannotBeFetchedOrParsedStoresNothing() throws IOException {
        int port;
        // Binding port 0 and then closing the socket yields a port that nothing listens on, so the
        // fetch is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        assertEquals(0, grab("http://127.0.0.1:" + port + "/feed").getCount());
        // Neither failure leaves a row: the refused connection ends in IOException, and the
        // cut-off document ends in a parse error before any item closes.
        assertEquals(0, grab(base + "/broken").getCount());
    }

}
