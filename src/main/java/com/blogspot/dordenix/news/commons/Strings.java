/*
 * Static text helpers for the news and weather code. They cover fuzzy string comparison after
 * stripping punctuation and whitespace, char interleaving, date formatting, and choosing one of
 * three word-form resources for "ago" texts. Others map weather values (wind degrees, pressure
 * trend, condition codes, am/pm times) to display text. The last decodes an HTTP response body
 * with a charset taken from an HTML meta tag, the header or an XML declaration. The three
 * comparison methods clean both strings with removeAnyDotsSpacesAndLowerCase and compare
 * characters at fixed aligned positions, never searching for a better alignment.
 */
package com.blogspot.dordenix.news.commons;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.blogspot.dordenix.news.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Useful methods for working with strings.
 */
public final class Strings {

    /**
     * Character class of whitespace and the listed punctuation and symbols removed by the cleanup;
     * letters, digits and unlisted characters such as '/' or '=' survive.
     */
    private static final Pattern REMOVED_CHARS = Pattern.compile("[\\s\\n\\t~!\";:&\\*\\(\\)\\-_\\+',\\.\\?’`@#\\$%\\^]");

    private Strings() {
    };

    /**
     * Remove from string any dots, empty spaces, commas, question marks and so on.
     */
    public static String removeAnyDotsSpacesAndLowerCase(String str) {
        // Characters are stripped before lower-casing, e.g. "Hello, World!" becomes "helloworld".
        String rv = str.replace(" ", "");
        rv = REMOVED_CHARS.matcher(rv).replaceAll("");
        return rv.toLowerCase().trim();
    }

    /**
     * Compares two strings removing any trash characters such as spaces, dots, comas and so on.
     * 
     * @param str1
     * @param str2
     * @return Equality percentage - from 0 to 100.
     */
    public static double dirtyEqualsPercents(String str1, String str2) {
        // Fast path: strings equal after trimming and ignoring case score 100 before any cleanup.
        if (str1.trim().equalsIgnoreCase(str2.trim())) {
            return 100;
        }

        str1 = removeAnyDotsSpacesAndLowerCase(str1);
        str2 = removeAnyDotsSpacesAndLowerCase(str2);

        int str1Len = str1.length();
        int str2Len = str2.length();

        // A string that is empty after cleanup matches only another empty one.
        if (str1Len == 0 || str2Len == 0) {
            return str1Len == str2Len ? 100 : 0;
        }

        // Counts matches only at equal positions, subtracts one for each surplus character of the
        // longer string, and divides by the shorter length. E.g. "abc" vs "abd" gives 2 matches, 0
        // surplus and 66.7. "abc" vs "abcde" gives 3 matches minus 2 surplus, so 33.3. "xabc" vs
        // "abc" scores 0 because no position lines up.
        int equalLetters = 0;
        int minStrLen = Math.min(str1Len, str2Len);
        int notEqualLettersOfLongerStr = Math.max(str1Len, str2Len) - minStrLen;
        for (int idx = 0; idx < minStrLen; idx++) {
            char a = str1.charAt(idx);
            char b = str2.charAt(idx);
            if (a == b) {
                equalLetters++;
            }
        }

        equalLetters -= notEqualLettersOfLongerStr;

        // Clamping makes a large length difference give 0 instead of a negative score.
        if (equalLetters < 0) {
            equalLetters = 0;
        }
        return ((double) equalLetters / (double) minStrLen) * 100d;
    }

    /**
     * Compare two strings from start removing any trash characters such as spaces, dots, comas and so on.
     * 
     * @param str1
     * @param str2
     * @return Equality percentage - from 0 to 100.
     */
    public static double dirtyEqualsAtStartPercents(String str1, String str2) {
        if (str1.trim().equalsIgnoreCase(str2.trim())) {
            return 100;
        }

        str1 = removeAnyDotsSpacesAndLowerCase(str1);
        str2 = removeAnyDotsSpacesAndLowerCase(str2);

        int str1Len = str1.length();
        int str2Len = str2.length();

        // Not symmetric: str1 is the prefix candidate. A cleaned str1 longer than str2 scores 0,
        // and otherwise the score is the share of str1's characters matching the start of str2.
        // E.g. "News" vs "News today" cleans to "news" vs "newstoday", giving 4 of 4 and 100.
        if (str1Len > str2Len) {
            return 0;
        }
        // A first string that is empty after cleanup matches only another empty one.
        if (str1Len == 0) {
            return str2Len == 0 ? 100 : 0;
        }

        int eqLetters = 0;
        for (int i = 0; i < str1Len; i++) {
            char a = str1.charAt(i);
            char b = str2.charAt(i);
            if (a == b) {
                eqLetters++;
            }
        }
        double rv = (eqLetters / (double) str1Len) * 100d;
        return rv;
    }

