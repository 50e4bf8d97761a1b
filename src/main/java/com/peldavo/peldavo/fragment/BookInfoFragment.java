/*
 * Shows one book's details: it first fills the title, author and cover from the arguments given at
 * creation, then loads the full record with GetBook and fills the body sections when that request
 * reports back. The loaded book, kept in mBook, drives the rating stars, the collection, tag,
 * series and genre lists, the links, the share menu and the edit and delete buttons. When the
 * large cover bitmap arrives, a color scheme is computed from it on a background thread and
 * applied to the headers, text, stars and camera icon on the UI thread. Events from the shared
 * data store remove the fragment when its book is deleted and reload the covers when its book
 * changes. The host activity must implement OnFragmentInteractionListener to receive taps on
 * collections, tags and genres.
 */
package com.peldavo.peldavo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.peldavo.CoverEditorActivity;
import com.peldavo.peldavo.CoverViewActivity;
import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.WebViewActivity;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetBook;
import com.peldavo.peldavo.data.method.SetBookCollections;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.CKItem;
import com.peldavo.peldavo.data.type.Collection;
import com.peldavo.peldavo.data.type.GlobalTag;
import com.peldavo.peldavo.view.AsyncImageView;
import com.peldavo.peldavo.view.CollectionSelectorDialog;
import com.peldavo.util.ImageColorCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to four sources at once: the GetBook request, the collection selector dialog, cover
 * image loads and shared data changes, each through its own eventOccured or callback method below.
 */
public class BookInfoFragment extends BaseFragment implements MethodEvent.MethodEventListener, CollectionSelectorDialog.CollectionSelectorDialogListener, AsyncImageView.AsyncImageViewListener, Data.DataEventListener {

    /**
     * Keys for the arguments bundle written by newInstance and read back in onCreate; because the
     * fragment's arguments are restored when it is re-created, these values survive that too.
     */
    private static final String ARG_BOOKID = "bookid";
    private static final String ARG_TITLE = "title";
    private static final String ARG_AUTHOR = "author";
    private static final String ARG_RATING = "rating";
    private static final String ARG_COVER_URL = "coverurl";
    /**
     * How many entries a collection, tag, series or genre list shows before a tappable "and N
     * more..." row; with 7 entries, 4 rows are shown followed by "and 3 more...".
     */
    static final int MAX_LIST = 4;

    /**
     * Book id taken from the arguments; -1 skips the initial load in onCreateView, and data store
     * events are matched against this id.
     */
    private int mBookId;
    private String mTitle;
    private String mAuthor;
    private double mRating;
    /**
     * Thumbnail URL from the arguments, loaded into both cover views and passed to
     * CoverViewActivity as the "thumbnail" extra.
     */
    private String mCoverURL;
    /**
     * The load request in flight; eventOccured reads the book from whatever request this field
     * holds when the event arrives and then sets it to null, and a pull-to-refresh replaces it
     * with a new request.
     */
    private GetBook mGetBookMethod;

    /**
     * The host activity, set in onAttach and cleared in onDetach; collection, tag and genre taps
     * go through it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Null until the first successful load; rating clicks and updateRating return early while it
     * is null, and the options menu stays empty.
     */
    private Book mBook = null;
    /**
     * Null until the first cover bitmap has been analysed; while null, stars and the camera icon
     * are drawn without a tint.
     */
    ImageColorCategory imageColorCategory = null;
    /**
     * Both cover views are kept so a BOOK_CHANGED event can reload them with the new thumbnail.
     */
    AsyncImageView coverView = null;
    AsyncImageView headerCoverView = null;
    /**
     * Obtained from the share menu item in onCreateOptionsMenu and given the intent built by
     * sharedIntentMaker.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * Copies the book's summary fields into the arguments so the header can be shown before the
     * full record loads; book.coverImageThumbnail must be non-null, since its url is read here.
     */
    public static BookInfoFragment newInstance(Book book) {
        BookInfoFragment fragment = new BookInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BOOKID, book.id);
        args.putString(ARG_TITLE, book.title);
        args.putString(ARG_AUTHOR, book.author);
        args.putDouble(ARG_RATING, book.rating);
        args.putString(ARG_COVER_URL, book.coverImageThumbnail.url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their Java defaults, so mBookId stays 0 rather than -1
        // and onCreateView still starts a load.
        if (getArguments() != null) {
            mBookId = getArguments().getInt(ARG_BOOKID);
            mTitle = getArguments().getString(ARG_TITLE);
            mAuthor = getArguments().getString(ARG_AUTHOR);
            mRating = getArguments().getDouble(ARG_RATING);
            mCoverURL = getArguments().getString(ARG_COVER_URL);
        }
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // A pending load is cancelled, and the data listener added in onCreateView is removed
        // here, pairing the two.
        if (mGetBookMethod != null) {
            mGetBookMethod.cancel();
        }
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.d("LT","stopping book info view");
        // A load still in flight is cancelled on stop as well as on destroy.
        if (mGetBookMethod != null) {
            mGetBookMethod.cancel();
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("LT","creating book info vew");
        // Inflated without attaching to the container; the framework attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_book_info, container, false);

        // The data listener added here receives BOOK_DELETED and BOOK_CHANGED events; its matching
        // removal is in onDestroy.
        PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);

        ((TextView) view.findViewById(R.id.title)).setText(mTitle);
        ((TextView) view.findViewById(R.id.author)).setText(mAuthor);
        AsyncImageView coverView = (AsyncImageView) view.findViewById(R.id.cover);
        // Only the large cover reports its loaded bitmap, so the color scheme comes from this view
        // alone and not from the header cover.
        coverView.addAsyncImageViewListener(this);
        coverView.loadImageFromURL(mCoverURL);
        this.coverView = coverView;
        // Body and error text stay hidden until eventOccured decides which of the two to show.
        view.findViewById(R.id.body).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.error_text).setVisibility(View.INVISIBLE);

