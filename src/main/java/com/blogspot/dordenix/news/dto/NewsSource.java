/*
 * Holds one news category as a serializable value: its id, display name, feed URL, and two flags
 * for whether it is enabled and whether it is a system entry. Every field starts as null and is
 * filled through the full constructor or the setters. Identity rests on the category id alone, so
 * two instances with the same id compare equal and hash alike, whatever their other fields hold.
 */
package com.blogspot.dordenix.news.dto;

import java.io.Serializable;
import java.net.URL;

public final class NewsSource implements Serializable {
    private static final long serialVersionUID = 1546956209703303609L;
    private Long catId = null;
    private Boolean isEnabled = null;
    private String catName = null;
    private URL catUrl = null;
    private Boolean isSystem = null;

    public NewsSource() {
    }

    /**
     * Stores each argument exactly as given, with no null checks, so any field may still be null
     * afterwards.
     */
    public NewsSource(Long catId, String catName, URL catUrl, Boolean isEnabled, Boolean isSystem) {
        this.catId = catId;
        this.catName = catName;
        this.catUrl = catUrl;
        this.isEnabled = isEnabled;
        this.isSystem = isSystem;
    }

    public Long getCatId() {
        return catId;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public URL getCatUrl() {
        return catUrl;
    }

    public void setCatUrl(URL url) {
        this.catUrl = url;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public Boolean getSystem() {
        return isSystem;
    }

    public void setSystem(Boolean system) {
        isSystem = system;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NewsSource that = (NewsSource) o;

        // Two sources are equal when both ids are null or both ids are equal; name, URL and flags
        // are ignored, so a renamed or disabled source still matches its earlier copy.
        return !(catId != null ? !catId.equals(that.catId) : that.catId != null);

    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which fits equals treating two null ids as equal.
        return catId != null ? catId.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NewsSource");
        sb.append("{catId=").append(catId);
        sb.append(", isEnabled=").append(isEnabled);
        sb.append(", catName='").append(catName).append('\'');
        sb.append(", catUrl=").append(catUrl);
        sb.append(", isSystem=").append(isSystem);
        sb.append('}');
        return sb.toString();
    }
}
