/*
 * When a Radio124442 screen's dialog is cancelled, stops the running track-info task and clears
 * the task and item fields. With no task set, it does nothing, so dialog 3 stays as it is.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class TrackInfoLoadCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    TrackInfoLoadCancelListener(Radio124442 radio124442)
    {
        radio = radio124442;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            // The task is cancelled before the cleanup and the removal of dialog 3.
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }

    private final Radio124442 radio;
}
