package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class InfoOkListener
    implements android.content.DialogInterface.OnClickListener
{

    InfoOkListener(Radio124437 radio124437)
    {
        radio = radio124437;
    }

    /**
     * The button index is ignored, so any click clears the flag.
     */
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    private final Radio124437 radio;
}