        ((TextView) view.findViewById(R.id.header_title)).setText(mTitle);
        ((TextView) view.findViewById(R.id.header_author)).setText(mAuthor);
        AsyncImageView headerCoverView = (AsyncImageView) view.findViewById(R.id.header_cover);
        headerCoverView.loadImageFromURL(mCoverURL);
        this.headerCoverView = headerCoverView;

        final View compactHeaderView = view.findViewById(R.id.compact_header);
        // The compact header starts fully transparent; the scroll listener below brings it in.
        compactHeaderView.setAlpha(0);

        final View headerView = view.findViewById(R.id.header);
        final View scrollView = view.findViewById(R.id.scrollview);


        // Slides the compact header in and fades it as the large header scrolls away
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                int h = compactHeaderView.getHeight();
                int headerHeight = headerView.getHeight();
                int scrollYPosition = scrollView.getScrollY();
                int scrollXPosition = scrollView.getScrollX();

                // y is how far above its resting place the compact header sits; it reaches 0 once
                // the scroll passes headerHeight - h and is capped there. With a 600px header and
                // a 150px compact header, scroll 200 gives y = -250, scroll 400 gives y = -50 and
                // scroll 500 gives 0.
                int y = scrollYPosition - (headerHeight - h);
                if (y > 0) {
                    y = 0;
                }
                compactHeaderView.setY(y);
                // alpha is the hidden fraction, clamped to 0..1, and the view gets 1 - alpha: y =
                // -250 gives 1.67, clamped to 1, so the view is invisible; y = -50 gives 0.33 and
                // opacity 0.67; y = 0 gives full opacity.
                float alpha = (float)(-y) / (float)h;
                if (alpha < 0) {
                    alpha = 0;
                }
                if (alpha > 1) {
                    alpha = 1;
                }
                compactHeaderView.setAlpha(1-alpha);
            }
        });




        // The listener is added before run is called so the result event has a receiver; it lands
        // in eventOccured(MethodEvent).
        if (mBookId != -1) {
            mGetBookMethod = new GetBook(mBookId);
            mGetBookMethod.addMethodEventListener(this);
            mGetBookMethod.run();
        }


        // Rating buttons are wired before the book loads; their clicks do nothing until mBook is
        // set.
        setupRatingListener(view);

        ImageView cameraButton = (ImageView) view.findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cover editor for this book, passing the id under the "bookid" extra.
                Intent intent = new Intent(getContext(), CoverEditorActivity.class);
                intent.putExtra("bookid",mBookId);
                startActivity(intent);
            }
        });


        Log.d("LT","done creating book info view");
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("LT", "BookInfoFragment : Adding menu ****************************************");
        // isActive comes from BaseFragment; menu.clear drops items already in the menu so only
        // this fragment's items show, and while mBook is null the menu is left empty until
        // invalidateOptionsMenu after a load runs this again.
        if (isActive()) {
            menu.clear();
            if (mBook != null) {
                inflater.inflate(R.menu.menu_book_info, menu);

                MenuItem shareItem = menu.findItem(R.id.action_share);

                // The share provider belongs to the inflated item and gets its intent right away,
                // so sharing works as soon as the menu appears.
                mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
                mShareActionProvider.setShareIntent(sharedIntentMaker());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose text is the book's URL; mBook must be set,
     * which onCreateOptionsMenu checks before calling.
     */
    private Intent sharedIntentMaker() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, mBook.getUrl());
        return shareIntent;
    }

    @Override
    public void onCollectionSet(final ArrayList<Collection> c) {
        // The local book takes the new collections before the request is sent, and the old ones
        // are kept to tell what changed. The shared data is updated only when the request does not
        // report FAILED.
        final List<Collection> old = new ArrayList<Collection>(mBook.getCollections());
        // old was copied before this call, so the diff below compares with the earlier list
        // whatever setCollections does to the list getCollections returned.
        mBook.setCollections(c);
        // The list on screen is redrawn from the new collections at once, before the request is
        // sent.
        updateCollections();
        SetBookCollections setCollectionsMethod = new SetBookCollections(mBook);
        setCollectionsMethod.addMethodEventListener(new MethodEvent.MethodEventListener() {
            @Override
            public void eventOccured(MethodEvent event) {
                if (event.getType() != MethodEvent.EventType.FAILED) {
                    // toRemove is old minus new and toAdd is new minus old, matched by equals: old
                    // {A, B} and new {B, C} give toRemove {A} and toAdd {C}, so the shared data
                    // changes by just those.
                    List<Collection> toRemove = new ArrayList<Collection>(old);
                    toRemove.removeAll(c);
                    List<Collection> toAdd = new ArrayList<Collection>(c);
                    toAdd.removeAll(old);

                    PeldaVoApp.getInstance().getPeldavoData().updateCollections(toRemove,toAdd);
                }
            }
        });
        setCollectionsMethod.run();
    }

    /**
     * Called on the AsyncTask worker from onImageLoaded; it builds the color scheme there and
     * posts updateColors to the UI thread, because views may only be changed on that thread. It
     * returns when the fragment has no activity, since there is then nothing to post to.
     */
    private void updateColorCategory(Bitmap bitmap, final View view) {
        if (getActivity()==null) {
            return;
        }

        // The field is assigned on the worker thread before the Runnable is posted, so
        // updateColors sees the new scheme when it runs.
        imageColorCategory = new ImageColorCategory(bitmap);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateColors(view);
            }
        });

    }

    /**
     * Applies the current color scheme to the headers, texts, cover borders, stars and camera
     * icon.
     */
    private void updateColors(View v) {

        // The view captured on the worker thread may be null; the current view is used instead,
        // and nothing is done if there is none.
        if (v == null) {
            v = getView();
        }
        if (v==null) {
            return;
        }


        // The scheme's background color fills the large header, the primary color goes to titles,
        // barcode and cover borders, and the secondary color to authors.
        v
                .findViewById(R.id.header)
                .setBackgroundColor(imageColorCategory.getBackgroundColor().getColor());
        ((TextView) v.findViewById(R.id.title))
                .setTextColor(imageColorCategory.getPrimaryColor().getColor());
        ((TextView) v.findViewById(R.id.author))
                .setTextColor(imageColorCategory.getSecondaryColor().getColor());
        ((AsyncImageView) v.findViewById(R.id.cover))
                .setBorderColor(imageColorCategory.getPrimaryColor().getColor());

        // The background color's RGB is kept and its alpha is forced to 0xcc (204 of 255, about
        // 80% opaque); & binds before |, so 0xff336699 becomes 0xcc336699.
        v
                .findViewById(R.id.compact_header)
                .setBackgroundColor(imageColorCategory.getBackgroundColor().getColor() & 0x00ffffff | 0xcc000000);
        ((TextView) v.findViewById(R.id.header_title))
                .setTextColor(imageColorCategory.getPrimaryColor().getColor());
        ((TextView) v.findViewById(R.id.header_author))
                .setTextColor(imageColorCategory.getSecondaryColor().getColor());
        ((TextView) v.findViewById(R.id.barcode))
                .setTextColor(imageColorCategory.getPrimaryColor().getColor());


        ((AsyncImageView) v.findViewById(R.id.header_cover))
                .setBorderColor(imageColorCategory.getPrimaryColor().getColor());

        // Stars are redrawn so they pick up the new tint; updateRating returns early if the book
        // is not loaded yet.
        updateRating(v);

        ImageView cameraButton = (ImageView) v.findViewById(R.id.camera_button);

        // A fresh vector drawable is wrapped for each call, so tinting it here affects only this
        // button.
        Drawable cameraBack = DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), R.drawable.ic_camera_icon, null));
        if (imageColorCategory != null) {
            DrawableCompat.setTint(cameraBack, imageColorCategory.getPrimaryColor().getColor());
        }
        cameraButton.setImageDrawable(cameraBack);





    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, pairing with onAttach.
        mListener = null;
    }

    /**
     * Handles the GetBook result for both the first load and each pull-to-refresh, since both
     * register this fragment as the listener.
     */
    @Override
    public void eventOccured(MethodEvent event) {
        // If the view is gone there is nothing to fill, so the event is ignored.
        if (getView() == null) {
            return;
        }

        final ProgressBar p = (ProgressBar) getView().findViewById(R.id.book_progress);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                p.clearAnimation();
                p.setVisibility(View.GONE);
            }
        });

        final View srl = getView().findViewById(R.id.swipeRefreshLayout);
        // The layout may or may not wrap the content in a SwipeRefreshLayout; only when it does is
        // the spinner stopped and the refresh listener set, each refresh starting a new GetBook
        // for the same id that reports back here.
        if (srl instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout srli = (SwipeRefreshLayout) srl;
            srli.setRefreshing(false);
            srli.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mGetBookMethod = new GetBook(mBookId);
                    mGetBookMethod.addMethodEventListener(BookInfoFragment.this);
                    mGetBookMethod.run();
                }
            });
        }



        // Both body and error text are hidden first so exactly one of them is shown below.
        View body = getView().findViewById(R.id.body);
        body.setVisibility(View.GONE);
        View etv = getView().findViewById(R.id.error_text);
        etv.setVisibility(View.GONE);

        // Only FAILED counts as an error; any other event type is treated as a successful load.
        if (event.getType() == MethodEvent.EventType.FAILED) {
            mGetBookMethod = null;
            etv.setVisibility(View.VISIBLE);
        } else {
            Log.d("log", "got book");
            // The book is read from the request before the field is cleared.
            mBook = mGetBookMethod.getBook();
            mGetBookMethod = null;

            body.setVisibility(View.VISIBLE);

            // Tapping the cover opens the full-size viewer, with the argument thumbnail URL and
            // the loaded full-size URL.
            getView().findViewById(R.id.cover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CoverViewActivity.class);
                    intent.putExtra("thumbnail", mCoverURL);
                    intent.putExtra("fullsize", mBook.getCoverImageFullsize().url);
                    startActivity(intent);
                }
            });

            // With mBook now set, this makes onCreateOptionsMenu run again and inflate the share
            // menu.
            getActivity().invalidateOptionsMenu();
            updateCollections();
            updateTags();
            updateRating(getView());

            // -1 means no barcode; otherwise the number is formatted into the R.string.barcode
            // text and the field is shown.
            if (mBook.getBarcode()!=-1) {
                TextView tv = (TextView) getView().findViewById(R.id.barcode);
                tv.setVisibility(View.VISIBLE);
                tv.setText(String.format(getActivity().getResources().getString(R.string.barcode),mBook.getBarcode()));
            }

            // The first child of each section is kept and a value added by an earlier load at
            // index 1 is removed before adding the new one, so reloads do not stack duplicates.
            LinearLayout otherAuthors = (LinearLayout) getView().findViewById(R.id.other_authors);
            if (mBook.getOtherAuthors().size() > 0) {
                if (otherAuthors.getChildCount() > 1) {
                    otherAuthors.removeViewAt(1);
                }
                // Inflated with a null parent, which drops the layout's own params, so explicit
                // MATCH_PARENT/WRAP_CONTENT params are set before adding.
                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                tv.setText(mBook.getOtherAuthorsString());
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                otherAuthors.addView(tv);
            } else {
                otherAuthors.setVisibility(View.GONE);
            }

            // Publication is shown only when non-null and non-empty; otherwise the whole section
            // is hidden.
            LinearLayout pub = (LinearLayout) getView().findViewById(R.id.publication);
            if (mBook.getPublication()!=null && mBook.getPublication().length()>0) {
                if (pub.getChildCount() > 1) {
                    pub.removeViewAt(1);
                }
                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                tv.setText(mBook.getPublication());
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                pub.addView(tv);
            } else {
                pub.setVisibility(View.GONE);
            }

            updateSeries();
            
            LinearLayout review = (LinearLayout) getView().findViewById(R.id.review);
            if (mBook.getReview()!=null && mBook.getReview().length()>0) {
                if (review.getChildCount() > 1) {
                    review.removeViewAt(1);
                }
                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                // Review text is parsed as HTML, and LinkMovementMethod makes the links in it
                // tappable.
                tv.setText(Html.fromHtml(mBook.getReview()));
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                review.addView(tv);
            } else {
                review.setVisibility(View.GONE);
            }

            // Summary is set as plain text, unlike review and both comments, which are parsed as
            // HTML.
            LinearLayout summary = (LinearLayout) getView().findViewById(R.id.summary);
            if (mBook.getSummary()!=null && mBook.getSummary().length()>0) {
                if (summary.getChildCount() > 1) {
                    summary.removeViewAt(1);
                }
                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                tv.setText(mBook.getSummary());
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                summary.addView(tv);
            } else {
                summary.setVisibility(View.GONE);
            }


            // The public comment is parsed as HTML with tappable links, the same as the review.
            LinearLayout comment = (LinearLayout) getView().findViewById(R.id.comment);
            if (mBook.getComment()!=null && mBook.getComment().length()>0) {
                if (comment.getChildCount() > 1) {
                    comment.removeViewAt(1);
                }
                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                tv.setText(Html.fromHtml(mBook.getComment()));
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                comment.addView(tv);
            } else {
                comment.setVisibility(View.GONE);
            }

            // The private comment is handled the same way as the public comment, in its own
            // section.
            LinearLayout privateComment = (LinearLayout) getView().findViewById(R.id.private_comment);
            if (mBook.getPrivateComment()!=null && mBook.getPrivateComment().length()>0) {
                if (privateComment.getChildCount() > 1) {
                    privateComment.removeViewAt(1);
                }
                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                tv.setText(Html.fromHtml(mBook.getPrivateComment()));
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                privateComment.addView(tv);
            } else {
                privateComment.setVisibility(View.GONE);
            }


            updateGenres();
            updateLinks();

            // Edit opens the book's edit URL in WebViewActivity.
            Button editButton = (Button) getView().findViewById(R.id.edit_book_button);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("LT","edit book");
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url",mBook.getEditUrl());
                    startActivity(intent);
                }
            });
            // Delete asks for confirmation with the book title filled into R.string.delete_text.
            Button deleteButton = (Button) getView().findViewById(R.id.delete_book_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getString(R.string.delete_title));
                    // Not cancelable, so the back button or a touch outside does not dismiss it;
                    // only OK or Cancel close the dialog.
                    builder
                            .setMessage(
                                    String.format(
                                            getContext().getString(R.string.delete_text),
                                            mBook.title
                                    )
                            )
                            .setCancelable(false)
                            .setPositiveButton(
                                    getContext().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        // OK removes the book from the shared data first, then
                                        // removes this fragment from the activity.
                                        public void onClick(DialogInterface dialog, int id) {
                                            PeldaVoApp.getInstance().getPeldavoData().removeBook(mBook);
                                            getActivity().getSupportFragmentManager().beginTransaction().remove(BookInfoFragment.this).commit();
                                        }
                                    })
                            .setNegativeButton(
                                    getContext().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        }

    }

    /**
     * Wires the five star buttons; button index i gives value i + 1, and the book's rating is on a
     * 0..10 scale where each star covers two points.
     */
    private void setupRatingListener(View v) {
        int[] ratingsButtons = new int[] { R.id.rating1_button, R.id.rating2_button, R.id.rating3_button, R.id.rating4_button, R.id.rating5_button } ;
        for (int i=0;i<ratingsButtons.length;i++) {
            final int value = i+1;
            v.findViewById(ratingsButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBook==null) {
                        return;
                    }
                    Log.d("LT","rating clicked "+value);
                    // Star n cycles the rating 2n, then 2n-1, then 2n-2, then back to 2n; any
                    // other rating jumps to 2n. For star 3: 8 becomes 6, then 5, then 4, then 6
                    // again.
                    switch (value) {
                        case 1:
                            if (mBook.getRating() == 2.0) {
                                mBook.setRating(1.0);
                            } else if (mBook.getRating() == 1.0) {
                                mBook.setRating(0.0);
                            } else {
                                mBook.setRating(2.0);
                            }
                            break;
                        case 2:
                            if (mBook.getRating() == 4.0) {
                                mBook.setRating(3.0);
                            } else if (mBook.getRating() == 3.0) {
                                mBook.setRating(2.0);
                            } else {
                                mBook.setRating(4.0);
                            }
                            break;
                        case 3:
                            if (mBook.getRating() == 6.0) {
                                mBook.setRating(5.0);
                            } else if (mBook.getRating() == 5.0) {
                                mBook.setRating(4.0);
                            } else {
                                mBook.setRating(6.0);
                            }
                            break;
                        case 4:
                            if (mBook.getRating() == 8.0) {
                                mBook.setRating(7.0);
                            } else if (mBook.getRating() == 7.0) {
                                mBook.setRating(6.0);
                            } else {
                                mBook.setRating(8.0);
                            }
                            break;
                        case 5:
                            if (mBook.getRating() == 10.0) {
                                mBook.setRating(9.0);
                            } else if (mBook.getRating() == 9.0) {
                                mBook.setRating(8.0);
                            } else {
                                mBook.setRating(10.0);
                            }
                            break;
                    }
                    // The stars are redrawn from the changed mBook right away.
                    updateRating(getView());
                }
            });
        }
    }

    /**
     * Draws five stars from mBook.rating: star k is full above 2k - 0.5 and half above 2k - 1.5. A
     * rating of 7 gives stars 1-3 full, star 4 half (7 > 6.5) and star 5 empty.
     */
    private void updateRating(View v) {
        if (mBook==null) {
            return;
        }
        ImageView star1 = (ImageView) v.findViewById(R.id.rating1);
        ImageView star2 = (ImageView) v.findViewById(R.id.rating2);
        ImageView star3 = (ImageView) v.findViewById(R.id.rating3);
        ImageView star4 = (ImageView) v.findViewById(R.id.rating4);
        ImageView star5 = (ImageView) v.findViewById(R.id.rating5);

        // The three drawables are built on each call and tinted only when a color scheme exists;
        // each instance is shared by several star views.
        Drawable full = DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), R.drawable.ic_rating1_0, null));
        if (imageColorCategory != null) {
            DrawableCompat.setTint(full, imageColorCategory.getPrimaryColor().getColor());
        }
        Drawable half = DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), R.drawable.ic_rating0_1, null));
        if (imageColorCategory != null) {
            DrawableCompat.setTint(half, imageColorCategory.getPrimaryColor().getColor());
        }
        Drawable empty = DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), R.drawable.ic_rating0_0, null));
        if (imageColorCategory != null) {
            DrawableCompat.setTint(empty, imageColorCategory.getPrimaryColor().getColor());
        }
        // All stars are reset to empty first, so the nested checks below only need to set the full
        // and half ones.
        star1.setImageDrawable(empty);
        star2.setImageDrawable(empty);
        star3.setImageDrawable(empty);
        star4.setImageDrawable(empty);
        star5.setImageDrawable(empty);

        // Each level is reached only if every lower star is full, so at most one half star is
        // drawn, and it always sits just after the last full one.
        if (mBook.rating > 1.5) {
            star1.setImageDrawable(full);
            if (mBook.rating > 3.5) {
                star2.setImageDrawable(full);
                if (mBook.rating > 5.5) {
                    star3.setImageDrawable(full);
                    if (mBook.rating > 7.5) {
                        star4.setImageDrawable(full);
                        if (mBook.rating > 9.5) {
                            star5.setImageDrawable(full);
                        } else if (mBook.rating > 8.5) {
                            star5.setImageDrawable(half);
                        }
                    } else if (mBook.rating > 6.5) {
                        star4.setImageDrawable(half);
                    }
                } else if (mBook.rating > 4.5) {
                    star3.setImageDrawable(half);
                }
            } else if (mBook.rating > 2.5) {
                star2.setImageDrawable(half);
            }
        } else if (mBook.rating > 0.5) {
            star1.setImageDrawable(half);
        }
    }


    /**
     * Redraws the collection list after a load and after the selector dialog changes it; it
     * returns when there is no view.
     */
    private void updateCollections() {
        if (getView()==null) {
            return;
        }

        getView().findViewById(R.id.edit_collections_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("LT","showing collection selector dialog");
                // The dialog gets the current collections and this fragment as listener, so a
                // confirmed choice comes back through onCollectionSet.
                CollectionSelectorDialog.newInstance(getActivity(),mBook.getCollections(),BookInfoFragment.this).show();
            }
        });

        final LinearLayout collections = (LinearLayout) getView().findViewById(R.id.collection_list);
        // This container holds only collection rows, so all of them are removed before redrawing.
        collections.removeAllViews();
        if (mBook.getCollections()!=null) {
            // The loop stops at index MAX_LIST: with 4 collections it draws indices 0-3; with 5,
            // index 4 becomes "and 1 more..." instead of a row.
            for (int i = 0; i < mBook.getCollections().size() && i <= MAX_LIST; i++) {

                // The "more" row replaces the fifth entry and the loop ends here; its count is the
                // number of entries not yet drawn.
                if (i == MAX_LIST  && mBook.getCollections().size() > MAX_LIST) {
                    final TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                    tv.setText("and " + (mBook.getCollections().size() - MAX_LIST) + " more...");
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping removes the "more" row and appends the remaining entries
                            // from index MAX_LIST onward, each with its own click handler.
                            collections.removeView(tv);
                            for (int i=MAX_LIST;i<mBook.getCollections().size();i++) {
                                final Collection collection = mBook.getCollections().get(i);
                                TextView tv1 = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_link_template, null);
                                tv1.setText(collection.getName());
                                tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                tv1.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                    public void onClick(View v) {
                                       Log.d("collection","collection clicked");
                                       // Each captured collection is handed to the host activity
                                       // as is.
                                       mListener.onFragmentInteraction(collection);
                                   }
                                });
                                collections.addView(tv1);
                            }
                        }
                    });

                    collections.addView(tv);
                    break;
                } else {
                    final Collection c = mBook.getCollections().get(i);
                    TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_link_template, null);
                    tv.setText(c.getName());
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("collection", "collection clicked");
                            mListener.onFragmentInteraction(c);
                        }
                    });
                    collections.addView(tv);
                }

            }
        } else {
            // A null collection list hides the container.
            collections.setVisibility(View.GONE);
        }
    }


    /**
     * Redraws the tag list, keeping the section's first child and removing every later one with a
     * loop, because more than one row may have been added before.
     */
    private void updateTags() {
        final LinearLayout tags = (LinearLayout) getView().findViewById(R.id.tags);
        while (tags.getChildCount() > 1) {
            tags.removeViewAt(1);
        }

        if (mBook.getTags().size() > 0) {
            // Unlike the other lists there is no break after the "more" row; the loop still ends,
            // because i <= MAX_LIST fails on the next pass.
            for (int i = 0; i < mBook.getTags().size() && i <= MAX_LIST; i++) {
                if (i == MAX_LIST && mBook.getTags().size() > MAX_LIST) {
                    final TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                    tv.setText("and " + (mBook.getTags().size() - MAX_LIST) + " more...");
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tags.removeView(tv);
                            for (int i=MAX_LIST;i<mBook.getTags().size();i++) {
                                final CKItem item = mBook.getTags().get(i);
                                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_link_template, null);
                                tv.setText(item.getValue());
                                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d("LT","tag clicked");
                                        // Tags reach the host as header "Tag:" + value, type
                                        // "tag", and the tag's value again as the value.
                                        mListener.onFragmentInteraction("Tag:" + item.getValue(),"tag",""+item.getValue());
                                    }
                                });
                                tags.addView(tv);
                            }
                        }
                    });
                    tags.addView(tv);
                } else {
                    final CKItem c = mBook.getTags().get(i);
                    TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_link_template, null);
                    tv.setText(c.getValue());
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("LT", "tag clicked");
                            mListener.onFragmentInteraction("Tag:" + c.getValue(), "tag", "" + c.getValue());
                        }
                    });
                    tags.addView(tv);
                }
            }
        } else {
            tags.setVisibility(View.GONE);
        }


        // Global tags are refreshed together with the tags.
        updateGlobalTags();
    }


    /**
     * Redraws the series list with the same first-child and MAX_LIST rules as tags; series rows
     * use the non-link template and their taps only log.
     */
    private void updateSeries() {
        final LinearLayout series = (LinearLayout) getView().findViewById(R.id.series);
        while (series.getChildCount() > 1) {
            series.removeViewAt(1);
        }
        if (mBook.getSeries().size() > 0) {
            for (int i = 0; i < mBook.getSeries().size() && i <= MAX_LIST; i++) {
                if (i == MAX_LIST && mBook.getSeries().size() > MAX_LIST) {
                    final TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                    tv.setText("and " + (mBook.getSeries().size() - MAX_LIST) + " more...");
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            series.removeView(tv);
                            for (int i=MAX_LIST;i<mBook.getSeries().size();i++) {
                                final CKItem c = mBook.getSeries().get(i);
                                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                                tv.setText(c.getValue());
                                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d("collection", "collection clicked");
                                    }
                                });
                                series.addView(tv);
                            }
                        }
                    });
                    series.addView(tv);
                    break;
                } else {
                    final CKItem c = mBook.getSeries().get(i);
                    TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                    tv.setText(c.getValue());
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("collection", "collection clicked");
                        }
                    });
                    series.addView(tv);
                }
            }
        } else {
            series.setVisibility(View.GONE);
        }
    }


    /**
     * Redraws the genre list; unlike tags, a genre tap passes the genre's id as the value, not its
     * name.
     */
    private void updateGenres() {
        final LinearLayout genres = (LinearLayout) getView().findViewById(R.id.genres);
        while (genres.getChildCount() > 1) {
            genres.removeViewAt(1);
        }
        if (mBook.getGenres().size() > 0) {
            for (int i = 0; i < mBook.getGenres().size() && i <= MAX_LIST; i++) {
                if (i == MAX_LIST && mBook.getGenres().size() > MAX_LIST) {
                    final TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
                    tv.setText("and " + (mBook.getGenres().size() - MAX_LIST) + " more...");
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            genres.removeView(tv);
                            for (int i=MAX_LIST;i<mBook.getGenres().size();i++) {
                                final Book.Genre c = mBook.getGenres().get(i);
                                TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_link_template, null);
                                tv.setText(c.getName());
                                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d("genre", "genre clicked");
                                        // For a genre named X with id 12 the host receives
                                        // ("Genre:X", "genre", "12").
                                        mListener.onFragmentInteraction("Genre:" + c.getName(),"genre",""+c.getId());
                                    }
                                });
                                genres.addView(tv);
                            }
                        }
                    });
                    genres.addView(tv);
                    break;
                } else {
                    final Book.Genre g = mBook.getGenres().get(i);
                    TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_link_template, null);
                    tv.setText(g.getName());
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("genre", "genre clicked");
                            mListener.onFragmentInteraction("Genre:"+g.getName(),"genre",""+g.getId());
                        }
                    });
                    genres.addView(tv);
                }
            }
        } else {
            genres.setVisibility(View.GONE);
        }
    }

    /**
     * Shows global tags as one comma-separated line in the section's second child, or hides the
     * section when there are none.
     */
    private void updateGlobalTags() {
        LinearLayout gt = (LinearLayout) getView().findViewById(R.id.global_tags);
        if (gt.getChildCount() > 1) {
            gt.removeViewAt(1);
        }

        if (mBook.getGlobalTags().size() > 0) {
            // first suppresses the separator before the first value, so values a, b and c give "a,
            // b, c".
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (GlobalTag t : mBook.getGlobalTags()) {
                if (!first) {
                    sb.append(", ");
                } else {
                    first = false;
                }
                sb.append(t.getValue());
            }
            TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
            tv.setText(sb);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            gt.addView(tv);
        } else {
            gt.setVisibility(View.GONE);
        }
    }

    /**
     * Draws global tags as a cloud: one text with each value followed by a space, each value sized
     * by its count relative to the others.
     */
    private void updateGlobalTagsCloud() {
        LinearLayout gt = (LinearLayout) getView().findViewById(R.id.global_tags);
        if (gt.getChildCount() > 1) {
            gt.removeViewAt(1);
        }

        if (mBook.getGlobalTags().size() > 0) {
            // Starting at the extreme int values makes the first tag set both min and max.
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            StringBuilder sb = new StringBuilder();
            for (GlobalTag t : mBook.getGlobalTags()) {
                if (t.getCount() < min) {
                    min = t.getCount();
                }
                if (t.getCount() > max) {
                    max = t.getCount();
                }
                sb.append(t.getValue());
                sb.append(" ");
            }
            SpannableString sp = new SpannableString(sb.toString());
            // idx is the start offset of the current tag in the built text.
            int idx = 0;

            // When every tag has the same count, countRange would be 0. No spans are set and all
            // tags keep the normal size.
            if (min != max ) {
                // Scale each tag's text size by its count relative to the range
                float countToMag = 1.3333333f;
                float minMag = 0;
                float baseMag = 0.6f;
                float countRange = max - min;

                // The second pass walks the same list in the same order as the first, so each span
                // lands on the text that tag contributed.
                for (GlobalTag t : mBook.getGlobalTags()) {
                    // Size factor = 0.6 + (count-min)/(max-min) × 1.3333. The least-used tag gets
                    // 0.6× and the most-used about 1.93×. For counts 2, 5 and 8: 0.6, 1.27 and
                    // 1.93. The int difference is divided by the float countRange, so the division
                    // is not truncated.
                    float mag = (t.getCount() - min) / countRange * countToMag;
                    Log.d("span", "mag=" +mag + " count=" + t.getCount() + " min=" + min + " max=" + max + " maxmin=" + countRange);
                    sp.setSpan(
                            new RelativeSizeSpan(minMag + baseMag + mag),
                            idx,
                            idx + t.getValue().length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    // Skips the tag and its trailing space: tags "x" and "yz" get spans 0..1 and
                    // 2..4.
                    idx += t.getValue().length() + 1;
                }
            }
            TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_nonlink_template, null);
            tv.setText(sp);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            gt.addView(tv);
        } else {
            gt.setVisibility(View.GONE);
        }
    }


    /**
     * Shows a link to the book's page and a link to its source page, each only when its URL is
     * present.
     */
    private void updateLinks() {
        final LinearLayout links = (LinearLayout) getView().findViewById(R.id.links);
        while (links.getChildCount() > 1) {
            links.removeViewAt(1);
        }
        // && binds tighter than ||, so this reads: book URL set, or a source with a non-empty URL.
        if (mBook.getUrl()!=null || mBook.getSource()!=null && mBook.getSource().getUrl()!=null && mBook.getSource().getUrl().length()>0) {

            if (mBook.getUrl()!=null) {
                TextView tv1 = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_link_template, null);
                tv1.setText(R.string.lt_link_title);
                tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("link", "view on lt clicked");
                        // Opens the book URL with ACTION_VIEW, so any app that handles it can show
                        // the page.
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mBook.getUrl()));
                        startActivity(intent);
                    }
                });
                links.addView(tv1);
            }

            if (mBook.getSource()!=null && mBook.getSource().getUrl()!=null && mBook.getSource().getUrl().length()>0) {
                TextView tv1 = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bookinfo_link_template, null);
                tv1.setText(R.string.source_link_title);
                tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("link", "view on amazon clicked");
                        // The source link is added only when the source and its URL are non-null
                        // and the URL is non-empty.
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mBook.getSource().getUrl()));
                        startActivity(intent);
                    }
                });
                links.addView(tv1);
            }

        } else {
            // With neither URL the whole links section is hidden.
            links.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host activity: collection taps pass the Collection, while tag and genre
     * taps pass a header, a type and a value.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Collection collection);
        void onFragmentInteraction(String header, String type, String value);
    }

    /**
     * Reacts to shared data changes that concern this book, matched by mBookId.
     */
    @Override
    public void eventOccured(Data.DataEvent event) {
        if (event.getType() == Data.EventType.BOOK_DELETED) {
            if (event.book!=null && event.book.id==mBookId) {
                // The deleted book's screen removes itself from the activity.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
        } else if (event.getType() == Data.EventType.BOOK_CHANGED) {
            if (event.book!=null && event.book.id==mBookId) {
                // Only the three cover images are copied from the changed book, once it is loaded.
                // The rest of mBook stays as loaded, and both cover views reload the new thumbnail.
                if (mBook != null) {
                    mBook.setCovers(event.book.getCoverImage(),event.book.getCoverImageFullsize(),event.book.getCoverImageThumbnail());
                }
                // Both cover views reload even if mBook has not loaded yet; the changed book's
                // thumbnail must be non-null here.
                coverView.loadImageFromURL(event.book.getCoverImageThumbnail().url);
                headerCoverView.loadImageFromURL(event.book.getCoverImageThumbnail().url);
            }
        }
    }

    /**
     * The bitmap is analysed on AsyncTask's background executor so color extraction does not block
     * the UI thread; getView is read there and may be null by then.
     */
    @Override
    public void onImageLoaded(AsyncImageView image,final Bitmap bitmap) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                updateColorCategory(bitmap,getView());
            }
        });
    }
}
