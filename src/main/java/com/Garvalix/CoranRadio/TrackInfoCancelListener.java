/*
 * Clears Radio124432's showingTrackInfo when its dialog is cancelled, the same effect
 * TrackInfoOkListener has on a button click.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124432

final class TrackInfoCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    TrackInfoCancelListener(Radio124432 radio124432)
    {
        radio = radio124432;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    private final Radio124432 radio;
}
