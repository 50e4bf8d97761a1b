/*
 * Binds the home screen's items to rows and passes the item of a tapped row to the listener.
 */
package com.peldavo.peldavo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.fragment.HomeFragment;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that shows the home screen's items, an icon and a title each.
 */
public class HomeItemRecyclerViewAdapter extends RecyclerView.Adapter<HomeItemRecyclerViewAdapter.ViewHolder> {

    private final List<HomeFragment.HomeItem> mValues;
    private final HomeFragment.OnListFragmentInteractionListener mListener;

    public HomeItemRecyclerViewAdapter(List<HomeFragment.HomeItem> items, HomeFragment.OnListFragmentInteractionListener listener) {
        // The list is kept as given, not copied, so changes to it show after a notify call.
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_home_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the item it is bound to, so a click reports the row's current item even
        // after the view was recycled.
        holder.mItem = mValues.get(position);
        holder.mIconView.setImageDrawable(holder.mItem.icon);
        holder.mTitleView.setText(holder.mItem.title);

        // A new click listener replaces the old one at every bind.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap does nothing.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mIconView;
        public final TextView mTitleView;
        /**
         * Set in onBindViewHolder and read by the click listener.
         */
        public HomeFragment.HomeItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = (ImageView) view.findViewById(R.id.icon);
            mTitleView = (TextView) view.findViewById(R.id.title);
        }
    }
}
