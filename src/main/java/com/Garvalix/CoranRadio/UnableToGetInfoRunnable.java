/*
 * Closes dialog 3 and shows a long toast that track info could not be obtained; the result
 * callbacks call run directly.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    UnableToGetInfoRunnable(Radio124494 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio124494 radio;
}
