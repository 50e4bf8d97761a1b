/*
 * Shows a found book before it is added: its title, author and cover, the collections it will go
 * into, and an add button. The book fields travel through the fragment arguments, are read back in
 * onCreate and drawn in onCreateView. Pressing add starts an AddBook call whose result comes back
 * through the MethodEvent callback. That callback removes the fragment on success, or shows the
 * error and allows a retry on failure. The collection list is read from and written to the shared
 * Data object, and colours are taken from the cover when its bitmap is already cached.
 */
package com.peldavo.peldavo.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.AddBook;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;
import com.peldavo.peldavo.view.AsyncImageView;
import com.peldavo.peldavo.view.CollectionSelectorDialog;
import com.peldavo.util.ImageColorCategory;

import java.util.ArrayList;

/**
 * The type Add book info fragment.
 */
public class AddBookInfoFragment extends BaseFragment implements Data.DataEventListener, MethodEvent.MethodEventListener {
    static final int MAX_LIST = 4;
    private static final String ARG_ADD_BOOKID = "bookid";
    private static final String ARG_ADD_SESSIONID = "sessionid";
    private static final String ARG_TITLE = "title";
    private static final String ARG_AUTHOR = "author";
    private static final String ARG_COVER_URL = "coverurl";
    private static final String ARG_HAS_WORK = "haswork";
    private Book mBook = null;
    private String mAddBookId;
    private String mTitle;
    private String mAuthor;
    private String mCoverURL;
    /**
     * Session id passed to AddBook together with mAddBookId.
     */
    private String addSessionId;

    /**
     * Copy of book.hasWork(), used only to choose the label of the add button.
     */
    private boolean hasWork;
    /**
     * The running add call; a new instance replaces it on each press of the add button.
     */
    private AddBook addMethod = null;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Instantiates a new Add book info fragment.
     */
    public AddBookInfoFragment() {
    }

    /**
     * New instance add book info fragment.
     *
     * @param book the book
     * @return the add book info fragment
     */
    public static AddBookInfoFragment newInstance(Book book) {
        // Copies the book fields into the arguments so they survive the fragment being recreated.
        // The book must have a thumbnail cover, because its url is read here.
        AddBookInfoFragment fragment = new AddBookInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADD_BOOKID, book.addId);
        args.putString(ARG_ADD_SESSIONID, book.getAddSessionId());
        args.putString(ARG_TITLE, book.title);
        args.putString(ARG_AUTHOR, book.author);
        args.putString(ARG_COVER_URL, book.coverImageThumbnail.url);
        args.putBoolean(ARG_HAS_WORK, book.hasWork());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was not made through newInstance; in that
        // case every field stays null and hasWork stays false.
        if (getArguments() != null) {
            mAddBookId = getArguments().getString(ARG_ADD_BOOKID);
            addSessionId = getArguments().getString(ARG_ADD_SESSIONID);
            hasWork = getArguments().getBoolean(ARG_HAS_WORK);
            mTitle = getArguments().getString(ARG_TITLE);
            mAuthor = getArguments().getString(ARG_AUTHOR);
            mCoverURL = getArguments().getString(ARG_COVER_URL);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_book_info, container, false);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(mTitle);

        tv = (TextView) view.findViewById(R.id.author);
        tv.setText(mAuthor);

        AsyncImageView avi = (AsyncImageView) view.findViewById(R.id.cover);
        // Loads the cover from the thumbnail URL. Colours are applied further down only if a
        // cached bitmap is found.
        avi.loadImageFromURL(mCoverURL);

        final Button addButton = (Button) view.findViewById(R.id.add_button);

        if (hasWork) {
            addButton.setText(R.string.add_another_book);
        } else
            addButton.setText(R.string.add__book);


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling the button stops a second add while this one runs; the button is
                // enabled again only on failure.
                addButton.setEnabled(false);
                ProgressBar spinner = (ProgressBar) view.findViewById(R.id.progress_bar);
                spinner.setVisibility(View.VISIBLE);
                // Any earlier error is hidden before the new attempt.
                TextView text = (TextView) getView().findViewById(R.id.error_text);
                text.setVisibility(View.GONE);


