package com.Garvalix.CoranRadio;

final class ProgressUpdateRunnableAlt implements Runnable {

    /** The radio. */
    final Radio124478 radio;

    ProgressUpdateRunnableAlt(Radio124478 radioStation) {
        radio = radioStation;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int clipCurrent = radio.audioService.getPosition();
                // A position of -1 is shown as "0:00".
                if (clipCurrent != -1) {
                    radio.seekBar.setProgress(clipCurrent);
                    String formattedTime = Radio124478.access$2800(clipCurrent);
                    Radio124478.access$5600(radio, formattedTime);
                } else {
                    radio.seekBar.setProgress(clipCurrent);
                    Radio124478.access$5600(radio, "0:00");
                }
                // Reposts itself every second only while playing, so updates stop once playback
                // pauses or stops.
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
                }
            } else {
                // Without a seek bar only the time text is updated, and the repost goes through
                // timeCurrentView instead.
                Radio124478.access$3700();
                int clipCurrent = radio.audioService.getPosition();
                if (clipCurrent != -1) {
                    String formattedTime = Radio124478.access$2800(clipCurrent);
                    Radio124478.access$5600(radio, formattedTime);
                } else {
                    Radio124478.access$5600(radio, "0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000L);
                }
            }
        }
    }

}
