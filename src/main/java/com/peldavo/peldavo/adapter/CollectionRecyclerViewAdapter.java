/*
 * Shows one of two lists in a single RecyclerView: the user's collections, read from the app-wide
 * data object, or a paged book search held in mSearchBookList. The searching flag picks which
 * source getItemCount, getItemViewType and onBindViewHolder read, so all three must agree on row
 * positions. Typing feeds search(), which waits before starting a new GetBookList. Method events
 * and data events then trigger redraws. Swiping a book left asks the user to confirm. Removal
 * reaches the list only when the data object reports the deletion back to this adapter.
 */
package com.peldavo.peldavo.adapter;

import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetBookList;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;
import com.peldavo.peldavo.fragment.CollectionListFragment;

/**
 * Listens to method completion, from both the search and the collection list, and to data-wide
 * events such as deletions, login and collection changes.
 */
public class CollectionRecyclerViewAdapter extends BaseRecyclerViewAdapter implements MethodEvent.MethodEventListener,
        Data.DataEventListener {


    /**
     * onCreateViewHolder routes by this value, so it must differ from the view-type constants
     * inherited from the base adapter.
     */
    private static final int CELL_COLLECTION_TYPE = 2;
    private final CollectionListFragment.OnListFragmentInteractionListener mListener;

    /**
     * Changed only through setSearching, which redraws the whole list when the value flips.
     */
    private boolean searching=false;
    /**
     * Null before the first search, right after a new term is entered until its delayed run
     * starts, and after a term too short to search.
     */
    private GetBookList mSearchBookList=null;
    /**
     * Held from refresh() until the next method event, which stops its spinner and clears it.
     */
    private SwipeRefreshLayout mSwipeRefresh;

    private RecyclerView mRecyclerView=null;
    /**
     * Reused on every swipe frame; its color is reset before each rectangle is drawn.
     */
    private Paint paint = new Paint();

    public CollectionRecyclerViewAdapter(Context context,CollectionListFragment.OnListFragmentInteractionListener listener) {

        mContext = context;

        //
        // Data related
        //
        PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);


        mListener=listener;
    }


    /**
     * Undoes the listener registration made in the constructor.
     */
    protected void finalize() {
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView=recyclerView;

        // Drag flags are 0, so rows cannot be dragged; only left swipes are allowed.
        ItemTouchHelper.SimpleCallback itemTouch = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {

                // Collection, loading and empty rows return 0, so only book rows can be swiped.
                if ( !(viewHolder instanceof BookViewHolder) ) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {

                // The swipe is ignored unless the adapter is showing search results.
                if ( ! searching)
                    return;

                if ( ! (viewHolder instanceof BookViewHolder) ) {
                    return;
                }

                //
                // Get the book selected
                //
                final int position = viewHolder.getAdapterPosition();
                Log.d("LT","removing position: " + position);
                // Book rows occupy positions 0 to size-1, so the adapter position indexes the
                // search list directly.
                final Book book = mSearchBookList.getList().get(position);

                if (direction == ItemTouchHelper.LEFT) {


                    // Nothing is removed locally here. After confirmation, the row disappears when
                    // the BOOK_DELETED event reaches eventOccured.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

                    // The book title fills the placeholder in the delete_text resource.
                    dialogBuilder.setMessage(String.format(mContext.getString(R.string.delete_text), book.title));

                    dialogBuilder.setPositiveButton("REMOVE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PeldaVoApp.getInstance().getPeldavoData().removeBook(book);
                        }
                    }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling rebinds the row, which brings the swiped view back into
                            // place.
                            notifyItemChanged(position);
                        }
                    }).show();
                }
            }


            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Backgrounds are painted only while swiping, not during idle or drag frames.
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;

                    float height = itemView.getBottom() - itemView.getTop();
                    // The icon is half the row height and is centred vertically. For a 100 px row,
                    // imageLength is 50 and imageMargin is 25, so the icon spans from top+25 to
                    // bottom-25 and sits 25 px in from the right edge.
                    int imageLength = (int)(height * 0.5);
                    int imageMargin = (int)((height - imageLength)/2);

                    if(dX > 0){
                        paint.setColor(Color.parseColor("#388E3C"));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        c.drawRect(background, paint);

                        Drawable icon = VectorDrawableCompat.create(mContext.getResources(),R.drawable.ic_delete_forever_48px,null);
                        RectF icon_dest = new RectF(itemView.getLeft() + imageLength, itemView.getTop() + imageLength, itemView.getLeft()+2*imageLength,itemView.getBottom() - imageLength);
                        icon.draw(c);
                    }
                    else {
                        // dX is negative here. A swipe of -120 paints a red strip 120 px wide,
                        // from right-120 to the right edge, and the strip grows as the row slides.
                        paint.setColor(Color.parseColor("#D32F2F"));
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, paint);


                        Drawable icon = VectorDrawableCompat.create(mContext.getResources(),R.drawable.ic_delete_forever_48px,null);

                        icon.setBounds(new Rect( itemView.getRight() - imageLength - imageMargin, itemView.getTop() + imageMargin, itemView.getRight() - imageMargin, itemView.getBottom() - imageMargin ) );
                        icon.draw(c);

                    }
                }
                // The super call moves the row by dX, and the painted strip fills the gap this
                // leaves.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // Attach ItemTouchHelper
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouch);
        // The helper hooks into the RecyclerView this adapter is attached to.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only collection rows are built here. Loading, book and empty types come
        // from the base adapter.
        if (viewType == CELL_COLLECTION_TYPE) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_collection, parent, false);
            return new ViewHolder(view);
        }
        else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {

        if (searching) {

            // With a null or empty list no data is bound. Only the loading or empty row can show,
            // and the first page comes from the run() started by search().
            if ( mSearchBookList != null && mSearchBookList.getList().size() > 0) {

                //
                // Handle infinite scroll
                //
                if (mSearchBookList.getList().size() == position) {
                    mSearchBookList.loadMore();
                }
                else {
                    final BookViewHolder holder = (BookViewHolder)rawHolder;
                    final Book book = mSearchBookList.getList().get(position);
                    configureBookViewHolder(holder,book);

                    // Odd positions get the alternate background, so row colours alternate.
                    if (position % 2 != 0)
                        holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_alt_background));
                    else
                        holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_background));

                    // holder.mItem is read at click time, so a recycled holder reports whatever
                    // item it holds when tapped.
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                mListener.onListFragmentInteraction(holder.mItem);
                            }
                        }
                    });
                }
            }

        }
        else {

            // Until the collection list is complete the only row is the loading row, which needs
            // no data.
            if (PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().isComplete()) {
                final ViewHolder holder = (ViewHolder) rawHolder;
                final Collection collection = PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().getList().get(position);
                holder.mItem = collection;
                // Concatenation passes a String; setText with a bare int would treat the count as
                // a resource id.
                holder.mIdView.setText("" + collection.mCount);
                holder.mContentView.setText(collection.mName);

                if (position % 2 != 0)
                    holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_alt_background));
                else
                    holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_background));


                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            mListener.onListFragmentInteraction(holder.mItem);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        if (searching) {
            if (mSearchBookList != null) {

                // A finished search with zero results shows exactly one empty-view row.
                if (mSearchBookList.isComplete() && mSearchBookList.getCount() == 0) {
                    return CELL_EMPTY_SEARCH; // empty view
                }
                else if (position < mSearchBookList.getList().size()) {
                    return CELL_BOOK_LIST; // book cell
                }
                else {
                    // Only the extra row after the loaded books reaches this case while the search
                    // is incomplete.
                    return CELL_PROGRESS_TYPE; // loading view
                }
            }
            // With no search list, getItemCount returns 0, so no row asks for its type.
            return 0; // Should not reach
        }
        else {
            if (PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().isComplete()) {
                return CELL_COLLECTION_TYPE;
            }
            return CELL_PROGRESS_TYPE; // loading view
        }
    }

    @Override
    public int getItemCount() {

        if (searching) {

            if (mSearchBookList != null) {

                // A finished search with no hits still shows one row, the empty view.
                if (mSearchBookList.isComplete() && mSearchBookList.getCount() == 0) {
                    return 1; // empty view
                }
                else {
                    // A complete search has no loading row, so the count is the number of results.
                    if (mSearchBookList.isComplete() )
                        return mSearchBookList.getCount();
                    // For example, 20 loaded books in an unfinished search gives 21 rows.
                    return mSearchBookList.getList().size() + 1; // Extra item for loading view
                }
            }
            return 0;
        }
        else {
            if (PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().isComplete()) {
                return PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().getCount();
            }
            // Until the collection list is complete, a single loading row is shown.
            return 1; // Extra item for loading view
        }
    }


    /**
     * The layout is stored so that eventOccured can stop its spinner when the reload finishes.
     */
    public void refresh(SwipeRefreshLayout refresh) {
        mSwipeRefresh = refresh;
        if (searching) {
            if (mSearchBookList != null)
                mSearchBookList.refresh();
        }
        else {
            PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().refresh();
        }
    }

    public void setSearching(boolean searching) {

        // The whole list is redrawn only when the mode actually flips.
        if (this.searching != searching) {
            this.searching = searching;
            notifyDataSetChanged();
        }
    }

    /**
     * Every call cancels the running search and any pending delayed one, so only a term left
     * unchanged for 500 ms is searched. Terms of three characters or fewer clear the results
     * without starting a search.
     */
    public void search(final String term) {

        if (mSearchBookList != null) {
            mSearchBookList.cancel();
            mSearchBookList = null;
        }

        if (mSearchHandler != null)
            mSearchHandler.removeCallbacksAndMessages(null);

        if (term.length() > 3) {
            // Captured so the Runnable can notify this adapter.
            final CollectionRecyclerViewAdapter adapter = this;
            mSearchHandler = new Handler();
            mSearchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchBookList = buildGetBookList(term);
                    mSearchBookList.run();
                    Log.d("text","search string changed: "+term);
                    adapter.notifyDataSetChanged();
                }
            }, 500);
        }

        // The redraw happens immediately, before the delayed search starts. While searching, the
        // null list yields zero rows, so old results vanish.
        notifyDataSetChanged();
    }

    Handler mSearchHandler=null;



    /**
     * Holds one collection row. mItem is set during binding so the click handler can pass that
     * collection to the listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public Collection mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            // Adds the row text for debug output.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }



    private GetBookList buildGetBookList() {
        return buildGetBookList(null);
    }

    private GetBookList buildGetBookList(String term) {

        GetBookList list = new GetBookList(0);
        // A null term becomes an empty string.
        list.setTerm(term != null ? "" + term : "");
        // Registers this adapter so that each completed page reaches eventOccured and redraws the
        // list.
        list.addMethodEventListener(this);
        return list;
    }


    /**
     * Any method event, whether from the search or the collection list, ends pull-to-refresh and
     * redraws every row.
     */
    @Override
    public void eventOccured(MethodEvent event) {

        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
            mSwipeRefresh = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Used for removing book from search list
     */
    @Override
    public void eventOccured(Data.DataEvent event) {


        GetBookList list = mSearchBookList;

        if ( event.getType() == Data.EventType.BOOK_DELETED ) {
            if ( list != null) {
                // Finds the deleted book by id, scanning linearly, and removes only the first
                // match before returning.
                for ( int i = 0 ; i < list.getList().size(); i++ ) {
                    Book book = list.getList().get(i);
                    if ( book.id == event.book.id ) {
                        list.removeItem(i);
                        // The removal animation is sent only while searching. In collection mode,
                        // list positions do not match rows on screen.
                        if (searching)
                            notifyItemRemoved(i);
                        return;
                    }
                }
            }
        }
        else if ( event.getType() == Data.EventType.LOGIN) {
            notifyDataSetChanged();
        }

        // Collection changes redraw the list only when collections are on screen.
        if ( ! searching ) {
            if ( event.getType() == Data.EventType.COLLECTIONS_CHANGED )
                notifyDataSetChanged();
        }

    }

    public boolean isSearching() {
        return searching;
    }
}
