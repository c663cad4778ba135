/*
 * Clears showingTrackInfo when the dialog button it is set on is clicked, whatever the button.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener(Radio124493 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }

    final Radio124493 radio;
}
