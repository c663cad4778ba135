/*
 * Receives the track-info result for one item. It closes dialog 3 and copies the item's title and
 * description, plus the result's album, artist and year, into the activity. It then resets the
 * scroll and opens dialog 2. A null result instead clears the task and shows the failure toast.
 */
package com.Garvalix.CoranRadio;

final class Radio124478TrackInfoCallback implements TrackInfoListener {

    final Radio124478 radio;
    final AudioItem    item;

    Radio124478TrackInfoCallback(Radio124478 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result means the track could not be read: the screen says so.
        if (info != null) {
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.currentTask = null;
            new Radio124478NoItemRunnable(radio).run();
            return;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.currentTask = null;
        radio.showDialog(2);
    }

}
