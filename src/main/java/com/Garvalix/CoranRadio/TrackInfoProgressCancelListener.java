package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124432

final class TrackInfoProgressCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    TrackInfoProgressCancelListener(Radio124432 radio124432)
    {
        radio = radio124432;
    }

    /**
     * Acts only while trackInfoLoader is set. Otherwise nothing happens, and dialog 3 is not removed
     * here.
     */
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoLoader != null)
        {
            // The task is cancelled before the cleanup calls and the removal of dialog 3.
            radio.trackInfoLoader.cancel(true);
            radio.trackInfoLoader = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }

    private final Radio124432 radio;
}
