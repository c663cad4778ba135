package com.Garvalix.CoranRadio;

/**
 * Fills track info from tag metadata and leaves the stream listener block blank, then shows dialog
 * 2.
 */
final class SimpleMetadataListener implements TrackInfoListener {

    final Radio124443 radio;
    final AudioItem    item;

    SimpleMetadataListener(Radio124443 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadataResult(TrackInfo info) {
        radio.removeDialog(3);
        Radio124443.access$4200(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with only the title and source filled.
        if (info != null) {
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoSource = item.getSource();
        Radio124443.access$4600(radio);
        radio.showingTrackInfo = true;
        Radio124443.access$5000(radio);
        radio.showDialog(2);
    }

}
