/*
 * Clears radio.showingTrackInfo whichever dialog button is pressed, since `which` is ignored. The
 * track info listeners set the flag before showDialog(2).
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    final Radio124443 radio;

    DialogClickListener(Radio124443 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }

}
