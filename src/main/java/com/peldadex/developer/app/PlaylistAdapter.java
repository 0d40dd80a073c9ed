/*
 * Lists a playlist's tracks in a RecyclerView. Each row is inflated once from rowLayout, and its
 * tap and long-press handlers are wired at that time. Binding only fills in the texts and the
 * activated state. The handlers read the row's position when they fire, so a recycled row reports
 * the track it shows now. setPlaylist replaces the data and rebinds every row, and a null playlist
 * shows no rows.
 */
package com.peldadex.developer.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, from the screen's row layout: each shows its track's title and
 * description, the current track is marked, a tap goes to the ItemClickListener and a long press
 * builds the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen fill a row's context menu, given the row's position, without the adapter
     * knowing the menu items.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the two text views once per inflated row, so each rebind only sets text.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * The only field that isn't final; setPlaylist may swap it, and it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Calls notifyDataSetChanged rather than a finer update, because nothing is known about how
     * the old and new lists differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        // Returns null for a missing playlist instead of throwing.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while there is no playlist, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because the RecyclerView adds the row itself; the parent
        // is still passed so the row's layout params resolve.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time. It can be RecyclerView.NO_POSITION (-1) while
                // the data is changing, and it is passed on as is.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Reads the position when the menu is built, as the tap handler does.
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the row at the playlist's current index is activated; every other rebound row has
        // it cleared, so recycled rows don't keep the mark.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }
}
