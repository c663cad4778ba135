package com.Garvalix.CoranRadio;

final class ProgressUpdaterAlt implements Runnable {
   final Radio124487 radio;


   ProgressUpdaterAlt(Radio124487 radio) {
      this.radio = radio;
   }

   public final void run() {
      if(this.radio.audioService != null) {
         if(this.radio.seekBar != null) {
            int position = this.radio.audioService.getPosition();
            // A position of -1 still goes to the seek bar, but the time text reads 0:00.
            if(position != -1) {
               this.radio.seekBar.setProgress(position);
               Radio124487.setTimeText(this.radio, Radio124487.formatTime(position));
            } else {
               this.radio.seekBar.setProgress(position);
               Radio124487.setTimeText(this.radio, "0:00");
            }

            // Reposts every 1000 ms only while playing, so the loop ends once playback stops.
            if(this.radio.audioService.isPlaying()) {
               this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000L);
            }
         } else {
            // Without a seek bar, only the play state and the time text are refreshed.
            Radio124487.refreshPlayState();
            int position = this.radio.audioService.getPosition();
            if(position != -1) {
               Radio124487.setTimeText(this.radio, Radio124487.formatTime(position));
            } else {
               Radio124487.setTimeText(this.radio, "0:00");
            }

            if(this.radio.audioService.isPlaying()) {
               this.radio.timeCurrentView.postDelayed(this.radio.timeUpdater, 1000L);
            }

         }
      }
   }
}
