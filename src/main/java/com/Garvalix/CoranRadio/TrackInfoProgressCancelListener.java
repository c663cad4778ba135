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
     * Acts only while trackInfoTask is set. Otherwise nothing happens, and dialog 3 is not removed
     * here.
     */
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            // The task is cancelled before the cleanup calls and the removal of dialog 3.
            radio.trackInfoTask.cancel(true);
            Radio124432.access$5000(radio);
            Radio124432.access$4200(radio);
            radio.removeDialog(3);
        }
    }

    private final Radio124432 radio;
}
