/*
 * Shows a list of scanned ISBNs while each one is looked up and added to the library, with an
 * optional header row that shows the collections new books go into. Each scan becomes an
 * AddBookHandler at the top of the list. The handler runs a CheckISBN call, then an AddBook call
 * with the book it found, and after each result it updates its status and asks the adapter to
 * rebind its row. The reviewing flag decides whether the header exists, so a book's adapter
 * position is its list index plus getCollectionCount(). While attached, the adapter listens for
 * data events and installs a left-swipe gesture that deletes an added book after the user
 * confirms.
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
import android.support.graphics.drawable.VectorDrawableCompat;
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
import com.peldavo.peldavo.data.method.AddBook;
import com.peldavo.peldavo.data.method.CheckISBN;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.fragment.BookListFragment;
import com.peldavo.peldavo.view.AsyncImageView;

import java.util.ArrayList;

public class ScanRecyclerViewAdapter extends BaseRecyclerViewAdapter implements MethodEvent.MethodEventListener, Data.DataEventListener {

    /**
     * View type ids for the header row and book rows; getItemViewType returns them and
     * onCreateViewHolder picks the layout from them.
     */
    private final int COLLECTION_TYPE = 1;
    private final int BOOK_TYPE = 2;

    private final BookListFragment.OnListFragmentInteractionListener mListener;
    private Context mContext;
    private Paint paint = new Paint();

    /**
     * Scans in newest-first order, because addBook inserts at index 0; list index i is shown at
     * adapter position i + getCollectionCount().
     */
    private ArrayList<AddBookHandler> books = new ArrayList<>();
    /**
     * When true, the collection header at position 0 is hidden and book rows start at position 0.
     */
    private boolean reviewing = false;

    /**
     * Set in onAttachedToRecyclerView; addBook posts onto it, so addBook needs the adapter to be
     * attached first.
     */
    RecyclerView mRecyclerView;

    public ScanRecyclerViewAdapter(Context context, BookListFragment.OnListFragmentInteractionListener listener) {
        super();
        this.mContext = context;
        mListener = listener;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Undoes the registration made in onAttachedToRecyclerView, so the shared data object
        // stops calling a detached adapter.
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;

        // Drag flags are 0 and the swipe flag is LEFT only, so rows can only be swiped toward the
        // left.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The collection header row can never be swiped.
                if (!(viewHolder instanceof BookViewHolder)) {
                    return 0;
                }

                BookViewHolder holder = (BookViewHolder) viewHolder;
                // Only rows whose book has finished adding can be deleted; rows still searching or
                // adding, and rows in an error state, report no swipe directions.
                if (holder.mItem.status != AddBookStatus.ADDED) {
                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag is disabled by the 0 drag flags, so this never reorders anything.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (!(viewHolder instanceof BookViewHolder)) {
                    return;
                }
                BookViewHolder holder = (BookViewHolder) viewHolder;
                // Converts the adapter position to a list index by removing the header offset; for
                // example, with the header shown, position 3 is index 2.
                int position = reviewing ? viewHolder.getAdapterPosition() : viewHolder.getAdapterPosition() - 1;
                Log.d("LT", "removing position: " + position);
                final Book book = holder.mItem.book;
                final AddBookHandler item = holder.mItem;

                if (direction == ItemTouchHelper.LEFT) {
                    // The buttons look the entry up again, because a scan added while the dialog
                    // is open shifts the index.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(String.format(mContext.getString(R.string.delete_text),
                            book.title))
                            .setPositiveButton("REMOVE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // AddBookHandler does not override equals, so indexOf finds
                                    // this exact handler by identity.
                                    int p = books.indexOf(item);
                                    books.remove(p);
                                    PeldaVoApp.getInstance().getPeldavoData().removeBook(book);
                                    // The row's adapter position is its index plus the header
                                    // offset; for example, index 0 with the header shown is
                                    // position 1.
                                    notifyItemRemoved(p + getCollectionCount());
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The item stays in the list, and rebinding its row makes the
                                    // RecyclerView lay it out again in place of the swiped-away
                                    // view.
                                    notifyItemChanged(books.indexOf(item) + getCollectionCount());
                                }
                            }).show();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The background and icon are only painted while a swipe is in progress, not while
                // idle or dragging.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    float height = itemView.getBottom() - itemView.getTop();
                    // The icon is half the row height and is centred with equal margins; a 100 px
                    // row gives a 50 px icon and a 25 px margin on each side.
                    int drawSize = (int)(height * 0.5);
                    float margin = (height - drawSize)/2;

                    // Draw the green delete background
                    if (dX > 0) {
                        paint.setColor(Color.parseColor("#388E3C"));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX,itemView.getBottom());
                        c.drawRect(background, paint);
                        // Draw the delete icon
                        Drawable deleteIcon = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px, null);
                        RectF icon_dest = new RectF(itemView.getLeft() + drawSize, itemView.getTop() + drawSize, itemView.getLeft() + drawSize * 2, itemView.getBottom() - drawSize);
                        deleteIcon.draw(c);
                    } else {
                        paint.setColor(Color.parseColor("#D32F2F"));
                        // Fills the strip between the row's shifted right edge (right + dX, where
                        // dX is negative) and its resting right edge, which is the area the swipe
                        // uncovers.
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, paint);
                        // Draw the delete icon
                        Drawable deleteIcon = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_delete_forever_48px, null);
                        // A drawSize square set one margin in from the right edge and centred
                        // vertically within the row.
                        Rect icon_dest = new Rect(itemView.getRight() - drawSize - (int)margin, itemView.getTop() + (int)margin, itemView.getRight() - (int)margin, itemView.getBottom() - (int)margin);
                        deleteIcon.setBounds(icon_dest);
                        deleteIcon.draw(c);
                    }
                }
                // The base call translates the row by dX, and that translation is what reveals the
                // background painted above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }



        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == BOOK_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_book_list, parent, false);
            return new BookViewHolder(view);
        } else if (viewType == COLLECTION_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_collection_add, parent, false);
            return new CollectionViewHolder(view);
        }
        // Any other view type, such as the base adapter's own rows, is created by the superclass.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The header exists only when not reviewing, and only at position 0.
        if (!reviewing && position == 0) {
            return COLLECTION_TYPE;
        } else {
            return BOOK_TYPE;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (!reviewing && position == 0) {
            CollectionViewHolder holder = (CollectionViewHolder) viewHolder;
            Data data = PeldaVoApp.getInstance().getPeldavoData();
            holder.mTextView.setText(data.getAddCollectionsString());
            // The plural title is used when more than one collection is selected.
            if (data.getAddCollections().size() > 1) {
                holder.titleView.setText(R.string.collection_list_title_plural);
            } else {
                holder.titleView.setText(R.string.collection_list_title);
            }
        } else {
            final BookViewHolder holder = (BookViewHolder) viewHolder;
            // Removes the header offset to reach the list index.
            AddBookHandler item = books.get(position - getCollectionCount());
            holder.mItem = item;
            // Every branch sets the text, the image visibility, the duplicate badge and the source
            // text, because a recycled holder may still show values from another row.
            switch (item.status) {
                // Only the ISBN is known at this stage; the book is still null, so no book fields
                // are read.
                case SCANNED:
                    holder.mIdView.setText(String.format(mContext.getResources().getString(R.string.searching_for), item.isbn));
                    holder.mContentView.setText("");
                    holder.mImageView.setVisibility(View.INVISIBLE);
                    holder.duplicateView.setVisibility(View.GONE);
                    holder.sourceView.setText("");
                    break;
                case ADDING:
                    holder.mIdView.setText(String.format(mContext.getResources().getString(R.string.adding), item.book.title));
                    holder.mContentView.setText(item.book.author);
                    holder.mImageView.setVisibility(View.VISIBLE);
                    holder.mImageView.loadImageFromURL(item.book.coverImageThumbnail.url);
                    // The duplicate label is shown when the book reports hasWork().
                    if (item.book.hasWork()) {
                        holder.duplicateView.setVisibility(View.VISIBLE);
                    } else {
                        holder.duplicateView.setVisibility(View.GONE);
                    }
                    holder.sourceView.setText(String.format(mContext.getResources().getString(R.string.source), item.book.getSource().getName()));
                    break;
                // Both failure states show the error stored by the handler, which sets error
                // before it changes status.
                case DATA_ERROR:
                case ADD_ERROR:
                    holder.mIdView.setText(item.error.message);
                    holder.mContentView.setText("");
                    holder.mImageView.setVisibility(View.INVISIBLE);
                    holder.duplicateView.setVisibility(View.GONE);
                    holder.sourceView.setText("");
                    break;
                case ADDED:
                    holder.mIdView.setText(item.book.title);
                    holder.mContentView.setText(item.book.author);
                    holder.mImageView.setVisibility(View.VISIBLE);
                    holder.mImageView.loadImageFromURL(item.book.coverImageThumbnail.url);
                    if (item.book.hasWork()) {
                        holder.duplicateView.setVisibility(View.VISIBLE);
                    } else {
                        holder.duplicateView.setVisibility(View.GONE);
                    }
                    holder.sourceView.setText(String.format(mContext.getResources().getString(R.string.source), item.book.getSource().getName()));
                    break;
            }
        }
    }

    public boolean isReviewing() {
        return reviewing;
    }

    public void setReviewing(boolean newValue) {
        // Returns early when nothing changes, so a header insert or remove is sent only on a real
        // change and stays in step with getItemCount().
        if (reviewing == newValue) {
            return;
        }
        reviewing = newValue;
        if (reviewing) {
            // getItemCount() has already dropped by one because the header offset is now 0, which
            // matches this removal at position 0.
            notifyItemRemoved(0);
        } else {
            Log.d("LT", "inserting collection list");
            notifyItemInserted(0);
        }
    }

    /**
     * Number of header rows, either 1 or 0; it is the offset between a list index and an adapter
     * position.
     */
    private int getCollectionCount() {
        if (!reviewing) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return getCollectionCount() + books.size();
    }

    public void addBook(final String isbn) {
        Log.d("LT", "inserting book");
        Log.d("LT", Log.getStackTraceString(new Exception()));

        // View.post runs the insertion on the UI thread after the current message, so the list
        // change and its notification happen together there.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                AddBookHandler item = new AddBookHandler(isbn);
                // Index 0 is adapter position getCollectionCount(), which is directly below the
                // header when the header is shown.
                books.add(0, item);
                notifyItemInserted(getCollectionCount());
                // The lookup starts only after the row is in the list, so the handler's callbacks
                // can find it with indexOf.
                item.check();
            }
        });
    }

    @Override
    public void eventOccured(Data.DataEvent event) {
        // When reviewing there is no header to refresh; otherwise position 0 is rebound to show
        // the new collection text.
        if (!reviewing && event.getType() == Data.EventType.ADD_COLLECTIONS_CHANGED) {
            notifyItemChanged(0);
        }
    }

    /**
     * Method events are handled by each AddBookHandler for its own calls, not here.
     */
    @Override
    public void eventOccured(MethodEvent event) {
    }

    public class CollectionViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextView;
        public final TextView titleView;

        public CollectionViewHolder(View view) {
            super(view);
            this.mView = view;
            mView.setBackgroundColor(Color.WHITE);
            this.mTextView = (TextView) view.findViewById(R.id.content);
            this.titleView = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * onBindViewHolder sets mItem on every bind, and the swipe callback reads the status and the
     * book from it.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder  {
        public AddBookHandler mItem;
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final TextView duplicateView;
        public final TextView sourceView;
        public final AsyncImageView mImageView;

        public BookViewHolder(View view) {
            super(view);
            this.mView = view;
            // The shared book cell layout has a rating area, which this list hides.
            mView.findViewById(R.id.rating_layout).setVisibility(View.GONE);
            this.mView.setBackgroundColor(Color.WHITE);
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
            duplicateView = (TextView) view.findViewById(R.id.duplicate);
            sourceView = (TextView) view.findViewById(R.id.source);
            mImageView = (AsyncImageView) view.findViewById(R.id.coverImage);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * A scan moves from SCANNED to ADDING to ADDED; a failed lookup ends in DATA_ERROR and a
     * failed add ends in ADD_ERROR.
     */
    private enum AddBookStatus {
        SCANNED,
        DATA_ERROR,
        ADDING,
        ADD_ERROR,
        ADDED
    }

    /**
     * Tracks one scan through its two remote calls and keeps the row state that onBindViewHolder
     * displays.
     */
    private class AddBookHandler implements MethodEvent.MethodEventListener {
        String isbn;
        Book book;
        AddBookStatus status = AddBookStatus.SCANNED;
        com.peldavo.peldavo.data.Error error;
        CheckISBN isbnMethod = null;
        AddBook addMethod = null;

        AddBookHandler(String isbn) {
            this.isbn = isbn;
            this.book = null;
        }

        AddBookHandler(Book book) {
            this.isbn = null;
            this.book = book;
        }

        void check() {
            // The null check makes repeated calls start the lookup only once; add() is guarded the
            // same way.
            if (isbnMethod == null) {
                isbnMethod = new CheckISBN(isbn);
                isbnMethod.addMethodEventListener(this);
                isbnMethod.run();
            }
        }

        void add() {
            if (addMethod == null) {
                addMethod = new AddBook(book);
                addMethod.addMethodEventListener(this);
                addMethod.run();
            }
        }

        @Override
        public void eventOccured(MethodEvent event) {
            // Events are matched by object identity to the call that sent them, so a handler only
            // acts on its own lookup and add.
            if (event.getMethod() == isbnMethod) {
                if (event.getType() == MethodEvent.EventType.FAILED) {
                    status = AddBookStatus.DATA_ERROR;
                    this.error = event.getError();
                    // The index is looked up when the event arrives, because newer scans inserted
                    // at index 0 shift this item down.
                    int position = books.indexOf(this);
                    notifyItemChanged(position + getCollectionCount());
                } else {
                    // Takes the book found by the lookup and immediately starts adding it, which
                    // moves the row into the ADDING state.
                    book = this.isbnMethod.getBook();
                    status = AddBookStatus.ADDING;
                    int position = books.indexOf(this);
                    notifyItemChanged(position + getCollectionCount());
                    add();
                }
            } else if (event.getMethod() == addMethod) {
                if (event.getType() == MethodEvent.EventType.FAILED) {
                    status = AddBookStatus.ADD_ERROR;
                    this.error = event.getError();
                    int position = books.indexOf(this);
                    notifyItemChanged(position + getCollectionCount());
                } else {
                    status = AddBookStatus.ADDED;
                    int position = books.indexOf(this);
                    notifyItemChanged(position + getCollectionCount());
                }
            }
        }
    }
}