    /**
     * Compare two strings from end removing any trash characters such as spaces, dots, comas and so on.
     * 
     * @param str1
     * @param str2
     * @return Equality percentage - from 0 to 100.
     */
    public static double dirtyEqualsAtEndPercents(String str1, String str2) {
        if (str1.trim().equalsIgnoreCase(str2.trim())) {
            return 100;
        }

        str1 = removeAnyDotsSpacesAndLowerCase(str1);
        str2 = removeAnyDotsSpacesAndLowerCase(str2);

        int str1Len = str1.length();
        int str2Len = str2.length();

        // As in the start variant, str1 must not be longer than str2; here str1's last character
        // is aligned with str2's last character.
        if (str1Len > str2Len) {
            return 0;
        }
        // A first string that is empty after cleanup matches only another empty one.
        if (str1Len == 0) {
            return str2Len == 0 ? 100 : 0;
        }

        int eqLetters = 0;
        for (int i = str1Len - 1; i >= 0; i--) {
            char a = str1.charAt(i);
            // Offset that aligns the ends: for "day" in "newsday" (lengths 3 and 7), i=2 reads
            // str2 index 7+2-3=6, the final 'y'.
            char b = str2.charAt(str2Len + i - str1Len);
            if (a == b) {
                eqLetters++;
            }
        }
        double rv = (eqLetters / (double) str1Len) * 100d;
        return rv;
    }

