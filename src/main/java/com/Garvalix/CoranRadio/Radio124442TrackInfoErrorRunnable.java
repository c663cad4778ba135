/*
 * Closes dialog 3 and clears the pending item and task, yet still opens dialog 2, showing only the
 * item's title and description, with artist, album, year and stream statistics blank.
 */
package com.Garvalix.CoranRadio;

final class Radio124442TrackInfoErrorRunnable
    implements Runnable
{

    Radio124442TrackInfoErrorRunnable(Radio124442 radio124442, AudioItem audioitem)
    {
        radio = radio124442;
        item = audioitem;
    }

    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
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

    private final Radio124442 radio;
    private final AudioItem item;
}
