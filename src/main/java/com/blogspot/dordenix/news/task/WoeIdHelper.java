/*
 * Queries a place finder web service with either coordinates or a place name, then fills the empty
 * place fields of a WeatherItem from the response text. The item is both input and output: stored
 * coordinates take precedence over the full name as the query, and only fields that are still null
 * are written, so a caller that wants a new WOEID must clear the old one first. The response is
 * not parsed as XML; for each field, the first occurrence of its opening tag and of its closing
 * tag is found with indexOf, and the text between them is taken.
 */
package com.blogspot.dordenix.news.task;

import android.location.Location;

import com.blogspot.dordenix.news.dto.WeatherItem;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Provide WOE ID Yahoo Location recognition / checking.
 */
public final class WoeIdHelper
{

    private WoeIdHelper()
    {
        // prevent instantiation in utils class
    }

    /**
     * Yahoo place finder URL template, {QUERY} is replaced by the looked up place.
     */
    public static final String YAHOO_WHERE_URL = "http://where.yahooapis.com/geocode?q={QUERY}&gflags=R";

    /**
     * Tag pairs found by plain text search; the region value is taken from the county element.
     */
    private static final String WOEID_TAG_START = "<woeid>";
    private static final String WOEID_TAG_END = "</woeid>";
    private static final String LAT_TAG_START = "<latitude>";
    private static final String LAT_TAG_END = "</latitude>";
    private static final String LON_TAG_START = "<longitude>";
    private static final String LON_TAG_END = "</longitude>";
    private static final String COUNTRY_TAG_START = "<country>";
    private static final String COUNTRY_TAG_END = "</country>";
    private static final String REGION_TAG_START = "<county>";
    private static final String REGION_TAG_END = "</county>";
    private static final String CITY_TAG_START = "<city>";
    private static final String CITY_TAG_END = "</city>";

