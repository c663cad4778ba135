/*
 * Shows the track info dialog for an item whose details could not be read, using only its saved
 * title and description.
 */
package com.Garvalix.CoranRadio;

final class IoErrorRunnable
    implements Runnable
{

    IoErrorRunnable(Radio124437 radio124437, AudioItem audioitem)
    {
        radio = radio124437;
        item = audioitem;
    }

    public final void run()
    {
        radio.removeDialog(3);
        radio.gettingTrackInfoItem = null;
        radio.trackInfoLoader = null;
        radio.trackInfoTitle = item.getTitle();
        // Artist, album, year and server status are blanked so no earlier lookup's details appear
        // beside this item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio124437 radio;
    private final AudioItem item;
}
