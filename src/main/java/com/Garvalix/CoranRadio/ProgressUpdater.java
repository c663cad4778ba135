/*
 * Periodic tick for a Radio124483 screen's position display. It reads the player position into the
 * seek bar and the time text, then posts timeUpdateRunnable one second later while the player is
 * playing. Once playback stops or pauses, no further post is made.
 */
package com.Garvalix.CoranRadio;

final class ProgressUpdater implements Runnable {
   final Radio124483 radio;


   ProgressUpdater(Radio124483 radio) {
      this.radio = radio;
   }

   public final void run() {
      // With no service bound the tick does nothing and is not rescheduled.
      if(this.radio.audioService != null) {
         if(this.radio.progressSeekBar != null) {
            int position = this.radio.audioService.getPosition();
            // -1 means no position is known: the bar is still given -1 and the text reads "0:00".
            if(position != -1) {
               this.radio.progressSeekBar.setProgress(position);
               this.radio.setTimeText(TimeFormat.format(position));
            } else {
               this.radio.progressSeekBar.setProgress(position);
               this.radio.setTimeText("0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               // Posting through a view runs the next tick on the UI thread about 1000 ms later.
               this.radio.progressSeekBar.postDelayed(this.radio.timeUpdateRunnable, 1000L);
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
               // Without a seek bar the time view carries the repost, so timeCurrentView must not
               // be null here.
               this.radio.timeCurrentView.postDelayed(this.radio.timeUpdateRunnable, 1000L);
            }
         }

      }
   }
}
