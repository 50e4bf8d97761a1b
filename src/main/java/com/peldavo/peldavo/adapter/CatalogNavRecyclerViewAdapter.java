/*
 * Feeds a RecyclerView from one of two sources: a catalog navigation list when not searching, or a
 * paged book search when searching. The searching flag selects the branch in getItemCount,
 * getItemViewType and onBindViewHolder, and each branch also checks whether its request
 * isComplete, showing a single loading row until it is. The catalog request is created and started
 * on first access, while a search request starts 500 ms after a term longer than three characters
 * is typed. Both requests report back through eventOccured(MethodEvent), which rebinds everything
 * and stops a pending refresh spinner. App data events remove deleted books from the search list,
 * and a left swipe on a search result asks before removing that book.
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
import com.peldavo.peldavo.data.method.GetCatalogNav;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.CatalogNav;
import com.peldavo.peldavo.fragment.CatalogNavListFragment;

/**
 * Listens both to its own requests and to app-wide data changes, so the one instance reacts to
 * finished loads as well as to deletes and logins made elsewhere.
 */
public class CatalogNavRecyclerViewAdapter extends BaseRecyclerViewAdapter implements MethodEvent.MethodEventListener, Data.DataEventListener {


    /**
     * Chooses which source every count, type and bind call reads; it changes only through
     * setSearching, which triggers a full rebind.
     */
    private boolean searching = false;
    /**
     * Null until a debounced search has started, and reset to null by every search call, so in
     * search mode null means zero rows.
     */
    private GetBookList mSearchBookList = null;

    private GetCatalogNav mCatalogNav = null;

    private RecyclerView mRecyclerView = null;

    private final CatalogNavListFragment.OnListFragmentInteractionListener mListener;

    /**
     * Shared by every swipe draw frame; only its colour is changed before each background is
     * painted.
     */
    private Paint paint = new Paint();

    private static final int CELL_COLLECTION_TYPE = 2;

    /**
     * Registering here lets BOOK_DELETED and LOGIN events reach eventOccured(Data.DataEvent);
     * finalize removes the registration again.
     */
    public CatalogNavRecyclerViewAdapter(Context context, CatalogNavListFragment.OnListFragmentInteractionListener listener) {
        mContext = context;

        PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);

