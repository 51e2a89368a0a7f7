/*
 * Checks the weather page: the values and labels of a place, its list menu, and the menu of a page
 * with no places. Tests seed preferences and run StartupActivity, which leaves the seeded places
 * in the database. They may then trim or corrupt the stored places before the main screen opens
 * and loads. Menu actions are driven through choose(), which picks an entry by its label in the
 * latest list dialog. After each action the test reads the page again from the tab.
 */
package com.blogspot.dordenix.news;

import static com.blogspot.dordenix.news.MainScreenRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.news.adapters.WeatherAdapter;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.WeatherItem;
import com.blogspot.dordenix.news.enums.Pref;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The weather page with the stand-in's place lookup and forecasts (run under stubs/server.py):
 * a place's values, its menu (share, add, refresh, delete), and the menu of an empty page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenWeatherTest {

    @Before
    public void device() {
        // Runs before each test, so the device state is set before StartupActivity or the main
        // screen is built.
        Device.onWiFi();
    }

    /**
     * Looked up afresh after each menu action, so the checks read whatever view the tab currently
     * holds.
     */
    private static ListView weatherPage(MainScreen main) {
        return (ListView) page(main, app().getString(R.string.weather));
    }

    /** The label shown just before the value view id. */
    private static String label(View row, int id) {
        // The label is the sibling view just before the value inside the same parent layout.
        View value = row.findViewById(id);
        ViewGroup line = (ViewGroup) value.getParent();
        return ((TextView) line.getChildAt(line.indexOfChild(value) - 1)).getText().toString();
    }

    /** Keeps only the seeded "current location" entry, as deleting Moscow from the menu would. */
    private static void onlyCurrentLocation() {
        // The seeded list is read, cleared, and only its first entry is written back.
        NewsDatabase db = app().getNewsDatabase();
        List<WeatherItem> all = db.getWeatherList();
        db.deleteWeather();
        db.putWeather(all.get(0));
        db.close();
    }

    @Test
    public void pageShowsAPlacesValuesWithLabelsAndUnitsAndSharesThem() throws Exception {
        MainScreen main = launch(true);
        ListView list = weatherPage(main);
        assertTrue(list.getAdapter() instanceof WeatherAdapter);
        // Two places are seeded. Row 0 is the current location and row 1 is Moscow.
        assertEquals(2, list.getAdapter().getCount());
        View row = row(list, 1);

        assertEquals("Moscow", text(row, R.id.place_full_name));
        assertEquals("Russia", text(row, R.id.placeCountry));
        // Celsius is the unit here, so each temperature is a sign, digits and °C.
        assertTrue(text(row, R.id.now_temp), text(row, R.id.now_temp).matches("[+-]\\d+°C"));
        assertTrue(text(row, R.id.min_temp).matches("[+-]\\d+°C") && text(row, R.id.tmrw_temp_hi).matches("[+-]\\d+°C"));
        assertTrue(text(row, R.id.windSpeed), text(row, R.id.windSpeed).matches("\\d+\\.\\d+ km/h"));
        assertTrue(text(row, R.id.pressure), text(row, R.id.pressure).matches("\\d+\\.\\d mb"));
        assertTrue(text(row, R.id.vidimo), text(row, R.id.vidimo).matches("\\d+\\.\\d+ km"));
        assertTrue(text(row, R.id.vlaga).matches("\\d+%"));
        assertTrue(text(row, R.id.windDir).matches("N|NE|E|SE|S|SW|W|NW"));
        assertTrue(text(row, R.id.sunrise).matches("\\d\\d:\\d\\d"));
        // The pressure icon is visible for a place that has a pressure value.
        assertEquals(View.VISIBLE, row.findViewById(R.id.pressure_img).getVisibility());
        assertEquals(app().getString(R.string.now_temp), label(row, R.id.now_temp));
        assertEquals(app().getString(R.string.windSpeed), label(row, R.id.windSpeed));
        assertEquals(app().getString(R.string.pressure), label(row, R.id.pressure));
        assertEquals(app().getString(R.string.vlaga), label(row, R.id.vlaga));
        assertEquals(app().getString(R.string.max_temp), label(row, R.id.tmrw_temp_hi));

        // A tap on the row opens the place's list menu, and choose() picks the share entry. The
        // chooser wraps the send intent.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        choose(app().getString(R.string.wp_send_foreca));
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the full place name, then the current temperature, the range
        // in parentheses and the conditions, and then the line for tomorrow.
        assertTrue(shared, shared.startsWith("Weather: Moscow, Moscow Federal City, Russia\nNow: "
                + text(row, R.id.now_temp) + " (" + text(row, R.id.min_temp) + "..." + text(row, R.id.max_temp) + ") - "
                + text(row, R.id.now_conditions) + "\nTomorrow: "));
    }

    @Test
    public void menuAddsAPlaceByNameRefreshesItInTheChosenUnitAndDeletesIt() throws Exception {
        // Fahrenheit is chosen before afterWizard, which does not write this key, so the refresh
        // below uses imperial units.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(), false).commit();
        afterWizard(true);
        Intent next = startup();
        // Trimmed after StartupActivity has seeded the places and before the screen loads them.
        onlyCurrentLocation();
        MainScreen main = loaded(open(next));
        ListView list = weatherPage(main);

        // The current location row opens the same menu, from which a place is added by name.
        list.performItemClick(row(list, 0), 0, 0);
        choose(app().getString(R.string.wp_add_foreca));
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.new_theme_txt)).setText("London");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        list = weatherPage(main);
        assertEquals("London", text(row(list, 1), R.id.place_full_name));
        // A newly added place shows "-" until it is refreshed.
        assertEquals("-", text(row(list, 1), R.id.now_temp));

        list.performItemClick(row(list, 1), 1, 1);
        choose(app().getString(R.string.refresh_weather));
        // The refresh runs off the main thread. The wait ends once the temperature shows the °F
        // suffix.
        waitFor(() -> text(row(weatherPage(main), 1), R.id.now_temp).endsWith("°F"));
        View row = row(weatherPage(main), 1);
        assertEquals("United Kingdom", text(row, R.id.placeCountry));
        assertTrue(text(row, R.id.now_temp), text(row, R.id.now_temp).matches("[+-]\\d+°F"));
        // With Fahrenheit set, wind is shown in mph, pressure in inches and visibility in miles.
        assertTrue(text(row, R.id.windSpeed), text(row, R.id.windSpeed).endsWith(" mph"));
        assertTrue(text(row, R.id.pressure).endsWith(" in") && text(row, R.id.vidimo).endsWith(" mi"));

        list = weatherPage(main);
        // Taps the refreshed London row to open its menu again, this time to delete it.
        list.performItemClick(row, 1, 1);
        choose(app().getString(R.string.wp_del_foreca));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // After the confirmed delete, the page and the database each hold only the current
        // location.
        assertEquals(1, weatherPage(main).getAdapter().getCount());
        NewsDatabase db = app().getNewsDatabase();
        List<WeatherItem> stored = db.getWeatherList();
        db.close();
        assertEquals(1, stored.size());
        assertEquals(app().getString(R.string.my_current_location), stored.get(0).getPlaceFullName());
    }

    @Test
    public void emptyPageMenuTurnsWeatherOff() throws Exception {
        afterWizard(true);
        Intent next = startup();
        NewsDatabase db = app().getNewsDatabase();
        // Every stored place is removed, so the weather adapter is empty.
        db.deleteWeather();
        db.close();
        MainScreen main = loaded(open(next));
        ListView list = weatherPage(main);
        assertEquals(0, list.getAdapter().getCount());

        // With no row to click, a raw touch down and up at (20, 20), 50 ms apart, opens the empty
        // page's menu.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
        idle(10);
        choose(app().getString(R.string.weather_del_ctx));

        // Turning weather off finishes the screen and restarts through StartupActivity.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        // the load is waited for, so that none of this test's work reaches the next test
        MainScreen again = loaded(open(startup(restart)));
        assertFalse(tabs(again).toString(), tabs(again).contains(app().getString(R.string.weather)));
    }

    @Test
    public void anUnreadableStoredForecastIsLeftOut() throws Exception {
        afterWizard(true);
        Intent next = startup();
        NewsDatabase db = app().getNewsDatabase();
        ContentValues broken = new ContentValues();
        // A raw row holding only these three bytes is inserted directly into the weather table,
        // bypassing putWeather.
        broken.put(NewsDatabase.WeatherCursor.COLUMN_WEATHER_DATA, new byte[] {1, 2, 3});
        db.getDatabase().insert(NewsDatabase.WeatherCursor.TABLE_NAME, null, broken);
        db.close();

        MainScreen main = loaded(open(next));
        // Both seeded places still show, and the unreadable row adds no third entry.
        assertEquals(2, weatherPage(main).getAdapter().getCount());
    }
}
