/*
 * Binds each track of a Playlist to a row built from playlist_row, filling the title, an optional
 * description and a status label, and marking the current track. Rows read the playlist field at
 * bind time, so setPlaylist must be called for a new playlist to show. Each TrackViewHolder
 * registers itself once as the row's click and context-menu listener. It forwards the row's
 * adapter position, read when the event fires, to the two listeners given to the constructor.
 */
package com.dj.gededawa.laguremixoffline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: title, description, and the row's play or download status, with
 * the current track highlighted. A tap plays a row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface TrackClickListener {
        void onTrackClick(int index);
    }

    interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Package-visible and may be null; getItemCount then gives 0, so onBindViewHolder is never
     * reached without a playlist.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because any track's status or the current track may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here, because RecyclerView adds it to the parent itself.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentTrack(position);
        // A colour of 0 is fully transparent, which clears the highlight left on a recycled row
        // that was current before.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
        // The activated state lets a state-list drawable or a caller checking isActivated tell the
        // current row apart.
        holder.itemView.setActivated(current);
        String status = "";
        // While the current track is playing or paused, the player state wins. Otherwise the cache
        // decides: downloaded with status NONE shows DOWNLOADED, downloaded with status READY
        // shows READY, and no download with NONE leaves the label empty and hidden.
        if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            status = playlist.playerState.name();
        } else {
            CacheItem cacheItem = playlist.getItemStatus(position);
            if (cacheItem.downloaded) status = CacheItem.Status.DOWNLOADED.name();
            if (cacheItem.status != CacheItem.Status.NONE) status = cacheItem.status.name();
        }
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so a recycled holder reports the row it now
            // shows.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
