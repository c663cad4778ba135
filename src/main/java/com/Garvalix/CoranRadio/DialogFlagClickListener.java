/*
 * Click listener for a Radio124436 dialog that lowers showingTrackInfo, so the screen stops
 * treating the track-info dialog as open.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogFlagClickListener implements DialogInterface.OnClickListener {
    final Radio124436 radio;

    DialogFlagClickListener(final Radio124436 radio) {
        this.radio = radio;
    }


    /**
     * The flag is cleared whichever button id arrives.
     */
    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
