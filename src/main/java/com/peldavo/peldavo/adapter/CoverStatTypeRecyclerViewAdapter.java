/*
 * Lists cover-statistic types as groups: each group with a non-empty label gets a header row
 * followed by one row per item, and unlabelled groups contribute only their items. The
 * GetCoverStatTypes query, started in the constructor, supplies the groups. Until it completes a
 * single progress row is shown, and on error a single error row. getItemViewType, onBindViewHolder
 * and getItemCount each walk the groups in order to map positions, and must agree on that layout.
 */
package com.peldavo.peldavo.adapter;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetCoverStatTypes;
import com.peldavo.peldavo.data.type.CoverStatType;
import com.peldavo.peldavo.fragment.CoverStatTypeListFragment;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CoverStatType}.
 */
public class CoverStatTypeRecyclerViewAdapter extends BaseRecyclerViewAdapter implements MethodEvent.MethodEventListener {

	/**
	 * View types handled here; every other type is left to the base class's onCreateViewHolder.
	 */
	static int ITEM_TYPE = 1;
	static int HEADER_TYPE = 2;

	private final Context mContext;
	private final CoverStatTypeListFragment.OnListFragmentInteractionListener mListener;
	private GetCoverStatTypes mMethod;
	private SwipeRefreshLayout mSwipeRefresh;

	public CoverStatTypeRecyclerViewAdapter(Context context,
											CoverStatTypeListFragment.OnListFragmentInteractionListener listener) {
		mContext = context;
		mListener = listener;
		mMethod = new GetCoverStatTypes();
		mMethod.addMethodEventListener(this);
		mMethod.run();
	}

	@Override
	public int getItemViewType(int position) {
		if (mMethod != null && mMethod.hasError()) {
			return CELL_ERROR_TYPE;
		}
		else if (mMethod != null && mMethod.isComplete()) {
			// pos tracks the first position of the current group. Example: labelled group A with 2
			// items, unlabelled group B with 3 items: position 0 is A's header, 1 to 2 are A's
			// items, 3 to 5 are B's items.
			int pos = 0;
			for (int i = 0; i < mMethod.getList().size(); ++i) {
				CoverStatType t = mMethod.getList().get(i);
				if ((position == pos && t.getLabel() != null && t.getLabel().length() > 0)) {
					return HEADER_TYPE;
				}
				else {
					pos += t.getItems().size();
					if ((t.getLabel()!=null && t.getLabel().length() > 0)) {
						pos += 1;
					}
				}
			}
			// A position that falls on no header is an item row.
			return ITEM_TYPE;
		}
		else {
			// This is the single row getItemCount reports while loading.
			return CELL_PROGRESS_TYPE;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		if (viewType == HEADER_TYPE) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_header, parent, false);
			return new HeaderViewHolder(v);
		}
		else if (viewType == ITEM_TYPE) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cover_stat_type, parent, false);
			return new ItemViewHolder(v);
		}
		else {
			return super.onCreateViewHolder(parent, viewType);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// error?
		if (mMethod != null && mMethod.hasError()) {
			// The error check comes first, so the lone row in error state binds as an error cell.
			configureErrorViewHolder((BaseRecyclerViewAdapter.ErrorViewHolder) holder, mMethod.getError());
		}
		// complete?
		else if (mMethod != null && mMethod.isComplete()) {
			int pos = 0;
			for (int i = 0; i < mMethod.getList().size(); ++i) {
				final CoverStatType t = mMethod.getList().get(i);
				// header
				if (position == pos && t.getLabel() != null && t.getLabel().length() > 0) {
					HeaderViewHolder thisHolder = (HeaderViewHolder)holder;
					thisHolder.mLabel.setText(t.getLabel());
					return;
				}
				else if (t.getLabel()!=null && t.getLabel().length() > 0) {
					pos += 1;
				}

				// Offset within this group's items. In the A and B example, position 4 gives
				// itemIdx 3 in A, which is too large; pos then becomes 3, and B yields itemIdx 1.
				int itemIdx = position - pos;
				if (itemIdx < t.getItems().size()) {
					final CoverStatType cst = t.getItems().get(itemIdx);
					final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
					itemViewHolder.mTitleView.setText(cst.getLabel());
					// Concatenating with an empty string turns the count into text.
					itemViewHolder.mCountView.setText("" + cst.getCount());
					itemViewHolder.mItem = cst;
					itemViewHolder.mView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (null != mListener) {
								// Notify the active callbacks interface (the activity, if the
								// fragment is attached to one) that an item has been selected.
								mListener.onListFragmentInteraction(itemViewHolder.mItem);
							}
						}
					});
					return;
				} else {
					pos += t.getItems().size();
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		// still loading?
		if (mMethod == null || !mMethod.isComplete()) {
			// One row, the progress cell, while the query is running.
			return 1;
		}
		// error
		else if (mMethod != null && mMethod.hasError()) {
			// A finished query with an error shows only the error row.
			return 1;
		}
		else {
			int count = 0;
			for (int i = 0; i < mMethod.getList().size(); ++i) {
				CoverStatType t = mMethod.getList().get(i);
				// Each group contributes one row per item, plus one header row if it is labelled.
				count += t.getItems().size();
				if (t.getLabel() != null && t.getLabel().length() > 0) {
					count += 1;
				}
			}
			return count;
		}
	}

	public void refresh(SwipeRefreshLayout swipeRefresh) {
		mSwipeRefresh = swipeRefresh;
		// The layout is kept so that eventOccured can stop its spinner when the refresh completes.
		mMethod.refresh();
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mLabel;

		public HeaderViewHolder(View view) {
			super(view);
			mView = view;
			mLabel = (TextView) view.findViewById(R.id.title);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mLabel.toString() + "'";
		}
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mTitleView;
		public final TextView mCountView;
		public CoverStatType mItem;

		public ItemViewHolder(View view) {
			super(view);
			mView = view;
			mTitleView = (TextView) view.findViewById(R.id.content);
			mCountView = (TextView) view.findViewById(R.id.id);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mTitleView.getText() + "'";
		}
	}

	@Override
	public void eventOccured(MethodEvent e) {
		// Clears a pending spinner once and redraws everything, since group sizes and headers may
		// all change.
		if (mSwipeRefresh != null) {
			mSwipeRefresh.setRefreshing(false);
			mSwipeRefresh = null;
		}
		notifyDataSetChanged();
	}
}
