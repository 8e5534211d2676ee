/*
 * Binds each track of a Playlist to an audio_playlist_row. The row shows the title, or the uri
 * when there is no title, and a marker on the current track while the player is not Stopped. Rows
 * pass taps and context-menu creation to the two listeners, together with the row's adapter
 * position. setPlaylist swaps the data and redraws every row.
 */
package com.torvevio.koria2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows a playlist's tracks by title, marks the current one while it is loaded; a tap plays a track, a long press opens its menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /**
     * A null playlist makes the list show no rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ItemMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ItemMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, because a different playlist can change any row's title and the
        // current marker.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {return playlist == null ? 0 : playlist.size();}

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners capture the holder rather than a position. The position is read when the
        // user acts, so it stays correct after rows move.
        final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {clickListener.onItemClick(holder.getAdapterPosition());}
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /** A track without a title shows its uri. */
    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // getItemCount equals playlist.size(), so bound positions are valid and getItem does not
        // return null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        // The marker shows only on the current row, and only while the player is not Stopped.
        // INVISIBLE rather than GONE keeps the marker's space, so titles do not shift.
        boolean active = playlist.playerState != AudioService.PlaybackState.Stopped;
        holder.current.setVisibility(active && playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView current;

        TrackHolder(View view) {
            super(view);
            // Both views must exist in audio_playlist_row, or the holder fields are null and
            // binding fails.
            title = view.findViewById(R.id.audio_row_title);
            current = view.findViewById(R.id.audio_row_current);
        }
    }
}
