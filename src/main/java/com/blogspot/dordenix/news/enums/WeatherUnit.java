/*
 * Describes the two measurement systems for weather data. It returns localized unit labels for
 * speed, pressure, temperature and distance from string resources, with metric labels for CELSIUS
 * and imperial ones otherwise.
 */
package com.blogspot.dordenix.news.enums;

import android.content.res.Resources;

import com.blogspot.dordenix.news.R;

import java.io.Serializable;

/**
 * Implementation of weather units
 */
public enum WeatherUnit implements Serializable {

    CELSIUS("c"),
    FAHRENHEIT("f");

    private String value = null;

    WeatherUnit(String val) {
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
     * Tests the stored value rather than the constant, so any value other than "c" selects the
     * unit_mph resource.
     */
    public String getSpeed(Resources res) {
        return ("c".equals(value)) ? res.getString(R.string.unit_kmh) : res.getString(R.string.unit_mph);
    }

    public String getPressure(Resources res) {
        return ("c".equals(value)) ? res.getString(R.string.unit_mb) : res.getString(R.string.unit_in);
    }

    public String getTemp(Resources res) {
        return ("c".equals(value)) ? res.getString(R.string.unit_c) : res.getString(R.string.unit_f);
    }

    public String getDist(Resources res) {
        return ("c".equals(value)) ? res.getString(R.string.unit_km) : res.getString(R.string.unit_mi);
    }

}
