package com.Garvalix.CoranRadio;

/**
 * Formats a player position in milliseconds as m:ss, or h:mm:ss from one hour on. A negative
 * (unknown) position reads 0:00.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(int position) {
		int seconds = Math.max(position, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if(hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
