/*
 * Updates the position display once. While the service is playing, it reposts
 * radio.positionUpdater one second later, so repeated runs keep the time moving until playback
 * stops or the service is gone.
 */
package com.Garvalix.CoranRadio;

// Progress update runnable for Radio124490.
final class ProgressUpdateRunnable3 implements Runnable {
    private final Radio124490 radio;

    ProgressUpdateRunnable3(Radio124490 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        int duration;
        // With no service bound, nothing is drawn and nothing is reposted, which ends the cycle.
        if (radio.audioService == null) {
            return;
        }
        if (radio.seekBar != null) {
            duration = radio.audioService.getPosition();
            // A position of -1 is shown as 0:00, and the seek bar still receives -1 as its
            // progress.
            if (duration != -1) {
                radio.seekBar.setProgress(duration);
                radio.setTimeText(TimeFormat.format(duration));
            } else {
                radio.seekBar.setProgress(duration);
                radio.setTimeText("0:00");
            }
            // The repost happens only while playing. When paused or stopped, the loop ends until
            // positionUpdater is posted again.
            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
            }
        } else {
            // Without a seek bar, only the time text is refreshed and the repost goes through
            // timeText.
            duration = radio.audioService.getPosition();
            if (duration != -1) {
                radio.setTimeText(TimeFormat.format(duration));
            } else {
                radio.setTimeText("0:00");
            }
            if (radio.audioService.isPlaying()) {
                radio.timeText.postDelayed(radio.positionUpdater, 1000L);
            }
        }
    }
}
