/*
 * Walks the app's start as a launcher would. It builds StartupActivity, then each activity that
 * one opens in turn, until none is started or ten hops pass. It then prints the final activity's
 * class, title, visible texts and any dialog still showing. It runs under Robolectric as a test
 * method, so its output goes to standard output.
 */
package com.blogspot.dordenix.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): launches StartupActivity as the home screen would, follows each
 * activity it opens and prints the screen the user lands on. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Device prepares the simulated network before the first activity is built.
        Device.onWiFi();
        // An explicit MAIN/LAUNCHER intent, as the home screen sends it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.blogspot.dordenix.news", StartupActivity.class.getName());
        Activity activity = null;
        // Each hop builds the activity named by the last started intent. The loop stops when
        // nothing new was started, and the ten-hop cap ends a chain of activities that keep
        // starting each other. The first pass always runs, so activity is never null afterwards.
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup drives create, start and resume; idling then runs the work the activity
            // posted, which may start the next activity.
            activity = Robolectric.buildActivity(next, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the next started intent also removes it from the shadow's queue.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("== Activity: " + activity.getClass().getName());
        System.out.println("== Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // Only the most recent dialog is checked, and it is printed only while still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Depth-first dump of visible text. A hidden view skips its whole subtree, and any TextView
     * subclass, such as a Button, is printed when its text is non-empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
