package com.Garvalix.CoranRadio;

/**
 * Each run refreshes the position once and reposts progressRunnable after 1000 ms only while
 * playing, so updates stop on pause.
 */
final class Radio124430ProgressRunnable implements Runnable {
    final Radio124430 radio;
    Radio124430ProgressRunnable(Radio124430 radio){
        this.radio = radio;
    }
	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				final int pos = radio.audioService.getPosition();
				if (pos != (-1)) {
					radio.seekBar.setProgress(pos);
					radio.setTimeText(TimeFormat.format(pos));
				}
				else {
					// Position -1 means unknown: the time text shows 0:00 while the seek bar still
					// receives -1.
					radio.seekBar.setProgress(pos);
					radio.setTimeText("0:00");
				}
	    		// repost handler every second
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
				}
			}
			else {	
				final int pos = radio.audioService.getPosition();
				if (pos != (-1)) {
					radio.setTimeText(TimeFormat.format(pos));
				}
				else {
					radio.setTimeText("0:00");
				}
	    		// repost handler every second
				if (radio.audioService.isPlaying()) {
					radio.timeView.postDelayed(radio.progressRunnable, 1000L);
				}
			}
		}
	}
}
