/*
 * Updates the position display once from the audio service and does nothing without one. While the
 * service is playing, positionUpdater is posted again one second later, so the display ticks only
 * during playback. With a progress bar, bar and text update and the bar posts; otherwise only the
 * text updates, posting through timeView.
 */
package com.Garvalix.CoranRadio;

final class ProgressUpdaterAlt2 implements Runnable {

  ProgressUpdaterAlt2(Radio124493 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    if (radio.audioService != null) {
      if (radio.progressBar != null) {
        int position = radio.audioService.getPosition();
        // A position of -1 shows "0:00"; the bar still receives the raw value.
        if (position != -1) {
          radio.progressBar.setProgress(position);
          radio.setTimeText(TimeFormat.format(position));
        } else {
          radio.progressBar.setProgress(position);
          radio.setTimeText("0:00");
        }
        if (radio.audioService.isPlaying())
          radio.progressBar.postDelayed(radio.positionUpdater, 1000L);
      } else {
        int position = radio.audioService.getPosition();
        if (position != -1)
          radio.setTimeText(TimeFormat.format(position));
        else
          radio.setTimeText("0:00");
        if (radio.audioService.isPlaying())
          radio.timeView.postDelayed(radio.positionUpdater, 1000L);
      }
    }
  }

  final Radio124493 radio;
}
