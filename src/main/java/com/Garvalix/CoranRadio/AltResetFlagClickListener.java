/*
 * Clears showingTrackInfo when the dialog button it is set on is clicked; which button makes no
 * difference.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class AltResetFlagClickListener implements DialogInterface.OnClickListener {
    AltResetFlagClickListener(Radio124494 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }

    final Radio124494 radio;
}
