/*
 * Reads RSS XML from a Reader into an RSSFeed: parse runs the platform's default SAX parser over
 * the whole stream with a fresh RSSHandler built from the stored config, then returns the feed
 * that handler collected.
 */
package com.blogspot.dordenix.news.rss;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SAX implementation of RSSParserSPI
 */
public final class RSSParser implements RSSParserSPI {
    private final RSSConfig config;

    public RSSParser(final RSSConfig config) {
        this.config = config;
    }

    /**
     * Parses the whole document through an RSSHandler; any parse failure is rethrown unchecked as
     * RSSRuntimeException.
     */
    public RSSFeed parse(final Reader reader) {
        // A new handler for each call, so nothing from an earlier document carries into this one.
        final RSSHandler handler = new RSSHandler(config);
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), handler);
        } catch (ParserConfigurationException e) {
            throw new RSSRuntimeException(e);
        } catch (SAXException e) {
            throw new RSSRuntimeException(e);
        } catch (IOException e) {
            throw new RSSRuntimeException(e);
        }
        return handler.feed();
    }
}
