package com.blogspot.dordenix.news.commons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers for news pictures.
 */
public final class Images {

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private Images() {
	}

	/**
	 * Returns a grey copy of the picture (for the Newspaper style); the source is left as it is.
	 */
	public static Bitmap toGreyScale(final Bitmap src) {
		final Bitmap rv = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(rv);
		final ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		final Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(src, 0, 0, paint);
		return rv;
	} // toGreyScale

	/**
	 * Returns a copy of the picture with its corners rounded by the given radius (pixels); the
	 * rounded shape is drawn in the given colour and the picture is laid into it, so the corners
	 * outside it are transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(final Bitmap src, final int radius, final int color) {
		final Bitmap rv = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(rv);
		final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return rv;
	} // getRoundedCornerBitmap

} // class Images
