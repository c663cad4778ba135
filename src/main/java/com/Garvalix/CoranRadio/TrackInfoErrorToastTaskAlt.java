/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched. The Radio124434
 * callbacks call run directly when a lookup fails.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class TrackInfoErrorToastTaskAlt implements Runnable{
    final Radio124434 radio;
    TrackInfoErrorToastTaskAlt(final Radio124434 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
