/*
 * Adapts a Playlist to a RecyclerView. onCreateViewHolder inflates the caller's row layout, and
 * onBindViewHolder fills the title and description from the track at that position and shows the
 * now_playing view only on the playlist's current track. Each RowHolder forwards a tap or a long
 * press, with its adapter position, to the two listeners given at construction. setPlaylist swaps
 * the data and redraws every row, and a null playlist shows no rows.
 */
package com.evtedor.tamilsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a playlist: title, description and a mark on the current track
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * rowLayoutRes must hold the TextViews title and description and the view now_playing.
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in length, order and current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null while no playlist is set; otherwise the position goes straight to Playlist.get.
        return playlist == null ? null : playlist.get(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // so that the layout's own width and height parameters apply.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here: without one getItemCount gives 0, so no row is ever bound.
        AudioItem track = playlist.get(position);
        holder.title.setText(track.title);
        holder.description.setText(track.description);
        // INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not they
        // hold the current track.
        holder.nowPlaying.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A tap reports the row's position to the click listener; a long press opens the context menu
     * the context-menu listener fills.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            nowPlaying = row.findViewById(R.id.now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
        }
    }
}
