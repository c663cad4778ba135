/*
 * Clears the activity's showingTrackInfo flag when the track-info dialog is cancelled, for example
 * by the back key.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class Radio124478TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Radio124478 radio;

    Radio124478TrackInfoCancelListener(Radio124478 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }

}
