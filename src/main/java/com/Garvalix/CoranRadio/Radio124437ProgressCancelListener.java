package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class Radio124437ProgressCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Radio124437ProgressCancelListener(Radio124437 radio124437)
    {
        radio = radio124437;
    }

    /**
     * Acts only while trackInfoLoader is set. Otherwise nothing happens, and dialog 3 is not removed
     * here.
     */
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoLoader != null)
        {
            // The task is cancelled before the cleanup and the removal of dialog 3.
            radio.trackInfoLoader.cancel(true);
            radio.trackInfoLoader = null;
            radio.gettingTrackInfoItem = null;
            radio.removeDialog(3);
        }
    }

    private final Radio124437 radio;
}
