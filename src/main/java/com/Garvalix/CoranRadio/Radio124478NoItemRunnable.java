/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class Radio124478NoItemRunnable implements Runnable {

    final Radio124478 radio;

    Radio124478NoItemRunnable(Radio124478 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
