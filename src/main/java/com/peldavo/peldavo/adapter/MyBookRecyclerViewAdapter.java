/*
 * Feeds a RecyclerView with a collection's books, as list rows or grid cells, from one of two
 * paged GetBookList requests: the library request built in the constructor, or a search request
 * started after a typing delay. Replies from either request come back through
 * eventOccured(MethodEvent), which redraws every row, and binding the trailing progress row asks
 * the request for its next page. Data events from the app-wide data object remove deleted books
 * and update changed covers in both lists. In grid mode, tapping a cell inserts a full-width info
 * row after that cell's grid row; mSelected and mInfoIndex track it, and the count, type and bind
 * methods all shift positions by one for it. A left swipe asks before removing a book.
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
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetBookList;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;
import com.peldavo.peldavo.fragment.BookListFragment;
import com.peldavo.util.ImageColorCategory;

public class MyBookRecyclerViewAdapter extends BaseRecyclerViewAdapter implements MethodEvent.MethodEventListener, Data.DataEventListener {

    /**
     * True while the search list, not the library list, drives counts, types and binding; each of
     * those methods picks between the two lists with this flag.
     */
    private boolean         mSearching = false;
    /**
     * Library request, built in the constructor and rebuilt when the sort changes while not
     * searching.
     */
    private GetBookList     mGetBookList = null;
    /**
     * Search request; null until a term longer than three characters has waited out the delay in
     * search, and null again after it is cancelled.
     */
    private GetBookList     mSearchBookList = null;

    private Data.ViewMode   mViewMode;
    private GridLayoutManager.SpanSizeLookup    mSpanSizeLookup = null;
    private RecyclerView.ItemDecoration         mItemDecoration = null;
    /**
     * Book index of the selected grid cell, or -1; set and cleared together with mInfoIndex.
     */
    private int             mSelected = -1;
    /**
     * Adapter position of the grid info row, or -1. It is placed after mSelected, so books at or
     * past it sit one position later than their list index.
     */
    private int             mInfoIndex = -1;
    /**
     * Used both to place the info row and as the full span of progress and info rows, so it has to
     * match the grid's span count.
     */
    private int             mNumColumns = 4;
    /**
     * Colors taken from the selected cover thumbnail and handed to the info row when it is bound;
     * null when the thumbnail was not in the memory cache.
     */
    private ImageColorCategory mImageColorCategory = null;
    private Collection mCollection;
    private String         mFilterType; // author / genre etc
    private Object         mFilter; // values on which to filter
    RecyclerView           mRecyclerView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Sort key and direction given to each new request; the constructor replaces these defaults
     * with the stored ones.
     */
    private String sort = "acquisition";
    private boolean ascending = false;
    private final BookListFragment.OnListFragmentInteractionListener mListener;

    /**
     * The stored sort is read before the first request is built, so that request uses it, and the
     * request runs at once; its replies arrive in eventOccured(MethodEvent).
     */
    public MyBookRecyclerViewAdapter(Context context, Collection collection, String filterType, Object filter, BookListFragment.OnListFragmentInteractionListener listener) {

        mContext = context;
        sort = PeldaVoApp.getInstance().getPeldavoData().getSort();
        ascending = PeldaVoApp.getInstance().getPeldavoData().isSortAscending();
        // Registers for the book deletion and change events handled in
        // eventOccured(Data.DataEvent); finalize is the only place that removes this registration.
        PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);
        mListener = listener;

        mCollection = collection;
        mFilterType = filterType;
        mFilter = filter;
        mGetBookList = buildGetBookList();
        mGetBookList.run();
    }

    @Override
    protected void finalize() {
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
    }

    /**
     * Shared by every onChildDraw call; its color is set before each background rectangle is
     * drawn.
     */
    private Paint paint = new Paint();

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the grid click handler, which looks up the previously selected cell's holder
        // through it.
        mRecyclerView = recyclerView;
        // attach swipe support
        ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // Only left swipes are enabled and no drags, and this turns swiping off for every
            // holder that is not a BookViewHolder, such as progress and placeholder rows.
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (!(viewHolder instanceof BookViewHolder)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, final int swipeDir) {
                if (!(viewHolder instanceof BookViewHolder)) {
                    return;
                }
                // The swiped row's adapter position indexes straight into the shown list. The
                // swipe itself changes no list; deleteBook removes the row when a BOOK_DELETED
                // data event arrives.
                final int adapterPosition = viewHolder.getAdapterPosition();
                Log.d("LT", "removing position: " + adapterPosition);
                final GetBookList bookList = mSearching ? mSearchBookList : mGetBookList;
                final Book b = bookList.getList().get(adapterPosition);
                if (swipeDir == ItemTouchHelper.LEFT) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(String.format(mContext.getString(R.string.delete_text), b.title));
                    builder.setPositiveButton("REMOVE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PeldaVoApp.getInstance().getPeldavoData().removeBook(b);
                        }
                    })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                // On cancel, the row is re-notified so the swiped-away item is
                                // drawn back in place.
                                public void onClick(DialogInterface dialog, int id) {
                                    notifyItemChanged(adapterPosition);
                                }
                            }).show();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // While a row is swiped, a colored strip is drawn in the space it uncovers, then
                // super draws the row at its offset. The icon is a square half the row's height,
                // centered vertically: for a 100 pixel row, size is 50 and margin 25, so on a left
                // swipe it spans right-75 to right-25 and top+25 to bottom-25.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    float height = itemView.getBottom() - itemView.getTop();
                    int size = (int)(0.5 * height);
                    int margin = (int)((height - size) / 2.0);
                    if (dX > 0) {
                        paint.setColor(Color.parseColor("#388E3C"));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        c.drawRect(background, paint);
                        Drawable d = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px,  null);
                        RectF icon_dest = new RectF(itemView.getLeft() + size, itemView.getTop() + size, itemView.getLeft() + size*2, itemView.getBottom() - size);
                        d.draw(c);
                    } else {
                        // dX is negative on a left swipe, so right + dX is the left edge of the
                        // uncovered strip, which widens as the row slides.
                        paint.setColor(Color.parseColor("#D32F2F"));
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, paint);
                        Drawable d = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px,  null);
                        Rect icon_dest = new Rect(itemView.getRight() - size - margin, itemView.getTop() + margin, itemView.getRight() - margin, itemView.getBottom() - margin);
                        d.setBounds(icon_dest);
                        d.draw(c);
                    }
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        GetBookList bookList = mSearching ? mSearchBookList : mGetBookList;
        // With a grid selection the info row takes one extra position, so the progress row moves
        // from size to size + 1; with 10 books it sits at 11.
        int additionalOffset = (mViewMode == Data.ViewMode.VIEWMODE_GRID && mSelected != -1) ? 1 : 0;

        // A finished request with no books shows one placeholder row, one for search and one for
        // the library. While there is no list at all, every position reports the load-more type.
        if (bookList != null && bookList.isComplete() && bookList.getList().size() == 0) {
            // no results (for the search or for the library)
            return mSearching ? CELL_EMPTY_SEARCH : CELL_EMPTY_COLLECTION;
        } else if (bookList == null || position == bookList.getList().size() + additionalOffset) {
            // load more item
            return CELL_PROGRESS_TYPE;
        } else if (mViewMode == Data.ViewMode.VIEWMODE_LIST) {
            return CELL_BOOK_LIST;
        } else {
            // In grid mode the info row is told apart by its position alone; every other position
            // is a book cell.
            if (position == mInfoIndex) {
                return CELL_BOOK_GRID_INFO;
            } else {
                return CELL_BOOK_GRID;
            }
        }
    }

    /**
     * Meant for the grid layout manager: progress and info rows fill a whole grid row of
     * mNumColumns spans, and each book takes one span. It is built once and reads the current list
     * on each call.
     */
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        if (mSpanSizeLookup == null) {
            mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    GetBookList bookList = mSearching ? mSearchBookList : mGetBookList;
                    if (bookList == null || getItemViewType(position) == CELL_PROGRESS_TYPE) {
                        return mNumColumns;
                    } else if (position == mInfoIndex) {
                        return mNumColumns;
                    } else {
                        return 1;
                    }
                }
            };
        }
        return mSpanSizeLookup;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder_, int position) {
        // Follows the same order of cases as getItemViewType, so each branch casts the holder to
        // the type that method chose. Binding the trailing progress row is what pages in more
        // books, and the reply redraws through eventOccured.
        GetBookList bookList = mSearching ? mSearchBookList : mGetBookList;

        int additionalOffset = (mViewMode == Data.ViewMode.VIEWMODE_GRID && mSelected != -1) ? 1 : 0;

        if (bookList == null) {
            return;
        } else if (bookList != null && bookList.isComplete() && bookList.getList().size() == 0) {
            return;
        } else if (position == bookList.getList().size() + additionalOffset) {
            // ask for more books!
            bookList.loadMore();

        } else if (mViewMode == Data.ViewMode.VIEWMODE_LIST) {
            // List rows use the position directly as the book index, because list mode never has
            // an info row; odd positions get the alternate background.
            final BookViewHolder holder = (BookViewHolder) viewHolder_;
            configureBookViewHolder(holder, bookList.getList().get(position));
            if (position % 2 != 0)
                holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_alt_background));
            else
                holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_background));

            // The listener is set again on every bind, so a click reports holder.mItem as it is
            // when tapped.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });
        } else if (mViewMode == Data.ViewMode.VIEWMODE_GRID) {

            if (position == mInfoIndex) {
                final BookGridInfoViewHolder holder = (BookGridInfoViewHolder) viewHolder_;
                // The info row shows the selected book, found by mSelected rather than by its own
                // position, with the colors from the last selection.
                configureBookGridInfoViewHolder(holder, bookList.getList().get(mSelected), mImageColorCategory);
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(holder.mItem);
                        }
                    }
                });
            } else {

                // Positions past the info row are one ahead of their book: with 4 columns and book
                // 5 selected, the info row is at 8, so position 9 shows book 8.
                int modPosition = position;

                // skip over the info row when it sits before this item
                if (position > mInfoIndex && mSelected != -1) {
                    modPosition--;
                }

                final BookGridViewHolder holder = (BookGridViewHolder) viewHolder_;
                final Book b = bookList.getList().get(modPosition);
                configureBookGridViewHolder(holder, b);


                final GetBookList bookListFinal = bookList;

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // The holder's current position is turned into a book index using the
                            // old selection state, which is why this happens before mSelected and
                            // mInfoIndex are cleared below.
                            int newPosition = holder.getAdapterPosition();

                            if (newPosition > mInfoIndex && mSelected != -1) {
                                newPosition--;
                            }

                            // The selection is cleared first. The old cell is then repainted and
                            // the old info row removed, and a new row is inserted only when a
                            // different book was tapped, so tapping the selected book again just
                            // closes its info row.
                            int currentSelected = mSelected;
                            int currentInfoIndex = mInfoIndex;
                            mSelected = -1;
                            mInfoIndex = -1;

                            // if we were selecting one previously
                            if (currentSelected != -1) {
                                // deselect it
                                if (currentInfoIndex != -1 && currentInfoIndex < currentSelected) {
                                    currentSelected--;
                                }

                                // The old cell sits before its info row, so its adapter position
                                // equals its book index; the lookup gives null when that cell is
                                // not laid out, and it is then not repainted.
                                BookGridViewHolder oldHolder = (BookGridViewHolder) mRecyclerView.findViewHolderForAdapterPosition(currentSelected);
                                if (oldHolder != null) {
                                    oldHolder.mView.setBackgroundColor(Color.TRANSPARENT);
                                    oldHolder.mImageView.setBorderColor(Color.BLACK);
                                }
                            }

                            // Reported as a removal so the rows after it move back by one.
                            if (currentInfoIndex!= -1) {
                                // if it was existing, remove it from the list
                                notifyItemRemoved(currentInfoIndex);
                            }


                            // choose the new position, unless the selected book was clicked again
                            if (newPosition != currentSelected) {

                                // Colors come only from a thumbnail already in the memory cache;
                                // otherwise the tapped cell is left uncolored and the info row
                                // gets null colors.
                                mImageColorCategory = null;
                                Bitmap bitmap = PeldaVoApp.getInstance().getPeldavoData().getBitmapFromMemCache(b.coverImageThumbnail.url);
                                if (bitmap != null) {
                                    mImageColorCategory = new ImageColorCategory(bitmap);
                                    holder.mView.setBackgroundColor(mImageColorCategory.getBackgroundColor().getColor());
                                    holder.mImageView.setBorderColor(mImageColorCategory.getPrimaryColor().getColor());
                                }

                                mSelected = newPosition;

                                // add info at the start of the next grid row
                                int row = (mSelected / mNumColumns) + 1;

                                // The info row goes at the first position of the next grid row:
                                // with 4 columns, book 5 is in row 1, so row is 2 and mInfoIndex
                                // is 8, with books 0 to 7 before it.
                                mInfoIndex = row * mNumColumns;

                                // if the info index is past the end, simply set it to the end
                                if (mInfoIndex > bookListFinal.getCount()) {
                                    // A selection in a last, partly filled row puts the info row
                                    // after the last book: with 6 books and book 5 selected, 8
                                    // becomes 6.
                                    mInfoIndex = bookListFinal.getCount();
                                }

                                notifyItemInserted(mInfoIndex);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Re-runs the request on screen and keeps the layout so eventOccured(MethodEvent) can stop its
     * spinner on the next reply; with no current list nothing runs and the spinner is left as it
     * is.
     */
    public void refresh(SwipeRefreshLayout refresh) {
        mSwipeRefresh = refresh;
        GetBookList bookList = mSearching ? mSearchBookList : mGetBookList;
        if (bookList != null) {
            bookList.refresh();
        }
    }

    @Override
    public String getSort() {
        return sort;

    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public void setSort(String sort, boolean ascending) {
        // Only the request on screen is cancelled and rebuilt with the new sort, and the other
        // keeps its order until it is next built. The search rebuild passes the old request's term
        // back in as the search text.
        this.sort = sort;
        this.ascending = ascending;

        if (mSearching && mSearchBookList != null) {
            mSearchBookList.cancel();
            mSearchBookList = buildGetBookList(mSearchBookList.getTerm());
            mSearchBookList.run();
            notifyDataSetChanged();
        } else if (!mSearching && mGetBookList != null){
            mGetBookList.cancel();
            mGetBookList = buildGetBookList();
            mGetBookList.run();
            notifyDataSetChanged();
        }
    }

    /**
     * Rows already laid out are not changed; the next span lookup and the next info row placement
     * use the new count.
     */
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    @Override
    public int getItemCount() {

        // Counts match getItemViewType: none while no list exists, one placeholder for a finished
        // empty list, and an extra progress row after the books while more pages may come. For
        // example, 12 loaded books, not complete, with a grid selection give 12 + 1 + 1 = 14.
        GetBookList bookList = mSearching ? mSearchBookList : mGetBookList;
        int additionalOffset = (mViewMode == Data.ViewMode.VIEWMODE_GRID && mSelected != -1) ? 1 : 0;

        if (bookList == null) {
            return 0;
        } else if (bookList.isComplete() && bookList.getList().size() == 0) {
            // show a none message
            return 1;
        } else if (bookList.isComplete()) {
            return bookList.getList().size() + additionalOffset;
        } else {
            // add one so we can have the load more item
            return bookList.getList().size() + 1 + additionalOffset;
        }
    }

    @Override
    public void eventOccured(MethodEvent event) {

        // Any reply from either request, not only a refresh, ends a pending pull-to-refresh
        // spinner; all rows are then redrawn, since a reply may add a page or finish the list.
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
            mSwipeRefresh = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the pending delayed search, so a newer term or leaving search can drop it.
     */
    Handler mSearchHandler = null;

    public void search(final String term) {
        // cancel any current ongoing search
        if (mSearchBookList != null) {
            mSearchBookList.cancel();
            mSearchBookList = null;
        }

        // cancel any existing timer messages
        if (mSearchHandler != null) {
            mSearchHandler.removeCallbacksAndMessages(null);
        }

        // Only terms longer than three characters search, after a 500 ms pause, and typing again
        // within it removes the queued run above. For "abc" no request is built, so while
        // searching the list shows no rows.
        if (term.length() > 3) {
            mSearchHandler = new Handler();
            final MyBookRecyclerViewAdapter adapter = this;
            mSearchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchBookList = buildGetBookList(term);
                    mSearchBookList.run();
                    Log.d("text", "search string changed: " + term);
                    adapter.notifyDataSetChanged();
                }
            }, 500);
        }
        // Redraws at once so the old results disappear while the new search waits.
        notifyDataSetChanged();
    }

    private GetBookList buildGetBookList() {
        return buildGetBookList(null);
    }

    private GetBookList buildGetBookList(String text) {
        // Collection id 0 is sent when there is no collection.
        GetBookList ret = new GetBookList(mCollection != null ? mCollection.getId() : 0);
        ret.setSort(sort);
        ret.setAscending(ascending);

        // The term is the search text, then a space when both parts are present, then the filter
        // as type:"value"; text dune with filter type genre and value fantasy gives dune
        // genre:"fantasy", and with neither part it stays empty.
        String term = "";

        if (text != null) {
            term += text;
        }

        if (text != null && mFilterType != null) {
            term += " ";
        }

        if (mFilterType != null) {
            term += mFilterType + ":\"" + mFilter + "\"";
        }

        ret.setTerm(term);

        // Registering here lets each request's replies reach eventOccured(MethodEvent).
        ret.addMethodEventListener(this);
        return ret;
    }

    public void setViewMode(Data.ViewMode viewMode) {
        mViewMode = viewMode;
        // List mode has no info row, so the grid selection is dropped.
        if (mViewMode == Data.ViewMode.VIEWMODE_LIST) {
            // reset!
            mSelected = -1;
            mInfoIndex = -1;
        }

        notifyDataSetChanged();
    }

    public void setSearching(boolean b) {
        // Either switch drops the grid selection, since it indexed the other list. Leaving search
        // cancels the queued and running search and discards its results, so the library list
        // shows again.
        if (mSearching != b) {
            mSelected = -1;
            mInfoIndex = -1;
            mSearching = b;

            if (!mSearching) {
                if (mSearchHandler != null) {
                    mSearchHandler.removeCallbacksAndMessages(null);
                }

                if (mSearchBookList != null) {
                    mSearchBookList.cancel();
                    mSearchBookList = null;
                }
            }
            notifyDataSetChanged();
        }
    }

    private void deleteBook(Book b, GetBookList list) {
        if (list != null) {
            for (int i = 0; i < list.getList().size(); i++) {
                Book bookListBook = list.getList().get(i);
                // Books are matched by id and only the first match is removed. Removal from the list
                // on screen clears any grid selection, since the indices shift.
                if (bookListBook.id == b.id) {
                    list.removeItem(i);
                    // Only the list on screen has rows to remove.
                    if (list != (mSearching ? mSearchBookList : mGetBookList)) {
                        return;
                    }
                    // A grid info row goes with the selection, so every row is redrawn.
                    if (mInfoIndex != -1) {
                        mSelected = -1;
                        mInfoIndex = -1;
                        notifyDataSetChanged();
                        return;
                    }
                    notifyItemRemoved(i);
                    mSelected = -1;
                    mInfoIndex = -1;
                    // Positions after i have shifted up, so they are rebound too, which also
                    // redoes the alternating list backgrounds.
                    notifyItemRangeChanged(i, list.getList().size());
                    return;
                }
            }
        }
    }

    /**
     * Copies the changed book's covers onto the instance held in the list, matched by id, and
     * redraws that row only when this list is on screen; only the first match is updated.
     */
    private void updateCover(Book b, GetBookList list) {
        boolean isCurrent = mSearching ? (list == mSearchBookList) : (list == mGetBookList);

        if (list != null) {
            for (int i = 0; i < list.getList().size(); i++) {
                Book bookListBook = list.getList().get(i);
                if (bookListBook.id == b.id) {
                    bookListBook.setCovers(b.getCoverImage(), b.getCoverImageFullsize(), b.getCoverImageThumbnail());
                    if (isCurrent) {
                        notifyItemChanged(i);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void eventOccured(Data.DataEvent event) {
        // A book can be in both the library and the search list, so each event is applied to both,
        // and the helpers skip a null list; a BOOK_CHANGED event without a book and any other
        // event type are ignored.
        if(event.getType() == Data.EventType.BOOK_DELETED) {
            Book b  = event.book;
            deleteBook(b, mGetBookList);
            deleteBook(b, mSearchBookList);
        } else if(event.getType() == Data.EventType.BOOK_CHANGED && event.book != null) {
            Book b  = event.book;
            updateCover(b, mGetBookList);
            updateCover(b, mSearchBookList);
        }
    }

    public boolean isSearching() {
        return mSearching;
    }
}
