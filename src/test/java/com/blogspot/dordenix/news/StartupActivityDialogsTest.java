/*
 * Starts StartupActivity under Robolectric in two situations that raise a blocking dialog, and
 * presses the dialog's positive button. The start helper builds and resumes the activity, then
 * drains the main looper. The press helper clicks a button of the latest dialog and drains again,
 * so stopped services, saved preferences and the next started activity can be read straight after.
 * An answered SD-card warning leaves a preference that keeps a second start free of dialogs.
 */
package com.blogspot.dordenix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.service.NewsUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start's blocking dialogs: the updater notification's "update running" dialog, whose "yes"
 * stops the service, and the app-on-SD-card dialog, whose "ok" is not shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityDialogsTest {

    /**
     * setClass aims the caller's bare intent at StartupActivity while keeping its extras.
     */
    private static StartupActivity start(Intent intent) {
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), StartupActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return start;
    }

    /**
     * Assumes the latest dialog is an AlertDialog; idling afterwards lets the click's posted work
     * run.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateRunningDialogYesStopsTheUpdaterAndGoesOn() {
        // The EXTRA_SERVICE_ACTIVE flag makes the start ask before going on, so no activity is
        // started yet.
        StartupActivity start = start(new Intent().putExtra("EXTRA_SERVICE_ACTIVE", true));
        assertNull("the dialog waits for an answer", shadowOf(start).getNextStartedActivity());

        press(AlertDialog.BUTTON_POSITIVE);

        // The yes answer stops NewsUpdaterService and then opens the wizard.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(NewsUpdaterService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(StartupWizard.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appOnSdCardDialogOkIsNotShownAgain() {
        // Marks the app as installed on external storage, which raises the SD-card dialog on
        // start.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        StartupActivity start = start(new Intent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        press(AlertDialog.BUTTON_POSITIVE);

        // Pressing ok stores app_is_on_sd_never_remind as true.
        assertTrue(Prefs.readBoolean("app_is_on_sd_never_remind", start));
        assertEquals(StartupWizard.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Clearing the recorded dialog makes the null check below prove that the second start
        // raised none.
        ShadowDialog.reset();
        start(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
