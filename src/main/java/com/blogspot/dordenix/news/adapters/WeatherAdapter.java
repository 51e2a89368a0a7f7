/*
 * Shows WeatherItem entries as rows, using the newspaper layout when the UI theme preference read
 * in the constructor is NEWSPAPER and the default weather layout otherwise. getView inflates a row
 * only when no recycled view is given, stores its 25 child views in a ViewHolder tag, and on every
 * bind overwrites each of them from the item at that position. Missing values show as -,
 * temperatures get a sign, coordinates are shortened, and the condition picture is decoded once
 * and cached on the item.
 */
package com.blogspot.dordenix.news.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.news.MainScreen;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.dto.WeatherItem;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;

import java.util.List;

public final class WeatherAdapter extends ArrayAdapter<WeatherItem>{

    private final List<WeatherItem> items;
    /**
     * Fixed in the constructor, so every row this adapter inflates uses the same layout and
     * recycled views always match it.
     */
    private final UIStyle uiTheme;

    /**
     * The items list is the same one handed to ArrayAdapter, so the positions passed to getView
     * index it directly.
     */
    public WeatherAdapter(final MainScreen ctx, final int textViewResourceId, final List<WeatherItem> items) {
        super(ctx, textViewResourceId, items);
        this.items = items;
        this.ctx   = ctx;
        this.uiTheme  = UIStyle.fromValue(
                Prefs.readString(Pref.UI_THEME, ctx.getApplicationContext()));
    }

    /**
     * Caches a row's child views so that binding a recycled row needs no findViewById; every field
     * is assigned right after inflation and read on each later bind.
     */
    public static class ViewHolder {
        TextView nowTemp        = null;
        TextView chillTemp      = null;
        TextView minTemp        = null;
        TextView maxTemp        = null;
        TextView nowConditions  = null;
        TextView todayConditions= null;
        TextView sunrise        = null;
        TextView sunset         = null;
        TextView lat            = null;
        TextView lon            = null;
        TextView forecaDate     = null;
        TextView placeFullName  = null;
        TextView placeCountry   = null;
        TextView placeRegion    = null;
        TextView placeCity      = null;
        TextView windSpeed      = null;
        TextView windDir        = null;
        TextView humidity       = null;
        TextView visibility     = null;
        TextView pressure       = null;
        TextView tmrwTempLo     = null;
        TextView tmrwTempHi     = null;
        TextView tmrwConditions = null;
        ImageView weatherPic    = null;
        ImageView pressurePic   = null;
    };