        mListener = listener;
    }

    @Override
    protected void finalize () {
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;


        // A drag flag of 0 disables moving rows, and LEFT is the only swipe direction enabled.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public int getSwipeDirs(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
                // Only book rows can be swiped; collection, loading and empty rows return 0, which
                // blocks swiping them.
                if(viewHolder instanceof BookViewHolder) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if(!searching) {
                    return;
                }
                if(!(viewHolder instanceof BookViewHolder)) {
                    return;
                }


                // Book rows map one to one onto the search list from index 0, so adapter position
                // 3 is the fourth loaded book.
                final int position = viewHolder.getAdapterPosition(); //swiped position

                Log.d("LT", "removing position: " + position);
                final Book b = mSearchBookList.getList().get(position);

                if(direction == ItemTouchHelper.LEFT) {
                    // The book is removed only on REMOVE; the row itself leaves the list later,
                    // when eventOccured(Data.DataEvent) receives BOOK_DELETED for this book's id.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setMessage(String.format(mContext.getString(R.string.delete_text), b.title));
                    builder
                            .setPositiveButton("REMOVE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    PeldaVoApp.getInstance().getPeldavoData().removeBook(b);
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // On cancel the book stays, and this call makes the
                                    // RecyclerView rebind the swiped row so it is drawn again.
                                    notifyItemChanged(position);
                                }
                            }).show();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Backgrounds are painted only while swiping, and the super call at the end then
                // draws the row shifted over them.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    View itemView = viewHolder.itemView;

                    // Example: a 100 px row gives iconSize 50 and iconPadding 25. The left-swipe
                    // icon then spans right-75 to right-25 and top+25 to bottom-25, a 50 px square
                    // centred in the row.
                    float height = itemView.getBottom() - itemView.getTop();

                    int iconSize = (int) (height*0.5);

                    // Centres the icon vertically by splitting the leftover height equally above
                    // and below it.
                    int iconPadding = (int) ((height - iconSize)/2);


                    // A positive dX means the row has moved right, so the strip runs from the left
                    // edge to dX.
                    if (dX > 0) {
                        paint.setColor(Color.parseColor("#388E3C"));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        c.drawRect(background, paint);
                        Drawable iconDrawable = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px, null);
                        RectF iconDest = new RectF(itemView.getLeft() + iconSize, itemView.getTop() + iconSize, itemView.getLeft()+ (2*iconSize), itemView.getBottom() - iconSize);


                        iconDrawable.draw(c);
                    } else {
                        paint.setColor(Color.parseColor("#D32F2F"));

                        // On a left swipe dX is negative, so getRight() + dX is the revealed
                        // strip's left edge; for example right 1000 and dX -300 give a strip from
                        // 700 to 1000.
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, paint);
                        Drawable iconDrawable = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px, null);
                        iconDrawable.setBounds(new Rect(itemView.getRight() - iconSize - iconPadding, itemView.getTop() + iconPadding, itemView.getRight() - iconPadding, itemView.getBottom() - iconPadding));


                        iconDrawable.draw(c);
                    }
                }
                // Draws the row itself at its swiped offset on top of any background painted
                // above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 is the collection cell. The loading, book and empty types go to
        // the base adapter.
        if(viewType == CELL_COLLECTION_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_collection, parent, false);
            return new ViewHolder(view);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // In search mode with no list there are no rows, so nothing is bound.
        if(searching) {
            if(mSearchBookList == null) {
                return;
            }
            if(mSearchBookList.getList().size() > 0) {
                // A position equal to the loaded size is the trailing loading row that
                // getItemCount adds while the search is incomplete; with 20 books loaded there are
                // 21 rows, and binding position 20 asks for the next page.
                if (mSearchBookList.getList().size() == position) {
                    // LOAD MORE
                    mSearchBookList.loadMore();
                } else {
                    // The cast holds because getItemViewType returns CELL_BOOK_LIST for every
                    // position below the loaded size.
                    final BookViewHolder bookHolder = ((BookViewHolder) holder);
                    configureBookViewHolder(bookHolder, mSearchBookList.getList().get(position));

                    // Odd positions take the alternate colour, which gives striped rows.
                    if (position % 2 != 0) {
                        bookHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_alt_background));
                    } else {
                        bookHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_background));
                    }

                    // A new listener is set on every bind, and it reads bookHolder.mItem at click
                    // time, so it follows whatever book the holder shows after rebinding.
                    bookHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                mListener.onListFragmentInteraction(bookHolder.mItem);
                            }
                        }
                    });
                }
            }
        } else {
            // While the catalog is incomplete the only row is the loading row, so nothing is
            // bound.
            if(catalogNav().isComplete()) {

                final ViewHolder cnvh = (ViewHolder) holder;
                CatalogNav nav = catalogNav().getList().get(position);
                cnvh.mItem = nav;
                // Appending "" turns the count into text; passing the int itself would make
                // setText treat it as a string resource id.
                cnvh.mIdView.setText(nav.getCount()+"");
                cnvh.mContentView.setText(nav.getName());

                if(position % 2 != 0) {
                    cnvh.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_alt_background));
                } else {
                    cnvh.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.cell_background));
                }

                cnvh.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            mListener.onListFragmentInteraction(cnvh.mItem);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(searching) {
            if(mSearchBookList == null) {
                // Matches getItemCount, which returns 0 for this case, so no row ever asks for
                // this type.
                return 0;
            }
            // A finished search with no results gets exactly one row, the empty-search cell.
            if(mSearchBookList.isComplete() && mSearchBookList.getCount() == 0) {
                return CELL_EMPTY_SEARCH; // empty result
            } else if (position < mSearchBookList.getList().size()) {
                return CELL_BOOK_LIST; // book row
            } else {
                return CELL_PROGRESS_TYPE; // loading row
            }
        } else {
            if (catalogNav().isComplete()) {
                return CELL_COLLECTION_TYPE;
            } else {
                return CELL_PROGRESS_TYPE; // loading row
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example in search mode: complete with 0 results gives 1 empty row, complete with 15
        // gives 15, and 20 loaded but incomplete gives 21 with the loading row last. Outside
        // search mode an incomplete catalog gives 1 loading row.
        if(searching) {
            if (mSearchBookList == null) {
                return 0;
            } else if (mSearchBookList.isComplete() && mSearchBookList.getCount() == 0) {
                return 1;
            } else if(mSearchBookList.isComplete()) {
                return mSearchBookList.getCount();
            } else {
                return mSearchBookList.getList().size() + 1;
            }
        } else {
            if(catalogNav().isComplete()) {
                return catalogNav().getCount();
            } else {
                return 1;
            }
        }
    }

    private SwipeRefreshLayout mSwipeRefresh;  // makes it so we can stop the spinning thing.
    /**
     * Keeps the swipe layout so the next request event can stop its spinner.
     */
    public void refresh(SwipeRefreshLayout swipe) {
        mSwipeRefresh = swipe;
        if(searching) {
            if(mSearchBookList != null) {
                mSearchBookList.refresh();
            }
        } else {
            catalogNav().refresh();
        }
    }

    public void setSearching(boolean set) {
        // Notifies only on a real change, so repeated calls with the same value do not rebind.
        if(searching != set) {
            searching = set;
            notifyDataSetChanged();
        }
    }

    Handler mSearchHandler = null;
    /**
     * Debounces typing: each call cancels the running request and any pending delayed start, so
     * only the last term typed within 500 ms starts a request. Terms of three characters or fewer
     * leave the list null, and the final notify empties the visible results at once.
     */
    public void search(final String term) {
        if(mSearchBookList != null) {
            mSearchBookList.cancel();
            mSearchBookList = null;
        }
        if(mSearchHandler != null) {
            mSearchHandler.removeCallbacksAndMessages(null);
        }
        if(term.length() > 3) {
            // The Handler is bound to the calling thread's looper, so the delayed run executes on
            // that same thread.
            mSearchHandler = new Handler();
            // Captured because inside the Runnable, this refers to the Runnable and not to the
            // adapter.
            final RecyclerView.Adapter adapter = this;
            mSearchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The request is built only when the delay expires, so a cancelled term never
                    // creates one.
                    mSearchBookList = buildGetBookList(term);
                    mSearchBookList.run();
                    Log.d("text", "search string changed: " + term);
                    adapter.notifyDataSetChanged();
                }
            }, 500) ;
        }
        notifyDataSetChanged();
    }

    private GetBookList buildGetBookList() {
        return buildGetBookList(null);
    }

    private GetBookList buildGetBookList(String term) {
        GetBookList getBookList = new GetBookList(0);
        // A null term is sent as an empty string; registering the adapter makes every event from
        // the request trigger eventOccured(MethodEvent).
        getBookList.setTerm((term != null)?("" + term):(""));
        getBookList.addMethodEventListener(this);
        return getBookList;
    }

    /**
     * Count, type and bind calls all go through here, so the first layout pass creates and starts
     * the request; later calls return the same instance.
     */
    public GetCatalogNav catalogNav() {
        if(mCatalogNav == null) {
            mCatalogNav = new GetCatalogNav();
            mCatalogNav.addMethodEventListener(this);
            mCatalogNav.run();
        }
        return mCatalogNav;
    }

    /**
     * Events from either request rebind the whole list.
     */
    @Override
    public void eventOccured(MethodEvent event) {
        // if we are loading - put swipe spinner away.
        if(mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
            // Cleared so each refresh call stops its spinner only once.
            mSwipeRefresh = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public void eventOccured(Data.DataEvent event) {
        // A local copy keeps the loop on one list even if a new search replaces the field.
        GetBookList list = mSearchBookList;
        if(event.getType() == Data.EventType.BOOK_DELETED) {
            if(list != null) {
                // Removes only the first book with a matching id, then stops.
                for(int i = 0; i < list.getList().size(); i += 1) {
                    if(list.getList().get(i).id == event.book.id) {
                        list.removeItem(i);
                        // The removal is animated only while search results are on screen;
                        // otherwise the list shrinks without a notification.
                        if(searching) {
                            notifyItemRemoved(i);
                        }
                        break;
                    }
                }
            }
        } else if(event.getType() == Data.EventType.LOGIN) {
            // After a login every row is rebound.
            notifyDataSetChanged();
        }
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Holds the collection cell's two TextViews and the CatalogNav bound at that position, which
     * the click listener passes on.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public CatalogNav mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            // Appends the shown content text to the default description.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

}
