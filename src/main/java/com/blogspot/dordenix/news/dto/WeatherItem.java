/*
 * Carries one weather forecast for a place. It holds the forecast id, web URL, timestamp and an
 * autodetect flag, along with place names and coordinates. It also holds the current readings and
 * today's and tomorrow's low, high and condition, almost all kept as plain strings. The
 * coordinates are stored as two Doubles and exposed only through a Location built on demand.
 * Equality and hashing agree on a fixed subset of forecast and place fields. The picture travels
 * as bytes while its decoded Bitmap stays transient, and clone returns a copy that shares object
 * references with the original.
 */
package com.blogspot.dordenix.news.dto;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.Serializable;
import java.net.URL;

public final class WeatherItem implements Cloneable, Serializable {
    public static final String YAHOO_WEATHER_COPYRIGHT = "Yahoo! Weather";
    private static final long serialVersionUID = 6120502551694375242L;
    private Long forecastId = null;
    private URL forecastWebUrl = null;
    private String forecastTimeStamp = null;
    private Boolean forecastAutodetectCurrentPlace = null;
    private String placeWoeId = null;
    private String placeFullName = null;
    private String placeCountry = null;
    private String placeRegion = null;
    private String placeCity = null;
    /**
     * Latitude and longitude are set and cleared together by setPlaceGpsLocation, so through that
     * setter both are null or neither is.
     */
    private Double placeLatitude = null;
    private Double placeLongitude = null;
    /**
     * These readings are stored exactly as set, as strings; nothing in this class parses them,
     * converts units or checks ranges.
     */
    private String nowWindChillCeclius = null;
    private String nowWindDirection = null;
    private String nowWindSpeed = null;
    private String nowHumidity = null;
    private String nowVisibility = null;
    private String nowPressure = null;
    private String nowPressureChanges = null;
    private String nowSunrise = null;
    private String nowSunset = null;
    private String nowCondition = null;
    private String nowTemp = null;
    private String todayLow = null;
    private String todayHigh = null;
    private String todayCondition = null;
    private String tomorowLow = null;
    private String tomorowHigh = null;
    private String tomorowCondition = null;
    /**
     * The getter and setter hand out and store this same array, so changes made to it by a caller
     * are seen by the item.
     */
    private byte[] feedPic = null;
    /**
     * Transient, so serialization skips it and a deserialized item comes back with a null Bitmap.
     */
    private transient Bitmap cachedPic = null;

    public Bitmap getCachedPic() {
        return cachedPic;
    }

    public void setCachedPic(Bitmap cachedPic) {
        this.cachedPic = cachedPic;
    }

    public Long getForecastId() {
        return forecastId;
    }

    public void setForecastId(Long forecastId) {
        this.forecastId = forecastId;
    }

    public byte[] getFeedPic() {
        return feedPic;
    }

    public void setFeedPic(byte[] feedPic) {
        this.feedPic = feedPic;
    }

    public URL getForecastWebUrl() {
        return forecastWebUrl;
    }

    public void setForecastWebUrl(URL forecastWebUrl) {
        this.forecastWebUrl = forecastWebUrl;
    }

    public String getForecastTimeStamp() {
        return forecastTimeStamp;
    }

    public void setForecastTimeStamp(String forecastTimeStamp) {
        this.forecastTimeStamp = forecastTimeStamp;
    }

    public Boolean getForecastAutodetectCurrentPlace() {
        return forecastAutodetectCurrentPlace;
    }

    public void setForecastAutodetectCurrentPlace(Boolean forecastAutodetectCurrentPlace) {
        this.forecastAutodetectCurrentPlace = forecastAutodetectCurrentPlace;
    }

    public String getPlaceWoeId() {
        return placeWoeId;
    }

    public void setPlaceWoeId(String placeWoeId) {
        this.placeWoeId = placeWoeId;
    }

    public String getPlaceFullName() {
        return placeFullName;
    }

    public void setPlaceFullName(String placeFullName) {
        this.placeFullName = placeFullName;
    }

    public String getPlaceCountry() {
        return placeCountry;
    }

    public void setPlaceCountry(String placeCountry) {
        this.placeCountry = placeCountry;
    }

    public String getPlaceRegion() {
        return placeRegion;
    }

    public void setPlaceRegion(String placeRegion) {
        this.placeRegion = placeRegion;
    }

    public String getPlaceCity() {
        return placeCity;
    }

    public void setPlaceCity(String placeCity) {
        this.placeCity = placeCity;
    }

    /**
     * Builds a new Location on each call from the stored coordinates, and returns null if either
     * coordinate is missing. Callers get a fresh object, so changing it does not touch this item.
     */
    public Location getPlaceGpsLocation() {
        final Location loc;
        if (placeLatitude == null || placeLongitude == null) {
            loc = null;
        } else {
            // The provider string is only a label stored on the Location; building it this way
            // does not query any location service.
            loc = new Location("reverseGeocoded");
            loc.setLatitude(placeLatitude);
            loc.setLongitude(placeLongitude);
        }
        return loc;
    }

