/*
 * Runnable that opens track info dialog 2 with no looked-up data. It removes dialog 3 and clears
 * the pending item and loader. The title and description come from the item, and artist, album,
 * year and stream text are blanked, so nothing from an earlier lookup shows.
 */
package com.Garvalix.CoranRadio;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124432, AudioItem

final class TrackFetchFailedTask
    implements Runnable
{

    TrackFetchFailedTask(Radio124432 radio124432, AudioItem audioitem)
    {
        radio = radio124432;
        item = audioitem;
    }

    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoLoader = null;
        radio.trackTitleInfo = item.getTitle();
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio124432 radio;
    private final AudioItem item;
}
