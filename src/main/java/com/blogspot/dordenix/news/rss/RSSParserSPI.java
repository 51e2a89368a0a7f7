package com.blogspot.dordenix.news.rss;

import java.io.Reader;

/**
 * RSSParserSPI (SPI - Service Provider Interface) is an interface for plug SAX
 * parser in an application
 */
public interface RSSParserSPI {
    /**
     * Reads one whole RSS document from reader and returns the feed built from it.
     */
    RSSFeed parse(Reader reader);
}
