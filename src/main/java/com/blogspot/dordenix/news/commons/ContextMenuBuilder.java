/*
 * Builds the icon popup menus and dialogs for the startup wizard and the main screen. Each
 * showXxxCtxMenu method loads icons and strings from the activity's resources, wires one anonymous
 * click listener per IconContextMenuItem, passes the list to IconContextMenu.createMenu and shows
 * the dialog at once. Weather edits follow one sequence: change the list returned by the
 * activity's getWeather, rewrite the database in a transaction while holding the NewsDatabase
 * class lock, close the database, then call initNewsPages so the screen reflects the change. Menu
 * items that change a preference commit it and restart through StartupActivity, finishing the
 * current screen.
 */
package com.blogspot.dordenix.news.commons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.blogspot.dordenix.news.App;
import com.blogspot.dordenix.news.MainScreen;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.StartupActivity;
import com.blogspot.dordenix.news.StartupWizard;
import com.blogspot.dordenix.news.adapters.NewsSourceAdapter;
import com.blogspot.dordenix.news.ctxmenu.IconContextMenu;
import com.blogspot.dordenix.news.ctxmenu.IconContextMenuItem;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.WeatherItem;
import com.blogspot.dordenix.news.enums.Pref;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the icon context menus and related dialogs of the application.
 */

public final class ContextMenuBuilder {	
	
	
	/**
	 * Only static helpers live here, so the private constructor stops instances being made.
	 */
	private ContextMenuBuilder() {	
	}
	
	/**
	 * This method is used to modify custom sources. 
	 * 
	 * @param  ctx
	 * @param  newsSource
	 * @see    {@link com.blogspot.dordenix.news.ctxmenu.IconContextMenu}     	
	 */	
	public static void showSourcesCtxMenu(final StartupWizard ctx, final NewsSource newsSource) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
		final Drawable editIcon = res.getDrawable(android.R.drawable.ic_input_get);
		final Drawable delIcon  = res.getDrawable(android.R.drawable.ic_delete);
			
