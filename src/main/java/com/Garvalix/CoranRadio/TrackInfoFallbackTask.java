/*
 * Runnable for Radio124430 that opens track info dialog 2 without looked-up data. It removes
 * dialog 3, clears pendingItem and trackInfoTask, and takes the title and description from the
 * item. Artist, album, year and stream text are set to empty strings so no earlier result shows.
 */
package com.Garvalix.CoranRadio;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124430, AudioItem

final class TrackInfoFallbackTask
    implements Runnable
{

    TrackInfoFallbackTask(Radio124430 radio124430, AudioItem audioitem)
    {
        radio = radio124430;
        item = audioitem;
    }

    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio124430 radio;
    private final AudioItem item;
}
