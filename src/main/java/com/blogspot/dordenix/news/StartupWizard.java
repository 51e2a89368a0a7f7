/*
 * Runs a four-screen setup wizard (welcome with news language, system news sources, custom news
 * sources, general settings) and then opens MainScreen. Two stacks hold the layout ids.
 * wizardNextScreens keeps the screens still ahead, with the next one on top; wizardPrevScreens
 * keeps the shown ones, with the current screen on top, so its size is the 1-based screen number
 * that indexes the button-id and title arrays. nextScreen and prevScreen move one id between the
 * stacks, inflate that layout and rebuild its listeners, and button clicks reach them through
 * postNext and postPrev. Choices go straight into the default SharedPreferences, and source flags
 * are written to the NewsDatabase obtained from App.
 */
package com.blogspot.dordenix.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.blogspot.dordenix.news.adapters.NewsSourceAdapter;
import com.blogspot.dordenix.news.commons.ContextMenuBuilder;
import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.UICommons;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;
import com.blogspot.dordenix.news.exception.OutOfDateException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public final class StartupWizard extends Activity {
	/**
	 * Layouts not yet shown. onCreate pushes them last-to-first, so each pop yields the next
	 * screen in order, from the welcome screen to the finish screen.
	 */
	private final Stack<Integer> wizardNextScreens = new Stack<Integer>();
	/**
	 * Layouts already shown, with the current one on top. Its size runs from 1 to 4 and is the
	 * screen number; size minus one indexes nextButtons, prevButtons and screenTitles.
	 */
	final Stack<Integer> wizardPrevScreens = new Stack<Integer>();

	/**
	 * Each screen layout has its own Next and Previous button ids, and entry i belongs to screen
	 * i+1. This array, prevButtons and screenTitles must stay four long and in screen order,
	 * matching the four layouts pushed in onCreate.
	 */
	private final int[] nextButtons = { R.id.setup_button_next_01, R.id.setup_button_next_02, R.id.setup_button_next_03, R.id.setup_button_next_04 };
	private final int prevButtons[] = { R.id.setup_button_prev_01, R.id.setup_button_prev_02, R.id.setup_button_prev_03, R.id.setup_button_prev_04 };
	private final int[] screenTitles = { R.string.wizard_1st_screen_welcome_01, R.string.wizard_1st_screen_welcome_02, R.string.wizard_1st_screen_welcome_03,
			R.string.wizard_1st_screen_welcome_04 };
	/**
	 * Slides a view in from one own-width to the right back to its resting place. onCreate sets
	 * the duration to 400 ms, and each Next button shown by nextScreen or prevScreen plays it.
	 */
	final TranslateAnimation rightSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * Mirror of rightSlide that enters from the left. It is played only on a Previous button the
	 * layout leaves visible.
	 */
	private final TranslateAnimation leftSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
			0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * Next button of the current screen, replaced on every screen change. postNext and postPrev
	 * post their Runnables through it, and the add-source dialog makes it visible again after a
	 * source is saved.
	 */
	Button nextBtn = null;
	/**
	 * langs holds the values stored in NEWS_LANG and langsNames the labels the spinner shows. Both
	 * come from resource arrays and are paired by index, so spinner position pos maps to
	 * langs[pos].
	 */
	String[] langs = null;
	String[] langsNames = null;
	/**
	 * The chosen string is stored verbatim as WIDGET_OPACITY. Index 0, "100%", is the default
	 * written when that preference is missing.
	 */
	final String[] opacities = new String[] { "100%", "80%", "60%", "40%", "20%", "0%" };
	/**
	 * Both arrays come from UIStyle.strValues(). This one backs the app theme spinner and
	 * wdgtStyles backs the widget theme spinner, and element 0 is each spinner's default.
	 */
	final String[] uiStyles = UIStyle.strValues();
	final String[] wdgtStyles = UIStyle.strValues();
	/**
	 * Screen number taken from the "screen_num" extra, or 0 when the intent has no extras. A
	 * non-zero value makes Back on screens 2 to 4 open MainScreen instead of stepping back one
	 * screen.
	 */
	int pushedPage = 0;
	SharedPreferences prefs = null;
	/**
	 * createdTime starts the 3-second window in which language spinner callbacks never restart the
	 * activity. wasPrev is set by prevScreen so that the one callback caused by rebuilding screen
	 * 1 is ignored.
	 */
	long createdTime = 0;
	boolean wasPrev = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wasPrev = false;
		createdTime = System.currentTimeMillis();

		// Every listener below writes through this instance. Each edit is committed on its own, so
		// every choice is persisted as soon as it is made.
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		UICommons.initUILanguage(this);

		langs = getResources().getStringArray(R.array.news_langs);
		langsNames = getResources().getStringArray(R.array.news_langs_names);

		// Both animations are reused for every screen change, so the duration is set once here.
		rightSlide.setDuration(400);
		leftSlide.setDuration(400);
		wizardNextScreens.clear();
		wizardPrevScreens.clear();

		// Pushed in reverse so that the welcome layout ends on top and is popped first.
		wizardNextScreens.push(R.layout.wizard04_finish);
		wizardNextScreens.push(R.layout.wizard03_select_custom);
		wizardNextScreens.push(R.layout.wizard02_select_main);
		wizardNextScreens.push(R.layout.wizard01_welcome);

		// Jump example: screen_num 3 runs the loop for i = 1 and 2, moving the welcome and
		// select_main ids to wizardPrevScreens. nextScreen then pops select_custom, giving size 3,
		// so screen 3 shows and the Previous path through the first two screens is intact. A value
		// of 0 or 1 moves nothing.
		if (getIntent().getExtras() != null) {
			pushedPage = getIntent().getExtras().getInt("screen_num");
			for (int i = 1; i < pushedPage; i++) {
				wizardPrevScreens.push(wizardNextScreens.pop());
			}
		}
		// Every entry path, including a restart after a language change, reaches the first visible
		// screen through nextScreen.
		nextScreen();
	}

	/**
	 * Advances one screen: moves the top id onto wizardPrevScreens, inflates it, and wires
	 * whatever that layout contains, chosen by the new stack size and by which list view ids
	 * exist. If wizardNextScreens is empty, it returns before any view or listener is touched.
	 */
	public void nextScreen() {
		final App app = (App) this.getApplication();

		try {
			// Stack.push returns its argument, so the popped id is recorded as current and passed
			// to setContentView in one step.
			setContentView(wizardPrevScreens.push(wizardNextScreens.pop()));
		} catch (final EmptyStackException ese) {
			return;
		}
		// Every wizard layout needs a view with this id, because the result of findViewById is
		// used without a null check.
		findViewById(R.id.wiz_bg_white).setBackgroundColor(Color.WHITE);

		// Index example: after the third screen is shown the size is 3, so index 2 selects
		// setup_button_next_03 and setup_button_prev_03.
		nextBtn = (Button) findViewById(nextButtons[wizardPrevScreens.size() - 1]);
		final Button prevBtn = (Button) findViewById(prevButtons[wizardPrevScreens.size() - 1]);

		// Screen 1 only: builds the language spinner and restores the stored language.
		if (wizardPrevScreens.size() == 1) {
			final Spinner langSpin = (Spinner) findViewById(R.id.id_lang_spinner);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(StartupWizard.this, android.R.layout.simple_dropdown_item_1line, langsNames);
			langSpin.setAdapter(spinnerArrayAdapter);
			langSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
					final String selLang = langs[pos];
					prefs.edit().putString(Pref.NEWS_LANG.getValue(), selLang).commit();
					// Setting the adapter and setSelection also fire this listener. The 3-second
					// window after creation and the wasPrev flag keep those programmatic
					// selections from restarting the activity. Only a later user choice triggers
					// restartActivity(). wasPrev is cleared after the first callback, so it
					// suppresses a single call.
					if (!wasPrev && (createdTime + 3000) < System.currentTimeMillis()) {
						restartActivity();
					}
					wasPrev = false;
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
				}
			});

			// The loop has no break, so if a value occurs twice in langs the later index wins.
			// Without a stored language, langs[0] is committed so that NEWS_LANG always exists
			// after screen 1 is shown.
			if (Prefs.isPrefExist(Pref.NEWS_LANG, this.getApplicationContext())) {
				final String selLang = Prefs.readString(Pref.NEWS_LANG, this.getApplicationContext());
				int i = 0;
				for (final String curLang : langs) {
					if (selLang.equals(curLang)) {
						langSpin.setSelection(i);
					}
					i++;
				}
			} else {
				prefs.edit().putString(Pref.NEWS_LANG.getValue(), langs[0]).commit();
			}
		}

		// Only a Previous button the layout leaves visible is animated. A hidden one is left as
		// is.
		if (prevBtn.getVisibility() == Button.VISIBLE) {
			prevBtn.startAnimation(leftSlide);
		}
		// Stays true except on the custom-source screen, where it decides whether Next is shown.
		boolean showNext = true;
		// System-source screen: lists only the sources whose getSystem() is true.
		if (findViewById(R.id.wiz_std_news_list) != null) {
			final ListView lv = (ListView) findViewById(R.id.wiz_std_news_list);
			if (lv != null) {
				lv.setAdapter(new NewsSourceAdapter(this, R.layout.custom_list_row, getAllStdNewsSources(app), true));
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						// Flips the enabled flag of the tapped source and mirrors the new value
						// onto the row's checkbox. Each getAllStdNewsSources call re-reads the
						// sources through getNewsSources.
						getAllStdNewsSources(app).get(position).setEnabled(!getAllStdNewsSources(app).get(position).getEnabled());
						((CheckBox) view.findViewById(R.id.custom_list_row_chkbox)).setChecked(getAllStdNewsSources(app).get(position).getEnabled());
					}
				});
			}
		} else if (findViewById(R.id.wiz_custom_news_list) != null) {
			// Custom-source screen. It first writes each system source through putNewsSource and
			// closes the database, then refills the list with every source re-read through
			// getNewsSources, so the Next check below sees the stored flags.
			final ListView lv2 = (ListView) findViewById(R.id.wiz_custom_news_list);
			if (lv2 != null) {
				final List<NewsSource> newsSources = getAllStdNewsSources(app);
				final NewsDatabase db = app.getNewsDatabase();
				for (final NewsSource ns : newsSources) {
					db.putNewsSource(ns, false);
				}
				db.close();
				newsSources.clear();
				newsSources.addAll(getNewsSources(app));

				// Next is shown only if at least one source has enabled equal to true; a null flag
				// counts as off. Example: three sources all disabled, or no sources at all, gives
				// false, and Next stays hidden until showNewThemeDialog saves a new enabled
				// source.
				showNext = !(newsSources == null || newsSources.isEmpty());
				if (newsSources != null && !newsSources.isEmpty()) {
					showNext = false;
					for (final NewsSource ns : newsSources) {
						if (ns.getEnabled() != null && ns.getEnabled()) {
							showNext = true;
							break;
						}
					}
				}

				// This list comes from getAllCustomNewsSources, whose row 0 is the synthetic add
				// entry, hence the position checks in both listeners.
				lv2.setAdapter(new NewsSourceAdapter(this, R.layout.custom_list_row, getAllCustomNewsSources(app), false));
				lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						// Tapping row 0 opens the add dialog with nothing to prefill. Tapping any
						// other row only shows the hint that a long press brings up the menu.
						if (position == 0) {
							showNewThemeDialog(null);
						} else {
							UICommons.showInfoToast(StartupWizard.this, getResources().getString(R.string.wizard_long_click_delete_news_hint), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
						}
					}
				});
				lv2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						// Row 0 returns false, leaving the long press unconsumed. Other rows open
						// the context menu for the source at the same index in a freshly built
						// custom list, which has the same order as the adapter's list.
						if (position != 0) {
							final NewsSource selItem = getAllCustomNewsSources(app).get(position);
							ContextMenuBuilder.showSourcesCtxMenu(StartupWizard.this, selItem);
							return true;
						}
						return false;
					}
				});
			}
		}

		// Settings screen (size 4). Each control loads its stored preference; when that is absent
		// it shows a default and commits it, so every setting exists in prefs once this screen has
		// been shown.
		if (wizardPrevScreens.size() == 4) {
			final Spinner opacitySpin = (Spinner) findViewById(R.id.id_opacity_spinner);
			final Spinner uiStyleSpin = (Spinner) findViewById(R.id.id_ui_style_spinner);
			final Spinner wdgtStyleSpin = (Spinner) findViewById(R.id.id_widget_style_spinner);
			final CheckBox autoUpdChk = (CheckBox) findViewById(R.id.is_autoupdate_news);
			final CheckBox loadImgsChk = (CheckBox) findViewById(R.id.is_load_images);
			final CheckBox loadImgsWiFiChk = (CheckBox) findViewById(R.id.is_load_images_wifi_only);
			final CheckBox myNewsFirstChk = (CheckBox) findViewById(R.id.is_my_news_first);
			final CheckBox volScrChk = (CheckBox) findViewById(R.id.is_vol_key_scroll);
			final CheckBox openInBrowserChk = (CheckBox) findViewById(R.id.is_open_in_browser);
			final CheckBox isCelciusChk = (CheckBox) findViewById(R.id.is_celcius);
			final CheckBox isWeatherEnabledChk = (CheckBox) findViewById(R.id.is_weather_enabled);
			final CheckBox isOfflineChk = (CheckBox) findViewById(R.id.is_offline_caching);

			final EditText autoUpdIntervalEdit = (EditText) findViewById(R.id.autoupdate_interval_hr);
			final EditText defaultZoomEdit = (EditText) findViewById(R.id.default_zoom_level);

			// One adapter variable is reused for the three spinners. Each spinner commits its
			// selection immediately through its own listener.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(StartupWizard.this, android.R.layout.simple_spinner_item, uiStyles);
			uiStyleSpin.setAdapter(spinnerArrayAdapter);
			uiStyleSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
					final String sel = uiStyles[pos];
					prefs.edit().putString(Pref.UI_THEME.getValue(), sel).commit();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
				}
			});

			// The stored theme is matched against uiStyles and the loop stops at the first hit. A
			// stored value not in the array leaves the spinner's own initial position.
			if (Prefs.isPrefExist(Pref.UI_THEME, this.getApplicationContext())) {
				final String sel = Prefs.readString(Pref.UI_THEME, this.getApplicationContext());
				int i = 0;
				for (final String cur : uiStyles) {
					if (sel.equals(cur)) {
						uiStyleSpin.setSelection(i);
						break;
					}
					i++;
				}
			} else {
				prefs.edit().putString(Pref.UI_THEME.getValue(), uiStyles[0]).commit();
			}

			// Same pattern for widget opacity, using the percentage strings in opacities.
			spinnerArrayAdapter = new ArrayAdapter<String>(StartupWizard.this, android.R.layout.simple_spinner_item, opacities);
			opacitySpin.setAdapter(spinnerArrayAdapter);
			opacitySpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
					final String selOpa = opacities[pos];
					prefs.edit().putString(Pref.WIDGET_OPACITY.getValue(), selOpa).commit();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
				}
			});

			if (Prefs.isPrefExist(Pref.WIDGET_OPACITY, this.getApplicationContext())) {
				final String selOpa = Prefs.readString(Pref.WIDGET_OPACITY, this.getApplicationContext());
				int i = 0;
				for (final String curOpa : opacities) {
					if (selOpa.equals(curOpa)) {
						opacitySpin.setSelection(i);
						break;
					}
					i++;
				}
			} else {
				prefs.edit().putString(Pref.WIDGET_OPACITY.getValue(), opacities[0]).commit();
			}

			// Same pattern for the widget theme, using wdgtStyles.
			spinnerArrayAdapter = new ArrayAdapter<String>(StartupWizard.this, android.R.layout.simple_spinner_item, wdgtStyles);
			wdgtStyleSpin.setAdapter(spinnerArrayAdapter);
			wdgtStyleSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
					final String sel = wdgtStyles[pos];
					prefs.edit().putString(Pref.WIDGET_THEME.getValue(), sel).commit();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
				}
			});

			if (Prefs.isPrefExist(Pref.WIDGET_THEME, this.getApplicationContext())) {
				final String sel = Prefs.readString(Pref.WIDGET_THEME, this.getApplicationContext());
				int i = 0;
				for (final String cur : wdgtStyles) {
					if (sel.equals(cur)) {
						wdgtStyleSpin.setSelection(i);
						break;
					}
					i++;
				}
			} else {
				prefs.edit().putString(Pref.WIDGET_THEME.getValue(), wdgtStyles[0]).commit();
			}

			// Checkbox defaults when a preference is missing: auto update on, load images on,
			// images on Wi-Fi only off, my news first off, volume-key scrolling on, open in
			// browser off, Celsius on, weather off, offline cache off.
			if (Prefs.isPrefExist(Pref.AUTOUPDATE_NEWS, this.getApplicationContext())) {
				autoUpdChk.setChecked(Prefs.readBoolean(Pref.AUTOUPDATE_NEWS, this.getApplicationContext()));
			} else {
				autoUpdChk.setChecked(true);
				prefs.edit().putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), true).commit();
			}
			// The interval field is editable only while auto update is checked. The listener fires
			// only on later changes, so the initial enabled state is synced separately.
			autoUpdChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					autoUpdIntervalEdit.setEnabled(isChecked);
				}
			});
			autoUpdIntervalEdit.setEnabled(autoUpdChk.isChecked());

			if (Prefs.isPrefExist(Pref.LOAD_IMAGES, this.getApplicationContext())) {
				loadImgsChk.setChecked(Prefs.readBoolean(Pref.LOAD_IMAGES, this.getApplicationContext()));
			} else {
				loadImgsChk.setChecked(true);
				prefs.edit().putBoolean(Pref.LOAD_IMAGES.getValue(), true).commit();
			}

			if (Prefs.isPrefExist(Pref.IMAGE_ON_WIFI_ONLY, this.getApplicationContext())) {
				loadImgsWiFiChk.setChecked(Prefs.readBoolean(Pref.IMAGE_ON_WIFI_ONLY, this.getApplicationContext()));
			} else {
				loadImgsWiFiChk.setChecked(false);
				prefs.edit().putBoolean(Pref.IMAGE_ON_WIFI_ONLY.getValue(), false).commit();
			}
			// Wi-Fi-only image loading is meaningful only while image loading is on, so its
			// checkbox follows loadImgsChk in the same way.
			loadImgsChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					loadImgsWiFiChk.setEnabled(isChecked);
				}
			});
			loadImgsWiFiChk.setEnabled(loadImgsChk.isChecked());

			if (Prefs.isPrefExist(Pref.MY_NEWS_FIRST, this.getApplicationContext())) {
				myNewsFirstChk.setChecked(Prefs.readBoolean(Pref.MY_NEWS_FIRST, this.getApplicationContext()));
			} else {
				myNewsFirstChk.setChecked(false);
				prefs.edit().putBoolean(Pref.MY_NEWS_FIRST.getValue(), false).commit();
			}

			if (Prefs.isPrefExist(Pref.SCROLL_BY_VOL_KEYS, this.getApplicationContext())) {
				volScrChk.setChecked(Prefs.readBoolean(Pref.SCROLL_BY_VOL_KEYS, this.getApplicationContext()));
			} else {
				volScrChk.setChecked(true);
				prefs.edit().putBoolean(Pref.SCROLL_BY_VOL_KEYS.getValue(), true).commit();
			}

			if (Prefs.isPrefExist(Pref.OPEN_IN_BROWSER, this.getApplicationContext())) {
				openInBrowserChk.setChecked(Prefs.readBoolean(Pref.OPEN_IN_BROWSER, this.getApplicationContext()));
			} else {
				openInBrowserChk.setChecked(false);
				prefs.edit().putBoolean(Pref.OPEN_IN_BROWSER.getValue(), false).commit();
			}

			if (Prefs.isPrefExist(Pref.WEATHER_UNITS_IS_CELCIUS, this.getApplicationContext())) {
				isCelciusChk.setChecked(Prefs.readBoolean(Pref.WEATHER_UNITS_IS_CELCIUS, this.getApplicationContext()));
			} else {
				isCelciusChk.setChecked(true);
				prefs.edit().putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(), true).commit();
			}

			// The checkbox shows the inverse of DISABLE_WEATHER. The default is weather off: the
			// box is unchecked and DISABLE_WEATHER is committed as true.
			if (Prefs.isPrefExist(Pref.DISABLE_WEATHER, this.getApplicationContext())) {
				isWeatherEnabledChk.setChecked(!Prefs.readBoolean(Pref.DISABLE_WEATHER, this.getApplicationContext()));
			} else {
				isWeatherEnabledChk.setChecked(false);
				prefs.edit().putBoolean(Pref.DISABLE_WEATHER.getValue(), true).commit();
			}

			// The Celsius choice is enabled only while weather is enabled.
			isWeatherEnabledChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					isCelciusChk.setEnabled(isChecked);
				}
			});
			isCelciusChk.setEnabled(isWeatherEnabledChk.isChecked());

			if (Prefs.isPrefExist(Pref.SAVE_OFFLINE_CACHE, this.getApplicationContext())) {
				isOfflineChk.setChecked(Prefs.readBoolean(Pref.SAVE_OFFLINE_CACHE, this.getApplicationContext()));
			} else {
				isOfflineChk.setChecked(false);
				prefs.edit().putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), false).commit();
			}
			// Checking the box pops up a non-cancelable warning whose only button just dismisses
			// it. The box stays checked, and unchecking shows nothing.
			isOfflineChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (isChecked) {
						final AlertDialog ad = new AlertDialog.Builder(StartupWizard.this).create();
						ad.setCancelable(false);
						ad.setTitle(getString(R.string.save_news_offline_warn_title));
						ad.setMessage(getString(R.string.save_news_offline_warn_txt));
						ad.setIcon(android.R.drawable.ic_dialog_alert);
						ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								ad.dismiss();
							}
						});
						ad.show();
					}
				}
			});

			// Interval in hours, stored as a long. The default is 6.
			if (Prefs.isPrefExist(Pref.AUTOREFRESH_INTERVAL_HOURS, this.getApplicationContext())) {
				autoUpdIntervalEdit.setText(Prefs.readLong(Pref.AUTOREFRESH_INTERVAL_HOURS, this.getApplicationContext()).toString());
			} else {
				autoUpdIntervalEdit.setText(String.valueOf(6));
				prefs.edit().putLong(Pref.AUTOREFRESH_INTERVAL_HOURS.getValue(), 6).commit();
			}

			// Font size default is 175. Saving later clamps the value to 25..250.
			if (Prefs.isPrefExist(Pref.FONT_SIZE, this.getApplicationContext())) {
				defaultZoomEdit.setText(Prefs.readLong(Pref.FONT_SIZE, this.getApplicationContext()).toString());
			} else {
				defaultZoomEdit.setText(String.valueOf(175));
				prefs.edit().putLong(Pref.FONT_SIZE.getValue(), 175).commit();
			}
		}

		// INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
		// when showNewThemeDialog reveals it.
		if (showNext) {
			nextBtn.startAnimation(rightSlide);
		} else {
			nextBtn.setVisibility(Button.INVISIBLE);
		}

		this.setTitle(screenTitles[wizardPrevScreens.size() - 1]);

		// An empty wizardNextScreens means this is the last screen, so Next acts as Finish.
		if (wizardNextScreens.isEmpty()) {
			nextBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The controls are looked up again by id because the locals from the settings
					// block are out of scope in this listener.
					final CheckBox autoUpdChk = (CheckBox) findViewById(R.id.is_autoupdate_news);
					final CheckBox loadImgsChk = (CheckBox) findViewById(R.id.is_load_images);
					final CheckBox loadImgsWiFiChk = (CheckBox) findViewById(R.id.is_load_images_wifi_only);
					final CheckBox myNewsFirstChk = (CheckBox) findViewById(R.id.is_my_news_first);
					final CheckBox volScrChk = (CheckBox) findViewById(R.id.is_vol_key_scroll);
					final CheckBox openInBrowserChk = (CheckBox) findViewById(R.id.is_open_in_browser);
					final CheckBox isCelciusChk = (CheckBox) findViewById(R.id.is_celcius);
					final CheckBox isWeatherEnabledChk = (CheckBox) findViewById(R.id.is_weather_enabled);
					final CheckBox isOfflineChk = (CheckBox) findViewById(R.id.is_offline_caching);

					final EditText autoUpdIntervalEdit = (EditText) findViewById(R.id.autoupdate_interval_hr);
					final EditText defaultZoomEdit = (EditText) findViewById(R.id.default_zoom_level);

					prefs.edit().putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), autoUpdChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.LOAD_IMAGES.getValue(), loadImgsChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.IMAGE_ON_WIFI_ONLY.getValue(), loadImgsWiFiChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.MY_NEWS_FIRST.getValue(), myNewsFirstChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.SCROLL_BY_VOL_KEYS.getValue(), volScrChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.OPEN_IN_BROWSER.getValue(), openInBrowserChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(), isCelciusChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.DISABLE_WEATHER.getValue(), !isWeatherEnabledChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), isOfflineChk.isChecked()).commit();

					// A blank interval becomes 6 and a zero interval is stored as 1. For example,
					// "0" is stored as 1 and "12" as 12.
					String txtInt = autoUpdIntervalEdit.getText().toString();

					String txtZoom = defaultZoomEdit.getText().toString();

					if (txtInt.trim().length() == 0) {
						txtInt = "6";
					}
					prefs.edit().putLong(Pref.AUTOREFRESH_INTERVAL_HOURS.getValue(), Long.valueOf(txtInt) == 0 ? 1 : Long.valueOf(txtInt)).commit();

					if (txtZoom.trim().length() == 0) {
						txtZoom = "175";
					}
					// Clamp examples: "300" is stored as 250, "10" as 25, and a blank field as
					// 175.
					final long fontSize = (Long.valueOf(txtZoom) < 25 ? 25 : (Long.valueOf(txtZoom) > 250 ? 250 : Long.valueOf(txtZoom)));
					prefs.edit().putLong(Pref.FONT_SIZE.getValue(), fontSize).commit();

					// Disabling both buttons keeps a second tap from starting MainScreen again
					// while the finish is pending.
					nextBtn.setEnabled(false);
					prevBtn.setEnabled(false);
					goToMainScreen();
				}
			});
		} else {
			nextBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					postNext();
				}
			});
		}

		// Screen 1 has nothing before it, so its Previous button gets a listener that does
		// nothing.
		if (wizardPrevScreens.size() == 1) {
			prevBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				}
			});
		} else {
			prevBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Leaving the settings screen backwards first stores its controls with the
					// same rules as Finish. nextScreen reloads screen 4 from prefs, so the edits
					// survive a return.
					if (wizardPrevScreens.size() == 4) {
						final CheckBox autoUpdChk = (CheckBox) findViewById(R.id.is_autoupdate_news);
						final CheckBox loadImgsChk = (CheckBox) findViewById(R.id.is_load_images);
						final CheckBox loadImgsWiFiChk = (CheckBox) findViewById(R.id.is_load_images_wifi_only);
						final CheckBox myNewsFirstChk = (CheckBox) findViewById(R.id.is_my_news_first);
						final CheckBox volScrChk = (CheckBox) findViewById(R.id.is_vol_key_scroll);
						final CheckBox openInBrowserChk = (CheckBox) findViewById(R.id.is_open_in_browser);
						final CheckBox isCelciusChk = (CheckBox) findViewById(R.id.is_celcius);
						final CheckBox isWeatherEnabledChk = (CheckBox) findViewById(R.id.is_weather_enabled);
						final CheckBox isOfflineChk = (CheckBox) findViewById(R.id.is_offline_caching);

						final EditText autoUpdIntervalEdit = (EditText) findViewById(R.id.autoupdate_interval_hr);
						final EditText defaultZoomEdit = (EditText) findViewById(R.id.default_zoom_level);

						prefs.edit().putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), autoUpdChk.isChecked()).commit();

						prefs.edit().putBoolean(Pref.LOAD_IMAGES.getValue(), loadImgsChk.isChecked()).commit();

						prefs.edit().putBoolean(Pref.IMAGE_ON_WIFI_ONLY.getValue(), loadImgsWiFiChk.isChecked()).commit();

						prefs.edit().putBoolean(Pref.MY_NEWS_FIRST.getValue(), myNewsFirstChk.isChecked()).commit();

						prefs.edit().putBoolean(Pref.SCROLL_BY_VOL_KEYS.getValue(), volScrChk.isChecked()).commit();

						prefs.edit().putBoolean(Pref.OPEN_IN_BROWSER.getValue(), openInBrowserChk.isChecked()).commit();

						prefs.edit().putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(), isCelciusChk.isChecked()).commit();

						prefs.edit().putBoolean(Pref.DISABLE_WEATHER.getValue(), !isWeatherEnabledChk.isChecked()).commit();

						prefs.edit().putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), isOfflineChk.isChecked()).commit();

						String txtInt = autoUpdIntervalEdit.getText().toString();

						String txtZoom = defaultZoomEdit.getText().toString();

						if (txtInt.trim().length() == 0) {
							txtInt = "6";
						}
						prefs.edit().putLong(Pref.AUTOREFRESH_INTERVAL_HOURS.getValue(), Long.valueOf(txtInt) == 0 ? 1 : Long.valueOf(txtInt)).commit();

						if (txtZoom.trim().length() == 0) {
							txtZoom = "175";
						}
						final long fontSize = (Long.valueOf(txtZoom) < 25 ? 25 : (Long.valueOf(txtZoom) > 250 ? 250 : Long.valueOf(txtZoom)));
						prefs.edit().putLong(Pref.FONT_SIZE.getValue(), fontSize).commit();
					}

					postPrev();
				}
			});
		}
	}

	/**
	 * Steps back one screen: the current id returns to wizardNextScreens and the new top is shown
	 * and rewired. The revealed screen is at most screen 3, so no settings block is needed here,
	 * and Next always leads forward.
	 */
	public void prevScreen() {
		// Set before rebuilding screen 1 so the spinner callback triggered by setAdapter and
		// setSelection does not restart the activity. That callback clears the flag again.
		wasPrev = true;
		final App app = (App) this.getApplication();

		try {
			wizardNextScreens.push(wizardPrevScreens.pop());

			// peek, not pop, because the screen being shown must stay on wizardPrevScreens as the
			// current one.
			setContentView(wizardPrevScreens.peek());
		} catch (final EmptyStackException ese) {
			// If either stack operation finds an empty stack, the method returns before any view
			// is touched.
			return;
		}
		findViewById(R.id.wiz_bg_white).setBackgroundColor(Color.WHITE);
		if (wizardPrevScreens.size() == 1) {
			final Spinner langSpin = (Spinner) findViewById(R.id.id_lang_spinner);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(StartupWizard.this, android.R.layout.simple_dropdown_item_1line, langsNames);
			langSpin.setAdapter(spinnerArrayAdapter);
			langSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
					final String selLang = langs[pos];
					prefs.edit().putString(Pref.NEWS_LANG.getValue(), selLang).commit();

					if (!wasPrev && (createdTime + 3000) < System.currentTimeMillis()) {
						restartActivity();
					}
					wasPrev = false;

				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
				}
			});

			if (Prefs.isPrefExist(Pref.NEWS_LANG, this.getApplicationContext())) {
				final String selLang = Prefs.readString(Pref.NEWS_LANG, this.getApplicationContext());
				int i = 0;
				for (final String curLang : langs) {
					if (selLang.equals(curLang)) {
						langSpin.setSelection(i);
					}
					i++;
				}
			} else {
				prefs.edit().putString(Pref.NEWS_LANG.getValue(), langs[0]).commit();
			}
		}

		nextBtn = (Button) findViewById(nextButtons[wizardPrevScreens.size() - 1]);
		final Button prevBtn = (Button) findViewById(prevButtons[wizardPrevScreens.size() - 1]);

		// Unlike nextScreen, there is no showNext check here: Next is always visible and animated
		// after stepping back.
		nextBtn.startAnimation(rightSlide);

		if (prevBtn.getVisibility() == Button.VISIBLE) {
			prevBtn.startAnimation(leftSlide);
		}
		// System-list screen. Otherwise it is the custom list, or neither; neither is the welcome
		// screen.
		final ListView lv = (ListView) findViewById(R.id.wiz_std_news_list);
		if (lv != null) {
			lv.setAdapter(new NewsSourceAdapter(this, R.layout.custom_list_row, getAllStdNewsSources(app), true));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					getAllStdNewsSources(app).get(position).setEnabled(!getAllStdNewsSources(app).get(position).getEnabled());
					((CheckBox) view.findViewById(R.id.custom_list_row_chkbox)).setChecked(getAllStdNewsSources(app).get(position).getEnabled());
				}
			});
		} else {
			final ListView lv2 = (ListView) findViewById(R.id.wiz_custom_news_list);
			if (lv2 != null) {
				// Same save-then-reload of system sources as in nextScreen. The Next visibility
				// check is not repeated here.
				final List<NewsSource> newsSources = getAllStdNewsSources(app);
				final NewsDatabase db = app.getNewsDatabase();
				for (final NewsSource ns : newsSources) {
					db.putNewsSource(ns, false);
				}
				db.close();
				newsSources.clear();
				newsSources.addAll(getNewsSources(app));

				lv2.setAdapter(new NewsSourceAdapter(this, R.layout.custom_list_row, getAllCustomNewsSources(app), false));
				lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						if (position == 0) {
							showNewThemeDialog(null);
						} else {
							UICommons.showInfoToast(StartupWizard.this, getResources().getString(R.string.wizard_long_click_delete_news_hint), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
						}
					}
				});
				lv2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						if (position != 0) {
							final NewsSource selItem = getAllCustomNewsSources(app).get(position);
							ContextMenuBuilder.showSourcesCtxMenu(StartupWizard.this, selItem);
							return true;
						}
						return false;
					}
				});
			} else {
				// Returning to the welcome screen also writes every system source, as the
				// custom-list branch does.
				final List<NewsSource> newsSources = getAllStdNewsSources(app);
				final NewsDatabase db = app.getNewsDatabase();
				for (final NewsSource ns : newsSources) {
					db.putNewsSource(ns, false);
				}
				db.close();
			}
		}
		this.setTitle(screenTitles[wizardPrevScreens.size() - 1]);
		if (wizardPrevScreens.size() == 1) {
			prevBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				}
			});
		} else {
			prevBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					postPrev();
				}
			});
		}
		// Always postNext, because prevScreen never lands on the last screen.
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				postNext();
			}
		});
	}

	/**
	 * Defers nextScreen to the UI thread's queue via View.post, so the layout swap happens after
	 * the current click handler returns instead of replacing the view hierarchy during its
	 * dispatch.
	 */
	void postNext() {
		nextBtn.post(new Runnable() {
			@Override
			public void run() {
				nextScreen();
			}
		});
	}

	/**
	 * Same deferral for prevScreen. It posts through nextBtn too, since any attached view gives
	 * access to the same queue.
	 */
	void postPrev() {
		nextBtn.post(new Runnable() {
			@Override
			public void run() {
				prevScreen();
			}
		});
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on screen 1: if SECOND_START reads true, MainScreen is opened and the wizard
			// finishes. Otherwise the whole task moves to the background and the wizard stays
			// alive. The key is consumed either way.
			if (wizardPrevScreens.size() == 1) {
				if (Prefs.readBoolean(Pref.SECOND_START, this.getApplicationContext())) {
					startActivity(new Intent(this, MainScreen.class));
					finish();
				} else {
					this.moveTaskToBack(true);
				}
				return true;
			} else {
				// On the settings screen, Back stores the controls exactly as the Previous button
				// does.
				if (wizardPrevScreens.size() == 4) {
					final CheckBox autoUpdChk = (CheckBox) findViewById(R.id.is_autoupdate_news);
					final CheckBox loadImgsChk = (CheckBox) findViewById(R.id.is_load_images);
					final CheckBox loadImgsWiFiChk = (CheckBox) findViewById(R.id.is_load_images_wifi_only);
					final CheckBox myNewsFirstChk = (CheckBox) findViewById(R.id.is_my_news_first);
					final CheckBox volScrChk = (CheckBox) findViewById(R.id.is_vol_key_scroll);
					final CheckBox openInBrowserChk = (CheckBox) findViewById(R.id.is_open_in_browser);
					final CheckBox isCelciusChk = (CheckBox) findViewById(R.id.is_celcius);
					final CheckBox isWeatherEnabledChk = (CheckBox) findViewById(R.id.is_weather_enabled);
					final CheckBox isOfflineChk = (CheckBox) findViewById(R.id.is_offline_caching);

					final EditText autoUpdIntervalEdit = (EditText) findViewById(R.id.autoupdate_interval_hr);
					final EditText defaultZoomEdit = (EditText) findViewById(R.id.default_zoom_level);

					prefs.edit().putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), autoUpdChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.LOAD_IMAGES.getValue(), loadImgsChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.IMAGE_ON_WIFI_ONLY.getValue(), loadImgsWiFiChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.MY_NEWS_FIRST.getValue(), myNewsFirstChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.SCROLL_BY_VOL_KEYS.getValue(), volScrChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.OPEN_IN_BROWSER.getValue(), openInBrowserChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.WEATHER_UNITS_IS_CELCIUS.getValue(), isCelciusChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.DISABLE_WEATHER.getValue(), !isWeatherEnabledChk.isChecked()).commit();

					prefs.edit().putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), isOfflineChk.isChecked()).commit();

					String txtInt = autoUpdIntervalEdit.getText().toString();

					String txtZoom = defaultZoomEdit.getText().toString();

					if (txtInt.trim().length() == 0) {
						txtInt = "6";
					}
					prefs.edit().putLong(Pref.AUTOREFRESH_INTERVAL_HOURS.getValue(), Long.valueOf(txtInt) == 0 ? 1 : Long.valueOf(txtInt)).commit();

					if (txtZoom.trim().length() == 0) {
						txtZoom = "175";
					}
					final long fontSize = (Long.valueOf(txtZoom) < 25 ? 25 : (Long.valueOf(txtZoom) > 250 ? 250 : Long.valueOf(txtZoom)));
					prefs.edit().putLong(Pref.FONT_SIZE.getValue(), fontSize).commit();
				}
				// pushedPage 0 (no extras) steps back one screen. Any non-zero value opens
				// MainScreen instead. Example: after restartActivity puts screen_num 1, Back on
				// screen 3 goes to MainScreen.
				if (pushedPage == 0) {
					postPrev();
				} else {
					startActivity(new Intent(this, MainScreen.class));
					finish();
				}
				return true;
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Starts MainScreen and finishes the wizard, so Back from MainScreen does not return here.
	 */
	public void goToMainScreen() {
		startActivity(new Intent(this, MainScreen.class));
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Keeps retrying: each OutOfDateException triggers updateNewsSources and another getAllSources
	 * call. It returns the first list obtained without that exception.
	 */
	public List<NewsSource> getNewsSources(final App appLink) {
		while (true) {
			try {
				return appLink.getAllSources();
			} catch (final OutOfDateException e) {
				appLink.updateNewsSources();
			}
		}
	}

	/**
	 * Returns a new list holding only the sources whose getSystem() is true, in the order
	 * getNewsSources gives.
	 */
	List<NewsSource> getAllStdNewsSources(final App appLink) {
		final List<NewsSource> allSources = getNewsSources(appLink);
		final List<NewsSource> rv = new ArrayList<NewsSource>();
		for (final NewsSource source : allSources) {
			if (source.getSystem()) {
				rv.add(source);
			}
		}
		return rv;
	}

	/**
	 * Row 0 is a synthetic entry labelled with the add-button text, with catId -1 and enabled
	 * true. It is never saved, and the non-system sources follow it, so their list positions start
	 * at 1.
	 */
	public List<NewsSource> getAllCustomNewsSources(final App appLink) {
		final List<NewsSource> allSources = getNewsSources(appLink);
		final List<NewsSource> rv = new ArrayList<NewsSource>();
		final NewsSource ns = new NewsSource();
		ns.setCatName(getResources().getString(R.string.wizard_add_button));
		ns.setCatId(-1L);
		ns.setEnabled(true);

		rv.add(ns);

		for (final NewsSource source : allSources) {
			if (!source.getSystem()) {
				rv.add(source);
			}
		}
		return rv;
	}

	/**
	 * Shows the add-source form. A non-null preSource prefills the form, and its stored row is
	 * deleted when Add is pressed, so saving replaces it with the new entry.
	 */
	public void showNewThemeDialog(final NewsSource preSource) {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.new_theme, (ViewGroup) findViewById(R.id.id_new_theme));
		final EditText newThemeTxt = (EditText) layout.findViewById(R.id.new_theme_txt);
		final EditText newFeedTxt = (EditText) layout.findViewById(R.id.new_feed_url);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setInverseBackgroundForced(true);

		builder.setTitle(R.string.wizard_add_button);
		builder.setIcon(android.R.drawable.btn_star_big_on);
		builder.setCancelable(true);

		newThemeTxt.setFocusable(true);
		newThemeTxt.setFocusableInTouchMode(true);
		newThemeTxt.setEnabled(true);
		newThemeTxt.setHint(R.string.new_theme_hint);
		if (preSource != null) {
			if (preSource.getCatName() != null) {
				newThemeTxt.setText(preSource.getCatName());
			}

			// The URL is prefilled only when it does not contain "news.google.". Such search feeds
			// are rebuilt from the name on save when the URL field is left short.
			if (preSource.getCatUrl() != null && !preSource.getCatUrl().toString().contains("news.google.")) {
				newFeedTxt.setText(preSource.getCatUrl().toString());
			}
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
			}
		});
		builder.setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				final App app = (App) getApplication();
				// The old entry is removed before any check below runs.
				if (preSource != null) {
					final NewsDatabase db = app.getNewsDatabase();
					db.deleteNewsSource(preSource.getCatId());
					db.close();
				}

				// A blank name is replaced by the hint text, which then becomes the source name.
				if (newThemeTxt.getText().toString().trim().length() == 0) {
					newThemeTxt.setText(getResources().getString(R.string.new_theme_hint));
				}

				final List<NewsSource> newsSources = getAllCustomNewsSources(app);

				// The duplicate check trims both sides and ignores case across the custom list,
				// placeholder row included. So "Sport " matches "sport", and a name equal to the
				// add-button label is also refused.
				for (final NewsSource nns : newsSources) {
					if (nns.getCatName().trim().equalsIgnoreCase(newThemeTxt.getText().toString().trim())) {
						UICommons.showInfoToast(StartupWizard.this, getResources().getString(R.string.exists_new_theme_name), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);
						return;
					}
				}

				final NewsSource ns = new NewsSource();
				ns.setCatId(null);
				ns.setCatName(newThemeTxt.getText().toString().trim());

				URL url = null;
				try {
					if (newFeedTxt.getText() != null && newFeedTxt.getText().toString() != null && newFeedTxt.getText().toString().trim().length() > 8) {
						if (newFeedTxt.getText().toString().trim().startsWith("http")) {
							url = new URL(newFeedTxt.getText().toString().trim());
							ns.setCatUrl(url);
						} else {
							url = new URL("http://" + newFeedTxt.getText().toString().trim());
							ns.setCatUrl(url);
						}
					} else {
						url = new URL("http://news.google.com/news?q=" + Uri.encode(newThemeTxt.getText().toString().trim()) + "&ned=*#*#LANG#*#*&output=rss");
						ns.setCatUrl(url);
					}
				} catch (final MalformedURLException e1) {
					UICommons.showErrToast(StartupWizard.this, getResources().getString(R.string.bad_new_theme_name), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);
					return;
				}

				ns.setEnabled(true);
				ns.setSystem(false);

				final NewsDatabase db = app.getNewsDatabase();
				db.putNewsSource(ns, true);
				db.close();

				// The custom list is rebuilt from the database. Next is made visible because the
				// new source is enabled, which is the condition that hid it.
				final ListView lv2 = (ListView) findViewById(R.id.wiz_custom_news_list);
				lv2.setAdapter(new NewsSourceAdapter(StartupWizard.this, R.layout.custom_list_row, getAllCustomNewsSources(app), false));
				UICommons.showWarnToast(StartupWizard.this, getResources().getString(R.string.completed), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);

				nextBtn.setVisibility(Button.VISIBLE);
			}
		});
		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public Button getNextBtn() {
		return nextBtn;
	}

	// Reopens the wizard on its first screen so a new language takes effect
	void restartActivity() {
		final Intent intent = new Intent(getIntent());
		// With screen_num 1, onCreate moves no screens and opens the welcome screen in the new
		// language. pushedPage becomes 1, so Back on later screens then leads to MainScreen.
		intent.putExtra("screen_num", 1);
		finish();
		startActivity(intent);
	}
}
