/*
 * Abstract RecyclerView adapter base that maps each view-type constant to a layout and a holder
 * class, and fills book and error holders from data. onCreateViewHolder inflates the cell for a
 * type. The protected configure methods then write a Book or Error into the matching holder when a
 * row is bound. Item counts and binding are left to subclasses, since the class is abstract and
 * does not implement them. Several configure paths read mContext, so it must be assigned before
 * any row with a barcode or a rating is bound.
 */
package com.peldavo.peldavo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.view.AsyncImageView;
import com.peldavo.util.ImageColorCategory;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids run from 100 to 108. Each id has one branch in onCreateViewHolder, and several
     * ids share the ErrorViewHolder class.
     */
    public static final int CELL_PROGRESS_TYPE = 100;

    public static final int CELL_ERROR_TYPE = 101;

    public static final int CELL_BOOK_GRID = 102;
    public static final int CELL_BOOK_LIST = 103;
    public static final int CELL_BOOK_GRID_INFO = 104;
    public static final int CELL_NETWORK_ERROR = 105;
    public static final int CELL_EMPTY_COLLECTION = 106;
    public static final int CELL_EMPTY_SEARCH = 107;
    public static final int CELL_EMPTY_RECENTLY_ADDED = 108;

    /**
     * Stays null until a subclass assigns it. Both book configure methods dereference it to format
     * a barcode, and the grid-info variant also uses it to build star drawables.
     */
    protected Context mContext = null;

    public BaseRecyclerViewAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false, so RecyclerView can add the view itself
        // while the parent's layout params still apply.
        if (viewType == CELL_PROGRESS_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_progress, parent, false);
            return new ProgressViewHolder(view);
        } else if (viewType == CELL_ERROR_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_error, parent, false);
            return new ErrorViewHolder(view);

        } else if (viewType == CELL_NETWORK_ERROR) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_network_error, parent, false);
            return new ErrorViewHolder(view);

        }else if (viewType == CELL_EMPTY_COLLECTION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_message, parent, false);
            ((TextView)view.findViewById(R.id.content)).setText(R.string.empty_collection);

            return new ErrorViewHolder(view);

        }else if (viewType == CELL_EMPTY_SEARCH) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_message, parent, false);
            ((TextView)view.findViewById(R.id.content)).setText(R.string.no_results);
            return new ErrorViewHolder(view);

        }else if (viewType == CELL_EMPTY_RECENTLY_ADDED) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_message, parent, false);
            ((TextView)view.findViewById(R.id.content)).setText(R.string.nothing_recently_added);
            return new ErrorViewHolder(view);

        }else if (viewType == CELL_BOOK_GRID) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_book_grid, parent, false);
            return new BookGridViewHolder(view);

        } else if (viewType == CELL_BOOK_LIST) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_book_list, parent, false);
            return new BookViewHolder(view);
        } else if (viewType == CELL_BOOK_GRID_INFO) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_book_grid_info, parent, false);
            return new BookGridInfoViewHolder(view);
        }
        // Any viewType outside the branches above gets a null holder.
        return null;
    }


    /**
     * Copies the error's message into the id TextView. The content view is left untouched.
     */
    protected void configureErrorViewHolder(final ErrorViewHolder holder, com.peldavo.peldavo.data.Error error) {
        holder.mIdView.setText(error.message);
    }

    /**
     * Grid cells show only the cover image. The background and border are reset on every bind so
     * that a recycled cell looks the same each time.
     */
    protected void configureBookGridViewHolder(final BookGridViewHolder holder, Book mItem) {

        holder.mItem = mItem;
        // Dereferences coverImageThumbnail, so a Book bound here must have one.
        holder.mImageView.loadImageFromURL(mItem.coverImageThumbnail.url);

        holder.mView.setBackgroundColor(Color.TRANSPARENT);
        holder.mImageView.setBorderColor(Color.BLACK);

    }

    /**
     * Fills a text-only grid cell, optionally coloured by an ImageColorCategory palette. With a
     * null category everything falls back to black text on a transparent background, and the stars
     * stay untinted.
     */
    protected void configureBookGridInfoViewHolder(BookGridInfoViewHolder holder, Book mItem, ImageColorCategory category) {

        holder.mItem = mItem;
        holder.mIdView.setText(mItem.title);
        holder.mContentView.setText(mItem.author);

        // Colors are set in both branches so that a recycled cell drops the palette of the
        // previous cover.
        if (category != null) {
            holder.mView.setBackgroundColor(category.getBackgroundColor().getColor());
            holder.mIdView.setTextColor(category.getPrimaryColor().getColor());
            holder.mContentView.setTextColor(category.getSecondaryColor().getColor());
            holder.barcodeView.setTextColor(category.getPrimaryColor().getColor());
        } else {
            holder.mView.setBackgroundColor(Color.TRANSPARENT);
            holder.mIdView.setTextColor(Color.BLACK);
            holder.mContentView.setTextColor(Color.BLACK);
            holder.barcodeView.setTextColor(Color.BLACK);
        }
        // A barcode of -1 hides the view. Any other value is inserted into the R.string.barcode
        // format string.
        if (mItem.getBarcode() == -1) {
            holder.barcodeView.setVisibility(View.GONE);
        } else {
            holder.barcodeView.setVisibility(View.VISIBLE);
            holder.barcodeView.setText(String.format(mContext.getString(R.string.barcode), mItem.getBarcode()));
        }
        // Only a rating of exactly 0 hides the stars here. A negative rating keeps the container
        // visible, and since no threshold below is passed, all five stars stay off.
        if (mItem.rating == 0) {
            holder.ratingContainer.setVisibility(View.GONE);
        } else {
            holder.ratingContainer.setVisibility(View.VISIBLE);

            // Fresh drawables are made on every bind, so a tint from one palette never leaks into
            // another cell. The wrapper lets DrawableCompat.setTint work on older platform
            // versions.
            Drawable starOn = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_rating1_0, null));
            if (category != null) {
                DrawableCompat.setTint(starOn, category.getPrimaryColor().getColor());
            }
            Drawable starHalf = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_rating0_1, null));
            if (category != null) {
                DrawableCompat.setTint(starHalf, category.getPrimaryColor().getColor());
            }
            Drawable starOff = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_rating0_0, null));
            if (category != null) {
                DrawableCompat.setTint(starOff, category.getPrimaryColor().getColor());
            }
            // each of the five stars covers two rating points: full or half
            holder.rating1Image.setImageDrawable(starOff);
            holder.rating2Image.setImageDrawable(starOff);
            holder.rating3Image.setImageDrawable(starOff);
            holder.rating4Image.setImageDrawable(starOff);
            holder.rating5Image.setImageDrawable(starOff);
            // Each star turns full above an odd point plus one half and half above the point
            // before that. For example, 6 passes 1.5, 3.5 and 5.5 but not 6.5, giving three full
            // stars. A 7 also passes 6.5, which adds a half fourth star. A 1 passes only 0.5,
            // giving a single half first star.
            if (mItem.rating > 1.5) {
                holder.rating1Image.setImageDrawable(starOn);
                if (mItem.rating > 3.5) {
                    holder.rating2Image.setImageDrawable(starOn);
                    if (mItem.rating > 5.5) {
                        holder.rating3Image.setImageDrawable(starOn);
                        if (mItem.rating > 7.5) {
                            holder.rating4Image.setImageDrawable(starOn);
                            if (mItem.rating > 9.5) {
                                holder.rating5Image.setImageDrawable(starOn);
                            } else if (mItem.rating > 8.5) {
                                holder.rating5Image.setImageDrawable(starHalf);
                            }
                        } else if (mItem.rating > 6.5) {
                            holder.rating4Image.setImageDrawable(starHalf);
                        }
                    } else if (mItem.rating > 4.5) {
                        holder.rating3Image.setImageDrawable(starHalf);
                    }
                } else if (mItem.rating > 2.5) {
                    holder.rating2Image.setImageDrawable(starHalf);
                }
            } else if (mItem.rating > 0.5) {
                holder.rating1Image.setImageDrawable(starHalf);

            }
        }
    }

    /**
     * List-row counterpart of the grid-info method. It adds the cover thumbnail and has no colour
     * palette.
     */
    protected void configureBookViewHolder(final BookViewHolder holder, Book mItem) {

        holder.mItem = mItem;
        holder.mIdView.setText(mItem.title);
        holder.mContentView.setText(mItem.author);
        holder.mImageView.loadImageFromURL(mItem.coverImageThumbnail.url);

        if (mItem.getBarcode() == -1) {
            holder.barcodeView.setVisibility(View.GONE);
        } else {
            holder.barcodeView.setVisibility(View.VISIBLE);
            holder.barcodeView.setText(String.format(mContext.getString(R.string.barcode), mItem.getBarcode()));
        }
        // Unlike the grid-info method, zero and negative ratings both hide the star row here.
        if (mItem.rating <= 0) {
            holder.ratingContainer.setVisibility(View.GONE);
        } else {
            holder.ratingContainer.setVisibility(View.VISIBLE);

            // Untinted resource drawables are used, since list rows have no palette to apply.
            Drawable starOn = mContext.getResources().getDrawable(R.drawable.ic_rating1_0);
            Drawable starHalf = mContext.getResources().getDrawable(R.drawable.ic_rating0_1);
            Drawable starOff = mContext.getResources().getDrawable(R.drawable.ic_rating0_0);
            holder.rating1Image.setImageDrawable(starOff);
            holder.rating2Image.setImageDrawable(starOff);
            holder.rating3Image.setImageDrawable(starOff);
            holder.rating4Image.setImageDrawable(starOff);
            holder.rating5Image.setImageDrawable(starOff);
            // Uses the same half-step thresholds as the grid-info method. For example, 9 gives
            // four full stars and a half fifth, and anything above 9.5 fills all five.
            if (mItem.rating > 1.5) {
                holder.rating1Image.setImageDrawable(starOn);
                if (mItem.rating > 3.5) {
                    holder.rating2Image.setImageDrawable(starOn);
                    if (mItem.rating > 5.5) {
                        holder.rating3Image.setImageDrawable(starOn);
                        if (mItem.rating > 7.5) {
                            holder.rating4Image.setImageDrawable(starOn);
                            if (mItem.rating > 9.5) {
                                holder.rating5Image.setImageDrawable(starOn);
                            } else if (mItem.rating > 8.5) {
                                holder.rating5Image.setImageDrawable(starHalf);
                            }
                        } else if (mItem.rating > 6.5) {
                            holder.rating4Image.setImageDrawable(starHalf);
                        }
                    } else if (mItem.rating > 4.5) {
                        holder.rating3Image.setImageDrawable(starHalf);
                    }
                } else if (mItem.rating > 2.5) {
                    holder.rating2Image.setImageDrawable(starHalf);
                }
            } else if (mItem.rating > 0.5) {
                holder.rating1Image.setImageDrawable(starHalf);

            }
        }
    }

    /**
     * Sort hooks for subclasses. By default there is no sort key and ascending is false.
     */
    public String getSort(){
        return null;
    }
    public boolean isAscending(){
        return false;
    }
    /**
     * Intentionally empty here. The default adapter ignores sort requests.
     */
    public void setSort(String sort, boolean ascending){

    }


    /**
     * Plain holder for the loading cell, which binds no data.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the root view and the cover image of a grid cell. mItem records the book last bound to
     * it.
     */
    public class BookGridViewHolder extends RecyclerView.ViewHolder {
        /**
         * The root view is kept so configure methods can reset its background.
         */
        public final View mView;
        public final AsyncImageView mImageView;
        public Book mItem;

        public BookGridViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (AsyncImageView) view.findViewById(R.id.coverImage);
        }

    }

    /**
     * Caches every child view of a list row once, so binding avoids repeated findViewById calls.
     * mItem is set on each bind to the book shown.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final AsyncImageView mImageView;
        /**
         * Parent of the five star images. Hiding it hides the whole rating.
         */
        public final View ratingContainer;
        public final ImageView rating1Image;
        public final ImageView rating2Image;
        public final ImageView rating3Image;
        public final ImageView rating4Image;
        public final ImageView rating5Image;
        /**
         * Looked up from the layout alongside the other views. configureBookViewHolder itself does
         * not write to it.
         */
        public final TextView duplicate;
        public final TextView source;
        public final TextView barcodeView;

        public Book mItem;

        public BookViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
            mImageView = (AsyncImageView) view.findViewById(R.id.coverImage);
            ratingContainer = view.findViewById(R.id.rating_layout);
            rating1Image = (ImageView) view.findViewById(R.id.rating1);
            rating2Image = (ImageView) view.findViewById(R.id.rating2);
            rating3Image = (ImageView) view.findViewById(R.id.rating3);
            rating4Image = (ImageView) view.findViewById(R.id.rating4);
            rating5Image = (ImageView) view.findViewById(R.id.rating5);
            duplicate = (TextView) view.findViewById(R.id.duplicate);
            source = (TextView) view.findViewById(R.id.source);
            barcodeView = (TextView) view.findViewById(R.id.barcode);
        }

        /**
         * Adds the current content text, the author after binding, to the default holder
         * description for easier logging.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Same view cache as the list row but without a cover image, plus a root view whose background
     * carries the palette colour.
     */
    public class BookGridInfoViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final View ratingContainer;
        public final ImageView rating1Image;
        public final ImageView rating2Image;
        public final ImageView rating3Image;
        public final ImageView rating4Image;
        public final ImageView rating5Image;
        /**
         * Coloured with the palette's primary colour, the same as the title.
         */
        public final TextView barcodeView;

        public Book mItem;

        public BookGridInfoViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
            ratingContainer = view.findViewById(R.id.rating_layout);
            rating1Image = (ImageView) view.findViewById(R.id.rating1);
            rating2Image = (ImageView) view.findViewById(R.id.rating2);
            rating3Image = (ImageView) view.findViewById(R.id.rating3);
            rating4Image = (ImageView) view.findViewById(R.id.rating4);
            rating5Image = (ImageView) view.findViewById(R.id.rating5);
            barcodeView = (TextView) view.findViewById(R.id.barcode);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Shared holder for error, network-error and message cells. Views missing from a given layout
     * come back null from findViewById.
     */
    public class ErrorViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;

        public ErrorViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
        }

        /**
         * Includes the content text, which for message cells is the text set in
         * onCreateViewHolder.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }


}
