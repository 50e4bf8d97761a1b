/*
 * Shows Data's preferred sources, numbered from 1, and writes every drag or swipe straight back to
 * Data. Rows read Data on each bind and count, so the adapter keeps no copy of its own. The
 * ItemTouchHelper built here only works once the caller attaches it to the RecyclerView through
 * getItemTouchHelper.
 */
package com.peldavo.peldavo.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.type.ABSource;

/**
 * {@link RecyclerView.Adapter} that lists the preferred sources in the order searches use them.
 * Drag a row to reorder, swipe it away to remove the source.
 */
public class SourceRecyclerViewAdapter extends RecyclerView.Adapter<SourceRecyclerViewAdapter.ViewHolder> {

    private ItemTouchHelper mItemTouchHelper;

    public SourceRecyclerViewAdapter() {
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Data moves the entry first, then the row moves to match: dragging row 0 onto row
                // 2 turns A, B, C into B, C, A.
                data().movePreferredSource(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The last source is refused by Data, and its row comes back.
                data().removePreferredSource(((ViewHolder) viewHolder).mItem);
                // A full refresh renumbers every row, since the positions of all later rows
                // change.
                notifyDataSetChanged();
            }
        });
    }

    private Data data() {
        return PeldaVoApp.getInstance().getPeldavoData();
    }

    public ItemTouchHelper getItemTouchHelper() {
        return mItemTouchHelper;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_collection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mItem = data().getPreferredSources().get(position);
        holder.mIdView.setText("" + (position + 1));
        holder.mContentView.setText(holder.mItem.getName());
    }

    @Override
    public int getItemCount() {
        // Counts Data's list directly, so changes made elsewhere show after a notify call.
        return data().getPreferredSources().size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mIdView;
        public final TextView mContentView;
        /**
         * Set on bind; onSwiped reads it to know which source to remove.
         */
        public ABSource mItem;

        public ViewHolder(View view) {
            super(view);
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
        }
    }
}
