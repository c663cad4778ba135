/*
 * Click listener for Radio124430 that clears showingTrackInfo for any button, since the clicked
 * index is ignored; TrackInfoDismissListener does the same on cancel.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124430

final class TrackInfoDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    TrackInfoDialogClickListener(Radio124430 radio124430)
    {
        radio = radio124430;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    private final Radio124430 radio;
}
