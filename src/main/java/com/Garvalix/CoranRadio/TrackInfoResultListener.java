package com.Garvalix.CoranRadio;

/**
 * Fills the track info fields from the item and its tag data, then shows dialog 2. Dialog 3 is
 * always removed first.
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
        Radio124430.access$4200(radio);
        radio.trackTitleInfo = item.getTitle();
        // With no tag data, artist, album and year become empty strings, never null.
        if(trackinfo != null)
        {
            radio.trackArtist = trackinfo.getArtist();
            radio.trackAlbum = trackinfo.getAlbum();
            radio.trackYear = trackinfo.getYear();
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Tag data carries no stream status, so that text is always cleared.
        radio.trackShoutcast = "";
        radio.trackDescription = item.getDescription();
        Radio124430.access$4600(radio);
        radio.trackInfoVisible = true;
        Radio124430.access$5000(radio);
        radio.showDialog(2);
    }

    private final Radio124430 radio;
    private final AudioItem item;
}
