package com.blogspot.dordenix.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.enums.Pref;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * For the main screen tests: reaches MainScreen as the app does on a later start (StartupActivity
 * seeds the first-run data, Pref.SECOND_START sends it to the main screen), lets the window's
 * first focus start the load, and reads the pages and menus the user sees.
 */
public final class MainScreenRig {

    private MainScreenRig() {
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The preferences the wizard leaves behind: news edition "us", weather on or off, wizard done. */
    static void afterWizard(boolean weather) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(Pref.NEWS_LANG.getValue(), "us")
                .putBoolean(Pref.DISABLE_WEATHER.getValue(), !weather)
                .putBoolean(Pref.SECOND_START.getValue(), true).commit();
    }

    /** Adds an enabled custom topic, as the wizard stores one. */
    public static void addTopic(String name, URL url) {
        NewsSource topic = new NewsSource();
        topic.setCatName(name);
        topic.setCatUrl(url);
        topic.setEnabled(true);
        topic.setSystem(false);
        NewsDatabase db = app().getNewsDatabase();
        db.putNewsSource(topic, true);
        db.close();
    }

    /** The launcher's start: StartupActivity runs and the intent it starts next is returned. */
    static Intent startup() {
        return startup(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), StartupActivity.class));
    }

    /** StartupActivity runs with this intent, and the intent it starts next is returned. */
    static Intent startup(Intent intent) {
        Activity start = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    /** Opens the main screen from intent next and gives its window the focus. */
    static MainScreen open(Intent next) {
        MainScreen main = Robolectric.buildActivity(MainScreen.class, next).setup().windowFocusChanged(true).get();
        // the first focus starts the load 250 ms later, on a background thread
        idle(300);
        return main;
    }

    /** Runs the main looper until the load is over and the pages are rebuilt. */
    static MainScreen loaded(MainScreen main) throws InterruptedException {
        waitFor(() -> main.dlg != null && !main.dlg.isOnScreen() && main.root != null
                && main.root.getPageCount() >= 3);
        return main;
    }

    public static MainScreen launch(boolean weather) throws InterruptedException {
        afterWizard(weather);
        return loaded(open(startup()));
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 600 && !check.ok(); i++) {
            Thread.sleep(50);
            idle(20);
        }
        if (!check.ok()) {
            throw new AssertionError("timed out");
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The tab labels, in order (the radio buttons of the tab bar). */
    static List<String> tabs(MainScreen main) {
        List<String> rv = new ArrayList<String>();
        ViewGroup bar = main.findViewById(R.id.tabs_all);
        for (int i = 0; i < bar.getChildCount(); i += 2) {
            rv.add(((RadioButton) bar.getChildAt(i)).getText().toString());
        }
        return rv;
    }

    /** The content of the page whose tab has this label. */
    static View page(MainScreen main, String tab) {
        int index = tabs(main).indexOf(tab);
        if (index < 0) {
            throw new AssertionError("no tab " + tab + " in " + tabs(main));
        }
        return ((ViewGroup) main.root.getChildContainer().getChildAt(index)).getChildAt(0);
    }

    /** Lays the list out on a phone-sized screen and returns its row at position. */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Every text shown in view and its children. */
    static List<String> texts(View view) {
        List<String> rv = new ArrayList<String>();
        if (view instanceof TextView) {
            rv.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rv.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rv;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Chooses the entry with this label in the open list dialog (an icon context menu). */
    static void choose(String label) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View entry = items.getAdapter().getView(i, null, items);
            if (label.equals(((TextView) entry).getText().toString())) {
                items.performItemClick(entry, i, items.getAdapter().getItemId(i));
                idle(10);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }
}
