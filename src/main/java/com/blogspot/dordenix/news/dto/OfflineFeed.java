/*
 * Represents one stored news item for offline reading: its category, id, timestamps, header, body,
 * picture bytes, source URL, full offline text and a favorite flag. Transient fields hold display
 * values such as a decoded Bitmap and formatted strings; serialization skips them, so they come
 * back null and callers refill them. The header is split on its last dash into title and source,
 * unless the source URL lies outside the prefix checked, in which case the URL's host names the
 * source. Equality follows the feed id, while ordering follows the original feed time, newest
 * first.
 */
package com.blogspot.dordenix.news.dto;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;

public final class OfflineFeed implements Serializable, Comparable<OfflineFeed> {
    private static final long serialVersionUID = 2542082909430953186L;
    private Long catId = null;
    private Long feedId = null;
    private Date lastUpdateTime = null;
    private Date originalFeedTime = null;
    private String feedHeader = null;
    private String feedText = null;
    private byte[] feedPic = null;
    private URL feedSourceUrl = null;
    private String fullOfflineTxt = null;
    private Boolean favorite = null;
    //cached
    private transient Bitmap cachedBitmap = null;
    private transient String cachedSource = null;
    private transient String cachedFeedTime = null;
    private transient String cachedTitle = null;
    private transient String cachedSubtitle = null;

    /**
     * Only the favorite flag gets a value here; isFavorite unboxes it, so leaving it null would
     * make that getter throw a NullPointerException on a fresh instance.
     */
    public OfflineFeed() {
        this.favorite = false;
    }

    /**
     * The fav primitive is boxed into favorite, so instances built here always carry a non-null
     * flag.
     */
    public OfflineFeed(Long catId, String feedHeader, Long feedId, byte[] feedPic, URL feedSourceUrl, String feedText,
                       Date lastUpdateTime, Date originalFeedTime, String offlineTxt, boolean fav) {
        this.catId = catId;
        this.feedHeader = feedHeader;
        this.feedId = feedId;
        this.feedPic = feedPic;
        this.feedSourceUrl = feedSourceUrl;
        this.feedText = feedText;
        this.lastUpdateTime = lastUpdateTime;
        this.originalFeedTime = originalFeedTime;
        this.fullOfflineTxt = offlineTxt;
        this.favorite = fav;
    }

    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public void setCachedBitmap(Bitmap cachedBitmap) {
        this.cachedBitmap = cachedBitmap;
    }

    public String getCachedSource() {
        return cachedSource;
    }

    public void setCachedSource(String cachedSource) {
        this.cachedSource = cachedSource;
    }

    public String getCachedFeedTime() {
        return cachedFeedTime;
    }

    public void setCachedFeedTime(String cachedFeedTime) {
        this.cachedFeedTime = cachedFeedTime;
    }

    public String getCachedTitle() {
        return cachedTitle;
    }

    public void setCachedTitle(String cachedTitle) {
        this.cachedTitle = cachedTitle;
    }

    public String getCachedSubtitle() {
        return cachedSubtitle;
    }

    public void setCachedSubtitle(String cachedSubtitle) {
        this.cachedSubtitle = cachedSubtitle;
    }


    public Long getCatId() {
        return catId;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public String getFullOfflineTxt() {
        return fullOfflineTxt;
    }

    public void setFullOfflineTxt(String fullOfflineTxt) {
        this.fullOfflineTxt = fullOfflineTxt;
    }

    public String getFeedHeader() {
        return this.feedHeader;
    }

    public void setFeedHeader(String feedHeader) {
        this.feedHeader = feedHeader;
    }

    public String getParsedTitle() {
        final String result;
        if (feedHeader == null) {
            result = null;
        } else {
            // A null source URL does not count as custom, so the header is still split on its
            // dash.
            final boolean customUrl = feedSourceUrl != null && !feedSourceUrl.toString().startsWith("http://news.google.com");
            if (customUrl) {
                result = feedHeader;
            } else {
                // The last dash is used, so dashes inside the headline survive: "Covid-19 rises -
                // City Paper" gives the title "Covid-19 rises". A header with no dash is returned
                // whole.
                final int lastDashIdx = feedHeader.lastIndexOf('-');
                if (lastDashIdx == -1) {
                    result = feedHeader;
                } else {
                    result = feedHeader.substring(0, lastDashIdx).trim();
                }
            }
        }
        return result;
    }

    public String getParsedSource() {
        final String result;
        if (feedHeader == null) {
            result = null;
        } else {
            final boolean customUrl = feedSourceUrl != null && !feedSourceUrl.toString().startsWith("http://news.google.com");
            if (customUrl) {
                // For custom feeds the source comes from the URL host rather than the header text,
                // and the header is not split.
                result = feedSourceUrl.getHost();
            } else {
                final int lastDashIdx = feedHeader.lastIndexOf('-');
                // A header ending in a dash, such as "Storm hits coast -", has nothing after it,
                // so no source is returned. A header whose only dash sits inside the title, such
                // as "Covid-19 rises", yields the source "19 rises".
                if (lastDashIdx == -1 || (lastDashIdx + 1 == feedHeader.length())) {
                    result = null;
                } else {
                    result = feedHeader.substring(lastDashIdx + 1).trim();
                }
            }
        }
        return result;
    }

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public byte[] getFeedPic() {
        return feedPic;
    }

    public void setFeedPic(byte[] feedPic) {
        this.feedPic = feedPic;
    }

    public URL getFeedSourceUrl() {
        return feedSourceUrl;
    }

    public void setFeedSourceUrl(URL feedSourceUrl) {
        this.feedSourceUrl = feedSourceUrl;
    }

    public String getFeedText() {
        return feedText;
    }

    public void setFeedText(String feedText) {
        this.feedText = feedText;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Date getOriginalFeedTime() {
        // Timestamps later than the device clock are replaced by the current time, so a feed dated
        // in the future shows as just published. Each such call builds a fresh Date, and the
        // stored field itself is left unchanged.
        return originalFeedTime != null && originalFeedTime.after(new Date())
                ? new Date()//using local android time instead of feed timestamp !
                : originalFeedTime;
    }

    public void setOriginalFeedTime(Date originalFeedTime) {
        this.originalFeedTime = originalFeedTime;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OfflineFeed that = (OfflineFeed) o;

        // Only feedId decides equality, and two feeds with null ids count as equal.
        return !(feedId != null ? !feedId.equals(that.feedId) : that.feedId != null);

    }

    @Override
    public int hashCode() {
        return feedId != null ? feedId.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("OfflineFeed");
        sb.append("{catId=").append(catId);
        sb.append(", feedId=").append(feedId);
        sb.append(", lastUpdateTime=").append(lastUpdateTime);
        sb.append(", originalFeedTime=").append(originalFeedTime);
        sb.append(", feedHeader='").append(feedHeader).append('\'');
        sb.append(", feedText='").append(feedText).append('\'');
        sb.append(", feedSourceUrl=").append(feedSourceUrl);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(OfflineFeed another) {
        // The result is negated so that a later originalFeedTime sorts first. It reads the raw
        // field, not the clamped getter, and both feeds need a non-null time or a
        // NullPointerException is thrown.
        return -this.originalFeedTime.compareTo(another.originalFeedTime);
    }
}
