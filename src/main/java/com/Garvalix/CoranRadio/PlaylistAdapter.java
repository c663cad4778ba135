package com.Garvalix.CoranRadio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The station list's rows, one per playlist item (positions are playlist indexes). A row layout
 * (audio_list_row_radioN) has the TextViews row_state, row_title and row_description; the state
 * marks the current track with the player's state.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter (final Context ctx, final Playlist playlist, final int rowLayout) {
		this.inflater = LayoutInflater.from (ctx);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist (or none) in the same adapter. */
	void setPlaylist (final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged ();
	}

	@Override
	public int getCount () {
		return (playlist == null) ? 0 : playlist.size ();
	}

	@Override
	public Object getItem (final int position) {
		return (playlist == null) ? null : playlist.getItem (position);
	}

	@Override
	public long getItemId (final int position) {
		return position;
	}

	@Override
	public View getView (final int position, final View convertView, final ViewGroup parent) {
		final View row = (convertView != null) ? convertView :
				inflater.inflate (rowLayout, parent, false);
		final AudioItem item = (AudioItem) getItem (position);
		String state = "";
		if ((item != null) && playlist.isCurrentIndex (position)) {
			switch (playlist.getPlayerState ()) {
				case Playing: state = "\u25B6"; break;
				case Paused: state = "\u2016"; break;
				case Preparing: state = "\u2026"; break;
				default: state = "\u2022"; break;
			}
		}
		((TextView) row.findViewById (R.id.row_state)).setText (state);
		((TextView) row.findViewById (R.id.row_title)).setText (
				(item == null) ? "" : item.getTitle ());
		((TextView) row.findViewById (R.id.row_description)).setText (
				(item == null) ? "" : item.getDescription ());
		return row;
	}
}