		// Edit hands the selected source back to the wizard, which opens its own theme dialog
		// pre-filled with it.
		final DialogInterface.OnClickListener editLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				ctx.showNewThemeDialog(newsSource);
			}
		};
		
		// Delete removes the source by category id, closes the database, reloads the sources,
		// rebinds the wizard list and may hide the Next button.
		final DialogInterface.OnClickListener delLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				final App app = (App) ctx.getApplication();
				NewsDatabase database = app.getNewsDatabase();
				database.deleteNewsSource(newsSource.getCatId());
				database.close();
				
				// showNext ends up true only when at least one reloaded source has getEnabled()
				// equal to TRUE. A null list, an empty list, or flags that are all null or false
				// leave it false. For example, flags [null, false, true] stop the loop at the
				// third entry with true.
				List<NewsSource> newsSources = ctx.getNewsSources(app);
				boolean showNext = false;
				if (newsSources == null || newsSources.isEmpty()) {
					showNext = false;	
				}
				if (newsSources != null && !newsSources.isEmpty()) {
					showNext = false;
					for (NewsSource ns : newsSources) {
						if (ns.getEnabled() != null && ns.getEnabled()) {
							showNext = true;
							break;
						}
					}
				}
				ListView listView = (ListView) ctx.findViewById(R.id.wiz_custom_news_list);
				// Rebinding with a fresh adapter over getAllCustomNewsSources makes the deleted
				// row disappear from the visible list.
				listView.setAdapter(new NewsSourceAdapter(ctx, R.layout.custom_list_row, ctx.getAllCustomNewsSources(app), false));
				// This only hides the button; nothing here makes it visible again when enabled
				// sources remain.
				if (!showNext) {
					ctx.getNextBtn().setVisibility(View.INVISIBLE);
				}		        
				UICommons.showErrToastLowDuration(ctx, ctx.getResources().getString(R.string.wizard_long_click_deleted), 
																										Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 
																										95);
			}
		};
		
		// The ids 1 and 2 follow the order in which the items are added below.
		final IconContextMenuItem editItem = new IconContextMenuItem(1, res.getString(R.string.edit), editIcon, editLis);
		final IconContextMenuItem delItem  = new IconContextMenuItem(2, res.getString(R.string.del), delIcon, delLis);
		
		iconicItems.add(editItem);
		iconicItems.add(delItem);
		// The menu title is the chosen source's category name.
		final Dialog popup = IconContextMenu.createMenu(ctx, newsSource.getCatName(), iconicItems, res.getDrawable(R.drawable.ic_list_news_source));
		popup.show();
	}
	
	
	/**
	 * Shows the context menu for a weather forecast.
	 * 
	 * @param  ctx
	 * @see    {@link com.blogspot.dordenix.news.ctxmenu.IconContextMenu}     	
	 */	
	public static void showWeatherCtxMenu(final MainScreen ctx, final WeatherItem weatherItem) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
		final Drawable refreshIcon       = res.getDrawable(android.R.drawable.ic_popup_sync);
		final Drawable sendForecastIcon  = res.getDrawable(R.drawable.tell);
		final Drawable addForecastIcon   = res.getDrawable(android.R.drawable.ic_input_add);
		final Drawable delForecastIcon   = res.getDrawable(android.R.drawable.ic_delete);
		
			
		// Refresh asks the main screen to update the weather even if data is already loaded.
		final DialogInterface.OnClickListener refreshLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				ctx.updateWeatherForce();
			}
		};
		
		final DialogInterface.OnClickListener sendForecastLis = new DialogInterface.OnClickListener() {		
			public void onClick(final DialogInterface dialogInterface, final int which) {
				// Sharing needs a current temperature; without one, tapping the item does nothing.
				if (weatherItem.getNowTemp() != null) {
					// A plain-text ACTION_SEND intent whose subject is the weather label and the
					// city.
					final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  		
					shareIntent.setType("text/plain");  
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.weather) + ": " 
																																							 +  weatherItem.getPlaceCity());
					// The body has up to three lines. Line one is city, region and country. Line
					// two is added when today's low and high exist: the current reading and the
					// low...high range, then " - " and the current condition. Line three is the
					// tomorrow range when both values exist, then " - " and tomorrow's condition,
					// which is appended even without the range. Values not starting with "-" get a
					// "+" prefix. For example, now "5", low "-2", high "7" and condition "Cloudy"
					// give "+5 (-2...+7) - Cloudy" after the now label.
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, res.getString(R.string.weather) + ": " 
																																						 +  weatherItem.getPlaceCity() + ", " 
																																						 +  weatherItem.getPlaceRegion() + ", " 
																																						 +  weatherItem.getPlaceCountry() + "\n"
																																						 + 
																																						 (weatherItem.getNowTemp() != null
																																						 &&
																																						 weatherItem.getTodayLow() != null 
																																						 && 
																																						 weatherItem.getTodayHigh() != null
																																						 ?	res.getString(R.string.now_temp) + ": "
																																						  + 
																																						   (weatherItem.getNowTemp().startsWith("-") ? 
																																						   weatherItem.getNowTemp() : "+" + weatherItem.getNowTemp())
																																						  +
																																						 " (" + 
																																						 (weatherItem.getTodayLow().startsWith("-") ? 
																																						 weatherItem.getTodayLow() : "+" + weatherItem.getTodayLow())
																																						 + "..." + 
																																						 (weatherItem.getTodayHigh().startsWith("-") ? 
																																						 weatherItem.getTodayHigh() : "+" + weatherItem.getTodayHigh()) 
																																						 + ") - "
																																						 : "")
																																						 + weatherItem.getNowCondition() + "\n"
																																						 +
																																						 (weatherItem.getTomorowLow() != null 
																																									 && 
																																						 weatherItem.getTomorowHigh() != null 
																																						 ? 
																																									 res.getString(R.string.tomorrow) + ": "
																																						+ 
																																							 (weatherItem.getTomorowLow().startsWith("-") ? 
																																						 weatherItem.getTomorowLow() : "+" + weatherItem.getTomorowLow())
																																							 + "..." 
																																							 +
																																							 (weatherItem.getTomorowHigh().startsWith("-") ? 
																																							 weatherItem.getTomorowHigh() : "+" + weatherItem.getTomorowHigh())
																																								 
																																						 : "") + " - "
																																							 + 
																																							 weatherItem.getTomorowCondition());
					
					// The chooser lets the user pick which app sends the forecast.
					ctx.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.wp_send_foreca)));
				}
				
			}
				
		};
		
		final DialogInterface.OnClickListener addForecastLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int which) {
				showAddForecastDialog(ctx);
			}
		};
		
		final DialogInterface.OnClickListener delForecastLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {					
				// The confirmation cannot be cancelled with the back key, so only Yes or No closes
				// it.
				final AlertDialog ad = new AlertDialog.Builder(ctx).create();
				ad.setCancelable(false); 
				ad.setTitle(weatherItem.getPlaceFullName());
				ad.setMessage(ctx.getString(R.string.del_foreca_confirmation));
				ad.setIcon(android.R.drawable.ic_delete);
				ad.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {	
						// The item is removed from the activity's in-memory list first, so the
						// rewrite below stores only the remaining forecasts.
						final List<WeatherItem> weatherItems = ctx.getWeather();
						weatherItems.remove(weatherItem);
						// Locking on NewsDatabase.class serializes this rewrite with the insert in
						// showAddForecastDialog. The table is cleared and refilled inside one
						// transaction. If anything throws before setTransactionSuccessful,
						// endTransaction rolls the deletion back.
						synchronized (NewsDatabase.class) {
							final App app = (App) ctx.getApplication();
							NewsDatabase database = app.getNewsDatabase();
							final SQLiteDatabase db = database.getDatabase();
							db.beginTransaction();
							try {
								database.deleteWeather();
								for (WeatherItem wi : weatherItems) {
									database.putWeather(wi);
								}								
								db.setTransactionSuccessful();
							} finally {
								// The finally block ends the transaction and closes the database
								// even when a write fails.
								db.endTransaction();
								database.close();
							}
						}
						UICommons.showWarnToast(ctx, ctx.getResources().getString(R.string.completed), 
																   Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 
																   95);						
						// Rebuilding the news pages makes the removed forecast disappear from the
						// screen.
						ctx.initNewsPages();
						ad.dismiss();							
					}
				});
				
				ad.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {							
						ad.dismiss();							
					}
				});
							    				
				ad.show();					
			} 	
		};
		
		// Items 1 to 4 are refresh, share, add and delete, in menu order.
		final IconContextMenuItem refreshItem = new IconContextMenuItem(1, res.getString(R.string.refresh_weather), refreshIcon, refreshLis);
		final IconContextMenuItem sendForecastItem = new IconContextMenuItem(2, res.getString(R.string.wp_send_foreca), sendForecastIcon,sendForecastLis);
		final IconContextMenuItem addForecastItem = new IconContextMenuItem(3, res.getString(R.string.wp_add_foreca), addForecastIcon,addForecastLis);
		final IconContextMenuItem delForecastItem = new IconContextMenuItem(4, res.getString(R.string.wp_del_foreca), delForecastIcon, delForecastLis);
		
		
		iconicItems.add(refreshItem);
		iconicItems.add(sendForecastItem);
		iconicItems.add(addForecastItem);
		iconicItems.add(delForecastItem);
		
		final Dialog popup = IconContextMenu.createMenu(ctx, res.getString(R.string.wp_title), iconicItems, res.getDrawable(R.drawable.ic_list_weather));
		popup.show();
	}
		
	
	
	
	/**
	 * Shows a dialog asking for a place name and adds a new forecast entry for it. The entry is
	 * appended to the activity's weather list, stored in the database, and followed by a page
	 * rebuild.
	 */
	public static void showAddForecastDialog(final MainScreen ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.new_forecast, (ViewGroup) ctx.findViewById(R.id.id_new_theme));
		final EditText placeNameTxt = (EditText) layout.findViewById(R.id.new_theme_txt);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.wp_add_foreca);
		builder.setIcon(R.drawable.ic_list_weather);
		builder.setCancelable(true);
		placeNameTxt.setFocusable(true);
		placeNameTxt.setFocusableInTouchMode(true);
		placeNameTxt.setEnabled(true);
		// The hint shows the current-location text that is also used as the fallback value below.
		placeNameTxt.setHint(R.string.my_current_location);
        // Cancelling, like the negative button, closes the dialog without changing anything.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {	        	
   		 public void onCancel(DialogInterface dialog) { }
		});
        builder.setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				final App app = (App) ctx.getApplication();
				// Too short input falls back to the current location
				if (placeNameTxt.getText().toString().trim().length() < 3) {
					// For example, "ab" or " x " trims to fewer than 3 characters and is replaced
					// by the current-location text.
					placeNameTxt.setText(ctx.getResources().getString(R.string.my_current_location));
				}
				final List<WeatherItem> weatherItems = ctx.getWeather();
				// Duplicate check: trimmed names are compared case-insensitively, so "Paris "
				// matches "paris". Entries with a null full name never match, because
				// equalsIgnoreCase(null) is false. On a match a toast is shown and the method
				// returns, leaving the list and database unchanged.
				for (WeatherItem wi : weatherItems) {
					final String s = wi.getPlaceFullName() == null ? null : wi.getPlaceFullName().trim();
					if (placeNameTxt.getText().toString().trim().equalsIgnoreCase(s)) {
						UICommons.showInfoToast(ctx, ctx.getResources().getString(R.string.exists_new_theme_name), 
								   Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 
								   95);
						return;
					}
				}
				final WeatherItem weatherItem = new WeatherItem();
				// The comparison uses the untrimmed, case-sensitive text. It is true after the
				// fallback above, or when the user typed exactly the current-location string.
				final boolean autoLocation = placeNameTxt.getText().toString().equals(ctx.getResources().getString(R.string.my_current_location));
				weatherItem.setForecastAutodetectCurrentPlace(autoLocation);
				weatherItem.setPlaceFullName(placeNameTxt.getText().toString().trim());
				// A new entry starts with no forecast id.
				weatherItem.setForecastId(null);
				
				
				// The item is added to the in-memory list before it is stored, and only this one
				// row is inserted. The same class lock as the delete path keeps the two from
				// interleaving.
				weatherItems.add(weatherItem);
				synchronized (NewsDatabase.class) {
				    final NewsDatabase database = app.getNewsDatabase();
					final SQLiteDatabase db = database.getDatabase();
					db.beginTransaction();
					try {
						database.putWeather(weatherItem);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
						database.close();
					}
				}
				
				UICommons.showWarnToast(ctx, ctx.getResources().getString(R.string.completed), 
						   Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 
						   95);	
				// Rebuilding the pages shows the new forecast entry.
				ctx.initNewsPages();
				}
		});
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) { }
		});
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Offers to move the navigation tabs to the top or bottom, or to open the settings wizard.
	 */
	public static void showNavTabPositionCtxMenu(final MainScreen ctx) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
		final Drawable upSideTabs = res.getDrawable(R.drawable.expander_ic_minimized);
		final Drawable downSideTabs  = res.getDrawable(R.drawable.expander_ic_maximized);
		final Drawable settingsTabs  = res.getDrawable(R.drawable.icon);
			
		final DialogInterface.OnClickListener upLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
				// commit writes the flag synchronously, before StartupActivity starts and reads it
				// to lay out the tabs; finish removes the current screen.
				prefs.edit().putBoolean(Pref.NAV_BOTTOM.getValue(), false).commit();
	    		ctx.startActivity(new Intent(ctx, StartupActivity.class));
	    		ctx.finish();
			}
		};
		
		final DialogInterface.OnClickListener downLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
				prefs.edit().putBoolean(Pref.NAV_BOTTOM.getValue(), true).commit();
	    		ctx.startActivity(new Intent(ctx, StartupActivity.class));
	    		ctx.finish();
			}
		};
		
		final DialogInterface.OnClickListener setLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				// Opens StartupWizard with the extra screen_num set to 2 and closes the main
				// screen.
				final Intent settings = new Intent(ctx, StartupWizard.class);
				settings.putExtra("screen_num", 2);
				ctx.startActivity(settings);
				ctx.finish();
								
			}
		};
		
		final IconContextMenuItem upItem = new IconContextMenuItem(1, res.getString(R.string.tab_up), upSideTabs, upLis);
		final IconContextMenuItem downItem  = new IconContextMenuItem(2, res.getString(R.string.tab_down), downSideTabs, downLis);
		final IconContextMenuItem setItem  = new IconContextMenuItem(3, res.getString(R.string.tab_settingz), settingsTabs, setLis);
		
		iconicItems.add(upItem);
		iconicItems.add(downItem);
		iconicItems.add(setItem);
		final Dialog popup = IconContextMenu.createMenu(ctx, res.getString(R.string.tabs_settings_title), iconicItems, res.getDrawable(R.drawable.ic_list_news_source));
		popup.show();
	}
	
	/**
	 * Menu shown when there is no weather data: add a forecast, or turn weather off.
	 */
	public static void showNoWeatherCtxMenu(final MainScreen ctx) {
		final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
		final Resources res = ctx.getResources();
		final Drawable addIcon = res.getDrawable(android.R.drawable.ic_input_add);
		final Drawable delIcon  = res.getDrawable(android.R.drawable.ic_delete);
			
		final DialogInterface.OnClickListener addLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				showAddForecastDialog(ctx);
			}
		};
		
		final DialogInterface.OnClickListener delLis = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
				// Sets DISABLE_WEATHER to true, then restarts through StartupActivity so the new
				// setting applies from startup.
				prefs.edit().putBoolean(Pref.DISABLE_WEATHER.getValue(), true).commit();
	    		ctx.startActivity(new Intent(ctx, StartupActivity.class));
	    		ctx.finish();	
			}
		};
		
		final IconContextMenuItem addItem = new IconContextMenuItem(1, res.getString(R.string.weather_add_ctx), addIcon, addLis);
		final IconContextMenuItem delItem  = new IconContextMenuItem(2, res.getString(R.string.weather_del_ctx), delIcon, delLis);
		
		iconicItems.add(addItem);
		iconicItems.add(delItem);
		final Dialog popup = IconContextMenu.createMenu(ctx, res.getString(R.string.weather_ctx_title), iconicItems, res.getDrawable(R.drawable.ic_list_weather));
		popup.show();
	}
}
