/*
 * Builds NewsReadActivity from an intent carrying an item's link, offline text, title and tab
 * name. The tests read the HTML it loads into its WebView, the intents started by its buttons, and
 * its bottom bar colour under each UI style. They also check that a missing extra makes it finish
 * at once, and how a table whose picture cell sits in a later row is rearranged.
 */
package com.blogspot.dordenix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The reader: an item's text in the page template, its four buttons, its styles. */
@RunWith(RobolectricTestRunner.class)
public class NewsReadActivityTest {

    /**
     * One link used for the intent and for every check of the full-text, share and browser
     * buttons.
     */
    private static final String URL = "http://news.google.com/news/comet";

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent readIntent() {
        final Intent intent = new Intent(app, NewsReadActivity.class);
        intent.putExtra("url", URL);
        intent.putExtra("offileTxt", "<p>A bright comet is visible tonight</p>");
        // The title contains an ampersand, so the checks can see it escaped in the page but not in
        // the activity title.
        intent.putExtra("title", "Comet & stars");
        intent.putExtra("catName", "Science");
        return intent;
    }

    @Test
    public void readerShowsTheItemAndItsButtonsWork() {
        final NewsReadActivity reader = Robolectric.buildActivity(NewsReadActivity.class, readIntent()).setup().get();
        final ShadowWebView web = shadowOf((WebView) reader.findViewById(R.id.read_news_web));
        // The data of the last loadDataWithBaseURL call is the whole page built from the template.
        final String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h3>Comet &amp; stars</h3>"));
        assertTrue(page, page.contains("<p>A bright comet is visible tonight</p>"));
        // Every marker of the form *#*# in the template has been filled in.
        assertFalse(page, page.contains("*#*#"));
        assertEquals("Comet & stars", reader.getTitle().toString());

        // The full-text button loads the link into the same WebView.
        reader.findViewById(R.id.read_news_full_btn).performClick();
        assertEquals(URL, web.getLastLoadedUrl());

        reader.findViewById(R.id.read_news_share).performClick();
        final Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(URL, share.getStringExtra(Intent.EXTRA_TEXT));

        reader.findViewById(R.id.read_news_open_in_browser).performClick();
        final Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());

        // The back button starts MainScreen with the item's tab name and finishes the reader.
        reader.findViewById(R.id.read_news_back_btn).performClick();
        final Intent main = shadowOf(reader).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), main.getComponent().getClassName());
        assertEquals("Science", main.getStringExtra("catName"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void intentWithoutTheExtrasClosesTheReader() {
        // An intent with no extras makes the reader finish in its setup. Removing only offileTxt
        // does the same.
        assertTrue(Robolectric.buildActivity(NewsReadActivity.class, new Intent(app, NewsReadActivity.class))
                .setup().get().isFinishing());
        final Intent noText = readIntent();
        noText.removeExtra("offileTxt");
        assertTrue(Robolectric.buildActivity(NewsReadActivity.class, noText).setup().get().isFinishing());
    }

    @Test
    public void eachUiStyleOpensTheReaderInItsOwnLayout() {
        // The expected bottom bar colour for each style at the same index in styles.
        final int[] bars = {0xFFDDDDDD, 0xFF333333, 0xFF0099CC, 0xFFD8CFB8};
        final UIStyle[] styles = {UIStyle.CLASSIC_WHITE, UIStyle.CLASSIC_BLACK, UIStyle.ANDROID_ICS, UIStyle.NEWSPAPER};
        for (int i = 0; i < styles.length; i++) {
            // Written with commit() before each build, so each new reader reads its own style.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(Pref.UI_THEME.getValue(), styles[i].getValue()).commit();
            final NewsReadActivity reader = Robolectric.buildActivity(NewsReadActivity.class, readIntent()).setup().get();
            assertEquals(styles[i].name(), bars[i],
                    ((ColorDrawable) reader.findViewById(R.id.bottom_controls).getBackground()).getColor());
        }
    }

    @Test
    public void pictureCellMovesOneRowUpAlsoBelowAPlainCell() {
        final Intent intent = readIntent();
        // A table whose first row holds text and whose second row holds a cell with a picture.
        intent.putExtra("offileTxt", "<table><tr><td>Comet</td></tr><tr><td width=\"80\"><img src=\"c.png\"></td></tr></table>");
        final NewsReadActivity reader = Robolectric.buildActivity(NewsReadActivity.class, intent).setup().get();
        final String page = shadowOf((WebView) reader.findViewById(R.id.read_news_web)).getLastLoadDataWithBaseURL().data;
        // In the page the picture cell is in the first row, the text cell in the second, and an
        // empty row follows.
        assertTrue(page, page.contains("<table><tr><td width=\"80\"><img src=\"c.png\"></td></tr><tr><td>Comet</td></tr><tr></tr></table>"));
    }
}
