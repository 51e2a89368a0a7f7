/*
 * Drives a horizontal swipe on the main screen's SwipeView with raw touch events and checks the
 * page and tab that follow. The test goes offline, launches the main screen through MainScreenRig
 * and confirms the network error toast. It then drags leftwards across half the view's width and
 * idles the looper for a second so the settling scroll finishes.
 */
package com.blogspot.dordenix.news.compatability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.news.MainScreen;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.Device;
import com.blogspot.dordenix.news.MainScreenRig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SwipeViewOnMainScreenTest {

    /**
     * Offline, the main screen's load fails: its error toast shows the text, and the pages are
     * built all the same. A swipe from right to left moves to the next page and checks its tab.
     */
    @Test
    public void swipeMovesToNextPageAndChecksItsTab() throws Exception {
        // Device's offline state makes the launch's load fail with the network error.
        Device.offline();
        MainScreen main = MainScreenRig.launch(true);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals(main.getString(R.string.load_news_network_unreacheable),
                ((TextView) toast.getView().findViewById(R.id.err_toast_text)).getText().toString());

        // Pages and tabs stay in step: page n's radio button is child 2n of the group.
        SwipeView pages = main.findViewById(R.id.populator_news_id);
        RadioGroup tabs = main.findViewById(R.id.tabs_all);
        int before = pages.getCurrentPage();
        assertTrue(((RadioButton) tabs.getChildAt(before << 1)).isChecked());

        // Coordinates are in window space because they go through the activity's
        // dispatchTouchEvent. The drag starts at 80% of the width, at the vertical middle.
        int[] at = new int[2];
        pages.getLocationInWindow(at);
        float y = at[1] + pages.getHeight() / 2f;
        float x = at[0] + pages.getWidth() * 0.8f;
        long down = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 20 ms apart and each 10% of the width further left, carry the finger to 30%
        // of the width. The up event at 120 ms is at x − 50%, the same spot, so the swipe covers
        // half the view.
        for (int step = 1; step <= 5; step++) {
            main.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    x - step * pages.getWidth() * 0.1f, y, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP,
                x - pages.getWidth() * 0.5f, y, 0));
        // One second of looper time lets the scroll animation settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(before + 1, pages.getCurrentPage());
        // The view settles on a page boundary: scrollX is page index × width, e.g. page 1 of a
        // 480-pixel view gives 480.
        assertEquals((before + 1) * pages.getWidth(), pages.getScrollX());
        assertTrue(((RadioButton) tabs.getChildAt((before + 1) << 1)).isChecked());
    }
}
