/*
 * Binds the shared playlist's tracks to rows and takes each row's status text from the cache
 * manager; replacing either source redraws the whole list. Taps and long presses go through the
 * holder's stored position to the two listener interfaces, so the owning screen decides what
 * opening an episode or filling its menu does.
 */
package cloud.torviria.alroqiacharia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per episode with its title, its cache status and its saved position. A tap opens the
 * episode; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void openEpisode(int trackIndex);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu contextMenu, int trackIndex);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView statusView;
        /**
         * Set on every bind. The click and menu lambdas read it when they fire, so they report the
         * row's latest bound position, not the one it had at creation.
         */
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_text);
            statusView = itemView.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCacheManager cacheManager;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, AudioCacheManager cacheManager) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheManager(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        // A null playlist or an out-of-range index gives null, which binding shows as a row with
        // an empty title and no status.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
        // Listeners are attached once per holder rather than on each bind, which is why they go
        // through holder.position.
        holder.itemView.setOnClickListener(v -> clickListener.openEpisode(holder.position));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> contextMenuListener.populateContextMenu(menu, holder.position));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        AudioItem item = getItem(position);
        holder.titleView.setText(item == null ? "" : item.title);
        String status = "";
        if (item != null && cacheManager != null) {
            CacheItem.CacheState state = cacheManager.getStatus(item.uri);
            // NONE and READY add no label; every other state shows its localized label.
            if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.READY) status = state.getLabel(context);
            int progress = cacheManager.getProgress(item.uri);
            // A positive saved position is added as a time in milliseconds, e.g. progress 90500
            // appends "1:30" after the label and a " · " separator, or stands alone when there is
            // no label.
            if (progress > 0) status = (status.isEmpty() ? "" : status + " · ") + FormatUtils.formatTime(progress);
        }
        holder.statusView.setText(status);
        // GONE rather than empty text, so a row with no status takes no space for it.
        holder.statusView.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
