/*
 * Entry screen that, on first launch, seeds the database with two weather places and four default
 * news sources. If the app is installed on external storage and the user has not opted out, it
 * shows a notice. Otherwise, when launched with the EXTRA_SERVICE_ACTIVE extra, it offers to stop
 * NewsUpdaterService. Every dialog button and the no-dialog path end in goNext, which triggers a
 * widget redraw and opens either the main screen or the setup wizard.
 */
package com.blogspot.dordenix.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.commons.UICommons;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.WeatherItem;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.service.NewsUpdaterService;

import java.net.MalformedURLException;
import java.net.URL;

public final class StartupActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UICommons.initUILanguage(StartupActivity.this);
    boolean firstStart;
    // The launch counts as first unless the flag exists and is false, so both a missing flag and a
    // stored true lead to seeding.
    if (Prefs.isPrefExist("is_first_start", getApplicationContext()) && !Prefs.readBoolean("is_first_start", getApplicationContext())) {
      firstStart = false;
    } else {
      firstStart = true;
    }
    if (firstStart) {
      App app = (App) getApplication();
      WeatherItem currentPlaceWeather = new WeatherItem();
      currentPlaceWeather.setForecastAutodetectCurrentPlace(true);
      currentPlaceWeather.setPlaceFullName(getString(R.string.my_current_location));
      // The first entry asks for the current place to be detected, the second is a fixed city, and
      // neither carries a forecast id.
      currentPlaceWeather.setForecastId(null);

      WeatherItem moscowWeather = new WeatherItem();
      moscowWeather.setForecastAutodetectCurrentPlace(false);
      moscowWeather.setPlaceFullName(getString(R.string.moscow));
      moscowWeather.setForecastId(null);

      // Takes the same class lock as NewsWidget's reads; the delete and both inserts share one
      // transaction, so if a put throws, endTransaction runs without the success mark and the
      // delete is rolled back too.
      synchronized (NewsDatabase.class) {
        NewsDatabase newsDatabase = app.getNewsDatabase();
        SQLiteDatabase database = newsDatabase.getDatabase();
        database.beginTransaction();
        try {
          newsDatabase.deleteWeather();
          newsDatabase.putWeather(currentPlaceWeather);
          newsDatabase.putWeather(moscowWeather);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
          newsDatabase.close();
        }
      }
      // Three default sources get search URLs generated from their names; the fourth uses its own
      // RSS address.
      String theme01 = getString(R.string.default_custom_news1);
      String theme02 = getString(R.string.default_custom_news2);
      String theme03 = getString(R.string.default_custom_news3);
      String theme04 = getString(R.string.default_custom_news4);
      String url04 = getString(R.string.default_custom_news4_rss);
      NewsSource ns = buildFeed(theme01, null);
      NewsSource ns2 = buildFeed(theme02, null);
      NewsSource ns3 = buildFeed(theme03, null);
      NewsSource ns4 = buildFeed(theme04, url04);
      NewsDatabase db = app.getNewsDatabase();
      db.putNewsSource(ns, true);
      db.putNewsSource(ns2, true);
      db.putNewsSource(ns3, true);
      db.putNewsSource(ns4, true);
      db.close();
      // The flag is written only after all seeding, so an exception before this point leaves it
      // unset and seeding runs again on the next launch.
      final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      sharedPrefs.edit().putBoolean("is_first_start", false).commit();
    }
    // The external-storage notice takes precedence; when it is shown, the service-running dialog
    // is skipped for this launch.
    boolean isNeverRemind = Prefs.readBoolean("app_is_on_sd_never_remind", getApplicationContext());
    if (!isNeverRemind && (getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
      final AlertDialog ad = new AlertDialog.Builder(this).create();
      // Not cancelable, so one of the two buttons must be pressed to continue.
      ad.setCancelable(false);
      ad.setTitle(getString(R.string.app_is_on_sd_title));
      ad.setMessage(getString(R.string.app_is_on_sd_text));
      ad.setIcon(android.R.drawable.ic_dialog_info);
      // Only this button stores the opt-out; both buttons continue with goNext.
      ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_is_on_sd_ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          sharedPrefs.edit().putBoolean("app_is_on_sd_never_remind", true).commit();
          ad.dismiss();
          goNext();
        }
      });
      ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.app_is_on_sd_ignore), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          ad.dismiss();
          goNext();
        }
      });
      ad.show();
    } else {
      // Extras may be absent, and getBoolean returns false for a missing key, so only an explicit
      // true shows this dialog.
      if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("EXTRA_SERVICE_ACTIVE")) {
        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setTitle(getString(R.string.upade_running_title));
        ad.setMessage(getString(R.string.upade_running_text));
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.upade_running_yes), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Stopping the updater service is the only difference from the negative button.
            stopService(new Intent(getApplicationContext(), NewsUpdaterService.class));
            ad.dismiss();
            goNext();
          }
        });
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.upade_running_no), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ad.dismiss();
            goNext();
          }
        });
        ad.show();
      } else {
        goNext();
      }
    }
  }

  /**
   * Sends the widget update broadcast first so placed widgets redraw, then uses SECOND_START to
   * choose between the main screen and the wizard; finish removes this activity from the back
   * stack.
   */
  void goNext() {
    Scheduler.sendWidgetUpdateBroadcast(this);
    boolean secondStart = Prefs.readBoolean(Pref.SECOND_START, getApplicationContext());
    if (secondStart) {
      Intent mainScr = new Intent(this, MainScreen.class);
      startActivity(mainScr);
      finish();
    } else {
      Intent wizardScr = new Intent(this, StartupWizard.class);
      startActivity(wizardScr);
      finish();
    }
  }

  /**
   * Builds an enabled, non-system source with no id; without customUrl, the URL is a Google News
   * RSS query with the URI-encoded name and the "*#*#LANG#*#*" text left in place. A
   * MalformedURLException is swallowed and the source keeps no URL, which NewsWidget then treats
   * as not custom.
   */
  private NewsSource buildFeed(String catName, String customUrl) {
    NewsSource ns = new NewsSource();
    ns.setCatId(null);
    ns.setCatName(catName);
    try {
      if (customUrl == null) {
        URL url = new URL("http://news.google.com/news?q=" + Uri.encode(catName) + "&ned=*#*#LANG#*#*&output=rss");
        ns.setCatUrl(url);
      } else {
        URL url = new URL(customUrl);
        ns.setCatUrl(url);
      }
    } catch (MalformedURLException e) {
    }
    ns.setEnabled(true);
    ns.setSystem(false);
    return ns;
  }

}
