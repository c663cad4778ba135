package com.Garvalix.CoranRadio;

/**
 * Fills the track info fields from the item and its tag data, then shows dialog 2; without tag
 * data it toasts unable_to_get_track_info instead. Dialog 3 is always removed first.
 */
final class TrackInfoResultListener implements TrackInfoListener
{
    TrackInfoResultListener(Radio124430 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.trackInfoTitle = item.getTitle();
        // With no tag data (the track could not be read), the screen says so.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else
        {
            radio.trackInfoTask = null;
            new TrackInfoErrorTask(radio).run();
            return;
        }
        // Tag data carries no stream status, so that text is always cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }

    private final Radio124430 radio;
    private final AudioItem item;
}
