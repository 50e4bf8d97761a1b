/*
 * Feeds a RecyclerView with books from one of two paged lists: the recently-added list, or the
 * search results when searching is on. Every count, view type and bind call first picks the active
 * list from mSearching, then lays out its books, one optional full-width info row under the
 * selected grid item, and a progress row at the end while the list is still loading. Binding that
 * progress row asks the list for more items. List events and app-wide book add/delete events come
 * back through the two eventOccured methods, which re-notify the adapter. Swiping a list row left
 * opens a confirmation dialog that deletes the book through the shared data object.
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
import android.os.Handler;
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
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetRecentlyAddedList;
import com.peldavo.peldavo.data.method.SearchWorks;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.fragment.RecentlyAddedListFragment;
import com.peldavo.util.ImageColorCategory;

/**
 * Listens to MethodEvent for the progress of the list it runs and to Data events for books added
 * to or removed from the collection.
 */
public class RecentlyAddedRecyclerViewAdapter extends BaseRecyclerViewAdapter implements MethodEvent.MethodEventListener,Data.DataEventListener {

    /**
     * Set when the adapter is attached; the grid click handler uses it to find the previously
     * selected cell's holder.
     */
    RecyclerView mRecyclerView;
    /**
     * Held only between refresh() and the next method event, which stops its spinner and clears
     * it.
     */
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Chooses the active list everywhere: mSearchWorks when true, mGetRecentlyAddedList otherwise.
     */
    private boolean mSearching = false;

    private GetRecentlyAddedList mGetRecentlyAddedList = null;
    /**
     * Null until a debounced search starts, and set back to null whenever that search is
     * cancelled.
     */
    private SearchWorks mSearchWorks = null;
    private GridLayoutManager.SpanSizeLookup mSpanSizeLookup = null;
    private RecyclerView.ItemDecoration mItemDecoration = null;

    /**
     * mSelected is a list index; mInfoIndex is the adapter position of the inserted info row. Both
     * are NO_POSITION together when nothing is selected, and adapter positions after mInfoIndex
     * are one greater than their list index.
     */
    private int mSelected = RecyclerView.NO_POSITION;
    private int mInfoIndex = RecyclerView.NO_POSITION;
    private RecentlyAddedListFragment.ViewMode mViewMode;
    /**
     * Columns per grid row; used both for span sizes and for where the info row is inserted.
     */
    private int mNumColumns = 4;
    /**
     * Colours taken from the selected book's cached thumbnail and passed to the info row; null
     * when no thumbnail was cached.
     */
    private ImageColorCategory mImageColorCategory = null;
    private final RecentlyAddedListFragment.OnListFragmentInteractionListener mListener;
    /**
     * Reused across swipe frames instead of allocating a Paint for each draw.
     */
    private Paint paint = new Paint();

