/*
 * Names the selectable visual themes and maps each one to a display label and to widget layout
 * resources. The labels from strValues can be offered as choices, and fromValue turns a chosen
 * label back into a constant. getLayoutId then picks a layout from the theme together with a
 * widget opacity.
 */
package com.blogspot.dordenix.news.enums;

import com.blogspot.dordenix.news.R;

/**
 * Implementation of different UI styles/themes of the application
 */
public enum UIStyle {
    CLASSIC_WHITE("Light"),
    CLASSIC_BLACK("Dark"),
    ANDROID_ICS("Android ICS"),
    NEWSPAPER("Newspaper");

    private String value = null;

    UIStyle(String val) {
        this.value = val;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String val) {
        this.value = val;
    }

    public String getName() {
        return this.name();
    }

    /**
     * Returns the label rather than the constant name, so string concatenation shows Dark for
     * CLASSIC_BLACK.
     */
    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Fills the labels in declaration order, so index i of the result matches UIStyle.values()[i].
     */
    public static String[] strValues() {
        final String[] rv = new String[UIStyle.values().length];
        int i = 0;
        for (UIStyle val : UIStyle.values()) {
            rv[i] = val.value;
            i++;
        }
        return rv;
    }

    /**
     * Matches labels case-sensitively. An unknown or null label falls back to CLASSIC_WHITE, so
     * this method never returns null.
     */
    public static UIStyle fromValue(String val) {
        for (UIStyle v : UIStyle.values()) {
            if (v.value.equals(val)) {
                return v;
            }
        }
        return CLASSIC_WHITE;
    }

    /**
     * Only the opacities 0, 20, 40, 60 and 80 have their own layouts, and any other value, such as
     * 100 or 50, takes the default branch. ANDROID_ICS is the last choice in each chain, so
     * ANDROID_ICS at opacity 40 gives ics_widget_40.
     */
    public int getLayoutId(int widgetOpacity) {
        switch (widgetOpacity) {
            case 0: {
                return this == NEWSPAPER ? R.layout.newspaper_widget_0 : (this == CLASSIC_WHITE ? R.layout.alt_news_widget_00 : (this == CLASSIC_BLACK ? R.layout.news_widget_00 : R.layout.ics_widget_0));
            }
            case 20: {
                return this == NEWSPAPER ? R.layout.newspaper_widget_20 : (this == CLASSIC_WHITE ? R.layout.alt_news_widget_20 : (this == CLASSIC_BLACK ? R.layout.news_widget_20 : R.layout.ics_widget_20));
            }
            case 40: {
                return this == NEWSPAPER ? R.layout.newspaper_widget_40 : (this == CLASSIC_WHITE ? R.layout.alt_news_widget_40 : (this == CLASSIC_BLACK ? R.layout.news_widget_40 : R.layout.ics_widget_40));
            }
            case 60: {
                return this == NEWSPAPER ? R.layout.newspaper_widget_60 : (this == CLASSIC_WHITE ? R.layout.alt_news_widget_60 : (this == CLASSIC_BLACK ? R.layout.news_widget_60 : R.layout.ics_widget_60));
            }
            case 80: {
                return this == NEWSPAPER ? R.layout.newspaper_widget_80 : (this == CLASSIC_WHITE ? R.layout.alt_news_widget_80 : (this == CLASSIC_BLACK ? R.layout.news_widget_80 : R.layout.ics_widget_80));
            }
            default: {
                return this == NEWSPAPER ? R.layout.newspaper_widget_100 : (this == CLASSIC_WHITE ? R.layout.alt_news_widget : (this == CLASSIC_BLACK ? R.layout.news_widget : R.layout.ics_widget_100));
            }
        }
    }
}
