/*
 * Lists book sources and source groups so the user can select them, taken either from a given
 * group or from a GetSources call. With a group, there is one row per entry in that group. Without
 * one, the adapter starts GetSources and shows one progress row until the call completes, one
 * error row if it fails, and one row per item once it has finished. Source rows are checkboxes
 * that add or remove the source from the preferred sources, and clicking any row passes that row's
 * item to the listener. Each event from the call triggers a full refresh.
 */
package com.peldavo.peldavo.adapter;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetSources;
import com.peldavo.peldavo.data.type.ABSource;
import com.peldavo.peldavo.data.type.ABSourceGroup;
import com.peldavo.peldavo.fragment.SelectSourcesFragment;

public class SelectSourceRecyclerViewAdapter extends BaseRecyclerViewAdapter implements MethodEvent.MethodEventListener {
    /**
     * CELL_PROGRESS_TYPE and CELL_ERROR_TYPE are used below for the loading and error rows, so
     * these two values must stay distinct from them.
     */
    static int SOURCE_TYPE = 1;
    static int GROUP_TYPE = 2;

    private final SelectSourcesFragment.OnListFragmentInteractionListener mListener;
    private final Context mContext;
    /**
     * Stays null when a source group is given; every later check tests it before use.
     */
    private GetSources mMethod = null;
    /**
     * When set, it takes precedence over mMethod in every lookup below.
     */
    private ABSourceGroup mSourceGroup = null;
    private SwipeRefreshLayout mSwipeRefresh;

    public SelectSourceRecyclerViewAdapter(Context context, SelectSourcesFragment.OnListFragmentInteractionListener listener) {
        mContext = context;
        mListener = listener;
        // The adapter registers before calling run(), so the result reaches eventOccured.
        mMethod = new GetSources();
        mMethod.addMethodEventListener(this);
        mMethod.run();
    }

    public SelectSourceRecyclerViewAdapter(Context context, SelectSourcesFragment.OnListFragmentInteractionListener listener, ABSourceGroup sourceGroup) {
        mContext = context;
        mListener = listener;
        // A group that is given is shown directly, so no request is made.
        if (sourceGroup != null) {
            mSourceGroup = sourceGroup;
        } else {
            mMethod = new GetSources();
            mMethod.addMethodEventListener(this);
            mMethod.run();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mSourceGroup != null) {
            // A group's entries can be sources or nested groups; any entry that is not an ABSource
            // is shown as a group row.
            if (mSourceGroup.getSources().get(position) instanceof ABSource) {
                return SOURCE_TYPE;
            } else {
                return GROUP_TYPE;
            }
        }
        // Errors are checked before completion, so a failed call shows only the single error row.
        if (mMethod != null && mMethod.hasError()) {
            // error row
            return CELL_ERROR_TYPE;
        }
        if (mMethod != null && mMethod.isComplete()) {
            if ((Object) mMethod.getList().get(position) instanceof ABSource) {
                return SOURCE_TYPE;
            } else {
                return GROUP_TYPE;
            }
        }
        // still loading
        return CELL_PROGRESS_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_absourcegroup, parent, false);
            return new GroupViewHolder(view);
        } else if (viewType == SOURCE_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_absourceselect, parent, false);
            return new SourceViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // This branch binds the rows of a given group, following the same order of checks as
        // getItemViewType.
        if (mSourceGroup != null) {
            if (viewHolder instanceof BaseViewHolder) {
                final BaseViewHolder holder = (BaseViewHolder) viewHolder;
                holder.configureSelf(mSourceGroup.getSources().get(position));
                // The click listener is set again on every bind and reads holder.getItem() when
                // clicked, so a recycled holder reports its current item.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(holder.getItem());
                        }
                    }
                });
            }
            return;
        }
        if (mMethod != null && mMethod.hasError()) {
            // getItemViewType returned CELL_ERROR_TYPE for this single row, so its holder came from
            // the base adapter.
            configureErrorViewHolder((ErrorViewHolder) viewHolder, mMethod.getError());
            return;
        }
        // Progress rows fall through both checks and bind nothing here.
        if (mMethod != null && mMethod.isComplete()) {
            if (viewHolder instanceof BaseViewHolder) {
                final BaseViewHolder holder = (BaseViewHolder) viewHolder;
                holder.configureSelf(mMethod.getList().get(position));
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(holder.getItem());
                        }
                    }
                });
            }
            return;
        }
    }

    /**
     * The counts match the cases in getItemViewType: the group's size, 1 for the error row, the
     * list size once complete, and 1 for the progress row.
     */
    @Override
    public int getItemCount() {
        if (mSourceGroup != null) {
            return mSourceGroup.getSources().size();
        }
        if (mMethod != null && mMethod.hasError()) {
            return 1;
        }
        if (mMethod != null && mMethod.isComplete()) {
            return mMethod.getList().size();
        }
        return 1;
    }

    /**
     * One event can change both the row count and the row types at once, so the whole list is
     * refreshed.
     */
    @Override
    public void eventOccured(MethodEvent event) {
        // If a refresh spinner is held, it is stopped and released so that later events do not
        // touch it.
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
            mSwipeRefresh = null;
        }
        notifyDataSetChanged();
    }

    public class GroupViewHolder extends BaseViewHolder {
        public final View mView;
        public final TextView mContentView;
        public ABSourceGroup mGroup;

        public GroupViewHolder(View view) {
            super(view);
            this.mView = view;
            this.mContentView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public void configureSelf(Object item) {
            // Items of any other type are ignored, so the holder keeps whatever it showed before.
            if (item instanceof ABSourceGroup) {
                mGroup = (ABSourceGroup) item;
                mContentView.setText(mGroup.getName());
            }
        }

        @Override
        public Object getItem() {
            return mGroup;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    public class SourceViewHolder extends BaseViewHolder {
        public final View mView;
        public final CheckBox mContentView;
        public ABSource mSource;

        public SourceViewHolder(View view) {
            super(view);
            this.mView = view;
            this.mContentView = (CheckBox) view.findViewById(R.id.content);
        }

        @Override
        public void configureSelf(Object item) {
            if (item instanceof ABSource) {
                mSource = (ABSource) item;
                mContentView.setText(mSource.getName());
                // The checked state is read from the stored preferences on every bind, because the
                // holder may have shown another source before. The old listener is dropped first so
                // that this does not count as a toggle.
                mContentView.setOnCheckedChangeListener(null);
                mContentView.setChecked(PeldaVoApp.getInstance().getPeldavoData().hasPreferredSource(mSource));
                mContentView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            PeldaVoApp.getInstance().getPeldavoData().addPreferredSource(mSource);
                        } else {
                            // When the data refuses the removal, the box is checked again so it
                            // keeps matching the stored preferences.
                            if (!PeldaVoApp.getInstance().getPeldavoData().removePreferredSource(mSource)) {
                                mContentView.setChecked(true);
                            }
                        }
                        // The listener is told after every toggle, and may be null.
                        if (mListener != null) {
                            mListener.sourcesChanged();
                        }
                    }
                });
            }
        }

        @Override
        public Object getItem() {
            return mSource;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Common base for the row holders: configureSelf binds a list item, and getItem returns that
     * item for click handling.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder  {
        public final View mView;

        public BaseViewHolder(View view) {
            super(view);
            this.mView = view;
        }

        public abstract void configureSelf(Object item);

        public abstract Object getItem();
    }
}
