/*
 * Binds each track of a Playlist to a row inflated from a layout chosen by the caller, and passes
 * taps and context-menu requests to two listeners with the row's adapter position. The playlist's
 * current index and player state are read at bind time, so a change shows only after the owner
 * notifies the adapter. setPlaylist swaps the whole list and rebinds every row.
 */
package fr.norvivan.ringtones;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, each with the track's title and description. The current track's title is
 * bold, and tinted with the theme's primary colour while the player is not stopped. A tap plays
 * the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackClick(int position);
    }

    public interface ItemContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at this position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per holder and read the position when the event happens,
        // because a recycled holder comes to show other rows.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the list is changing, getAdapterPosition can be RecyclerView.NO_POSITION,
                // and the listener then receives that value.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Typeface and colour are set on every bind, since a recycled holder may still carry the
        // bold, tinted look of the row it showed before.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        if (current && playlist.playerState != AudioService.PlayerState.Stopped) {
            holder.title.setTextColor(ThemeUtils.getAttrColor(context, R.attr.colorPrimary));
        } else {
            // Restores the colours the layout gave the title when the holder was created.
            holder.title.setTextColor(holder.titleColors);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ColorStateList titleColors;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            // Read before any tint is applied, so it keeps the layout's own colours.
            titleColors = title.getTextColors();
        }
    }
}