    /**
     * Only latitude and longitude are kept; the accuracy, time, altitude and provider of the given
     * Location are dropped, and the getter later reports its own fixed provider. Passing null
     * clears both coordinates.
     */
    public void setPlaceGpsLocation(Location placeGpsLocation) {
        if (placeGpsLocation == null) {
            placeLatitude = null;
            placeLongitude = null;
        } else {
            placeLatitude = placeGpsLocation.getLatitude();
            placeLongitude = placeGpsLocation.getLongitude();
        }
    }

    public String getNowWindChillCeclius() {
        return nowWindChillCeclius;
    }

    public void setNowWindChillCeclius(String nowWindChillCeclius) {
        this.nowWindChillCeclius = nowWindChillCeclius;
    }

    public String getNowWindDirection() {
        return nowWindDirection;
    }

    public void setNowWindDirection(String nowWindDirection) {
        this.nowWindDirection = nowWindDirection;
    }

    public String getNowWindSpeed() {
        return nowWindSpeed;
    }

    public void setNowWindSpeed(String nowWindSpeed) {
        this.nowWindSpeed = nowWindSpeed;
    }

    public String getNowHumidity() {
        return nowHumidity;
    }

    public void setNowHumidity(String nowHumidity) {
        this.nowHumidity = nowHumidity;
    }

    public String getNowVisibility() {
        return nowVisibility;
    }

    public void setNowVisibility(String nowVisibility) {
        this.nowVisibility = nowVisibility;
    }

    public String getNowPressure() {
        return nowPressure;
    }

    public void setNowPressure(String nowPressure) {
        this.nowPressure = nowPressure;
    }

    public String getNowPressureChanges() {
        return nowPressureChanges;
    }

    public void setNowPressureChanges(String nowPressureChanges) {
        this.nowPressureChanges = nowPressureChanges;
    }

    public String getNowSunrise() {
        return nowSunrise;
    }

    public void setNowSunrise(String nowSunrise) {
        this.nowSunrise = nowSunrise;
    }

    public String getNowSunset() {
        return nowSunset;
    }

    public void setNowSunset(String nowSunset) {
        this.nowSunset = nowSunset;
    }

    public String getNowCondition() {
        return nowCondition;
    }

    public void setNowCondition(String nowCondition) {
        this.nowCondition = nowCondition;
    }

    public String getNowTemp() {
        return nowTemp;
    }

    public void setNowTemp(String nowTemp) {
        this.nowTemp = nowTemp;
    }

    public String getTodayLow() {
        return todayLow;
    }

    public void setTodayLow(String todayLow) {
        this.todayLow = todayLow;
    }

    public String getTodayHigh() {
        return todayHigh;
    }

    public void setTodayHigh(String todayHigh) {
        this.todayHigh = todayHigh;
    }

    public String getTodayCondition() {
        return todayCondition;
    }

    public void setTodayCondition(String todayCondition) {
        this.todayCondition = todayCondition;
    }

    public String getTomorowLow() {
        return tomorowLow;
    }

    public void setTomorowLow(String tomorowLow) {
        this.tomorowLow = tomorowLow;
    }

    public String getTomorowHigh() {
        return tomorowHigh;
    }

    public void setTomorowHigh(String tomorowHigh) {
        this.tomorowHigh = tomorowHigh;
    }

    public String getTomorowCondition() {
        return tomorowCondition;
    }

