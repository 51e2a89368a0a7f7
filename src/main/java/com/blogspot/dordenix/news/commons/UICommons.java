package com.blogspot.dordenix.news.commons;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.enums.Pref;

import java.util.Locale;

/**
 * UI helpers shared by all activities: the UI language and the custom toasts.
 */
public final class UICommons {

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private UICommons() {
	}

	/**
	 * Sets the activity's locale from the stored news language (a Google News edition code). A
	 * code "language_country" gives its language ("ru_ru": Russian, "pt-BR_br": Portuguese of
	 * Brazil). A bare code names a country: its own language where the language of that name is
	 * spoken there ("de", "fr"), else English ("us", "uk"). With no stored language the system
	 * locale stays.
	 */
	public static void initUILanguage(final Activity ctx) {
		if (!Prefs.isPrefExist(Pref.NEWS_LANG, ctx.getApplicationContext()))
			return;
		final String code = Prefs.readString(Pref.NEWS_LANG, ctx.getApplicationContext()).trim().toLowerCase();
		if (code.length() == 0)
			return;
		Locale locale = Locale.ENGLISH;
		if (code.indexOf('_') > 0) {
			final String[] parts = code.substring(0, code.indexOf('_')).split("-");
			locale = (parts.length > 1) ? new Locale(parts[0], parts[1].toUpperCase()) : new Locale(parts[0]);
		} else {
			for (final Locale available : Locale.getAvailableLocales()) {
				if (available.getLanguage().equals(code) && available.getCountry().equalsIgnoreCase(code)) {
					locale = new Locale(code);
					break;
				} // if
			} // for
		} // if
		final Resources res = ctx.getResources();
		final Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = locale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	} // initUILanguage

	public static void showInfoToast(final Activity ctx, final String text, final int gravity,
			final int xOffset, final int yOffset) {
		showToast(ctx, R.layout.my_custom_info_toast, R.id.info_toast_text, text, gravity, xOffset, yOffset,
				Toast.LENGTH_LONG);
	} // showInfoToast

	public static void showWarnToast(final Activity ctx, final String text, final int gravity,
			final int xOffset, final int yOffset) {
		showToast(ctx, R.layout.my_custom_warn_toast, R.id.warn_toast_text, text, gravity, xOffset, yOffset,
				Toast.LENGTH_LONG);
	} // showWarnToast

	public static void showErrToast(final Activity ctx, final String text, final int gravity,
			final int xOffset, final int yOffset) {
		showToast(ctx, R.layout.my_custom_err_toast, R.id.err_toast_text, text, gravity, xOffset, yOffset,
				Toast.LENGTH_LONG);
	} // showErrToast

	public static void showErrToastLowDuration(final Activity ctx, final String text, final int gravity,
			final int xOffset, final int yOffset) {
		showToast(ctx, R.layout.my_custom_err_toast, R.id.err_toast_text, text, gravity, xOffset, yOffset,
				Toast.LENGTH_SHORT);
	} // showErrToastLowDuration

	private static void showToast(final Activity ctx, final int layoutId, final int textId, final String text,
			final int gravity, final int xOffset, final int yOffset, final int duration) {
		final View layout = LayoutInflater.from(ctx).inflate(layoutId, null);
		((TextView) layout.findViewById(textId)).setText(text);
		final Toast toast = new Toast(ctx.getApplicationContext());
		toast.setGravity(gravity, xOffset, yOffset);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	} // showToast

} // class UICommons
