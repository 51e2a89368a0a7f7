/*
 * Checks the tab menu's "bottom" entry with the device offline. The test compares the vertical
 * position of the tab bar's scroll view with that of the pages before and after a restart, and
 * checks the stored preference, the finishing activity and the StartupActivity intent that the
 * entry leaves behind.
 */
package com.blogspot.dordenix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.enums.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTabMenuTest {

    /**
     * A long press on a tab opens the tab menu; "bottom" stores the setting and restarts through
     * StartupActivity, and the new main screen has its tabs below the pages.
     */
    @Test
    public void tabMenuBottomMovesTabsDown() throws Exception {
        // Offline, so the feeds are not fetched, but loaded() still waits for at least three pages
        // to be built.
        Device.offline();
        MainScreen main = MainScreenRig.launch(true);
        View tabs = main.findViewById(R.id.h_scroll);
        // Before the change, the tab bar's top edge lies above the pages' top edge.
        assertTrue(tabs.getTop() < main.findViewById(R.id.populator_news_id).getTop());

        // A long press on child 2 of the tab bar. The dialog is shown by work that the idle below
        // runs on the main looper.
        main.allTabs.getChildAt(2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView items = menu.getListView();
        // The menu has three entries. The loop finds the one whose text is the tab_down string
        // among the laid-out children.
        assertEquals(3, items.getAdapter().getCount());
        int bottom = -1;
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(main.getString(R.string.tab_down))) {
                bottom = i;
            }
        }
        // The entry has a drawable on its left side.
        assertNotNull(((TextView) items.getChildAt(bottom)).getCompoundDrawables()[0]);
        items.performItemClick(items.getChildAt(bottom), bottom, items.getAdapter().getItemId(bottom));

        assertFalse(menu.isShowing());
        assertTrue(Prefs.readBoolean(Pref.NAV_BOTTOM, main));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());

        // The restart intent goes through StartupActivity again, so the new screen reads the
        // stored NAV_BOTTOM value.
        MainScreen again = MainScreenRig.loaded(MainScreenRig.open(MainScreenRig.startup(restart)));
        assertTrue(again.findViewById(R.id.h_scroll).getTop() > again.findViewById(R.id.populator_news_id).getTop());
    }
}