    public void setTomorowCondition(String tomorowCondition) {
        this.tomorowCondition = tomorowCondition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WeatherItem that = (WeatherItem) o;

        // Nine fields are compared: the forecast id, URL, timestamp and autodetect flag, plus the
        // five place identifiers. Coordinates, current and daily readings, and both pictures are
        // ignored, so two items for the same forecast and place match even when their readings
        // differ. Each check treats two nulls as equal.
        if (forecastAutodetectCurrentPlace != null ? !forecastAutodetectCurrentPlace.equals(that.forecastAutodetectCurrentPlace) : that.forecastAutodetectCurrentPlace != null) {
            return false;
        }
        if (forecastId != null ? !forecastId.equals(that.forecastId) : that.forecastId != null) {
            return false;
        }
        if (forecastTimeStamp != null ? !forecastTimeStamp.equals(that.forecastTimeStamp) : that.forecastTimeStamp != null) {
            return false;
        }
        if (forecastWebUrl != null ? !forecastWebUrl.equals(that.forecastWebUrl) : that.forecastWebUrl != null) {
            return false;
        }
        if (placeCity != null ? !placeCity.equals(that.placeCity) : that.placeCity != null) {
            return false;
        }
        if (placeCountry != null ? !placeCountry.equals(that.placeCountry) : that.placeCountry != null) {
            return false;
        }
        if (placeFullName != null ? !placeFullName.equals(that.placeFullName) : that.placeFullName != null) {
            return false;
        }
        if (placeRegion != null ? !placeRegion.equals(that.placeRegion) : that.placeRegion != null) {
            return false;
        }
        if (placeWoeId != null ? !placeWoeId.equals(that.placeWoeId) : that.placeWoeId != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields that equals compares, in a fixed order with multiplier 31
        // and null counting as 0, so equal items hash alike. Example: an item with only forecastId
        // 5 set gives 5 times 31 to the eighth power, 4264455187205, which wraps in int arithmetic
        // to -447337723.
        int result = forecastId != null ? forecastId.hashCode() : 0;
        result = 31 * result + (forecastWebUrl != null ? forecastWebUrl.hashCode() : 0);
        result = 31 * result + (forecastTimeStamp != null ? forecastTimeStamp.hashCode() : 0);
        result = 31 * result + (forecastAutodetectCurrentPlace != null ? forecastAutodetectCurrentPlace.hashCode() : 0);
        result = 31 * result + (placeWoeId != null ? placeWoeId.hashCode() : 0);
        result = 31 * result + (placeFullName != null ? placeFullName.hashCode() : 0);
        result = 31 * result + (placeCountry != null ? placeCountry.hashCode() : 0);
        result = 31 * result + (placeRegion != null ? placeRegion.hashCode() : 0);
        result = 31 * result + (placeCity != null ? placeCity.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists every field except the picture bytes and the cached Bitmap, so the output also
        // shows the coordinates and readings that equals ignores.
        return "WeatherItem{" +
                "forecastId=" + forecastId +
                ", forecastWebUrl=" + forecastWebUrl +
                ", forecastTimeStamp='" + forecastTimeStamp + '\'' +
                ", forecastAutodetectCurrentPlace=" + forecastAutodetectCurrentPlace +
                ", placeWoeId='" + placeWoeId + '\'' +
                ", placeFullName='" + placeFullName + '\'' +
                ", placeCountry='" + placeCountry + '\'' +
                ", placeRegion='" + placeRegion + '\'' +
                ", placeCity='" + placeCity + '\'' +
                ", placeLatitude=" + placeLatitude +
                ", placeLongitude=" + placeLongitude +
                ", nowWindChillCeclius='" + nowWindChillCeclius + '\'' +
                ", nowWindDirection='" + nowWindDirection + '\'' +
                ", nowWindSpeed='" + nowWindSpeed + '\'' +
                ", nowHumidity='" + nowHumidity + '\'' +
                ", nowVisibility='" + nowVisibility + '\'' +
                ", nowPressure='" + nowPressure + '\'' +
                ", nowPressureChanges='" + nowPressureChanges + '\'' +
                ", nowSunrise='" + nowSunrise + '\'' +
                ", nowSunset='" + nowSunset + '\'' +
                ", nowCondition='" + nowCondition + '\'' +
                ", nowTemp='" + nowTemp + '\'' +
                ", todayLow='" + todayLow + '\'' +
                ", todayHigh='" + todayHigh + '\'' +
                ", todayCondition='" + todayCondition + '\'' +
                ", tomorowLow='" + tomorowLow + '\'' +
                ", tomorowHigh='" + tomorowHigh + '\'' +
                ", tomorowCondition='" + tomorowCondition + '\'' +
                '}';
    }

    @Override
    protected WeatherItem clone() throws CloneNotSupportedException {
        // Object.clone already copies every field by reference, including feedPic and cachedPic.
        // The setter calls below assign the same values again, so the copy shares its strings,
        // URL, byte array and Bitmap with the original.
        final WeatherItem copy = (WeatherItem) super.clone();

        copy.setForecastId(this.forecastId);
        copy.setForecastWebUrl(this.forecastWebUrl);
        copy.setForecastTimeStamp(this.forecastTimeStamp);
        copy.setForecastAutodetectCurrentPlace(this.forecastAutodetectCurrentPlace);
        copy.setPlaceWoeId(this.placeWoeId);
        copy.setPlaceFullName(this.placeFullName);
        copy.setPlaceCountry(this.placeCountry);
        copy.setPlaceRegion(this.placeRegion);
        copy.setPlaceCity(this.placeCity);
        // The coordinates make a round trip through a Location: the getter builds one and the
        // setter reads both values back. So if only one of latitude and longitude was set, the
        // copy ends up with both null, though Object.clone had copied the set one.
        copy.setPlaceGpsLocation(this.getPlaceGpsLocation());
        copy.setNowWindChillCeclius(this.nowWindChillCeclius);
        copy.setNowWindDirection(this.nowWindDirection);
        copy.setNowWindSpeed(this.nowWindSpeed);
        copy.setNowHumidity(this.nowHumidity);
        copy.setNowVisibility(this.nowVisibility);
        copy.setNowPressure(this.nowPressure);
        copy.setNowPressureChanges(this.nowPressureChanges);
        copy.setNowSunrise(this.nowSunrise);
        copy.setNowSunset(this.nowSunset);
        copy.setNowCondition(this.nowCondition);
        copy.setNowTemp(this.nowTemp);
        copy.setTodayLow(this.todayLow);
        copy.setTodayHigh(this.todayHigh);
        copy.setTodayCondition(this.todayCondition);
        copy.setTomorowLow(this.tomorowLow);
        copy.setTomorowHigh(this.tomorowHigh);
        copy.setTomorowCondition(this.tomorowCondition);

        // Changing a field of the copy through a setter replaces only the copy's reference, but
        // changing the contents of the shared picture array affects both items.
        return copy;
    }
}
