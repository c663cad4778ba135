package com.Garvalix.CoranRadio;

/**
 * Updates the progress bar and the elapsed time once. While the service reports playing, it
 * reposts progressRunnable every 1000 ms, so pausing or stopping ends the loop.
 */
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
      if (radio.progressBar != null)
      {
        int position = radio.audioService.getPosition();
        // A position of -1 shows "0:00" instead of a formatted time.
        if (position != -1)
        {
          radio.progressBar.setProgress(position);
          Radio124496.access$5600(radio, Radio124496.access$2800(position));
        }
        else
        {
          radio.progressBar.setProgress(position);
          Radio124496.access$5600(radio, "0:00");
        }
        if (radio.audioService.isPlaying()) {
          radio.progressBar.postDelayed(radio.progressRunnable, 1000L);
        }
      }
      else
      {
        // With no progress bar, only the time text is refreshed, and timeView carries the repost.
        Radio124496.access$3700();
        int position = radio.audioService.getPosition();
        if (position != -1) {
          Radio124496.access$5600(radio, Radio124496.access$2800(position));
        } else {
          Radio124496.access$5600(radio, "0:00");
        }
        if (radio.audioService.isPlaying()) {
          radio.timeView.postDelayed(radio.progressRunnable, 1000L);
        }
      }
    }
  }
}
