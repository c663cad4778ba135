/*
 * Refreshes the seek bar and time text from the audio service's position, and reposts
 * radio.positionUpdater after 1000 ms only while the service is playing. When playback stops or
 * pauses, or the service is null, no repost happens and the updates end.
 */
package com.Garvalix.CoranRadio;

final class PlaybackProgressUpdater124496
  implements Runnable
{
  final Radio124496 radio;

  PlaybackProgressUpdater124496(Radio124496 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void run()
  {
    if (radio.audioService != null)
    {
      if (radio.seekBar != null)
      {
        int position = radio.audioService.getPosition();
        // -1 becomes "0:00" in the text, but the seek bar is set to -1 as given.
        if (position != -1)
        {
          radio.seekBar.setProgress(position);
          radio.setTimeText(TimeFormat.format(position));
        }
        else
        {
          radio.seekBar.setProgress(position);
          radio.setTimeText("0:00");
        }
        if (radio.audioService.isPlaying()) {
          // The delay comes from the seek bar's handler, so updates arrive about once a second.
          radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
        }
      }
      else
      {
        // With no progress bar, only the time text is refreshed, and timeCurrentView carries the repost.
        int position = radio.audioService.getPosition();
        // Same handling of -1 as in the seek bar branch.
        if (position != -1) {
          radio.setTimeText(TimeFormat.format(position));
        } else {
          radio.setTimeText("0:00");
        }
        if (radio.audioService.isPlaying()) {
          radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000L);
        }
      }
    }
  }
}
