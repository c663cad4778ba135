package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class Radio124442TrackInfoCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Radio124442TrackInfoCancelListener(Radio124442 radio124442)
    {
        radio = radio124442;
    }

    /**
     * Cancelling clears the flag, just as the OK click listener does.
     */
    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    private final Radio124442 radio;
}
