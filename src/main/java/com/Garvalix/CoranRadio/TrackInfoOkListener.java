/*
 * Click listener for Radio124432 that clears showingTrackInfo whichever button is pressed, since
 * the button index is ignored.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124432

final class TrackInfoOkListener
    implements android.content.DialogInterface.OnClickListener
{

    TrackInfoOkListener(Radio124432 radio124432)
    {
        radio = radio124432;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    private final Radio124432 radio;
}
