/*
 * Adapts a Playlist to RecyclerView rows: each row shows the track's title and description, and
 * the current track gets a highlighted background and a play or pause icon taken from the
 * playlist's current index and playbackState. setPlaylist swaps the whole list and redraws every
 * row, and a null playlist yields no rows. Each row holder sends taps to the click listener. On a
 * long-press it calls the menu listener before addPlaybackItems, so the page's own items come
 * first. Both use getAdapterPosition, so indices follow the adapter's current positions.
 */
package com.mivorio.dev665280.app722722;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a radio page's playlist, made from the page's row layout (ids row_title,
 * row_description and row_state). The current track is highlighted and its row shows whether it
 * plays or is paused. A tap and a long-press go to the page; the long-press menu gets the page's
 * items first, then the play and cache items the page's onContextItemSelected handles (group =
 * action, item id = track index).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    // Context menu groups, as the pages handle them.
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_DOWNLOAD_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_FORGET_POSITION = 18;
    private static final int MENU_DOWNLOAD_DELETE = 19;

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged redraws every row, since the old and new lists are not compared.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the index, or null. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // playlist is not null here, because a null playlist gives a count of zero and no row is
        // bound.
        boolean current = playlist.isCurrentIndex(position);
        // A colour of 0 is fully transparent, which clears a highlight left on a recycled row that
        // was once the current one.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.playlist_current_row) : 0);
        // Rows other than the current one count as Stopped, so at most one row shows an icon.
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            holder.state.setVisibility(View.INVISIBLE);
        } else {
            // Playing, Preparing and any other state that is not Paused or Stopped show the play
            // icon.
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
    }

    /** The items the page handles beyond its own: play controls and, for remote files, the cache. */
    private void addPlaybackItems(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // Play is added for every existing track. Pause appears only while playing or preparing,
        // and Stop only when not stopped. Example: if the current track is Paused and not live,
        // the menu gets Play, Stop and Forget position, but no Pause.
        menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
        AudioService.PlaybackState state = playlist.isCurrentIndex(index) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
            if (!item.type.isLiveStream()) {
                menu.add(MENU_FORGET_POSITION, index, 0, R.string.audio_context_menu_forget_position);
            }
        }
        // All four cache items appear together for a downloadable track that is not live, whatever
        // the download's state is.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_cache);
            menu.add(MENU_DOWNLOAD_CANCEL, index, 0, R.string.audio_context_menu_stop_caching);
            menu.add(MENU_DOWNLOAD_DELETE, index, 0, R.string.audio_context_menu_delete_cache);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on as it is. It is RecyclerView.NO_POSITION (-1) while the
            // row waits for a pending adapter change.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The page's items are added first so that they stay at the top, above the play and
            // cache items.
            menuListener.onCreateTrackContextMenu(menu, index);
            addPlaybackItems(menu, index);
        }
    }
}
