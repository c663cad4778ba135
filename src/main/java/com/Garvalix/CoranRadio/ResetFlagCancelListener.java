/*
 * Clears showingTrackInfo when the dialog it is set on is cancelled, such as by the back key.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class ResetFlagCancelListener implements DialogInterface.OnCancelListener {

    @Override
    public void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }

    ResetFlagCancelListener(Radio124494 radio) {
        super();
        this.radio = radio;
    }

    final Radio124494 radio;
}
