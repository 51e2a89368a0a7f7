/*
 * Fetches a weather RSS feed for a place given by a WOEID and copies the current conditions,
 * today's and tomorrow's forecast, the feed link and a picture into a WeatherItem, appending unit
 * labels from the chosen WeatherUnit. The static entry points build a WeatherItem from the
 * device's last known location, from given coordinates or from a place name. They let
 * WoeIdHelper.initPlaceLocation resolve the WOEID and then run a loader on that item. If no
 * current temperature was read, they clear the WOEID and coordinates and try once more by the
 * place name resolved in the first pass. synchronizeWeather reads every stored WeatherItem under a
 * lock on NewsDatabase.class, refreshes each one by the route its fields select, and replaces the
 * stored rows in one transaction.
 */
package com.blogspot.dordenix.news.task;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Xml;

import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.Strings;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.WeatherItem;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.WeatherUnit;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance serves one place and one unit. The feed URL is fixed at construction, and
 * populateWeather writes into the WeatherItem passed in rather than returning a new one.
 */
public final class WeatherLoader
{
    /**
     * Supplies the u parameter of the feed URL and the unit labels appended to numeric readings.
     */
    private final WeatherUnit unit;
    private final WeatherItem weather;
    /**
     * Passed to the unit and Strings helpers that turn raw attribute values into localized text.
     */
    private final Resources res;
    /**
     * Built once from the item's WOEID, so changing the WOEID on the item afterwards does not
     * change what this loader fetches.
     */
    private final URL feedUrl;

