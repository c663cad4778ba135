/*
 * Clears the activity's showingTrackInfo flag when a dialog button is clicked; which button it was
 * is ignored.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class Radio124478TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Radio124478 radio;

    Radio124478TrackInfoOkListener(Radio124478 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }

}
