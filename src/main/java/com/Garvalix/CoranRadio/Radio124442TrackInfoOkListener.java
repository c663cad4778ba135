package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class Radio124442TrackInfoOkListener
    implements android.content.DialogInterface.OnClickListener
{

    Radio124442TrackInfoOkListener(Radio124442 radio124442)
    {
        radio = radio124442;
    }

    /**
     * The button index is ignored, so any click clears the flag.
     */
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    private final Radio124442 radio;
}