    public WeatherLoader(final WeatherItem forWeather, final WeatherUnit forUnit, final Resources res)
    {
        this.res = res;
        this.weather = forWeather;
        unit = forUnit;
        // The WOEID is read from the item at this point, so it must already be set; every caller
        // in this class constructs a loader only after initPlaceLocation produced a non-empty
        // WOEID.
        final String feedStringUrl = "http://weather.yahooapis.com/forecastrss?w=" + weather.getPlaceWoeId() + "&u="
        		+ forUnit.getValue();
        try
        {
            feedUrl = new URL(feedStringUrl);
        } catch (final MalformedURLException e)
        {
            // Wraps the checked exception so the constructor declares none; callers receive an
            // unchecked IllegalStateException instead.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parse yahoo RSS feed with weather data.
     *
     * @throws IOException in case of connection issues.
     * @throws XmlPullParserException in case of problem with parsing the download.
     */
    public void populateWeather() throws IOException, XmlPullParserException
    {
        // Start time for the 60000 ms cap on the parse loop below.
        final long startTime = System.currentTimeMillis();
        final XmlPullParser parser = Xml.newPullParser();
        // Opens the HTTP connection through getInputStream, and the parser reads the stream as
        // UTF-8.
        parser.setInput(getInputStream(), "UTF-8");
        int eventType = parser.getEventType();

        boolean done = false;
        boolean firstForecast = true;
        boolean firstDescription = true;
        // The loop stops at END_DOCUMENT or once more than 60000 ms have passed since startTime.
        // Time is checked only between events, so one slow read can run past the limit, and a stop
        // on time keeps the fields parsed so far.
        while (eventType != XmlPullParser.END_DOCUMENT && !done && 60000L + startTime >= System.currentTimeMillis())
        {
            String text;
            String tagname;
            switch (eventType)
            {
                case XmlPullParser.START_DOCUMENT:
                    // Clears the forecast id and stamps the item with the current time when
                    // parsing starts, so the stamp records when the fetch happened, not a time
                    // taken from the feed.
                    weather.setForecastId(null);
                    weather.setForecastTimeStamp(Strings.formatDateYYMMDDHH24MM(new Date()));
                    break;

                case XmlPullParser.START_TAG:
                    tagname = parser.getName();
                    // Tag names are compared case-insensitively. In each branch a missing
                    // attribute sets its field to null, so values left from an earlier pass on the
                    // same item do not survive a second pass.
                    if (tagname.equalsIgnoreCase(TAG_LINK))
                    {
                        // nextText reads the element's text and leaves the parser on its END_TAG,
                        // so the next() at the end of the loop moves past the element.
                        text = parser.nextText();
                        if (text != null)
                        {
                            try
                            {
                                // The trimmed text must parse as a URL; otherwise the link is set
                                // to null.
                                weather.setForecastWebUrl(new URL(text.trim()));
                            } catch (final MalformedURLException e)
                            {
                                weather.setForecastWebUrl(null);
                            }
                        } else
                        {
                            weather.setForecastWebUrl(null);
                        }
                    } else if (tagname.equalsIgnoreCase(TAG_WIND))
                    {
                        if (parser.getAttributeValue(null, PARAM_CHILL) != null)
                        {
                            // Readings are stored as the raw attribute text followed by a unit
                            // label from res. For example, chill "-3" becomes "-3" followed by the
                            // temperature label that unit.getTemp returns.
                            weather.setNowWindChillCeclius(parser.getAttributeValue(null, PARAM_CHILL) + unit.getTemp(res));
                        } else
                        {
                            weather.setNowWindChillCeclius(null);
                        }
                        if (parser.getAttributeValue(null, PARAM_DIRECTION) != null)
                        {
                            // The raw direction text is handed to Strings.degreeToText together
                            // with res, and the returned text is stored.
                            weather.setNowWindDirection(Strings.degreeToText(parser.getAttributeValue(null, PARAM_DIRECTION), res));
                        } else
                        {
                            weather.setNowWindDirection(null);
                        }
                        if (parser.getAttributeValue(null, PARAM_SPEED) != null)
                        {
                            weather.setNowWindSpeed(parser.getAttributeValue(null, PARAM_SPEED) + unit.getSpeed(res));
                        } else
                        {
                            weather.setNowWindSpeed(null);
                        }
                    } else if (tagname.equalsIgnoreCase(TAG_ATMOSPHERE))
                    {
                        if (parser.getAttributeValue(null, PARAM_HUMIDITY) != null)
                        {
                            // Humidity gets a fixed percent sign that does not depend on the unit,
                            // so "87" becomes "87%".
                            weather.setNowHumidity(parser.getAttributeValue(null, PARAM_HUMIDITY) + "%");
                        } else
                        {
                            weather.setNowHumidity(null);
                        }
                        if (parser.getAttributeValue(null, PARAM_VISIBILITY) != null)
                        {
                            weather.setNowVisibility(parser.getAttributeValue(null, PARAM_VISIBILITY) + unit.getDist(res));
                        } else
                        {
                            weather.setNowVisibility(null);
                        }
                        if (parser.getAttributeValue(null, PARAM_PRESSURE) != null)
                        {
                            weather.setNowPressure(parser.getAttributeValue(null, PARAM_PRESSURE) + unit.getPressure(res));
                        } else
                        {
                            weather.setNowPressure(null);
                        }
                        if (parser.getAttributeValue(null, PARAM_RISING) != null)
                        {
                            // The rising attribute is mapped to text by
                            // Strings.pressureChangesToText, which does not take res.
                            weather.setNowPressureChanges(Strings.pressureChangesToText(parser.getAttributeValue(null, PARAM_RISING)));
                        } else
                        {
                            weather.setNowPressureChanges(null);
                        }
                    } else if (tagname.equalsIgnoreCase(TAG_ASTRONOMY))
                    {
                        if (parser.getAttributeValue(null, PARAM_SUNRISE) != null)
                        {
                            // Sunrise and sunset are stored as Strings.amPmTo24 returns them for
                            // the raw attribute text.
                            weather.setNowSunrise(Strings.amPmTo24(parser.getAttributeValue(null, PARAM_SUNRISE)));
                        } else
                        {
                            weather.setNowSunrise(null);
                        }
                        if (parser.getAttributeValue(null, PARAM_SUNSET) != null)
                        {
                            weather.setNowSunset(Strings.amPmTo24(parser.getAttributeValue(null, PARAM_SUNSET)));
                        } else
                        {
                            weather.setNowSunset(null);
                        }
                    } else if (tagname.equalsIgnoreCase(TAG_CONDITION))
                    {
                        if (parser.getAttributeValue(null, PARAM_CODE) != null)
                        {
                            // The condition code becomes localized text. The current temperature
                            // set just below is the field that every lookup method tests to decide
                            // whether to run a second pass.
                            weather.setNowCondition(Strings.conditionCodeToText(parser.getAttributeValue(null, PARAM_CODE), res));
                        } else
                        {
                            weather.setNowCondition(null);
                        }
                        if (parser.getAttributeValue(null, PARAM_TEMP) != null)
                        {
                            weather.setNowTemp(parser.getAttributeValue(null, PARAM_TEMP) + unit.getTemp(res));
                        } else
                        {
                            weather.setNowTemp(null);
                        }
                    } else if (tagname.equalsIgnoreCase(TAG_FORECAST))
                    {
                        // Forecast elements are told apart only as first and later. The first
                        // fills today's fields, and every later one overwrites tomorrow's, so with
                        // more than two elements the last one read ends up in tomorrow's fields.
                        if (firstForecast)
                        {
                            firstForecast = false;
                            if (parser.getAttributeValue(null, PARAM_CODE) != null)
                            {
                                weather.setTodayCondition(Strings.conditionCodeToText(parser.getAttributeValue(null, PARAM_CODE), res));
                            } else
                            {
                                weather.setTodayCondition(null);
                            }
                            if (parser.getAttributeValue(null, PARAM_LOW) != null)
                            {
                                weather.setTodayLow(parser.getAttributeValue(null, PARAM_LOW) + unit.getTemp(res));
                            } else
                            {
                                weather.setTodayLow(null);
                            }
                            if (parser.getAttributeValue(null, PARAM_HIGH) != null)
                            {
                                weather.setTodayHigh(parser.getAttributeValue(null, PARAM_HIGH) + unit.getTemp(res));
                            } else
                            {
                                weather.setTodayHigh(null);
                            }
                        } else
                        {
                            if (parser.getAttributeValue(null, PARAM_CODE) != null)
                            {
                                weather.setTomorowCondition(Strings.conditionCodeToText(parser.getAttributeValue(null, PARAM_CODE), res));
                            } else
                            {
                                weather.setTomorowCondition(null);
                            }
                            if (parser.getAttributeValue(null, PARAM_LOW) != null)
                            {
                                weather.setTomorowLow(parser.getAttributeValue(null, PARAM_LOW) + unit.getTemp(res));
                            } else
                            {
                                weather.setTomorowLow(null);
                            }
                            if (parser.getAttributeValue(null, PARAM_HIGH) != null)
                            {
                                weather.setTomorowHigh(parser.getAttributeValue(null, PARAM_HIGH) + unit.getTemp(res));
                            } else
                            {
                                weather.setTomorowHigh(null);
                            }
                        }
                    } else if (tagname.equalsIgnoreCase(TAG_DESCRIPTION))
                    {
                        // The first description element is skipped. From the second one on, its
                        // text is searched for the first pair of double quotes, and the quoted
                        // part is used as a picture URL; the picture field receives whatever
                        // OfflineLoader.downloadImgToCache returns.
                        if (firstDescription)
                        {
                            firstDescription = false;
                        } else
                        {
                            text = parser.nextText();
                            if (text != null)
                            {
                                // Worked example: for text containing src="X", firstIdx is the
                                // quote before X and secondIdx is the quote after it, so the
                                // substring is exactly X. Text without two quotes leaves the
                                // picture as it was.
                                final int firstIdx = text.indexOf('"');
                                if (firstIdx != -1)
                                {
                                    final int secondIdx = text.indexOf('"', firstIdx + 1);
                                    if (secondIdx != -1)
                                    {
                                        final String strPicUrl = text.substring(firstIdx + 1, secondIdx);
                                        try
                                        {
                                            final URL picUrl = new URL(strPicUrl);
                                            weather.setFeedPic(OfflineLoader.downloadImgToCache(picUrl, false, false));
                                        } catch (URISyntaxException | MalformedURLException ex)
                                        {
                                            // skip bad pic url
                                        }
                                    }
                                }
                            } else
                            {
                                // Only null text clears the picture. Text with no quoted part, or
                                // with an invalid URL, leaves any earlier picture value in place.
                                weather.setFeedPic(null);
                            }
                        }
                    }
                    break;
            }
            // Advances to the next event. After nextText the parser is already on the END_TAG, so
            // this call steps past that element.
            eventType = parser.next();
        }
    }

    private InputStream getInputStream() throws IOException
    {
        // Each call opens a new connection, and the returned stream is handed straight to the
        // parser.
        return feedUrl.openConnection().getInputStream();
    }

    /**
     * Loads weather for the best last known device location. The first pass looks the place up by its GPS coordinates, the second pass by the detected
     * place name.
     *
     * @param context android context.
     * @param unit expected temp measure.
     * @return location based weather forecast or null.
     */
    public static WeatherItem getCurrentLocationWeather(final Context context, final WeatherUnit unit)
    {
        // Null when neither provider has a last known fix; in that case no place lookup or feed
        // request is made.
        final Location location = getCurrentLocation(context);
        if (location != null)
        {
            final WeatherItem weather = new WeatherItem();
            // Marks the item as the auto-detected place, which synchronizeWeather tests first when
            // it chooses how to refresh a stored entry.
            weather.setForecastAutodetectCurrentPlace(Boolean.TRUE);
            weather.setForecastId(null);
            weather.setPlaceGpsLocation(location);
            // Up to two passes. Pass 0 queries the place finder by coordinates. Pass 1 clears the
            // WOEID and coordinates so that initPlaceLocation queries by the full name it built
            // during pass 0; if no name was built, pass 1 finds no WOEID and the method returns
            // null.
            int pass = 0;
            do
            {
                if (pass > 0)
                {
                    weather.setPlaceWoeId(null);
                    weather.setPlaceGpsLocation(null);
                }
                WoeIdHelper.initPlaceLocation(weather); // resolves WOEID by yahoo place finder
                // A missing or empty WOEID in either pass ends the method with null, discarding
                // anything parsed in an earlier pass.
                if (weather.getPlaceWoeId() != null && weather.getPlaceWoeId().length() >= 1)
                {
                    final WeatherLoader loader = new WeatherLoader(weather, unit, context.getResources());
                    try
                    {
                        loader.populateWeather();
                    } catch (final IOException ex)
                    {
                        // A connection failure returns null. A parse failure falls through to the
                        // loop condition, so a second pass can still run if no temperature was
                        // read.
                        return null;
                    } catch (final XmlPullParserException ex)
                    {
                        // continue checks
                    }
                } else
                {
                    return null;
                }
            } while (++pass < 2 && weather.getNowTemp() == null);
            return weather;
        } else
        {
            return null;
        }
    }

    /**
     * Loads weather for given GPS coordinates. The first pass looks the place up by the coordinates, the second pass by the detected place name.
     *
     * @param context android context.
     * @param unit expected temp measure.
     * @param location location where forecast is expected.
     * @return location based weather forecast or null.
     */
    public static WeatherItem getWeatherByGPSCoords(final Context context, final WeatherUnit unit, final Location location)
    {
        if (location != null)
        {
            final WeatherItem weather = new WeatherItem();
            // Not auto-detected, so synchronizeWeather refreshes this entry through its stored
            // coordinates.
            weather.setForecastAutodetectCurrentPlace(Boolean.FALSE);
            weather.setForecastId(null);
            weather.setPlaceGpsLocation(location);
            int pass = 0;
            do
            {
                if (pass > 0)
                {
                    weather.setPlaceWoeId(null);
                    weather.setPlaceGpsLocation(null);
                }
                // Same two-pass lookup as getCurrentLocationWeather: pass 0 uses the given
                // coordinates, and pass 1 uses the name built from the pass 0 response.
                WoeIdHelper.initPlaceLocation(weather); // resolves WOEID by yahoo place finder
                if (weather.getPlaceWoeId() != null && weather.getPlaceWoeId().length() >= 1)
                {
                    final WeatherLoader loader = new WeatherLoader(weather, unit, context.getResources());
                    try
                    {
                        loader.populateWeather();
                    } catch (final IOException ex)
                    {
                        return null;
                    } catch (final XmlPullParserException ex)
                    {
                        // Here a parse failure leaves the method as an unchecked exception, so no
                        // second pass is tried.
                        throw new IllegalStateException(ex);
                    }
                } else
                {
                    return null;
                }
            } while (++pass < 2 && weather.getNowTemp() == null);
            return weather;
        } else
        {
            return null;
        }
    }

    /**
     * Loads weather for given place name. The name is geocoded by the Android geocoder first; if that fails, the place is looked up by name.
     *
     * @param context android context.
     * @param unit expected temp measure.
     * @param city full place name.
     * @return location based weather forecast or null.
     */
    public static WeatherItem getWeatherByPlaceNameGoogleYahoo(final Context context, final WeatherUnit unit, final String city)
    {
        // A null name, or one shorter than three characters after trimming, returns null without
        // any lookup. For example, " NY " trims to "NY" and is rejected.
        if (city != null && city.trim().length() >= 3)
        {
            final WeatherItem weather = new WeatherItem();
            weather.setForecastAutodetectCurrentPlace(Boolean.FALSE);
            weather.setForecastId(null);
            // The device geocoder is tried first. A match supplies coordinates for the place
            // finder query; no match keeps the caller's name as the query instead.
            final Location placeLocation = getGoogleLocationByPlaceName(city, context);
            if (placeLocation == null)
            {
                weather.setPlaceFullName(city);
            } else
            {
                weather.setPlaceGpsLocation(placeLocation);
            }
            // Here pass is advanced inside the loop body. A found WOEID, or a miss on pass 0,
            // moves on to pass 1, while a miss on pass 1 returns null. Pass 1 queries by name,
            // which is the caller's name if geocoding failed, or otherwise the name
            // initPlaceLocation built from the pass 0 response.
            int pass = 0;
            do
            {
                if (pass > 0)
                {
                    weather.setPlaceWoeId(null);
                    weather.setPlaceGpsLocation(null);
                }
                WoeIdHelper.initPlaceLocation(weather); // resolves WOEID by yahoo place finder
                if (weather.getPlaceWoeId() != null && weather.getPlaceWoeId().length() >= 1)
                {
                    final WeatherLoader loader = new WeatherLoader(weather, unit, context.getResources());
                    try
                    {
                        loader.populateWeather();
                    } catch (final IOException ex)
                    {
                        return null;
                    } catch (final XmlPullParserException ex)
                    {
                        // A parse failure leaves the method as an unchecked exception, ending both
                        // passes.
                        throw new IllegalStateException(ex);
                    }
                    pass++;
                } else if (pass == 0)
                {
                    pass++;
                } else
                {
                    return null;
                }
            } while (pass < 2 && weather.getNowTemp() == null);
            return weather;
        } else
        {
            return null;
        }
    }

    /**
     * Return best last known location. Firstly check GPS Location, secondly check Network Location and below use best age.
     *
     * @param context android context to get location from.
     * @return location or null in case of no know location at all.
     */
    private static Location getCurrentLocation(final Context context)
    {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A provider that is absent on the device counts as having no fix.
        Location gpsLocation = (lm.getProvider(LocationManager.GPS_PROVIDER) == null) ? null : lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        long gpsLocationAgeMin;
        if (gpsLocation != null)
        {
            // Age is counted in whole minutes from the fix time to now; for example, a fix 150000
            // ms old gives 2.
            gpsLocationAgeMin = (System.currentTimeMillis() - gpsLocation.getTime()) / 60L / 1000L;
        } else
        {
            gpsLocationAgeMin = Long.MAX_VALUE;
        }
        Location netLocation = (lm.getProvider(LocationManager.NETWORK_PROVIDER) == null) ? null : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        long netLocationAgeMin;
        if (netLocation != null)
        {
            netLocationAgeMin = (System.currentTimeMillis() - netLocation.getTime()) / 60L / 1000L;
        } else
        {
            netLocationAgeMin = Long.MAX_VALUE;
        }
        Location currLocation;
        if (gpsLocation != null && netLocation == null)
        {
            currLocation = gpsLocation;
        } else if (gpsLocation == null && netLocation != null)
        {
            currLocation = netLocation;
        } else if (gpsLocation == null && netLocation == null)
        {
            currLocation = null;
        } else
        {
            // With both fixes, GPS is kept unless it is more than 60 minutes older than the
            // network fix. For example, GPS at 100 min and network at 30 min differ by 70, so the
            // network fix wins, while GPS at 80 min and network at 30 min differ by 50, so GPS is
            // kept.
            currLocation = gpsLocationAgeMin > netLocationAgeMin && gpsLocationAgeMin - netLocationAgeMin > 60L ? netLocation : gpsLocation;
        }
        return currLocation;
    }

    /**
     * Find GPS Location by given full place name.
     *
     * @param placeName name of place fulle name (optional part - country and region are possible).
     * @return location of place.
     */
    private static Location getGoogleLocationByPlaceName(final String placeName, final Context appContext)
    {
        Location location;
        // Uses the device's default locale and asks for at most one match.
        final Geocoder gc = new Geocoder(appContext, Locale.getDefault());
        try
        {
            final List<Address> addresses = gc.getFromLocationName(placeName, 1);
            if (addresses != null && !addresses.isEmpty())
            {
                final double lat = addresses.get(0).getLatitude();
                final double lng = addresses.get(0).getLongitude();
                // Only latitude and longitude are copied into a new Location; the provider string
                // is just a label.
                location = new Location("reverseGeocoded");
                location.setLatitude(lat);
                location.setLongitude(lng);
            } else
            {
                location = null;
            }
        } catch (final IOException ex)
        {
            // A geocoder I/O error gives null, which makes the caller keep the name and query by
            // name.
            location = null;
        }
        return location;
    }

    /**
     * Perform synchronization of weather forecast in DB Blocks all operations on DB: call in asynchronous code only!
     *
     * @param context android application context.
     */
    public static void synchronizeWeather(final Context context)
    {
        List<WeatherItem> dbWeather;
        // 1) Find all weather in DB
        synchronized (NewsDatabase.class)
        {
            final NewsDatabase db = new NewsDatabase(null, context);
            try
            {
                dbWeather = db.getWeatherList();
            } finally
            {
                db.close();
            }
        }
        // A null or empty list means nothing is fetched and the stored rows are left as they are.
        if (dbWeather != null && !dbWeather.isEmpty())
        {
            final List<WeatherItem> syncWeather = new ArrayList<WeatherItem>();
            // Read once for all entries; true selects Celsius and false Fahrenheit.
            final boolean isCelcius = Prefs.readBooleanOrTrue(Pref.WEATHER_UNITS_IS_CELCIUS, context);
            for (final WeatherItem dbWi : dbWeather)
            {
                // 2) a. Sync Current Location Autodetect weather
                if (dbWi.getForecastAutodetectCurrentPlace() != null && dbWi.getForecastAutodetectCurrentPlace())
                {
                    final WeatherItem raw = WeatherLoader.getCurrentLocationWeather(context, isCelcius ? WeatherUnit.CELSIUS : WeatherUnit.FAHRENHEIT);
                    // A failed refresh keeps the stored entry object, so its row is written back
                    // unchanged.
                    if (raw == null)
                    {
                        syncWeather.add(dbWi); // not updateable
                    } else
                    {
                        // The stored name replaces the one built from the place finder response,
                        // so a name saved for the entry is kept across refreshes.
                        if (dbWi.getPlaceFullName() != null)
                        {
                            raw.setPlaceFullName(dbWi.getPlaceFullName());
                        }
                        syncWeather.add(raw);
                    }
                    // 2) b. Sync GPS Location weather
                } else if (dbWi.getPlaceGpsLocation() != null)
                {
                    final WeatherItem raw = WeatherLoader.getWeatherByGPSCoords(context, isCelcius ? WeatherUnit.CELSIUS : WeatherUnit.FAHRENHEIT,
                        dbWi.getPlaceGpsLocation());
                    if (raw == null)
                    {
                        syncWeather.add(dbWi); // not updateable
                    } else
                    {
                        if (dbWi.getPlaceFullName() != null)
                        {
                            raw.setPlaceFullName(dbWi.getPlaceFullName());
                        }
                        syncWeather.add(raw);
                    }
                    // 2) c. Sync name based weather
                } else if (dbWi.getPlaceFullName() != null)
                {
                    final WeatherItem raw = WeatherLoader.getWeatherByPlaceNameGoogleYahoo(context, isCelcius ? WeatherUnit.CELSIUS : WeatherUnit.FAHRENHEIT,
                        dbWi.getPlaceFullName());
                    if (raw == null)
                    {
                        syncWeather.add(dbWi); // not updateable
                    } else
                    {
                        // Copied without a null check because this branch is reached only when the
                        // stored name is non-null.
                        raw.setPlaceFullName(dbWi.getPlaceFullName());
                        syncWeather.add(raw);
                    }
                }
                // 2) d. other entries are skipped
            }
            // 3) synchronized results
            if (!syncWeather.isEmpty())
            {
                synchronized (NewsDatabase.class)
                {
                    // Reached only when at least one entry was kept or refreshed, so the table is
                    // never cleared and left empty by this method.
                    final NewsDatabase db = new NewsDatabase(null, context);
                    final SQLiteDatabase rawDb = db.getDatabase();
                    // The delete and the re-inserts run in one transaction. If any step throws,
                    // endTransaction runs without setTransactionSuccessful, the changes roll back,
                    // and the old rows remain.
                    rawDb.beginTransaction();
                    try
                    {
                        // The whole weather table is cleared, so afterwards it holds exactly the
                        // entries in syncWeather.
                        db.deleteWeather();
                        for (final WeatherItem wi : syncWeather)
                        {
                            db.putWeather(wi);
                        }
                        rawDb.setTransactionSuccessful();
                    } finally
                    {
                        // The transaction is ended before the database is closed, so it ends on an
                        // open connection.
                        rawDb.endTransaction();
                        db.close();
                    }
                }
            }
        }
    }

    /**
     * Element names compared against feed tags without regard to case.
     */
    private static final String TAG_LINK = "link";
    private static final String TAG_WIND = "wind";
    private static final String TAG_ATMOSPHERE = "atmosphere";
    private static final String TAG_ASTRONOMY = "astronomy";
    private static final String TAG_CONDITION = "condition";
    private static final String TAG_FORECAST = "forecast";
    private static final String TAG_DESCRIPTION = "description";

    /**
     * Attribute names read with a null namespace from the matched elements.
     */
    private static final String PARAM_CHILL = "chill";
    private static final String PARAM_DIRECTION = "direction";
    private static final String PARAM_SPEED = "speed";
    private static final String PARAM_HUMIDITY = "humidity";
    private static final String PARAM_VISIBILITY = "visibility";
    private static final String PARAM_PRESSURE = "pressure";
    private static final String PARAM_RISING = "rising";
    private static final String PARAM_SUNRISE = "sunrise";
    private static final String PARAM_SUNSET = "sunset";
    private static final String PARAM_CODE = "code";
    private static final String PARAM_TEMP = "temp";
    private static final String PARAM_HIGH = "high";
    private static final String PARAM_LOW = "low";

}
