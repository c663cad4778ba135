/*
 * Cancel listener that clears Radio124430's showingTrackInfo; it reacts to cancel only, not to a
 * plain dismiss.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class TrackInfoDismissListener implements DialogInterface.OnCancelListener
{
    TrackInfoDismissListener(Radio124430 radio)
    {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    private final Radio124430 radio;
}
