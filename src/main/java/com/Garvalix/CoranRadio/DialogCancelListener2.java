/*
 * Clears radio.showingTrackInfo when the dialog it is attached to is cancelled. The track info
 * listeners set that flag before showDialog(2).
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {

    final Radio124443 radio;

    DialogCancelListener2(Radio124443 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }

}
