/*
 * RecyclerView adapter over a Playlist that shows each track's title and description. The row at
 * the playlist's current index also shows playerState's name and a highlight colour. Click and
 * context-menu handlers are set once per ViewHolder and report the holder's adapter position to
 * the two listeners. setPlaylist swaps the data and rebinds every row.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/*
	PlaylistAdapter - one row per track with its title and description; the current track is
	highlighted and shows the player's state.
 */
final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the click happens, so it is correct for a row that
				// moved after binding. It can be RecyclerView.NO_POSITION (-1) while the layout is
				// changing.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Holders are recycled, so the state text and background must be reset on rows that are
		// not current, or a stale highlight would stay.
		boolean current = playlist.isCurrentIndex(position);
		holder.state.setText(current ? playlist.playerState.name() : "");
		// Colour 0 is fully transparent, which clears the highlight.
		holder.itemView.setBackgroundColor(current ? context.getResources().getColor(R.color.row_current) : 0);
	}

	static final class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView)itemView.findViewById(R.id.row_title);
			description = (TextView)itemView.findViewById(R.id.row_description);
			state = (TextView)itemView.findViewById(R.id.row_state);
		}
	}
}
