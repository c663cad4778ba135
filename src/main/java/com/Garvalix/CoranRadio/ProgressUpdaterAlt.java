/*
 * Periodic tick for a Radio124487 screen's position display. It copies the player position into
 * the seek bar and the time label, then schedules timeUpdater one second later while playback
 * continues. A paused or stopped player gets no further tick.
 */
package com.Garvalix.CoranRadio;

final class ProgressUpdaterAlt implements Runnable {
   final Radio124487 radio;


   ProgressUpdaterAlt(Radio124487 radio) {
      this.radio = radio;
   }

   public final void run() {
      // No bound service: skip this tick and schedule no further one.
      if(this.radio.audioService != null) {
         if(this.radio.seekBar != null) {
            int position = this.radio.audioService.getPosition();
            // A position of -1 means unknown: the bar gets -1 and the label shows "0:00".
            if(position != -1) {
               this.radio.seekBar.setProgress(position);
               this.radio.setTimeText(TimeFormat.format(position));
            } else {
               this.radio.seekBar.setProgress(position);
               this.radio.setTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               // The view's handler runs the next tick on the UI thread in about 1000 ms.
               this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000L);
            }
         } else {
            // Without a seek bar, only the time text is refreshed.
            int position = this.radio.audioService.getPosition();
            if(position != -1) {
               this.radio.setTimeText(TimeFormat.format(position));
            } else {
               this.radio.setTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               // timeCurrentView carries the repost when there is no seek bar, so it must be
               // non-null.
               this.radio.timeCurrentView.postDelayed(this.radio.timeUpdater, 1000L);
            }

         }
      }
   }
}
