/*
 * Checks the main screen's options menu. select builds the menu on a plain Menu, runs create and
 * prepare, expects four entries, dispatches the chosen one and idles. A fresh MainScreen is built
 * for each entry, as choosing settings finishes the activity. Settings and topics must start
 * StartupWizard at screens 4 and 2. About must show a dialog whose rate button opens the market
 * page, and whose other-apps button ends in an error toast once unresolvable intents fail.
 */
package com.blogspot.dordenix.news;

import static com.blogspot.dordenix.news.MainScreenRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's options menu: settings, topics and the about dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest {

    /** Builds the options menu as the window does and selects the entry with this id. */
    private static void select(MainScreen main, int id) {
        // The PopupMenu only supplies an empty Menu, anchored on a view of the screen; no options
        // panel is opened.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.h_scroll)).getMenu();
        assertTrue(main.onCreateOptionsMenu(menu));
        assertTrue(main.onPrepareOptionsMenu(menu));
        assertEquals(4, menu.size());
        // Dispatched with the options panel feature id, the route a chosen options item takes
        // through the activity.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle(10);
    }

    @Test
    public void optionsMenuOpensSettingsTopicsAndAbout() {
        afterWizard(false);
        Intent toMain = startup();

        MainScreen main = Robolectric.buildActivity(MainScreen.class, toMain).setup().get();
        select(main, R.id.main_menu_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(StartupWizard.class.getName(), settings.getComponent().getClassName());
        // The extra defaults to 0 here, so 4 shows it was set.
        assertEquals(4, settings.getIntExtra("screen_num", 0));
        // The main screen is finished, so each later entry is tried on a newly built activity from
        // the same intent.
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainScreen.class, toMain).setup().get();
        select(main, R.id.main_menu_settings2);
        Intent topics = shadowOf(main).getNextStartedActivity();
        assertEquals(StartupWizard.class.getName(), topics.getComponent().getClassName());
        assertEquals(2, topics.getIntExtra("screen_num", 0));

        main = Robolectric.buildActivity(MainScreen.class, toMain).setup().get();
        select(main, R.id.main_menu_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(texts(about.findViewById(R.id.id_about_wnd)).contains(app().getString(R.string.about_app_ver)));
        Button rate = about.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.about_rate_btn_txt), rate.getText().toString());
        assertEquals(app().getString(R.string.about_other_apps_txt),
                about.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        rate.performClick();
        idle(10);
        assertEquals("market://details?id=com.blogspot.dordenix.news",
                shadowOf(main).getNextStartedActivity().getDataString());

        // with no market app on the device, "other apps" only shows a toast
        shadowOf(app()).checkActivities(true);
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        // The message sits in the error toast's own layout, found by its err_toast_text view.
        assertEquals(app().getString(R.string.market_not_found_msg), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.err_toast_text)).getText().toString());
    }
}
