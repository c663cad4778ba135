/*
 * Updates the position display once from the audio service and does nothing without one. While the
 * service is playing, progressRunnable is posted again one second later, so the display ticks only
 * during playback. With a seek bar, bar and text update and the bar posts; otherwise only the text
 * updates, posting through the time view.
 */
package com.Garvalix.CoranRadio;

final class ProgressUpdater2 implements Runnable {
  ProgressUpdater2(Radio124492 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    if (radio.audioService != null) {
      if (radio.seekBar != null) {
        int pos = radio.audioService.getPosition();
        // A position of -1 shows "0:00"; the bar still receives the raw value.
        if (pos != -1) {
          radio.seekBar.setProgress(pos);
          radio.setTimeText(TimeFormat.format(pos));
        } else {
          radio.seekBar.setProgress(pos);
          radio.setTimeText("0:00");
        }
        if (radio.audioService.isPlaying())
          radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
      } else {
        int pos = radio.audioService.getPosition();
        if (pos != -1)
          radio.setTimeText(TimeFormat.format(pos));
        else
          radio.setTimeText("0:00");
        if (radio.audioService.isPlaying())
          radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000L);
      }
    }
  }

  final Radio124492 radio;
}
