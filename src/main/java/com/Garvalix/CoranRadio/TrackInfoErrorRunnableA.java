/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info text, using radio as
 * the toast's Context.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

// Reports a failed track info lookup (Radio124487).
final class TrackInfoErrorRunnableA implements Runnable {
    private final Radio124487 radio;

    TrackInfoErrorRunnableA(Radio124487 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