    /**
     * Concatenates strings by chars. {char1_for_str1}{char1_for_str2}{char2_for_str1}{char2_for_str2}....{charN_for_str1
     * }{charN_for_str2}
     */
    public static String mergeByChars(String str1, String str2) {
        StringBuilder rv = new StringBuilder("");
        // Null or empty inputs become "" so the length calls below never see null; e.g. (null,
        // "ab") returns "ab".
        if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            str1 = "";
            str2 = "";
        } else if (TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)) {
            str1 = "";
        } else if (!TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            str2 = "";
        }
        int str1Len = str1.length();
        int str2Len = str2.length();

        int maxStrLen = Math.max(str1Len, str2Len);
        // Takes one char from each string in turn while each lasts, then continues with the rest
        // of the longer one: "abc" and "12" give "a1b2c".
        for (int i = 0; i < maxStrLen; i++) {
            if (i < str1Len) {
                rv.append(str1.substring(i, i + 1));
            }
            if (i < str2Len) {
                rv.append(str2.substring(i, i + 1));
            }
        }
        return rv.toString();
    }

    /**
     * Formats date as "dd MMMM, kk:mm", e.g. "21 September, 19:35".
     * 
     * @param date
     * @return formatted date or null when date is null
     */
    public static String formatDateMmDdHhMm(Date date) {
        if (date == null) {
            return null;
        }
        return DateFormat.format("dd MMMM, kk:mm", date).toString();
    }

    /**
     * Formats date as "yyyy-MM-dd kk:mm", e.g. "2012-06-26 19:35".
     * 
     * @param date
     * @return formatted date or null when date is null
     */
    public static String formatDateYYMMDDHH24MM(Date date) {
        if (date == null) {
            return null;
        }
        return DateFormat.format("yyyy-MM-dd kk:mm", date).toString();
    }

    /**
     * 
     * @param units
     * @param number
     * @return String resource id, such as R.string.minutes_ago (minutesAgo, 1) and so on.
     */
    public static int getResIdByNum(int units, long number) {
        // Picks one of three word forms from the last two digits. If number > 10 and the tens
        // digit is 1, variant 1 is used. Otherwise the last digit decides: 1 gives variant 2,
        // 2 to 4 give variant 3, and the rest give variant 1. So 1 gives 2, 3 gives 3, 12 gives 1,
        // 21 gives 2, 25 gives 1 and 101 gives 2.
        long lastNum = number % 10;
        Long preLastNum = null;
        if (number > 10) {
            preLastNum = (number % 100) / 10;
        }
        int numVariant = 1;
        if (preLastNum != null && preLastNum == 1) {
            numVariant = 1;
        } else if (lastNum == 1) {
            numVariant = 2;
        } else if (lastNum > 1 && lastNum < 5) {
            numVariant = 3;
        } else if (lastNum >= 5 || lastNum == 0) {
            numVariant = 1;
        }

        int rv = 0;
        // Only Calendar.DAY_OF_YEAR, HOUR_OF_DAY and MINUTE are accepted. Variant 1, 2 or 3
        // selects the resource without a suffix, with 2 or with 3, and any other unit throws
        // UnsupportedOperationException.
        switch (units) {
        case Calendar.DAY_OF_YEAR:
            if (numVariant == 1) {
                rv = R.string.days_ago;
            } else if (numVariant == 2) {
                rv = R.string.days_ago2;
            } else {
                rv = R.string.days_ago3;
            }
            return rv;
        case Calendar.HOUR_OF_DAY:
            if (numVariant == 1) {
                rv = R.string.hours_ago;
            } else if (numVariant == 2) {
                rv = R.string.hours_ago2;
            } else {
                rv = R.string.hours_ago3;
            }
            return rv;
        case Calendar.MINUTE:
            if (numVariant == 1) {
                rv = R.string.minutes_ago;
            } else if (numVariant == 2) {
                rv = R.string.minutes_ago2;
            } else {
                rv = R.string.minutes_ago3;
            }
            return rv;
        default:
            throw new UnsupportedOperationException("Operation is not supported! Units=" + units);
        }
    }

    /**
     * Maps the parsed degree to one of eight direction strings in 45-degree sectors centred on 0,
     * 45, 90 and so on. A value on a sector border takes the earlier branch, so 22.5 gives
     * R.string.dir_e and 67.5 gives R.string.dir_en. Text that does not parse as a float returns
     * "?".
     */
    public static String degreeToText(String degree, Resources res) {
        String deg = "?";
        try {
            Float degreeNum = Float.valueOf(degree);
            // Every value of 337.5 or more and every value of 22.5 or less, negatives and values
            // over 360 included, lands here. So only NaN reaches the final else, and the catch
            // below does not handle its IllegalArgumentException.
            if (degreeNum >= 337.5f || degreeNum <= 22.5f) {
                deg = res.getString(R.string.dir_e);
            } else if (degreeNum >= 22.5f && degreeNum <= 67.5f) {
                deg = res.getString(R.string.dir_en);
            } else if (degreeNum >= 67.5f && degreeNum <= 112.5f) {
                deg = res.getString(R.string.dir_n);
            } else if (degreeNum >= 112.5f && degreeNum <= 157.5f) {
                deg = res.getString(R.string.dir_wn);
            } else if (degreeNum >= 157.5f && degreeNum <= 202.5f) {
                deg = res.getString(R.string.dir_w);
            } else if (degreeNum >= 202.5f && degreeNum <= 247.5f) {
                deg = res.getString(R.string.dir_ws);
            } else if (degreeNum >= 247.5f && degreeNum <= 292.5f) {
                deg = res.getString(R.string.dir_s);
            } else if (degreeNum >= 292.5f && degreeNum <= 337.5f) {
                deg = res.getString(R.string.dir_es);
            } else {
                throw new IllegalArgumentException("Argument is not degree!");
            }

        } catch (NumberFormatException e) {
            return deg;
        }

        return deg;
    }

    public static String pressureChangesToText(String pressureChanges) {
        // Maps trend "0", "1" and "2" to the decimal text of the check, up and down drawable ids;
        // any other value, null included, gives null.
        return "0".equals(pressureChanges) ? String.valueOf(R.drawable.check) : "1".equals(pressureChanges) ? String
                .valueOf(R.drawable.up) : "2".equals(pressureChanges) ? String.valueOf(R.drawable.down) : null;
    }

    /**
     * Converts "h:mm am" or "h:mm pm" with lower-case markers to zero-padded 24-hour "HH:mm". The
     * minutes end one character before the marker, so exactly one separator such as a space is
     * expected. E.g. "7:05 pm" gives "19:05", "12:30 am" gives "00:30", and "12:15 pm" reaches 24
     * and becomes "12:15". Text without a colon or marker is returned unchanged.
     */
    public static String amPmTo24(String timeWithAmPm) {
        int amIdx = timeWithAmPm.indexOf("am");
        int pmIdx = timeWithAmPm.indexOf("pm");

        int colonIdx = timeWithAmPm.indexOf(":");

        if (amIdx != -1 && colonIdx != -1) {
            Integer oldHours = Integer.valueOf(timeWithAmPm.substring(0, colonIdx));
            // 12 am is midnight
            if (oldHours == 12) {
                oldHours = 0;
            }
            Integer oldMinutes = Integer.valueOf(timeWithAmPm.substring(colonIdx + 1, amIdx - 1));
            timeWithAmPm = (oldHours > 9 ? "" : "0") + oldHours.toString() + ":" + (oldMinutes > 9 ? "" : "0")
                    + oldMinutes.toString();
        } else if (pmIdx != -1 && colonIdx != -1) {
            Integer oldHours = Integer.valueOf(timeWithAmPm.substring(0, colonIdx)) + 12;
            // 12 pm is noon
            if (oldHours > 23) {
                oldHours -= 12;
            }
            Integer oldMinutes = Integer.valueOf(timeWithAmPm.substring(colonIdx + 1, pmIdx - 1));
            timeWithAmPm = (oldHours > 9 ? "" : "0") + oldHours.toString() + ":" + (oldMinutes > 9 ? "" : "0")
                    + oldMinutes.toString();
        }
        return timeWithAmPm;
    }

    public static String conditionCodeToText(String conditionCode, Resources res) {
        // The map is rebuilt on every call. Some codes share a string (11 and 12, 38 and 39, 41
        // and 43), and an unknown code returns null.
        Map<String, String> codes = new HashMap<String, String>();
        codes.put("0", res.getString(R.string.tornado));
        codes.put("1", res.getString(R.string.tropical_storm));
        codes.put("2", res.getString(R.string.hurricane));
        codes.put("3", res.getString(R.string.severe_thunderstorms));
        codes.put("4", res.getString(R.string.thunderstorms));
        codes.put("5", res.getString(R.string.mixed_rain_and_snow));
        codes.put("6", res.getString(R.string.mixed_rain_and_sleet));
        codes.put("7", res.getString(R.string.mixed_snow_and_sleet));
        codes.put("8", res.getString(R.string.freezing_drizzle));
        codes.put("9", res.getString(R.string.drizzle));
        codes.put("10", res.getString(R.string.freezing_rain));
        codes.put("11", res.getString(R.string.showers));
        codes.put("12", res.getString(R.string.showers));
        codes.put("13", res.getString(R.string.snow_flurries));
        codes.put("14", res.getString(R.string.light_snow_showers));
        codes.put("15", res.getString(R.string.blowing_snow));
        codes.put("16", res.getString(R.string.snow));
        codes.put("17", res.getString(R.string.hail));
        codes.put("18", res.getString(R.string.sleet));
        codes.put("19", res.getString(R.string.dust));
        codes.put("20", res.getString(R.string.foggy));
        codes.put("21", res.getString(R.string.haze));
        codes.put("22", res.getString(R.string.smoky));
        codes.put("23", res.getString(R.string.blustery));
        codes.put("24", res.getString(R.string.windy));
        codes.put("25", res.getString(R.string.cold));
        codes.put("26", res.getString(R.string.cloudy));
        codes.put("27", res.getString(R.string.mostly_cloudy_night));
        codes.put("28", res.getString(R.string.mostly_cloudy_day));
        codes.put("29", res.getString(R.string.partly_cloudy_night));
        codes.put("30", res.getString(R.string.partly_cloudy_day));
        codes.put("31", res.getString(R.string.clear_night));
        codes.put("32", res.getString(R.string.sunny));
        codes.put("33", res.getString(R.string.fair_night));
        codes.put("34", res.getString(R.string.fair_day));
        codes.put("35", res.getString(R.string.mixed_rain_and_hail));
        codes.put("36", res.getString(R.string.hot));
        codes.put("37", res.getString(R.string.isolated_thunderstorms));
        codes.put("38", res.getString(R.string.scattered_thunderstorms));
        codes.put("39", res.getString(R.string.scattered_thunderstorms));
        codes.put("40", res.getString(R.string.scattered_showers));
        codes.put("41", res.getString(R.string.heavy_snow));
        codes.put("42", res.getString(R.string.scattered_snow_showers));
        codes.put("43", res.getString(R.string.heavy_snow));
        codes.put("44", res.getString(R.string.partly_cloudy));
        codes.put("45", res.getString(R.string.thundershowers));
        codes.put("46", res.getString(R.string.snow_showers));
        codes.put("47", res.getString(R.string.isolated_thundershowers));
        codes.put("3200", res.getString(R.string.not_available));

        return codes.get(conditionCode);
    }

    public static String httpEntityToString(HttpEntity he, Header contentEncodingHead, Header contentType)
            throws IOException {

        // gzip is detected only from the content-encoding header value. The charset is the part
        // after '=' in the second ';'-separated segment of the content type, e.g. "text/html;
        // charset=windows-1251" gives "windows-1251".
        boolean gzip = contentEncodingHead != null && "gzip".equalsIgnoreCase(contentEncodingHead.getValue());
        String headerEncoding = contentType == null ? null : contentType.getValue().split(";").length > 1 ? contentType
                .getValue().split(";")[1].trim()
                : null;
        if (headerEncoding != null) {
            headerEncoding = headerEncoding.split("=").length > 1 ? headerEncoding.split("=")[1].trim() : null;
        }
        Log.d("NEWS24", "Header charset = " + headerEncoding);

        InputStream is = he.getContent();
        if (gzip) {
            is = new GZIPInputStream(is);
        }

        // The whole body is read into memory once so it can be decoded again with whichever
        // charset is found later.
        byte[] bytes = IOUtils.toByteArray(is);

        String htmlCharset = null;

        // This UTF-8 decoding is used to search for charset declarations and is the result if no
        // other charset applies.
        String rv = new String(bytes, "UTF-8"); // we assume that decoding will be correct here

        int charsetIdx = rv.toLowerCase().indexOf("http-equiv=\"content-type\"");
        if (charsetIdx != -1) {
            // The "charset=" search starts up to 80 characters before the http-equiv attribute, so
            // a charset written shortly before that attribute is also found. The closing quote is
            // searched from two characters past "charset=", and quotes and semicolons are then
            // stripped from the value.
            int encStartIdx = rv.toLowerCase().indexOf("charset=", charsetIdx - 80 < 0 ? 0 : charsetIdx - 80);
            if (encStartIdx != -1) {
                int encEndIdx = rv.indexOf("\"", encStartIdx + 10);

                if (encEndIdx != -1) {
                    htmlCharset = rv.substring(encStartIdx + "charset=".length(), encEndIdx);

                    htmlCharset = htmlCharset.replaceAll("'", "");
                    htmlCharset = htmlCharset.replaceAll(";", "");
                    htmlCharset = htmlCharset.replaceAll("\"", "").trim();

                    Log.d("NEWS24", "HTML Charset detected: " + htmlCharset);
                }
            }
        }

        // Only a body starting with an XML declaration has the value of its first encoding="..."
        // attribute applied.
        if (rv != null && rv.trim().startsWith("<?xml version=")) {

            int enStartLen = "encoding=\"".length();
            int enStart = rv.indexOf("encoding=\"");
            if (enStart != -1) {
                int enEnd = rv.indexOf("\"", enStart + enStartLen);
                if (enEnd != -1) {
                    String encoding = rv.substring(enStart + enStartLen, enEnd);
                    try {
                        rv = new String(bytes, encoding);
                    } catch (UnsupportedEncodingException e) {
                        // ignore
                    }
                }
            }
        }

        // Later decodings replace earlier ones, so the priority is HTML meta charset, then header
        // charset, then XML declaration, then UTF-8. An unsupported name leaves the previous
        // decoding in place.
        if (htmlCharset != null) {
            try {
                rv = new String(bytes, htmlCharset);
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        } else if (headerEncoding != null) {
            try {
                rv = new String(bytes, headerEncoding);
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        }

        return rv;
    }
}
