/*
 * Lists the keys of the app's stored settings, such as news language, font size, widget opacity,
 * weather units and refresh interval. Each constant holds a lowercase string key, which getValue
 * returns.
 */
package com.blogspot.dordenix.news.enums;

import java.io.Serializable;

/**
 * Keys of shared preferences
 */

public enum Pref implements Serializable {

    SECOND_START("second_start"),
    FIRST_START_DATE("first_start_date"),
    AUTOUPDATE_NEWS("autoupdate_news"),
    OPEN_IN_BROWSER("open_in_browser"),
    NEWS_LANG("news_lang"),
    NEWS_LAST_UPDATE_TIME("news_last_update_time"),
    LOAD_IMAGES("load_images"),
    FONT_SIZE("font_size"),
    SCROLL_BY_VOL_KEYS("scroll_by_vol_keys"),
    MY_NEWS_FIRST("my_news_first"),
    WIDGET_OPACITY("widget_opacity"),
    WEATHER_UNITS_IS_CELCIUS("weather_units_is_celcius"),
    IMAGE_ON_WIFI_ONLY("image_on_wifi_only"),
    DISABLE_WEATHER("disable_weather"),
    NAV_BOTTOM("nav_bottom"),
    SAVE_OFFLINE_CACHE("save_offline_cache"),
    UI_THEME("ui_theme"),
    WIDGET_THEME("widget_theme"),
    AUTOREFRESH_INTERVAL_HOURS("autorefresh_interval_hours");

    private String value = null;

    Pref(String val) {
        this.value = val;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String val) {
        this.value = val;
    }

    /**
     * Returns the Java constant name, for example NEWS_LANG, whereas getValue returns news_lang.
     */
    public String getName() {
        return this.name();
    }

}
