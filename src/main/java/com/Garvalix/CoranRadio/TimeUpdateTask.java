/*
 * Runnable that shows the playback position from the audio service and, while the player is
 * playing, reposts radio.timeUpdater one second later, so the display keeps ticking until playback
 * stops. With a seek bar it also moves the bar; without one it updates only the time text and
 * posts on timeCurrentView.
 */
package com.Garvalix.CoranRadio;

final class TimeUpdateTask
    implements Runnable
{
    TimeUpdateTask(Radio124432 radio)
    {
        this.radio = radio;
    }

    public final void run()
    {
        // With no audio service nothing is shown and nothing is reposted, which ends the loop.
        if(this.radio.audioService == null) { } else
        if(this.radio.seekBar != null)
        {
            int i = this.radio.audioService.getPosition();
            // A position of -1 shows "0:00"; the seek bar still receives -1.
            if(i != -1)
            {
                this.radio.seekBar.setProgress(i);
                String time = TimeFormat.format(i);
                this.radio.setTimeText(time);
            } else
            {
            	this.radio.seekBar.setProgress(i);
            	this.radio.setTimeText("0:00");
            }
            if(this.radio.audioService.isPlaying())
            {
            	this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000L);
                return;
            }
        } else
        {
        	Radio124432.isTimeEnabled();
            int j = this.radio.audioService.getPosition();
            if(j != -1)
                this.radio.setTimeText(TimeFormat.format(j));
            else
                this.radio.setTimeText("0:00");
            if(this.radio.audioService.isPlaying())
            {
                // This branch posts on timeCurrentView, so that view must be set whenever there is
                // no seek bar.
                this.radio.timeCurrentView.postDelayed(this.radio.timeUpdater, 1000L);
                return;
            }
        }
    }

    private final Radio124432 radio;
}
