/*
 * Runnable for Radio124430 that removes dialog 3 and shows a long unable_to_get_track_info toast;
 * TrackInfoResultListener runs it directly when no tag data arrives.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{
 
    TrackInfoErrorTask(Radio124430 radio124430)
    {
        radio = radio124430;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio124430 radio;
}
