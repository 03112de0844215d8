package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per track of the playlist, showing its title, the current track in
 * bold. A tap reports the row's position to the item-click listener; a long press opens the
 * screen's context menu, which the context-menu listener fills for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * @param rowLayout a row layout whose root is a TextView
     */
    public PlaylistAdapter(Context context,
                           OnItemClickListener itemClickListener,
                           OnItemContextMenuListener contextMenuListener,
                           Playlist playlist,
                           int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, or null when there is none
     */
    public AudioItem getItem(int position) {
        return playlist!=null? playlist.getItem(position): null;
    }

    @Override
    public int getItemCount() {
        return playlist!=null? playlist.size(): 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder((TextView) inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.titleView.setText(item!=null? item.title: null);
        holder.titleView.setTypeface(null, position==playlist.getCurrentIndex()? Typeface.BOLD: Typeface.NORMAL);
    }
}
