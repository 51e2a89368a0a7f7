/*
 * Walks the first-start wizard screen by screen under Robolectric. Each test launches
 * StartupActivity, which seeds the database, then builds the wizard from the intent that activity
 * started. Every click and dialog press is followed by a 500 ms idle of the main looper, so posted
 * work runs. Results are read back from default preferences, from database rows reached through
 * App's NewsDatabase, and from toasts and started intents.
 */
package com.blogspot.dordenix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupWizardTest {

    /**
     * The application is cast to App for its getNewsDatabase accessor.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** First start as the launcher opens it: StartupActivity seeds the database and opens the wizard. */
    private StartupWizard openWizard() {
        // No intent is given, as on a first launch. The next started activity is the wizard, and
        // its intent is reused to build it.
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        StartupWizard wizard = Robolectric.buildActivity(StartupWizard.class, next).setup().get();
        idle();
        return wizard;
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms, running anything posted within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void click(StartupWizard wizard, int id) {
        // performClick returns true only when a click listener ran, so a view without a handler
        // fails here.
        assertTrue(wizard.findViewById(id).performClick());
        idle();
    }

    private StartupWizard openCustomTopics() {
        StartupWizard wizard = openWizard();
        // Next on the welcome screen, then Next on the standard topics screen, lands on the custom
        // topics screen.
        click(wizard, R.id.setup_button_next_01);
        click(wizard, R.id.setup_button_next_02);
        return wizard;
    }

    private List<String> storedNames(boolean system) {
        // The database is closed after each read, so these helpers can be called between UI steps.
        NewsDatabase db = app.getNewsDatabase();
        List<String> names = new ArrayList<String>();
        for (NewsSource ns : db.getAllNewsList()) {
            if (ns.getSystem() == system) {
                names.add(ns.getCatName());
            }
        }
        db.close();
        return names;
    }

    /**
     * Returns the last row with exactly this name, or null when none matches.
     */
    private NewsSource stored(String name) {
        NewsDatabase db = app.getNewsDatabase();
        NewsSource found = null;
        for (NewsSource ns : db.getAllNewsList()) {
            if (ns.getCatName().equals(name)) {
                found = ns;
            }
        }
        db.close();
        return found;
    }

    /** Opens the add dialog from the list's first row, fills it and presses Add. */
    private static void addTopic(StartupWizard wizard, String name, String feedUrl) {
        // Row 0 of the custom list opens the add dialog rather than a topic.
        ListView list = (ListView) wizard.findViewById(R.id.wiz_custom_news_list);
        shadowOf(list).performItemClick(0);
        confirmTopicDialog(name, feedUrl);
    }

    private static void confirmTopicDialog(String name, String feedUrl) {
        // Fills whichever add or edit dialog is newest and confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_theme_txt)).setText(name);
        ((EditText) dialog.findViewById(R.id.new_feed_url)).setText(feedUrl);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String latestToastText() {
        // The wizard's toast uses a custom view, whose text sits in info_toast_text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.info_toast_text)).getText().toString();
    }

    @Test
    public void welcomeScreenStoresChosenEditionAndRestartsWizard() {
        StartupWizard wizard = openWizard();
        // "us" is the edition stored on first start.
        assertEquals("us", prefs.getString("news_lang", null));
        // A user's choice comes later than the three seconds (wall clock) that guard the spinner's
        // own first selection: as if the screen had opened four seconds ago.
        wizard.createdTime -= 4000;
        ((Spinner) wizard.findViewById(R.id.id_lang_spinner)).setSelection(3);
        idle();
        // Spinner position 3 is stored as "de". The wizard then finishes and starts itself again
        // at screen 1; the 0 default on getIntExtra makes a missing extra fail.
        assertEquals("de", prefs.getString("news_lang", null));
        assertTrue(wizard.isFinishing());
        Intent restart = shadowOf(wizard).getNextStartedActivity();
        assertEquals(StartupWizard.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("screen_num", 0));
    }

    @Test
    public void standardTopicSwitchedOffStaysOff() {
        StartupWizard wizard = openWizard();
        click(wizard, R.id.setup_button_next_01);
        ListView list = (ListView) wizard.findViewById(R.id.wiz_std_news_list);
        // Nine standard topics, one row each.
        assertEquals(9, list.getAdapter().getCount());
        // Row 1 is the "World" topic; clicking it clears its check box.
        shadowOf(list).performItemClick(1);
        idle();
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.custom_list_row_chkbox)).isChecked());
        click(wizard, R.id.setup_button_next_02);
        // The off state reaches the database on Next, while the untouched row 0 topic stays on.
        assertFalse(stored("World").getEnabled());
        assertTrue(stored("Top Stories").getEnabled());
    }

    @Test
    public void customTopicAddedByNameByFeedUrlOrBlank() {
        StartupWizard wizard = openCustomTopics();
        // Three adds: a name only, a name plus a feed address without a scheme, and a blank name.
        addTopic(wizard, "Chess", "");
        addTopic(wizard, "Tech feed", "feeds.example.org/tech.xml");
        addTopic(wizard, " ", "");
        assertEquals("http://news.google.com/news?q=Chess&ned=*#*#LANG#*#*&output=rss", stored("Chess").getCatUrl().toString());
        assertEquals("http://feeds.example.org/tech.xml", stored("Tech feed").getCatUrl().toString());
        assertTrue(stored("My topic").getEnabled());
        // Rows: the add row + 4 seeded topics + 3 added = 8.
        assertEquals(8, ((ListView) wizard.findViewById(R.id.wiz_custom_news_list)).getAdapter().getCount());
    }

    @Test
    public void duplicateNameOnlyShowsToast() {
        StartupWizard wizard = openCustomTopics();
        // Surrounding spaces and letter case are ignored, so " android " clashes with the seeded
        // "Android".
        addTopic(wizard, " android ", "");
        assertEquals("A topic with this name already exists", latestToastText());
        // Nothing was added, so there are still the 4 seeded custom topics.
        assertEquals(4, storedNames(false).size());
    }

    @Test
    public void contextMenuEditsAndDeletesTopic() {
        StartupWizard wizard = openCustomTopics();
        ListView list = (ListView) wizard.findViewById(R.id.wiz_custom_news_list);
        // Long press on "Android" (row 1; row 0 adds), then Edit.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // Item 0 of the long-press menu is Edit; it opens the same dialog, prefilled with the
        // topic.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Android", ((EditText) edit.findViewById(R.id.new_theme_txt)).getText().toString());
        confirmTopicDialog("Robots", "");
        // Editing renames the row rather than adding one, and the new name gets a search URL as an
        // add would.
        assertNull(stored("Android"));
        assertEquals("http://news.google.com/news?q=Robots&ned=*#*#LANG#*#*&output=rss", stored("Robots").getCatUrl().toString());

        // Long press on "Space" (now row 1), then Delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // Item 1 of the menu is Delete, which takes effect with no further dialog pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertNull(stored("Space"));
        // 4 − 1 deleted = 3 custom topics; the 9 standard ones are untouched.
        assertEquals(3, storedNames(false).size());
        assertEquals(9, storedNames(true).size());
    }

    @Test
    public void finishStoresSettingsWithinLimitsAndOpensMainScreen() {
        StartupWizard wizard = openCustomTopics();
        // The third Next opens the settings screen.
        click(wizard, R.id.setup_button_next_03);
        ((EditText) wizard.findViewById(R.id.autoupdate_interval_hr)).setText("0");
        ((EditText) wizard.findViewById(R.id.default_zoom_level)).setText("300");
        // Each click toggles a check box; the preferences checked below show the resulting state.
        wizard.findViewById(R.id.is_my_news_first).performClick();
        wizard.findViewById(R.id.is_weather_enabled).performClick();
        click(wizard, R.id.setup_button_next_04);
        // Out-of-range inputs are clamped: interval 0 is stored as 1 hour, and zoom 300 as 250.
        assertEquals(1L, prefs.getLong("autorefresh_interval_hours", -1));
        assertEquals(250L, prefs.getLong("font_size", -1));
        assertTrue(prefs.getBoolean("my_news_first", false));
        assertFalse(prefs.getBoolean("disable_weather", true));
        // Finishing also turns automatic news updates on.
        assertTrue(prefs.getBoolean("autoupdate_news", false));
        Intent main = shadowOf(wizard).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), main.getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }
}
