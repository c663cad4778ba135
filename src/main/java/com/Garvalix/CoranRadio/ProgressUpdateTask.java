/*
 * Shows the audio service's position as elapsed time in the Radio124433 activity, and on the seek
 * bar when one exists. While the service is playing, it reposts timeUpdater one second later, so
 * the update repeats until playback stops. With no service, nothing runs and nothing is reposted.
 */
package com.Garvalix.CoranRadio;

final class ProgressUpdateTask implements Runnable{
    final Radio124433 radio;
    ProgressUpdateTask(final Radio124433 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (this.radio.audioService != null) {
            int position;
            String time;
            String total;
            if (this.radio.seekBar != null) {
                position = this.radio.audioService.getPosition();
                // A position of -1 shows 0:00, though the seek bar still receives -1.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                    this.radio.setTimeText(time);
                } else {
                    total = "0:00";
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText(total);
                }
                if (this.radio.audioService.isPlaying()) {
                    // The repost goes through the seek bar here. Without one, timeCurrentView
                    // carries it below, so that view is dereferenced in that case.
                    this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000L);
                }
            } else {
                position = this.radio.audioService.getPosition();
                if (position != -1) {
                    time = TimeFormat.format(position);
                    this.radio.setTimeText(time);
                } else {
                    total = "0:00";
                    this.radio.setTimeText(total);
                }
                if (this.radio.audioService.isPlaying()) {
                    // Only a playing service reschedules, so pausing or stopping ends the
                    // one-second cycle.
                    this.radio.timeCurrentView.postDelayed(this.radio.timeUpdater, 1000L);
                }
            }

        }
    }
}