    /**
     * Supplies the layout inflater service used to create new rows.
     */
    final MainScreen ctx;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v         = convertView;
        ViewHolder vh  = null;
        if (v == null) {
            final LayoutInflater vi =
                    (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only NEWSPAPER has its own row layout; every other theme, including one fromValue
            // cannot match, uses weather_item.
            v = vi.inflate(uiTheme == UIStyle.NEWSPAPER      ?      R.layout.weather_item_np : R.layout.weather_item, null);

            vh = new ViewHolder();
            vh.nowTemp        = (TextView)v.findViewById(R.id.now_temp);
            vh.chillTemp      = (TextView)v.findViewById(R.id.chill_temp);
            vh.minTemp        = (TextView)v.findViewById(R.id.min_temp);
            vh.maxTemp        = (TextView)v.findViewById(R.id.max_temp);
            vh.nowConditions  = (TextView)v.findViewById(R.id.now_conditions);
            vh.todayConditions= (TextView)v.findViewById(R.id.today_temp);
            vh.sunrise        = (TextView)v.findViewById(R.id.sunrise);
            vh.sunset         = (TextView)v.findViewById(R.id.sunset);
            vh.lat            = (TextView)v.findViewById(R.id.lat);
            vh.lon            = (TextView)v.findViewById(R.id.lon);
            vh.forecaDate     = (TextView)v.findViewById(R.id.foreca_date);
            vh.placeFullName  = (TextView)v.findViewById(R.id.place_full_name);
            vh.placeCountry   = (TextView)v.findViewById(R.id.placeCountry);
            vh.placeRegion    = (TextView)v.findViewById(R.id.placeRegion);
            vh.placeCity      = (TextView)v.findViewById(R.id.placeCity);
            vh.windSpeed      = (TextView)v.findViewById(R.id.windSpeed);
            vh.windDir        = (TextView)v.findViewById(R.id.windDir);
            vh.humidity       = (TextView)v.findViewById(R.id.vlaga);
            vh.visibility     = (TextView)v.findViewById(R.id.vidimo);
            vh.pressure       = (TextView)v.findViewById(R.id.pressure);
            vh.pressurePic    = (ImageView)v.findViewById(R.id.pressure_img);
            vh.tmrwTempLo     = (TextView)v.findViewById(R.id.tmrw_temp_lo);
            vh.tmrwTempHi     = (TextView)v.findViewById(R.id.tmrw_temp_hi);
            vh.tmrwConditions = (TextView)v.findViewById(R.id.tmrw_conditions);
            vh.weatherPic     = (ImageView)v.findViewById(R.id.now_weather_pic);
            v.setTag(vh);
        } else {
            vh = (ViewHolder)v.getTag();
        }
        final WeatherItem item = items.get(position);
        // Every view is written on each bind, either with the item's value or with -, so no text
        // from the previous item of a recycled row survives.
        if (item != null) {
            // Temperatures are shown with a sign: a value that does not start with - gets a + in
            // front, so 5 becomes +5 and 0 becomes +0, while -3 stays as it is. The same rule
            // applies below to wind chill, today's low and high, and tomorrow's low and high.
            if(item.getNowTemp() != null) {
                if(item.getNowTemp().startsWith("-")) {
                    vh.nowTemp.setText(item.getNowTemp());
                } else {
                    vh.nowTemp.setText("+" + item.getNowTemp());
                }
            } else {
                vh.nowTemp.setText("-");
            }
            if(item.getNowWindChillCeclius() != null) {
                if(item.getNowWindChillCeclius().startsWith("-")) {
                    vh.chillTemp.setText(item.getNowWindChillCeclius());
                } else {
                    vh.chillTemp.setText("+" + item.getNowWindChillCeclius());
                }
            } else {
                vh.chillTemp.setText("-");
            }
            if(item.getTodayLow() != null) {
                if(item.getTodayLow().startsWith("-")) {
                    vh.minTemp.setText(item.getTodayLow());
                } else {
                    vh.minTemp.setText("+" + item.getTodayLow());
                }
            } else {
                vh.minTemp.setText("-");
            }
            if(item.getTodayHigh() != null) {
                if(item.getTodayHigh().startsWith("-")) {
                    vh.maxTemp.setText(item.getTodayHigh());
                } else {
                    vh.maxTemp.setText("+" + item.getTodayHigh());
                }
            } else {
                vh.maxTemp.setText("-");
            }
            // Condition, sunrise, sunset and place texts are shown unchanged when present.
            if(item.getNowCondition() != null) {
                vh.nowConditions.setText(item.getNowCondition());
            } else {
                vh.nowConditions.setText("-");
            }
            if(item.getTodayCondition() != null) {
                vh.todayConditions.setText(item.getTodayCondition());
            } else {
                vh.todayConditions.setText("-");
            }
            if(item.getNowSunrise() != null) {
                vh.sunrise.setText(item.getNowSunrise());
            } else {
                vh.sunrise.setText("-");
            }
            if(item.getNowSunset() != null) {
                vh.sunset.setText(item.getNowSunset());
            } else {
                vh.sunset.setText("-");
            }
            // The coordinate's decimal text is cut, without rounding, to at most 8 characters:
            // 45.123456789 shows as 45.12345 and -122.4194155 as -122.419, while shorter values
            // such as 0.0 are shown whole.
            if(item.getPlaceGpsLocation() != null) {
                final String strLat = String.valueOf(item.getPlaceGpsLocation().getLatitude());
                vh.lat.setText(strLat.substring(0, strLat.length() > 8 ? 8 : strLat.length()));
            } else {
                vh.lat.setText("-");
            }
            if(item.getPlaceGpsLocation() != null) {
                final String strLon = String.valueOf(item.getPlaceGpsLocation().getLongitude());
                vh.lon.setText(strLon.substring(0,strLon.length() > 8 ? 8 : strLon.length()));
            } else {
                vh.lon.setText("-");
            }

            if(item.getForecastTimeStamp() != null) {
                vh.forecaDate.setText(item.getForecastTimeStamp());
            } else {
                vh.forecaDate.setText("-");
            }
            if(item.getPlaceFullName() != null) {
                vh.placeFullName.setText(item.getPlaceFullName());
            } else {
                vh.placeFullName.setText("-");
            }
            if(item.getPlaceCountry() != null) {
                vh.placeCountry.setText(item.getPlaceCountry());
            } else {
                vh.placeCountry.setText("-");
            }
            if(item.getPlaceRegion() != null) {
                vh.placeRegion.setText(item.getPlaceRegion());
            } else {
                vh.placeRegion.setText("-");
            }
            if(item.getPlaceCity() != null) {
                vh.placeCity.setText(item.getPlaceCity());
            } else {
                vh.placeCity.setText("-");
            }
            // Wind, humidity, visibility and pressure are shown as the item holds them, with no
            // units or formatting added here.
            if(item.getNowWindSpeed() != null) {
                vh.windSpeed.setText(item.getNowWindSpeed());
            } else {
                vh.windSpeed.setText("-");
            }
            if(item.getNowWindDirection() != null) {
                vh.windDir.setText(item.getNowWindDirection());
            } else {
                vh.windDir.setText("-");
            }
            if(item.getNowHumidity() != null) {
                vh.humidity.setText(item.getNowHumidity());
            } else {
                vh.humidity.setText("-");
            }
            if(item.getNowVisibility() != null) {
                vh.visibility.setText(item.getNowVisibility());
            } else {
                vh.visibility.setText("-");
            }
            if(item.getNowPressure() != null) {
                vh.pressure.setText(item.getNowPressure());
            } else {
                vh.pressure.setText("-");
            }
            // The value is used as a drawable resource id. Non-numeric text hides the picture, so a
            // recycled row does not keep the previous item's one.
            if(item.getNowPressureChanges() != null) {
                vh.pressurePic.setVisibility(View.VISIBLE);
                try {
                    vh.pressurePic.setImageResource(Integer.valueOf(item.getNowPressureChanges()));
                } catch (NumberFormatException ex) {
                    vh.pressurePic.setVisibility(View.GONE);
                }
            } else {
                vh.pressurePic.setVisibility(View.GONE);
            }
            // Tomorrow's low and high follow the same sign and missing-value rules as today's.
            if(item.getTomorowLow() != null) {
                if(item.getTomorowLow().startsWith("-")) {
                    vh.tmrwTempLo.setText(item.getTomorowLow());
                } else {
                    vh.tmrwTempLo.setText("+" + item.getTomorowLow());
                }
            } else {
                vh.tmrwTempLo.setText("-");
            }
            if(item.getTomorowHigh() != null) {
                if(item.getTomorowHigh().startsWith("-")) {
                    vh.tmrwTempHi.setText(item.getTomorowHigh());
                } else {
                    vh.tmrwTempHi.setText("+" + item.getTomorowHigh());
                }
            } else {
                vh.tmrwTempHi.setText("-");
            }
            if(item.getTomorowCondition() != null) {
                vh.tmrwConditions.setText(item.getTomorowCondition());
            } else {
                vh.tmrwConditions.setText("-");
            }

            // The picture bytes are decoded once with default options and the bitmap is cached on
            // the item. An item without bytes clears and hides the ImageView, so a recycled row
            // does not show the previous item's picture.
            if (item.getFeedPic() != null) {
                if(item.getCachedPic() == null) {
                    item.setCachedPic( BitmapFactory.decodeByteArray(item.getFeedPic(), 0, item.getFeedPic().length));
                }
                vh.weatherPic.setImageBitmap(item.getCachedPic());
                vh.weatherPic.setVisibility(View.VISIBLE);
            } else {
                vh.weatherPic.setImageBitmap(null);
                vh.weatherPic.setVisibility(View.GONE);
            }
        }
        return v;
    }

}
