/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast on the
 * Radio124443 screen.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio124443 radio;

    TrackInfoErrorRunnable(Radio124443 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        // The listeners have already removed dialog 3; calling removeDialog again here leaves the
        // same end state.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
