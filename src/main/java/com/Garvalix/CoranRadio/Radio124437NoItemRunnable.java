/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; both info
 * callbacks run it directly.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class Radio124437NoItemRunnable
    implements Runnable
{

    Radio124437NoItemRunnable(Radio124437 radio124437)
    {
        radio = radio124437;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio124437 radio;
}
