/*
 * Builds an RSSFeed from SAX events by mapping qualified element names to setters. startElement
 * looks up the setter for each element. Attribute setters run at once, while content setters open
 * a text buffer that characters fills and endElement hands over. The item field is null outside an
 * item element, so setters write to the feed there and to the current item inside one. Names are
 * matched literally, so prefixes such as content: and media: must appear exactly as written.
 */
package com.blogspot.dordenix.news.rss;

import android.net.Uri;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML handler
 */
final class RSSHandler extends DefaultHandler {
    /**
     * Created once per handler, so parsing a second document with the same handler adds to this
     * same feed. feed() returns this instance.
     */
    final RSSFeed feed = new RSSFeed();
    RSSItem item = null;
    /**
     * Non-null from the start of an element that has a content setter until its text is handed
     * over. characters may deliver text in several pieces, which are appended here.
     */
    private StringBuilder buffer = null;
    /**
     * Reassigned on every startElement, including to null for unmapped elements, so it always
     * belongs to the most recently opened element.
     */
    private Setter setter = null;
    private final RSSConfig config;
    private final Map<String, Setter> setters;

    RSSHandler(final RSSConfig config) {
        this.config = config;
        this.setters = new HashMap<String, Setter>(8);

        final Setter SET_TITLE = new ContentSetter() {
            @Override
            public void set(final String content) {
                if (item == null) {
                    feed.setTitle(content);
                } else {
                    item.setTitle(content);
                }
            }
        };
        setters.put("title", SET_TITLE);

        final Setter SET_DESCRIPTION = new ContentSetter() {
            @Override
            public void set(final String content) {
                if (item == null) {
                    feed.setDescription(content);
                } else {
                    item.setDescription(content);
                }
            }
        };
        setters.put("description", SET_DESCRIPTION);

        // Only items take content:encoded. At feed level the text is dropped.
        final Setter SET_CONTENT = new ContentSetter() {
            @Override
            public void set(final String content) {
                if (item != null) {
                    item.setContent(content);
                }
            }
        };
        setters.put("content:encoded", SET_CONTENT);

        final Setter SET_LINK = new ContentSetter() {
            @Override
            public void set(final String content) {
                final Uri uri = Uri.parse(content);
                if (item == null) {
                    feed.setLink(uri);
                } else {
                    item.setLink(uri);
                }
            }
        };
        setters.put("link", SET_LINK);

        final Setter ADD_CATEGORY = new ContentSetter() {
            @Override
            public void set(final String content) {
                if (item == null) {
                    feed.addCategory(content);
                } else {
                    item.addCategory(content);
                }
            }
        };
        setters.put("category", ADD_CATEGORY);

        // A malformed date makes Dates throw RSSRuntimeException, which propagates out of
        // endElement.
        final Setter SET_PUBDATE = new ContentSetter() {
            @Override
            public void set(final String content) {
                final Date date = Dates.parseRfc822(content);
                if (item == null) {
                    feed.setPubDate(date);
                } else {
                    item.setPubDate(date);
                }
            }
        };
        setters.put("pubDate", SET_PUBDATE);

        // Reads everything from the attributes when the element starts. A thumbnail without a url
        // is skipped, and a missing height or width becomes -1, so an element with only a url
        // gives a thumbnail of height -1 and width -1.
        final Setter ADD_MEDIA_THUMBNAIL = new AttributeSetter() {

            private static final String MEDIA_THUMBNAIL_HEIGHT = "height";
            private static final String MEDIA_THUMBNAIL_WIDTH = "width";
            private static final String MEDIA_THUMBNAIL_URL = "url";

            private static final int DEFAULT_DIMENSION = -1;

            @Override
            public void set(final Attributes attributes) {
                if (item != null) {
                    final int height = MediaAttributes.intValue(attributes, MEDIA_THUMBNAIL_HEIGHT,
                            DEFAULT_DIMENSION);
                    final int width = MediaAttributes.intValue(attributes, MEDIA_THUMBNAIL_WIDTH,
                            DEFAULT_DIMENSION);
                    final String url = MediaAttributes.stringValue(attributes, MEDIA_THUMBNAIL_URL);
                    if (url != null) {
                        item.addThumbnail(new MediaThumbnail(Uri.parse(url), height, width));
                    }
                }
            }
        };
        setters.put("media:thumbnail", ADD_MEDIA_THUMBNAIL);
    }

    RSSFeed feed() {
        return feed;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) {
        // An unmapped child element sets setter to null, so text that follows it, and the end of
        // the outer element, are ignored for buffering.
        setter = setters.get(qName);
        if (setter == null) {
            if (RSS_ITEM.equals(qName)) {
                // Replaces any item still open and sizes its lists with the capacities from
                // config.
                item = new RSSItem(this.config.categoryAvg, this.config.thumbnailAvg);
            }
        } else {
            if (setter instanceof AttributeSetter) {
                ((AttributeSetter) setter).set(attributes);
            } else {
                // A fresh buffer for each element discards any text gathered for an earlier one.
                this.buffer = new StringBuilder();
            }
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
        // Hands the collected text to the current content setter and closes the buffer. Only an
        // element end that is not buffering is checked for being an item.
        if (isBuffering()) {
            ((ContentSetter) setter).set(this.buffer.toString());
            this.buffer = null;
        } else if (RSS_ITEM.equals(qName)) {
            // Adds the item and then clears the field, so any title, link or similar element that
            // follows goes to the feed again.
            feed.addItem(item);
            item = null;
        }

    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        if (isBuffering()) {
            this.buffer.append(ch, start, length);
        }
    }

    /**
     * Needs both fields, because the buffer stays set when an unmapped element clears setter.
     */
    boolean isBuffering() {
        return buffer != null && setter != null;
    }

    private interface Setter {

    }

    private interface AttributeSetter extends Setter {
        void set(Attributes attributes);
    }

    private interface ContentSetter extends Setter {
        void set(String content);
    }

    private static final String RSS_ITEM = "item";
}
