/*
 * Shows the service's playback position on the seek bar and time label, and repeats every second
 * while playing by reposting radio.timeTicker.
 */
package com.Garvalix.CoranRadio;

final class ProgressUpdateRunnable4 implements Runnable {
    ProgressUpdateRunnable4(Radio124494 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void run() {
        if(this.radio.audioService != null) {
            if(this.radio.seekBar != null) {
                int position = this.radio.audioService.getPosition();
                // A position of -1 shows 0:00 but is still passed to setProgress as -1.
                if(position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText(TimeFormat.format(position));
                }
                else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText("0:00");
                }

                if(this.radio.audioService.isPlaying()) {
                    // Reposting only while playing ends the cycle on pause or stop; something else
                    // must post it again.
                    this.radio.seekBar.postDelayed(this.radio.timeTicker, 1000);
                }

                return;
            }

            // Without a seek bar only the label changes, and the repost goes through timeText,
            // which must then exist.
            int position = this.radio.audioService.getPosition();
            if(position != -1) {
                this.radio.setTimeText(TimeFormat.format(position));
            }
            else {
                this.radio.setTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
                this.radio.timeText.postDelayed(this.radio.timeTicker, 1000);
            }
        }
    }

    final Radio124494 radio;
}
