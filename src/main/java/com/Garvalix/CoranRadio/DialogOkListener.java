/*
 * Clears the Radio124433 showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
    final Radio124433 radio;

    DialogOkListener(final Radio124433 radio) {
        this.radio = radio;
    }


    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
