package com.blogspot.dordenix.news.compatability;

import java.lang.reflect.Array;

/**
 * Array helpers missing on old Android versions (java.util.Arrays.copyOfRange came with API 9).
 */
public final class WrapArrays {

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private WrapArrays() {
	}

	/**
	 * Same contract as java.util.Arrays.copyOfRange: elements from (inclusive) to to (exclusive);
	 * places past the end of the original are null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] copyOfRange(final T[] original, final int from, final int to) {
		final int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		final T[] rv = (T[]) Array.newInstance(original.getClass().getComponentType(), newLength);
		System.arraycopy(original, from, rv, 0, Math.min(original.length - from, newLength));
		return rv;
	} // copyOfRange

} // class WrapArrays
