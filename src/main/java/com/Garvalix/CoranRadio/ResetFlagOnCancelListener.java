/*
 * Clears the radio's showingTrackInfo flag when the dialog it listens to is cancelled, and changes
 * nothing else.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio124436 radio;
    ResetFlagOnCancelListener(final Radio124436 radio) {
        this.radio = radio;
    }

    public final void onCancel(final DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
