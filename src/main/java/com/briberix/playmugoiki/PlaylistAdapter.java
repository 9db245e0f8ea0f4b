/*
 * Shows each playlist item as a row with its title and description, and marks the current track
 * with a bold title and the player's state. The rows read playlist.playerState and the current
 * index only when they are bound, so a change to either shows only after the adapter is notified.
 * ViewHolder passes taps and context-menu creation on to the two listeners, along with the row's
 * adapter position.
 */
package com.briberix.playmugoiki;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per item of the playlist, showing its title and description. A tap
 * plays the track; a long press opens the row's context menu. The current track has a bold
 * title and the player's state beside it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemPlayListener {
        void onItemPlay(int position);
    }

    public interface OnCreateItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly skips notifyDataSetChanged, so the rows keep their old content
     * until something rebinds them; setPlaylist does both steps.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final OnItemPlayListener playListener;
    private final OnCreateItemMenuListener menuListener;

    public PlaylistAdapter(Context context, OnItemPlayListener playListener,
            OnCreateItemMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.playListener = playListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (or another copy of it). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ in size and in its current
        // track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list; size() is also 0 when the playlist has no items.
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem gives null for an index that is not valid, so the row is blanked instead of
        // throwing.
        AudioItem item = (playlist == null) ? null : playlist.getItem(position);
        holder.title.setText((item == null) ? null : item.title);
        String description = (item == null) ? null : item.description;
        holder.description.setText(description);
        // TextUtils.isEmpty covers both null and "", so a track with no description shows only its
        // title.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // isCurrentIndex is false while the index is -1, so no row is marked when there is no
        // current track.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setSelected(current);
        // Both branches set the state view because holders are recycled: a row that was current
        // keeps its state text unless it is hidden here.
        if (current) {
            holder.state.setText(getStateText(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a state to its label. Null, Stopped and any state not listed get the stopped text; for
     * example, Paused gives the paused text.
     */
    private static int getStateText(AudioService.State state) {
        if (state == null) {
            return R.string.playlist_state_stopped;
        }
        switch (state) {
            case Playing:
                return R.string.playlist_state_playing;
            case Paused:
                return R.string.playlist_state_paused;
            case Preparing:
                return R.string.playlist_state_preparing;
            default:
                return R.string.playlist_state_stopped;
        }
    }

    /**
     * A row. Its context menu (shown on a long press) is filled by
     * {@link OnCreateItemMenuListener#onCreateItemMenu}, and the activity's
     * onContextItemSelected receives the chosen item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.track_description);
            state = itemView.findViewById(R.id.track_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while the row is being removed or the data changed
            // before layout, so -1 is never passed on.
            int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (playListener != null)) {
                playListener.onItemPlay(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (menuListener != null)) {
                menuListener.onCreateItemMenu(menu, position);
            }
        }
    }
}
