/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class Radio124442NoItemRunnable
    implements Runnable
{

    Radio124442NoItemRunnable(Radio124442 radio124442)
    {
        radio = radio124442;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio124442 radio;
}