                // A new AddBook is built for every press. This fragment must be registered before
                // run so that the completion event reaches eventOccured.
                addMethod = new AddBook(addSessionId, mAddBookId);
                addMethod.addMethodEventListener(AddBookInfoFragment.this);
                addMethod.run();

            }
        });

        final Data ltdata = PeldaVoApp.getInstance().getPeldavoData();
        final TextView collection_list_title = (TextView) view.findViewById(R.id.collection_list_title);
        // More than one chosen collection selects the plural heading; zero or one uses the
        // singular heading.
        if (ltdata.getAddCollections().size() > 1) {
            collection_list_title.setText(R.string.collection_list_title_plural);
        } else
            collection_list_title.setText(R.string.collection_list_title);

        final TextView collection_list = (TextView) view.findViewById(R.id.collection_list);

        collection_list.setText(ltdata.getAddCollectionsString());


        Button edit = (Button) view.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection from the dialog replaces the stored add collections. The heading
                // and the list text are then rebuilt from Data in the same way as when the view
                // was created.
                CollectionSelectorDialog.newInstance(getActivity(), new CollectionSelectorDialog.CollectionSelectorDialogListener() {
                    @Override
                    public void onCollectionSet(ArrayList<Collection> selected) {
                        ltdata.setAddCollections(selected);
                        if (ltdata.getAddCollections().size() > 1) {
                            collection_list_title.setText(R.string.collection_list_title_plural);
                        } else
                            collection_list_title.setText(R.string.collection_list_title);
                        collection_list.setText(ltdata.getAddCollectionsString());
                    }
                }).show();
            }
        });

        // Colours are applied only when the cover bitmap is already in the memory cache; otherwise
        // the layout keeps its own colours.
        Bitmap cover = PeldaVoApp.getInstance().getPeldavoData().getBitmapFromMemCache(mCoverURL);
        if (cover != null) {
            updateColors(cover, view);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("LT", "AddBookInfoFragment : Adding menu ****************************************");
        if (isActive()) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);


    }

    /**
     * Derives background, primary and secondary colours from the cover and applies them to the
     * header, the title, the author and the cover border. A null view means the fragment's current
     * view is used.
     */
    private void updateColors(Bitmap coverImage, View view) {
        if (view == null)
            view = getView();

        ImageColorCategory colors = new ImageColorCategory(coverImage);

        view.findViewById(R.id.header).setBackgroundColor(colors.getBackgroundColor().getColor());
        ((TextView) view.findViewById(R.id.title)).setTextColor(colors.getPrimaryColor().getColor());
        ((TextView) view.findViewById(R.id.author)).setTextColor(colors.getSecondaryColor().getColor());

        ((AsyncImageView) view.findViewById(R.id.cover)).setBorderColor(colors.getPrimaryColor().getColor());

    }


    public void onButtonPressed(Uri uri) {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws at once.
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
        mListener = null;
    }

    @Override
    public void eventOccured(Data.DataEvent dataEvent) {


        // Only a change of the add collections is handled, and it refreshes the heading and the
        // list text from Data.
        if (dataEvent.getType() == Data.EventType.ADD_COLLECTIONS_CHANGED) {
            Data ltdata = PeldaVoApp.getInstance().getPeldavoData();
            TextView collection_list_title = (TextView) getView().findViewById(R.id.collection_list_title);
            if (ltdata.getAddCollections().size() > 1) {
                collection_list_title.setText(R.string.collection_list_title_plural);
            } else
                collection_list_title.setText(R.string.collection_list_title);

            TextView collection_list = (TextView) getView().findViewById(R.id.collection_list);

            collection_list.setText(ltdata.getAddCollectionsString());
        }

    }

    @Override
    public void eventOccured(MethodEvent methodEvent) {
        // The reply can arrive after the view is gone, and then there is nothing to update.
        if (getView() == null)
            return;

        // The spinner is hidden for both completion and failure.
        ProgressBar spinner = (ProgressBar) getView().findViewById(R.id.progress_bar);
        spinner.setVisibility(View.GONE);
        // Any other event type only hides the spinner.
        if (methodEvent.getType() == MethodEvent.EventType.COMPLETED) {
            // On success the fragment removes itself from its activity, also when the reply comes
            // after the activity saved its state.
            this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else if (methodEvent.getType() == MethodEvent.EventType.FAILED) {
            // On failure the button is re-enabled for a retry and the error message is shown in
            // error_text.
            Button b = (Button) getView().findViewById(R.id.add_button);
            b.setEnabled(true);

            TextView text = (TextView) getView().findViewById(R.id.error_text);
            text.setText(methodEvent.getError().message);
            text.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Callbacks the host activity provides: one takes a collection, the other takes a list heading
     * together with a filter type and value.
     */
    public interface OnFragmentInteractionListener {
        /**
         * On fragment interaction.
         *
         * @param c the c
         */
        void onFragmentInteraction(Collection c);

        /**
         * On fragment interaction.
         *
         * @param header the list title
         * @param type   the filter type
         * @param value  the filter value
         */
        void onFragmentInteraction(String header, String type, String value);
    }
}
