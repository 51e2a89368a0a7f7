/*
 * Starts an in-process HTTP server on a free loopback port before each test, serving one fixed
 * two-item RSS document on /feed, the same document with the second item's pubDate in a
 * non-RFC-822 form on /baddate, and a 404 on any other path. Each test drives RSSReader.load
 * against those paths and checks the parsed items, the status carried by RSSReaderException, or
 * the unchecked failure on the bad date. The server is stopped after each test, so every test gets
 * a fresh port.
 */
package com.blogspot.dordenix.news.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RSSReader.load against a local HTTP server: a feed is parsed into its items, a non-200 reply and
 * a bad pubDate fail as the loader expects.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderLoadTest {

    /**
     * Two items: the first has both a description and a longer content:encoded plus one
     * media:thumbnail, and the second has only a description, no thumbnail and a +0200 pubDate, so
     * the tests can see which text wins, how thumbnails are counted and how the offset is applied.
     * The XML parser decodes entities such as &lt;, which is why the expected descriptions hold
     * real angle brackets.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
            + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Top</title>\n"
            + "<item><title>Rain ends - Daily One</title><link>http://news.example.com/a1</link>"
            + "<description>&lt;img src=\"http://img.example.com/1.png\" alt=\"\"&gt;Short</description>"
            + "<content:encoded>&lt;p&gt;&lt;img src=\"http://img.example.com/1.png\" alt=\"\"&gt;A longer text&lt;/p&gt;"
            + "</content:encoded><media:thumbnail url=\"http://img.example.com/t1.png\" width=\"64\" height=\"48\"/>"
            + "<pubDate>Tue, 10 Jun 2014 08:30:00 +0000</pubDate></item>\n"
            + "<item><title>Markets up - Daily Two</title><link>http://news.example.com/a2</link>"
            + "<description>&lt;img src=\"http://img.example.com/2.png\" alt=\"\"&gt;Stocks rose</description>"
            + "<pubDate>Wed, 11 Jun 2014 09:00:00 +0200</pubDate></item>\n"
            + "</channel></rss>";

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build base; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> reply(exchange, 200, FEED));
        server.createContext("/baddate", exchange -> reply(exchange, 200,
                FEED.replace("Wed, 11 Jun 2014 09:00:00 +0200", "11.06.2014 09:00")));
        // The root context matches every path that no longer context claims, so /missing gets the
        // 404.
        server.createContext("/", exchange -> reply(exchange, 404, "not here"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body)
            throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        // The length must be sent before the body is written; using the byte count, not the
        // character count, keeps the declared size right for UTF-8.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, freeing the port before the next test.
        server.stop(0);
    }

    @Test
    public void loadsBothItemsOfTheFeed() throws Exception {
        RSSReader reader = new RSSReader();
        RSSFeed feed = reader.load(base + "/feed");
        // The asserts run after close, so they check only data already held in the returned feed.
        reader.close();

        List<RSSItem> items = feed.getItems();
        assertEquals(2, items.size());
        RSSItem first = items.get(0);
        assertEquals("Rain ends - Daily One", first.getTitle());
        assertEquals("http://news.example.com/a1", first.getLink().toString());
        // the longer content:encoded wins over the description
        assertEquals("<p><img src=\"http://img.example.com/1.png\" alt=\"\">A longer text</p>", first.getDescription());
        // The two expected values lie 81,000,000 ms (22.5 h) apart: from 08:30 at +0000 on one day
        // to 09:00 at +0200, that is 07:00 UTC, on the next, so the offset must be applied, not
        // dropped.
        assertEquals(1402389000000L, first.getPubDate().getTime());
        // Only the first item has a media:thumbnail; the second's list must be empty, since
        // isEmpty on a null list would throw.
        assertEquals(1, first.getThumbnails().size());
        RSSItem second = items.get(1);
        assertEquals("Markets up - Daily Two", second.getTitle());
        assertEquals("<img src=\"http://img.example.com/2.png\" alt=\"\">Stocks rose", second.getDescription());
        assertEquals(1402470000000L, second.getPubDate().getTime());
        assertTrue(second.getThumbnails().isEmpty());
        // the feed has no link of its own: it gets the address it was loaded from
        assertEquals(base + "/feed", feed.getLink().toString());
    }

    @Test
    public void notFoundRaisesReaderExceptionWithStatus() throws Exception {
        RSSReader reader = new RSSReader();
        try {
            reader.load(base + "/missing");
            fail("a 404 reply must not give a feed");
        } catch (RSSReaderException e) {
            // The status is taken from the HTTP reply and carried in the exception.
            assertEquals(404, e.getStatus());
            // the 404's connection is given back: the same reader loads the next feed
            assertEquals(2, reader.load(base + "/feed").getItems().size());
        } finally {
            reader.close();
        }
    }

    @Test(expected = RSSRuntimeException.class)
    public void badPubDateRaisesRuntimeException() throws Exception {
        // Only the second item's date is broken, yet the whole load fails with the unchecked
        // exception rather than RSSReaderException.
        new RSSReader().load(base + "/baddate");
    }
}
