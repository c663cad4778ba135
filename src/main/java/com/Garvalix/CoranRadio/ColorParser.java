package com.Garvalix.CoranRadio;

import android.graphics.Color;

/**
 * Parses "#rrggbb" or "#aarrggbb" (and the colour names Color knows). An unparsable string
 * throws IllegalArgumentException, which the callers catch.
 */
public final class ColorParser {

	private ColorParser () {
	}

	public static int parseColor (final String color) {
		return Color.parseColor (color);
	}
}
