/*
 * Shows the books returned by a cover-statistics query as a list or a grid, and pages in more
 * results when the trailing progress row is bound. The GetCoverStats method, started in the
 * constructor, owns the book list. Its events and the app's book-deletion events both lead to
 * adapter notifications. In grid mode, tapping a cover inserts one full-width info row after that
 * cover's grid row, so mSelected (a book index) and mInfoIndex (an adapter position) together
 * shift every later position by one. In list mode, a row can be swiped left to confirm deleting
 * its book through the shared data store.
 */
package com.peldavo.peldavo.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetCoverStats;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.fragment.CoverStatListFragment;
import com.peldavo.util.ImageColorCategory;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Book}.
 */
public class CoverStatRecyclerViewAdapter extends BaseRecyclerViewAdapter
		implements MethodEvent.MethodEventListener, Data.DataEventListener {

	private final CoverStatListFragment.OnListFragmentInteractionListener mListener;

	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout mSwipeRefresh;
	/**
	 * Source of the rows; its list, completion flag and count drive every position calculation
	 * below.
	 */
	private GetCoverStats method = null;
	private Data.ViewMode mViewMode;
	private GridLayoutManager.SpanSizeLookup mSpanSizeLookup = null;
	private RecyclerView.ItemDecoration mItemDecoration = null;
	/**
	 * Book-list index of the tapped grid cover, or -1 when nothing is selected; it also decides
	 * whether the info row exists.
	 */
	private int mSelected = -1;
	/**
	 * Adapter position of the inserted grid info row, or -1; cells after it map to their adapter
	 * position minus one.
	 */
	private int mInfoIndex = -1;
	/**
	 * Grid column count, used to place the info row at the start of the next grid row and as the
	 * full-row span width.
	 */
	private int mNumColumns = 4;
	private ImageColorCategory mImageColorCategory = null;
	private String coverStatType = null;
	private Paint paint = new Paint();

	/**
	 * Registers for data events before the query starts, then run() begins loading at once;
	 * results arrive through eventOccured(MethodEvent).
	 */
	public CoverStatRecyclerViewAdapter(String	coverStatType, Context context, CoverStatListFragment.OnListFragmentInteractionListener listener) {
		mContext = context;
		PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);
		mListener = listener;
		this.coverStatType = coverStatType;
		this.method = buildMethod();
		method.run();
	}

	@Override
	protected void finalize() {
		PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
	}

	@Override
	public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		mRecyclerView = recyclerView;
		// No drag directions are enabled, and only leftward swipes.
		ItemTouchHelper.SimpleCallback itemTouchCallback =
				new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
		{
			@Override
			public int getSwipeDirs(RecyclerView view, RecyclerView.ViewHolder holder) {
				// Only BookViewHolder rows can be swiped; any other holder returns 0, which blocks
				// the swipe.
				if (!(holder instanceof BaseRecyclerViewAdapter.BookViewHolder)) {
					return 0;
				}
				return super.getSwipeDirs(view, holder);
			}
			@Override
			public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
				if (!(holder instanceof BaseRecyclerViewAdapter.BookViewHolder)) {
					return;
				}
				// With no info row before it, the adapter position indexes the book list directly.
				int position = holder.getAdapterPosition();
				Log.d("LT", "removing position: "+position);
				final Book b = method.getList().get(position);
				switch (direction) {
					case ItemTouchHelper.LEFT: {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(String.format(mContext.getString(R.string.delete_text), b.title))
								.setPositiveButton("REMOVE", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Removal goes through the shared data store; the
										// resulting BOOK_DELETED event is what takes the row out
										// of this adapter.
										PeldaVoApp.getInstance().getPeldavoData().removeBook(b);
									}
								})
								.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
									// Rebinding the item lets ItemTouchHelper put the swiped-away
									// row back in place.
									public void onClick(DialogInterface dialog, int id) {
										// User cancelled the dialog
										notifyItemChanged(position);
									}
								})
								.show();
						break;
					}
				}
			}
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}
			@Override
			public void onChildDraw (Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
									 float dX, float dY, int actionState, boolean isCurrentlyActive)
			{
				if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
					View itemView = viewHolder.itemView;
					float height = itemView.getBottom() - itemView.getTop();

					// Example: a 100px-tall row gives iconSize 50, spareHeight 50 and topMargin
					// 25, so the icon sits 25px in from the top, bottom and right edges.
					int iconSize = (int) (0.5 * height);
					float spareHeight = itemView.getBottom() - itemView.getTop() - iconSize;
					int topMargin = (int)(spareHeight / 2);
					if(dX > 0){
						paint.setColor(Color.parseColor("#388E3C"));
						RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX,itemView.getBottom());
						c.drawRect(background, paint);
						Drawable vectorDrawableCompat = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px, null);
						RectF icon_dest = new RectF(itemView.getLeft() + iconSize, itemView.getTop() + iconSize, itemView.getLeft() + 2*iconSize, itemView.getBottom() - iconSize);

						vectorDrawableCompat.draw(c);
					} else {
						paint.setColor(Color.parseColor("#D32F2F"));
						// Leftward swipes give a negative dX, so the red strip runs from right+dX
						// to the right edge and widens as the row slides away.
						RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
						c.drawRect(background, paint);
						Drawable vectorDrawableCompat = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px, null);
						vectorDrawableCompat.setBounds(new Rect(itemView.getRight() - iconSize - topMargin, itemView.getTop() + topMargin, itemView.getRight() - topMargin, itemView.getBottom() - topMargin));
						vectorDrawableCompat.draw(c);
					}
				}
				// The default drawing still moves the row itself by dX over the background drawn
				// above.
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return super.onCreateViewHolder(parent, viewType);
	}

	@Override
	public int getItemViewType(int position) {
		// In grid mode with a selection, the info row adds one position, which pushes the trailing
		// progress row one place further.
		int numAdjust = (mViewMode == Data.ViewMode.VIEWMODE_GRID && mSelected != -1) ? 1 : 0;
		// The position just after the last book is the progress row, which getItemCount only adds
		// while the query is incomplete.
		if (method == null || position == method.getList().size() + numAdjust) {
			return CELL_PROGRESS_TYPE;
		}
		else if (mViewMode == Data.ViewMode.VIEWMODE_LIST) {
			return CELL_BOOK_LIST;
		} else {
			if (position == mInfoIndex) {
				return CELL_BOOK_GRID_INFO;
			} else {
				return CELL_BOOK_GRID;
			}
		}
	}

	public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
		if (mSpanSizeLookup == null) {
			// Progress and info rows fill a whole grid row; each cover takes one column.
			mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if (method == null || getItemViewType(position) == CELL_PROGRESS_TYPE) {
						return mNumColumns;
					} else if (position == mInfoIndex) {
						return mNumColumns;
					}
					return 1;
				}
			};
		}
		return mSpanSizeLookup;
	};

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int adapterIndex) {

		int numAdjust = (mViewMode == Data.ViewMode.VIEWMODE_GRID && mSelected != -1) ? 1 : 0;

		if (method == null) {
			return;
		}
		else if (adapterIndex == method.getList().size() + numAdjust) {
			// Binding the progress row means the user reached the end, so the next page is
			// requested; its result arrives through eventOccured.
			method.loadMore();
		}
		else if (mViewMode == Data.ViewMode.VIEWMODE_LIST) {
			final BookViewHolder bookHolder = (BookViewHolder)holder;
			configureBookViewHolder(bookHolder, method.getList().get(adapterIndex));
			// Odd positions get the alternate background, which stripes the list.
			if (adapterIndex % 2 != 0) {
				bookHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_alt_background));
			} else {
				bookHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_background));
			}
			bookHolder.mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != mListener) {
						// Notify the active callbacks interface (the activity, if the
						// fragment is attached to one) that an item has been selected.
						mListener.onListFragmentInteraction(bookHolder.mItem);
					}
				}
			});
		}
		else if (mViewMode == Data.ViewMode.VIEWMODE_GRID) {
			if (adapterIndex != mInfoIndex) {
				// Cells after the info row sit one position later than their book index. Example
				// with 4 columns and book 5 selected: the info row is at 8, so adapter position 9
				// binds book 8.
				int selectedAdjust = (adapterIndex > mInfoIndex && mSelected != -1) ? 1 : 0;
				final int holderIndex = adapterIndex - selectedAdjust;
				final BaseRecyclerViewAdapter.BookGridViewHolder bookHolder = (BaseRecyclerViewAdapter.BookGridViewHolder) holder;
				final Book b = method.getList().get(holderIndex);
				configureBookGridViewHolder(bookHolder, b);
				bookHolder.mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != mListener) {
							// The position is read at click time, since inserting or removing the
							// info row may have moved this cell after it was bound.
							int holderIndex = bookHolder.getAdapterPosition();
							if (holderIndex > mInfoIndex && mSelected != -1) {
								holderIndex--;
							}
							// Every tap first clears the current selection, so tapping the
							// already-selected cover only closes its info row.
							int prevSelected = mSelected;
							mSelected = -1;
							int prevInfoIndex = mInfoIndex;
							mInfoIndex = -1;
							// clear the previous selection
							if (prevSelected != -1) {
								if (prevInfoIndex != -1 && prevInfoIndex < prevSelected) {
									prevSelected--;
								}
								BookGridViewHolder prevViewHolder = (BookGridViewHolder)mRecyclerView.findViewHolderForAdapterPosition(prevSelected);
								if (prevViewHolder != null) {
									prevViewHolder.mView.setBackgroundColor(Color.TRANSPARENT);
									prevViewHolder.mImageView.setBorderColor(Color.BLACK);
								}
							}
							// The old info row is removed before any new one is inserted, so the
							// new position is computed against a layout without an info row.
							if (prevInfoIndex != -1) {
								notifyItemRemoved(prevInfoIndex);
							}
							if (prevSelected != holderIndex) {
								mImageColorCategory = null;
								// Colours come only from the cached thumbnail; with no cached
								// bitmap the cell keeps its colours and the info row gets a null
								// category.
								Bitmap bmp = PeldaVoApp.getInstance().getPeldavoData().getBitmapFromMemCache(b.coverImageThumbnail.url);
								if (bmp != null) {
									mImageColorCategory = new ImageColorCategory(bmp);
									bookHolder.mView.setBackgroundColor(mImageColorCategory.getBackgroundColor().getColor());
									bookHolder.mImageView.setBorderColor(mImageColorCategory.getPrimaryColor().getColor());
								}
								mSelected = holderIndex;
								// The info row goes at the start of the next grid row: with 4
								// columns, book 5 is in row 1, giving mInfoIndex 8. When that lies
								// past method.getCount(), as in a last, partly filled row, it is
								// clamped to that count.
								int infoRowIdx = (mSelected / mNumColumns + 1);
								mInfoIndex = infoRowIdx * mNumColumns;
								if (mInfoIndex > method.getCount()) {
									mInfoIndex = method.getCount();
								}
								notifyItemInserted(mInfoIndex);
							}
						}
					}
				});
			}
			else {
				final BaseRecyclerViewAdapter.BookGridInfoViewHolder bookHolder = (BaseRecyclerViewAdapter.BookGridInfoViewHolder) holder;
				// The info row shows the selected book and reuses the colour category computed on
				// the tap.
				final Book b = method.getList().get(mSelected);
				configureBookGridInfoViewHolder(bookHolder, b, mImageColorCategory);
				bookHolder.mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != mListener) {
							// Notify the active callbacks interface (the activity, if the
							// fragment is attached to one) that an item has been selected.
							mListener.onListFragmentInteraction(bookHolder.mItem);
						}
					}
				});
			}
		}
	}

	public void refresh(SwipeRefreshLayout swipeRefresh) {
		mSwipeRefresh = swipeRefresh;
		// The swipe layout is kept so that eventOccured can stop its spinner when the refreshed
		// results arrive.
		method.refresh();
	}

	/**
	 * Must equal the grid's span count, since it sets both where the info row goes and how wide
	 * full rows are.
	 */
	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
	}

	@Override
	public int getItemCount() {
		// Example: 20 books, an incomplete query and a grid selection give 20 + 1 progress + 1
		// info = 22 rows.
		int infoPlusOne = (mViewMode == Data.ViewMode.VIEWMODE_GRID && mSelected != -1) ? 1 : 0;
		if (method == null) {
			return 0;
		}
		else {
			if (method.isComplete()) {
				return method.getList().size() + infoPlusOne;
			} else {
				return method.getList().size() + 1 + infoPlusOne;
			}
		}
	}

	@Override
	public void eventOccured(MethodEvent e) {
		// Any method event clears a pending pull-to-refresh spinner once; the full redraw covers
		// both new pages and refreshed results.
		if (mSwipeRefresh != null) {
			mSwipeRefresh.setRefreshing(false);
			mSwipeRefresh = null;
		}
		notifyDataSetChanged();
	}

	private GetCoverStats buildMethod() {
		GetCoverStats m = new GetCoverStats(coverStatType);
		m.addMethodEventListener(this);
		return m;
	}

	public void setViewMode(Data.ViewMode viewMode) {
		mViewMode = viewMode;
		// List mode has no info row, so the selection is dropped to keep positions equal to book
		// indices.
		if (mViewMode == Data.ViewMode.VIEWMODE_LIST) {
			mSelected = -1;
			mInfoIndex = -1;
		}
		notifyDataSetChanged();
	};

	@Override
	public void eventOccured(Data.DataEvent e) {
		if (e.getType() == Data.EventType.BOOK_DELETED) {
			if (method != null) {
				// Books are matched by id, and the loop stops at the first match.
				for (int i = 0; i < method.getList().size(); ++i) {
					if (method.getList().get(i).id == e.book.id) {
						method.removeItem(i);
						// A grid info row goes with the selection, so every row is redrawn.
						if (mInfoIndex != -1) {
							mSelected = -1;
							mInfoIndex = -1;
							notifyDataSetChanged();
							break;
						}
						// Without an info row the removal can animate, and rows from i on are
						// rebound so stripes and click positions follow their new indices.
						notifyItemRemoved(i);
						mSelected = -1;
						mInfoIndex = -1;
						notifyItemRangeChanged(i, method.getList().size());
						break;
					}
				}
			}
		}
	}
}
