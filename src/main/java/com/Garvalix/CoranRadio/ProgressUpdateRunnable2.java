/*
 * Refreshes the playback position display for a Radio124443 screen. Each run reads the position
 * from radio.audioService, puts it on the seek bar when there is one, and shows it as text through
 * showCurrentTime. While the player is playing, it reposts radio.updateRunnable one second later
 * on whichever view is present. Once isPlaying turns false the loop stops by itself.
 */
package com.Garvalix.CoranRadio;

final class ProgressUpdateRunnable2 implements Runnable {

    /** The radio. */
    final Radio124443 radio;

    ProgressUpdateRunnable2(Radio124443 radioStation) {
        radio = radioStation;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int clipCurrent = radio.audioService.getPosition();
                // A position of -1 is shown as 0:00, but the seek bar still receives the raw -1.
                if (clipCurrent != -1) {
                    radio.seekBar.setProgress(clipCurrent);
                    String formattedTime = TimeFormat.format(clipCurrent);
                    radio.showCurrentTime(formattedTime);
                } else {
                    radio.seekBar.setProgress(clipCurrent);
                    radio.showCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.updateRunnable, 1000L);
                }
            } else {
                // Without a seek bar the repost goes through timeCurrentView, which is
                // dereferenced with no null check whenever the player is playing.
                int clipCurrent = radio.audioService.getPosition();
                if (clipCurrent != -1) {
                    String formattedTime = TimeFormat.format(clipCurrent);
                    radio.showCurrentTime(formattedTime);
                } else {
                    radio.showCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.updateRunnable, 1000L);
                }
            }
        }
    }

}
