/*
 * When its dialog is cancelled, calls cancel(true) on the running track info task, clears the task
 * and pending item, and removes dialog 3; with no task set it does nothing.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124430

final class TrackInfoLoaderCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    TrackInfoLoaderCancelListener(Radio124430 radio124430)
    {
        radio = radio124430;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
            radio.pendingItem = null;
            radio.removeDialog(3);
        }
    }

    private final Radio124430 radio;
}
