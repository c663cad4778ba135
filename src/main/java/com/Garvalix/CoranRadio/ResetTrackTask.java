/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 * Both track callbacks call run directly when their lookup fails.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class ResetTrackTask
    implements Runnable
{

    ResetTrackTask(Radio124432 radio124432)
    {
        radio = radio124432;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio124432 radio;
}
