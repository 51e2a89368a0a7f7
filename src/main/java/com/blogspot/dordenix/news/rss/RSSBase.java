/*
 * Holds the fields that feeds and items share: title, link, description, content, publication date
 * and categories. Package-private setters let the parser fill an instance, and public getters read
 * it back. Two instances are equal when their links are equal or both links are null, and hashCode
 * follows the same rule.
 */
package com.blogspot.dordenix.news.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class RSSBase {
    private String title = null;
    private Uri link = null;
    private String description = null;
    private Date pubdate = null;
    private String content = null;
    private List<String> categories;

    /**
     * A zero capacity leaves categories null until the first addCategory call, which then creates
     * a list with capacity 3.
     */
    RSSBase(final byte categoryCapacity) {
        this.categories = categoryCapacity != 0 ? new ArrayList<String>(categoryCapacity) : null;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns whichever of content and description is longer. For example, 40 characters of
     * content beat a 12-character description. On equal lengths the description wins, and content
     * is used then only when description is null.
     */
    public String getDescription() {
        return content != null && (description == null || content.length() > description.length()) ? content
                : description;
    }

    public Uri getLink() {
        return link;
    }

    /**
     * Wraps the list without copying it, so later addCategory calls show through a view returned
     * earlier.
     */
    public List<String> getCategories() {
        return categories == null ? Collections.<String> emptyList() : Collections
                .unmodifiableList(this.categories);
    }

    public Date getPubDate() {
        return pubdate;
    }

    void setTitle(final String title) {
        this.title = title;
    }

    void setLink(final Uri link) {
        this.link = link;
    }

    void setDescription(final String description) {
        this.description = description;
    }

    void addCategory(final String category) {
        if (categories == null) {
            categories = new ArrayList<String>(3);
        }
        categories.add(category);
    }

    void setPubDate(final Date pubDate) {
        this.pubdate = pubDate;
    }

    @Override
    public String toString() {
        return this.title;
    }

    @Override
    public int hashCode() {
        return link == null ? 0 : link.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj instanceof RSSBase) {
            final RSSBase another = (RSSBase) obj;
            if (this.link == null) {
                result = another.link == null;
            } else {
                result = this.link.equals(another.link);
            }
        }
        return result;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
