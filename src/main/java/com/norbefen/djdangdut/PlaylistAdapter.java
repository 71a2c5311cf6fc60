/*
 * Binds a Playlist to a RecyclerView, one row per AudioItem. Each holder looks up the row's title,
 * description and current-track mark once, and onBindViewHolder fills them from the item at that
 * position. Taps and context-menu requests go from the holder to the two listeners, together with
 * the row's position at the moment of the event. setPlaylist swaps the backing playlist and
 * redraws every row, and a null playlist shows an empty list.
 */
package com.norbefen.djdangdut;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, a row a track (row_title, row_description and the current-track mark
 * row_icon in the screen's row layout). A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	/** Fills the context menu of the track at position, which the screen then handles. */
	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener trackClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Layout inflated for each row; it must contain the row_title, row_description and row_icon
	 * ids, or the holder's lookups come back empty.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.trackClickListener = trackClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** The AudioItem at position, null when there is none. */
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is replaced at once, so every row is invalidated rather than reporting
		// per-item changes.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// No playlist means zero rows, so RecyclerView never asks onBindViewHolder for an item.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
		// only for its layout params.
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a track without a description takes no blank line under
		// its title.
		holder.description.setVisibility((item.description.length() > 0) ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the mark's space, so titles stay aligned whether or not a row holds the
		// current track.
		holder.icon.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View icon;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			icon = row.findViewById(R.id.row_icon);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at tap time, not bind time, so a row that has moved since it
			// was bound still reports its current index.
			trackClickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
