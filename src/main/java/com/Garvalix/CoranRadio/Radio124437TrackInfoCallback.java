/*
 * Receives tag data for item and ends the loading step by removing dialog 3. A null result shows
 * the failure toast; otherwise title, artist, album and year fill the radio's trackInfo fields and
 * dialog 2 opens.
 */
package com.Garvalix.CoranRadio;

final class Radio124437TrackInfoCallback
    implements TrackInfoListener
{

    Radio124437TrackInfoCallback(Radio124437 radio124437, AudioItem audioitem)
    {
        radio = radio124437;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.gettingTrackInfoItem = null;
        // Missing tag data means the track could not be read: the screen says so.
        if(trackinfo == null)
        {
            radio.trackInfoLoader = null;
            new Radio124437NoItemRunnable(radio).run();
            return;
        }
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = trackinfo.getArtist();
        radio.trackInfoAlbum = trackinfo.getAlbum();
        radio.trackInfoYear = trackinfo.getYear();
        // Stream statistics are blanked so that none from an earlier stream lookup remain.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoLoader = null;
        radio.showDialog(2);
    }

    private final Radio124437 radio;
    private final AudioItem item;
}
