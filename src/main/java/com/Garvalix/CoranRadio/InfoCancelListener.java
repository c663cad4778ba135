package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class InfoCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    InfoCancelListener(Radio124437 radio124437)
    {
        radio = radio124437;
    }

    /**
     * Cancelling clears the flag, just as the OK click listener does.
     */
    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    private final Radio124437 radio;
}