    /**
     * Tries to find WoeId for place location, looked up by GPS location if set, otherwise by place full name.
     * Also fills missing GPS location, country, region and city, and sets the place full name when it was not set.
     *
     * @param place initial (may have any part) place location
     */
    public static void initPlaceLocation(final WeatherItem place)
    {
        // 1) prepare/validate
        boolean hasGps = false;
        boolean hasFullName = false;
        if (place.getPlaceGpsLocation() != null)
        {
            hasGps = true;
        }
        if (place.getPlaceFullName() != null)
        {
            hasFullName = true;
        }
        // With neither coordinates nor a name, the method returns at once, makes no request and
        // leaves the item unchanged.
        if (hasGps || hasFullName)
        {
            // 2) download place locations
            String strQuery;
            if (hasGps)
            {
                final Location gps = place.getPlaceGpsLocation();
                // Coordinates are joined as "lat,lon" in Java's default double text; for example,
                // 50.08 and 14.42 give "50.08,14.42", which the encoding below turns into
                // "50.08%2C14.42".
                strQuery = gps.getLatitude() + "," + gps.getLongitude();
            } else
            {
                strQuery = place.getPlaceFullName();
            }
            String strUrl = null;
            URL whereUrl;
            try
            {
                // The query is encoded as one parameter value in UTF-8, so spaces, non-ASCII letters
                // and characters such as "&" or "#" stay part of it ("New York" becomes "New+York").
                final String url = YAHOO_WHERE_URL.replace("{QUERY}", URLEncoder.encode(strQuery, "UTF-8"));
                whereUrl = new URL(url);
                // Converting to a URI checks the URL syntax, and toASCIIString gives its ASCII
                // text; any failure in this block leaves strUrl null.
                final URI whereUri = whereUrl.toURI();
                strUrl = whereUri.toASCIIString();
            } catch (URISyntaxException | MalformedURLException | UnsupportedEncodingException iex)
            {
                // url stays null and is rejected below
            }
            try
            {
                // Downloads the response as one string. A null result makes each field check below
                // false, so nothing is filled except possibly a full name built from fields
                // already present.
                final String resultXmlStr = RssLoader.downloadOfflineText(new URL(strUrl));
                // 3) parse WOEID and PLACE locations
                String strPart;
                int startTag;
                int endTag;
                // Only an unset WOEID is filled; WeatherLoader nulls it before its second pass so
                // that the second query can replace it.
                if (place.getPlaceWoeId() == null && resultXmlStr != null)
                {
                    startTag = resultXmlStr.indexOf(WOEID_TAG_START);
                    if (startTag > 0)
                    {
                        endTag = resultXmlStr.indexOf(WOEID_TAG_END);
                        // The value is used only if the closing tag lies after the end of the
                        // opening tag. For example, with "<woeid>" at index 10, the content starts
                        // at 17, "</woeid>" at 20 satisfies the check, and the substring is "123".
                        if (endTag > 0 && endTag > WOEID_TAG_START.length() + startTag)
                        {
                            strPart = resultXmlStr.substring(startTag + WOEID_TAG_START.length(), endTag);
                            strPart = strPart.trim();
                            place.setPlaceWoeId(strPart);
                        }
                    }
                }
                if (place.getPlaceGpsLocation() == null && resultXmlStr != null)
                {
                    // Latitude and longitude are set together, and only when both tag pairs are
                    // found. Non-numeric text inside them makes Double.valueOf throw
                    // NumberFormatException out of this method.
                    startTag = resultXmlStr.indexOf(LAT_TAG_START);
                    if (startTag > 0)
                    {
                        endTag = resultXmlStr.indexOf(LAT_TAG_END);
                        if (endTag > 0 && endTag > LAT_TAG_START.length() + startTag)
                        {
                            final String strLat = resultXmlStr.substring(startTag + LAT_TAG_START.length(), endTag).trim();
                            startTag = resultXmlStr.indexOf(LON_TAG_START);
                            if (startTag > 0)
                            {
                                endTag = resultXmlStr.indexOf(LON_TAG_END);
                                if (endTag > 0 && endTag > LON_TAG_START.length() + startTag)
                                {
                                    final String strLon = resultXmlStr.substring(startTag + LON_TAG_START.length(), endTag).trim();
                                    final Location loc = new Location("reverseGeocoded");
                                    loc.setLatitude(Double.valueOf(strLat));
                                    loc.setLongitude(Double.valueOf(strLon));
                                    place.setPlaceGpsLocation(loc);
                                }
                            }
                        }
                    }
                }
                if (place.getPlaceCountry() == null && resultXmlStr != null)
                {
                    startTag = resultXmlStr.indexOf(COUNTRY_TAG_START);
                    if (startTag > 0)
                    {
                        endTag = resultXmlStr.indexOf(COUNTRY_TAG_END);
                        if (endTag > 0 && endTag > COUNTRY_TAG_START.length() + startTag)
                        {
                            strPart = resultXmlStr.substring(startTag + COUNTRY_TAG_START.length(), endTag);
                            strPart = strPart.trim();
                            place.setPlaceCountry(strPart);
                        }
                    }
                }
                if (place.getPlaceRegion() == null && resultXmlStr != null)
                {
                    startTag = resultXmlStr.indexOf(REGION_TAG_START);
                    if (startTag > 0)
                    {
                        endTag = resultXmlStr.indexOf(REGION_TAG_END);
                        if (endTag > 0 && endTag > REGION_TAG_START.length() + startTag)
                        {
                            strPart = resultXmlStr.substring(startTag + REGION_TAG_START.length(), endTag);
                            strPart = strPart.trim();
                            place.setPlaceRegion(strPart);
                        }
                    }
                }
                if (place.getPlaceCity() == null && resultXmlStr != null)
                {
                    startTag = resultXmlStr.indexOf(CITY_TAG_START);
                    if (startTag > 0)
                    {
                        endTag = resultXmlStr.indexOf(CITY_TAG_END);
                        if (endTag > 0 && endTag > CITY_TAG_START.length() + startTag)
                        {
                            strPart = resultXmlStr.substring(startTag + CITY_TAG_START.length(), endTag);
                            strPart = strPart.trim();
                            place.setPlaceCity(strPart);
                        }
                    }
                }
                // A name is built only when the caller gave none. City, region and country are
                // joined with ", ", and missing parts are left out, so city A and country C give
                // "A, C". If none of the three is known, the full name stays null.
                if (!hasFullName)
                {
                    final StringBuilder newFullName = new StringBuilder("");
                    if (place.getPlaceCity() != null)
                    {
                        newFullName.append(place.getPlaceCity());
                    }
                    if (place.getPlaceRegion() != null)
                    {
                        newFullName.append(newFullName.length() > 0 ? ", " : "").append(place.getPlaceRegion());
                    }
                    if (place.getPlaceCountry() != null)
                    {
                        newFullName.append(newFullName.length() > 0 ? ", " : "").append(place.getPlaceCountry());
                    }
                    if (newFullName.length() > 0)
                        place.setPlaceFullName(newFullName.toString());
                }
            } catch (final MalformedURLException mex)
            {
                // no valid query url: place stays unresolved
            }
        }
    }

}
