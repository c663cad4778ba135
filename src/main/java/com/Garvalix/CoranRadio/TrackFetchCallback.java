/*
 * Receives the tag lookup result for one audio item. It removes dialog 3, clears trackInfoItem and
 * takes the title from the item. With tag data it fills artist, album, year and description, and
 * shows dialog 2. Without tag data it clears trackInfoLoader and runs ResetTrackTask for the
 * failure toast.
 */
package com.Garvalix.CoranRadio;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124432, TrackInfo, AudioItem

final class TrackFetchCallback
    implements TrackInfoListener
{

    TrackFetchCallback(Radio124432 radio124432, AudioItem audioitem)
    {
        radio = radio124432;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackTitleInfo = item.getTitle();
        // No tag data means the source could not be read: the screen says so.
        if(trackinfo != null)
        {
            radio.trackArtist = trackinfo.getArtist();
            radio.trackAlbum = trackinfo.getAlbum();
            radio.trackYear = trackinfo.getYear();
        } else
        {
            radio.trackInfoLoader = null;
            new ResetTrackTask(radio).run();
            return;
        }
        // TrackLoadCallback fills trackShoutcast on the same activity, so it is blanked here to
        // keep earlier stream data out of this dialog.
        radio.trackShoutcast = "";
        radio.trackDescription = item.getDescription();
        // Resetting the scroll makes the dialog open at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoLoader = null;
        radio.showDialog(2);
    }

    private final Radio124432 radio;
    private final AudioItem item;
}
