/*
 * Clears the Radio124434 showingTrackInfo flag when the dialog it listens to is cancelled, so the
 * flag matches the screen again.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Radio124434 radio;
    DialogCancelListenerAlt(final Radio124434 radio) {
        this.radio = radio;
    }

    public final void onCancel(final DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