    /**
     * Registers with the shared data, then creates the recently-added list and starts it; results
     * arrive later through eventOccured(MethodEvent).
     */
    public RecentlyAddedRecyclerViewAdapter( Context c, RecentlyAddedListFragment.OnListFragmentInteractionListener listener) {

        this.mContext = c;
        PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);
        mListener = listener;
        mGetRecentlyAddedList = new GetRecentlyAddedList();
        mGetRecentlyAddedList.addMethodEventListener(this);
        // The listener is added before run() so events raised by the load reach this adapter.
        mGetRecentlyAddedList.run();
    }

    /**
     * Unregisters from the shared data's listeners when the object is finalized.
     */
    @Override
    protected void finalize()
    {
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // enable swipe-left to delete a book
        super.onAttachedToRecyclerView(recyclerView);

        // Stored before the touch helper is attached, because grid clicks look up holders through
        // it.
        mRecyclerView = recyclerView;
        // No drag directions and only a left swipe are enabled.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                // Reordering is not supported, so a move is never accepted.
                return false;
            }


            // Returns 0 for holders that are not BookViewHolder (progress, error, empty) and for
            // every row while searching, so those rows cannot be swiped.
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // this is needed to prevent swiping of progress spinner
                int swipeFlags;
                if (viewHolder instanceof BookViewHolder && !mSearching) {
                    swipeFlags = super.getSwipeDirs(recyclerView, viewHolder);
                }
                else {
                    swipeFlags = 0;
                }

                return swipeFlags;
            }

            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                // this is triggered when swipe threshold is met.
                // Remove the item and start the action
                if(mSearching) return;
                if (!(viewHolder instanceof BookViewHolder)) return;
                // Adapter position of the swiped row, used both to read the book and to restore
                // the row on cancel.
                final int position = viewHolder.getAdapterPosition();

                Log.d("LT", "removing position: "+position);
                // mSearching is false here, so this always reads the recently-added list, where a
                // list-mode position equals the list index.
                final Book b = (mSearching ? mSearchWorks : mGetRecentlyAddedList).getList().get(position);

                if (swipeDir == ItemTouchHelper.LEFT) {
                    // set up dialog confirmation
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    // The dialog text is the delete_text resource with the book title filled in.
                    builder.setMessage(String.format(mContext.getString(R.string.delete_text), b.title));
                    builder.setPositiveButton("REMOVE",
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      // remove the book from the collection (will notify via events)
                                                      PeldaVoApp.getInstance().getPeldavoData().removeBook(b);
                                                  }
                                              }).setNegativeButton("CANCEL",
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog,
                                                                      int which) {
                                                      // Cancelling rebinds the row at its position so it
                                                      // is drawn back in place after the swipe moved it
                                                      // out of view.
                                                      notifyItemChanged(position);
                                                  }
                                              }
                    ).show();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {


                // Backgrounds are painted only during a swipe, not during other gestures.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    View itemView = viewHolder.itemView;
                    float height = itemView.getBottom() - itemView.getTop();
                    // The icon is a square half the row height, centred vertically. For a 200 px
                    // row, iconSize = 100 and margin = 50.
                    int iconSize = (int)(height * 0.5);
                    // vertical margin that centres the icon in the row
                    int margin = (int)((height - iconSize) / 2.0);

                    // A positive dX means the row has moved right, so the green background runs
                    // from the row's left edge to dX.
                    if (dX > 0) {

                        paint.setColor(Color.parseColor("#388E3C"));
                        RectF background = new RectF(itemView.getLeft(),
                                                     itemView.getTop(),
                                                     dX,
                                                     itemView.getBottom());
                        c.drawRect(background, paint);

                        Drawable deleteIcon = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px,null);
                        int top = itemView.getTop() + iconSize;
                        int left = itemView.getLeft() + iconSize;
                        int right = itemView.getLeft() + iconSize * 2;
                        int bottom = itemView.getBottom() - iconSize;
                        RectF rectF = new RectF(left, top, right, bottom);

                        deleteIcon.draw(c);
                    } else {
                        // For a left swipe dX is negative, so the red strip covers the area the
                        // row uncovered. For a row whose right edge is at 1080 and dX = -300, the
                        // strip runs from 780 to 1080.
                        paint.setColor(Color.parseColor("#D32F2F"));
                        RectF background = new RectF(itemView.getRight() + dX,
                                                     itemView.getTop(),
                                                     itemView.getRight(),
                                                     itemView.getBottom());
                        c.drawRect(background, paint);

                        Drawable deleteIcon = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px,null);
                        // The icon is a square iconSize wide, set margin pixels in from the right
                        // edge. For a 200 px row ending at x 1080, the bounds are 930 to 1030
                        // across, and from the row's top + 50 to its bottom - 50.
                        deleteIcon.setBounds(new Rect(itemView.getRight() - iconSize - margin, itemView.getTop() + margin, itemView.getRight() - margin,  itemView.getBottom() - margin));
                        deleteIcon.draw(c);
                    }

                }

                // Called after the background is painted, so the translated row is drawn on top of
                // it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        // Attaching the helper is what makes the callback receive swipe and draw calls for this
        // RecyclerView.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View creation is left entirely to the base adapter, keyed by the type codes from
        // getItemViewType.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // func to return the view type for the specified position
        ListMethod listMethod = (mSearching ? mSearchWorks:mGetRecentlyAddedList);

        // An error on the active list turns the whole list into a single error cell.
        if (listMethod.hasError()) {
            return CELL_ERROR_TYPE; // error
        }

        // when grid mode and item is selected extra view is shown on every row
        int adj = (mViewMode == RecentlyAddedListFragment.ViewMode.VIEWMODE_GRID && mSelected != RecyclerView.NO_POSITION ? 1 : 0);

        // A finished list with no items becomes one empty cell, with different types for an empty
        // search and an empty recently-added list.
        if (listMethod != null && listMethod.isComplete() && listMethod.getCount() == 0) {
            if (isSearching()) {
                return CELL_EMPTY_SEARCH; // no search results
            }
            else {
                return CELL_EMPTY_RECENTLY_ADDED; // nothing recently added
            }
        } else {
            // The progress row sits just past the books and the info row. With 10 books and a grid
            // selection, adj is 1, so positions 0 to 10 are cells and position 11 is the progress
            // row.
            if (listMethod != null && position != listMethod.getList().size()+adj) {
                // Grid positions other than mInfoIndex are book cells; mInfoIndex itself is the
                // info row.
                if (mViewMode == RecentlyAddedListFragment.ViewMode.VIEWMODE_LIST) return CELL_BOOK_LIST; // list book item
                else if (position == mInfoIndex) return CELL_BOOK_GRID_INFO; // grid info item
                else return CELL_BOOK_GRID; // grid book item
            } else {
                return CELL_PROGRESS_TYPE; // progress item
            }
        }
    }

    /**
     * Created once and cached; it reads mNumColumns and mInfoIndex on each call, so later changes
     * to either still take effect.
     */
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        if (mSpanSizeLookup == null) {
            mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    ListMethod listMethod;
                    // Same active-list choice as the adapter's other methods, so spans stay in
                    // step with the view types.
                    if (mSearching) listMethod = mSearchWorks;
                    else  listMethod = mGetRecentlyAddedList;

                    // the progress bar and the grid info row span the full width,
                    // otherwise span of size 1

                    if (listMethod == null || getItemViewType(position) == CELL_PROGRESS_TYPE) return mNumColumns;
                    else if (position == mInfoIndex) return mNumColumns;
                    else return 1;
                }
            };
        }
        // The caller installs this on its GridLayoutManager; without it, the progress row and the
        // info row would take a single column.
        return mSpanSizeLookup;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The active list is read again on every bind, so switching mSearching changes what later
        // binds show.
        final ListMethod<Book> listMethod = (mSearching ? mSearchWorks:mGetRecentlyAddedList);

        // return if blank
        if (listMethod == null || (listMethod.isComplete() && listMethod.getCount() == 0)) return;

        // In the error state the single cell at position 0 is an error holder showing the list's
        // error.
        if (listMethod.hasError()) {
            ErrorViewHolder evh = (ErrorViewHolder) holder;
            configureErrorViewHolder(evh, listMethod.getError());
        } else {
            // when grid mode and item is selected extra view is shown on every row
            int adj = (mViewMode == RecentlyAddedListFragment.ViewMode.VIEWMODE_GRID && mSelected != RecyclerView.NO_POSITION ? 1 : 0);

            // Binding the progress row is the paging trigger: reaching the end of the list
            // requests the next page, and the results come back through eventOccured(MethodEvent).
            if (position == listMethod.getList().size()+adj) {
                listMethod.loadMore();
            } else {
                if (mViewMode == RecentlyAddedListFragment.ViewMode.VIEWMODE_LIST) {
                    final BookViewHolder h = (BookViewHolder) holder;
                    // In list mode no info row exists, so the position is the list index.
                    Book b = listMethod.getList().get(position);
                    configureBookViewHolder(h, b);

                    if(mSearching) {
                        // if originally found in search results, then it is a duplicate.
                        if (b.hasWork()) h.duplicate.setVisibility(View.VISIBLE);
                        else h.duplicate.setVisibility(View.GONE);
                        h.source.setVisibility(View.VISIBLE);
                        // The source line is shown only for search results and names where the
                        // book was found.
                        h.source.setText(String.format(mContext.getResources().getString(R.string.source),b.getSource().getName()));
                    }
                    else {
                        h.duplicate.setVisibility(View.GONE);
                        h.source.setVisibility(View.GONE);
                    }

                    // Odd positions get the alternate background, so the rows alternate in colour.
                    if (position % 2 != 0)
                        h.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_alt_background));
                    else
                        h.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_background));

                    // Clicks report the holder's mItem to the listener; with a null listener,
                    // clicks do nothing.
                    h.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                // Notify the active callbacks interface (the activity, if the
                                // fragment is attached to one) that an item has been selected.
                                mListener.onListFragmentInteraction(h.mItem);
                            }
                        }
                    });


                } else if (mViewMode == RecentlyAddedListFragment.ViewMode.VIEWMODE_GRID){
                    // Every grid position other than the info row holds a book.
                    if (position != mInfoIndex) {
                        // if position is past the info row while an item is selected, adjust position
                        if (position > mInfoIndex && mSelected != RecyclerView.NO_POSITION)
                            position--;

                        final BookGridViewHolder h = (BookGridViewHolder) holder;

                        // After the shift above, position is a list index. With 4 columns,
                        // mSelected 1 and mInfoIndex 4, adapter position 5 reads list index 4.
                        final Book b = listMethod.getList().get(position);
                        configureBookGridViewHolder(h,b);

                        // A grid click selects the book, opening an info row under its row, or
                        // deselects it if it is already selected.
                        h.mView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (null != mListener) {
                                    // toggle the shown info row
                                    int clicked = h.getAdapterPosition();
                                    if (clicked > mInfoIndex && mSelected != RecyclerView.NO_POSITION)
                                        clicked--;

                                    // Selection and info index are cleared first; the steps below
                                    // work from the saved previous values.
                                    int prevSelected = mSelected;
                                    mSelected = RecyclerView.NO_POSITION;
                                    int prevInfoIndex = mInfoIndex;
                                    mInfoIndex = RecyclerView.NO_POSITION;

                                    // if item is already selected,then it is a toggle off
                                    if (prevSelected != RecyclerView.NO_POSITION) {
                                        // correct index again if over
                                        if (prevInfoIndex != RecyclerView.NO_POSITION && prevInfoIndex < prevSelected)
                                            prevSelected--;

                                        // Resets the old cell's highlight; the holder is null when
                                        // that cell is not laid out, and then nothing is reset
                                        // here.
                                        BookGridViewHolder prevHolder = (BookGridViewHolder) mRecyclerView.findViewHolderForAdapterPosition(prevSelected);

                                        if (prevHolder != null) {
                                            prevHolder.mView.setBackgroundColor(Color.TRANSPARENT);
                                            prevHolder.mImageView.setBorderColor(Color.BLACK);

                                        }
                                    }

                                    // if already on grid info line then toggle/remove it
                                    if (prevInfoIndex != RecyclerView.NO_POSITION) {
                                        // Removing the old info row shifts later adapter positions
                                        // back by one.
                                        notifyItemRemoved(prevInfoIndex);
                                    }

                                    // if as toggle then dont' reshow
                                    if(prevSelected != clicked) {
                                        mImageColorCategory = null;

                                        // Colours are taken only from a thumbnail already in the
                                        // memory cache; otherwise the cell is not recoloured and
                                        // the info row gets a null category.
                                        Bitmap bitmap = PeldaVoApp.getInstance().getPeldavoData().getBitmapFromMemCache(b.coverImageThumbnail.url);
                                        if (bitmap != null) {
                                            mImageColorCategory = new ImageColorCategory(bitmap);
                                            h.mView.setBackgroundColor(mImageColorCategory.getBackgroundColor().getColor());
                                            h.mImageView.setBorderColor(mImageColorCategory.getPrimaryColor().getColor());
                                        }
                                        mSelected = clicked;
                                        // The info row goes right after the selected item's grid
                                        // row. With 4 columns and clicked 5, mInfoIndex = (5 / 4 +
                                        // 1) * 4 = 8.
                                        mInfoIndex = (mSelected / mNumColumns + 1) * mNumColumns;
                                        // if selected is in the blank row beyond end, then place at end of collection
                                        if (mInfoIndex > listMethod.getCount()) mInfoIndex = listMethod.getCount();
                                        // From here on adj is 1 in the count and type methods,
                                        // which accounts for the inserted row.
                                        notifyItemInserted(mInfoIndex);
                                    }
                                }
                            }
                        });
                    } else {
                        // grid info view (bottom)
                        BookGridInfoViewHolder infoHolder = (BookGridInfoViewHolder) holder;
                        // The info row always shows the book at the selected list index.
                        Book b = listMethod.getList().get(mSelected);
                        configureBookGridInfoViewHolder(infoHolder, b, mImageColorCategory);
                    }
                }
            }
        }
    }

    /**
     * Keeps the swipe layout so that eventOccured can stop its spinner once the reloaded list
     * reports back.
     */
    public void refresh(SwipeRefreshLayout swipeRefresh) {
        mSwipeRefresh = swipeRefresh;
        ListMethod listMethod = (mSearching ? mSearchWorks:mGetRecentlyAddedList);
        if (listMethod != null) {
            listMethod.refresh();
        }
    }

    /**
     * Does not notify; the new count is used by later span lookups and info-row placement.
     */
    public void setNumColumns(int n) {
        mNumColumns = n;

    }

    @Override
    public int getItemCount() {

        ListMethod listMethod = (mSearching ?  mSearchWorks:mGetRecentlyAddedList);
        // when grid mode and item is selected extra view is shown on every row
        int adj = (mViewMode == RecentlyAddedListFragment.ViewMode.VIEWMODE_GRID && mSelected != RecyclerView.NO_POSITION ? 1 : 0);

        // No active list, which happens while a search is pending, shows no rows at all.
        if (listMethod == null) return 0;
        // Cases: an empty finished list or an error shows 1 cell; a finished list shows books plus
        // adj; a loading list adds a progress row. A loading list of 20 with a grid selection
        // gives 22.
        if (listMethod.isComplete()  && listMethod.getCount() == 0) return 1;
        else if(listMethod.hasError()) return 1;
        else if(listMethod.isComplete()) return listMethod.getList().size()+adj;
        else return listMethod.getList().size()+1+adj;
    }

    /* Event interfaces */

    @Override
    public void eventOccured(MethodEvent event) {
        // Any list event ends a pending pull-to-refresh once, then rebinds everything.
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
            mSwipeRefresh = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public void eventOccured(Data.DataEvent event) {
        // A new book is prepended as the newest entry, but only once the recently-added list has
        // finished loading; earlier additions are not inserted here.
        if (event.getType() == Data.EventType.BOOK_ADDED) {
            if (mGetRecentlyAddedList.isComplete()) {
                mGetRecentlyAddedList.getList().add(0, event.book);
                notifyDataSetChanged();
            }
        } else if (event.getType() == Data.EventType.BOOK_DELETED) {
            // A deleted book is matched by id and only the first match is removed. The loop breaks
            // right after removeItem, so it never iterates over the changed list.
            if (mGetRecentlyAddedList.isComplete()) {
                // remove item if it is part of this list
                int i = 0;
                for (Book b : mGetRecentlyAddedList.getList()) {
                    if (b.id == event.book.id) {
                        mGetRecentlyAddedList.removeItem(i);
                        notifyDataSetChanged();
                        break;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Holds the pending delayed search so that a newer call can cancel it.
     */
    Handler mSearchHandler = null;

    /**
     * Each call cancels the running search and any pending post. Only terms longer than 3
     * characters schedule a new search after 500 ms, so fast typing restarts the delay: "abc"
     * searches nothing, while "abcd" searches.
     */
    public void search(final String term) {

        if (mSearchWorks != null) {
            // cancel current list
            mSearchWorks.cancel();
            mSearchWorks = null;
        }
        if (mSearchHandler != null) mSearchHandler.removeCallbacksAndMessages(null);

        if (term.length() > 3) {
            mSearchHandler = new Handler();

            // Captured because this inside the Runnable refers to the Runnable, not the adapter.
            final RecentlyAddedRecyclerViewAdapter adapter = this;
            mSearchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The search starts on the handler's thread once the delay has passed; its
                    // events reach this adapter through the listener added next.
                    mSearchWorks = new SearchWorks(term);
                    Log.d("text", "search string changed: " + term);
                    mSearchWorks.addMethodEventListener(adapter);
                    mSearchWorks.run();
                    adapter.notifyDataSetChanged();
                }
            }, 500);
        }

        // While searching with no active search, getItemCount returns 0, so this clears the list
        // until the delayed search starts.
        notifyDataSetChanged();
    }

    /**
     * Does not notify; callers refresh the view themselves after changing the mode.
     */
    public void setViewMode(RecentlyAddedListFragment.ViewMode viewMode) {
        mViewMode = viewMode;
    }

    /**
     * Acts only on a real change. The grid selection is cleared because its indexes belong to the
     * other list, and leaving search cancels any pending or running search.
     */
    public void setSearching(boolean searching) {

        if (mSearching != searching) {
            mSelected = RecyclerView.NO_POSITION;
            mInfoIndex = RecyclerView.NO_POSITION;
            mSearching = searching;

            if (!mSearching) {
                if (mSearchHandler != null) mSearchHandler.removeCallbacksAndMessages(null);

                if (mSearchWorks != null) {
                    // cancel current list
                    mSearchWorks.cancel();
                    mSearchWorks = null;
                }
            }

            // Rebinds everything so the other list's rows replace the current ones.
            notifyDataSetChanged();
        }
    }

    /**
     * Reports the same flag that chooses the active list; getItemViewType uses it to pick between
     * the two empty cells.
     */
    public boolean isSearching() {

        return mSearching;
    }
}
