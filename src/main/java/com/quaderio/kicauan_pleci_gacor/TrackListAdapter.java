/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from a caller-chosen layout. The
 * row holder forwards taps and context-menu requests, with the row's current adapter position, to
 * the two listener interfaces. Binding reads each item and the playlist's current index.
 * setPlaylist swaps the list and redraws every row, which also moves the highlight.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: a tap plays the track, a long press opens its context menu, and the
 * current track stands out.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list. It is replaced through setPlaylist.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, so the activated highlight follows the new playlist's current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here, because RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? "" : item.title);
        // The description view is optional, so row layouts without description_text still bind.
        if (holder.description != null) {
            holder.description.setText(item == null ? "" : item.description);
        }
        // Activated state marks the current track; every other row is reset, since rows are
        // reused.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            description = row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the position at tap time, not the one the row was bound with, so rows shifted
            // since binding still report where they now are.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
