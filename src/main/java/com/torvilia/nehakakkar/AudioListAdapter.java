/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the playlist
 * directly, and setPlaylist swaps it and redraws every row. Listeners are attached once per holder
 * and report the adapter position at event time. addTrackActions is a static menu builder the
 * adapter itself never calls.
 */
package com.torvilia.nehakakkar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row is
 * marked, and a downloaded copy is noted. A tap reports the row to the ItemClickListener, a long press opens its context menu
 * through the ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final View status;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = row.findViewById(R.id.row_status);
		}
	}

	/**
	 * Offers a track's cache and playback actions, context-menu groups 11 to 19, under the
	 * conditions the screens' handlers check: download and offline copy for a downloadable track,
	 * cancel with the cache service bound, pause and stop for the track being played, reset for
	 * that track or, with both services bound, any track.
	 */
	public static void addTrackActions(ContextMenu menu, int position, AudioItem item, boolean audioBound,
			boolean cacheBound, boolean playingThisTrack)
	{
		// Groups 11 and 12 are added only for FILE tracks. A null item gets neither of them, and
		// no group 19 either.
		if (item != null && item.isDownloadable() && !item.type.isLiveStream())
		{
			// Every entry uses the row position as its item id, so a handler can read the row from
			// the menu item and the action from the group id.
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_make_available_offline);
		}
		if (cacheBound)
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
		// Groups 14 and 15 are always offered, even for a null item.
		menu.add(14, position, 0, R.string.audio_context_menu_play_from_track);
		menu.add(15, position, 0, R.string.audio_context_menu_play_folder);
		if (playingThisTrack)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Example: playing this track shows reset with no service bound, and a track that is not
		// playing still gets it when both services are bound.
		if (playingThisTrack || (audioBound && cacheBound))
			menu.add(18, position, 0, R.string.audio_context_menu_reset);
		if (item != null)
			menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * setPlaylist replaces this. While it is null, getItemCount gives zero, so onBindViewHolder is
	 * never reached without a playlist.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at a position, or null. */
	public Object getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The listeners belong to the holder, not to a position, so a recycled holder reports
		// whichever row it shows when tapped.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// getAdapterPosition gives the row's current position, or NO_POSITION (-1) when
				// the holder has none; the listener receives the value as it is.
				itemClickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// A current row gets a bold title and the current_track background. Other rows get NORMAL
		// and colour 0, which resets a recycled view that was current before.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Offline is judged by whether the file at getCacheFile's hashed name exists, not by the
		// cache index, and only for FILE tracks.
		boolean offline = item.isDownloadable() && AudioCacheMap.getCacheFile(item.uri).exists();
		holder.status.setVisibility(offline ? View.VISIBLE : View.GONE);
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
	}
}
