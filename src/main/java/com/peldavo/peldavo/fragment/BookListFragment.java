/*
 * Shows a searchable, refreshable list of books, optionally limited to one collection and a
 * filter, as either a one-column list or a grid sized to the screen. The factory methods pack the
 * title, the filter and a JSON-serialized collection into the arguments, and onCreate unpacks
 * them. onCreateView then builds the adapter, layout manager, swipe refresh and search box from
 * that state. The list/grid choice is read from the app-wide data object when the view is built,
 * and setViewMode writes it back there, so it carries over to later instances.
 */
package com.peldavo.peldavo.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.MyBookRecyclerViewAdapter;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class BookListFragment extends BaseFragment implements TextWatcher {

    /**
     * Argument keys; the collection is stored under its key as a JSON string, not as an object.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_FILTER_TYPE = "filterType";
    private static final String ARG_FILTER = "filter";
    private static final String ARG_COLLECTION = "collection";

    /**
     * Host activity cast in onAttach and handed to the adapter for item taps; cleared in onDetach.
     */
    private OnListFragmentInteractionListener mListener;

    private Data.ViewMode mViewMode = Data.ViewMode.VIEWMODE_LIST;
    /**
     * Left inset in pixels for each grid item, computed in onCreateView so the leftover screen
     * width is spread across the columns.
     */
    private int mItemOffset = 0;
    /**
     * Created lazily by getItemDecoration and then reused, so the instance that was added can
     * later be removed.
     */
    private RecyclerView.ItemDecoration mItemDecoration = null;
    private String mTitle = "";
    private Collection mCollection = null;
    private String mFilterType = null;
    /**
     * Holds the filter from the arguments; it is typed as Object but is only ever assigned a
     * String here.
     */
    private Object mFilter = null;

    /**
     * Grid column count derived from the screen width in onCreateView and reused by setViewMode
     * when it switches to grid.
     */
    private int mNumColumns;

    private MyBookRecyclerViewAdapter mAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BookListFragment() {
    }

    /**
     * Builds a fragment with no collection, so mCollection stays null and the adapter gets only
     * the filter.
     */
    @SuppressWarnings("unused")
    public static BookListFragment newInstance(String title, String filterType, String filter) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_FILTER_TYPE, filterType);
        args.putString(ARG_FILTER, filter);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null collection leaves the collection key out of the arguments, so onCreate keeps
     * mCollection null.
     */
    public static BookListFragment newInstance(String title, Collection collection, String filterType, String filter) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        if (collection != null) {
            args.putString(ARG_COLLECTION, collection.toJSON().toString());
        }
        args.putString(ARG_FILTER_TYPE, filterType);
        args.putString(ARG_FILTER, filter);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Calls toJSON on the collection directly, so collection must not be null here.
     */
    public static BookListFragment newInstance(String title, Collection collection) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_COLLECTION, collection.toJSON().toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: an empty title, no collection and no
        // filter.
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            if (getArguments().getString(ARG_COLLECTION) != null) {
                try {
                    // The collection round-trips through its JSON text; if parsing fails the
                    // exception is swallowed and mCollection stays null, so the list behaves as if
                    // no collection were given.
                    JSONObject jsonCollection = new JSONObject(getArguments().getString(ARG_COLLECTION));
                    mCollection = new Collection(jsonCollection);
                } catch (JSONException ignored) {
                }
            }

            mFilterType = getArguments().getString(ARG_FILTER_TYPE);
            mFilter = getArguments().getString(ARG_FILTER);
        }
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_list, container, false);

        // Set the adapter
        View v = view.findViewById(R.id.book_list);
        // Everything below depends on the list view; if the layout holds no RecyclerView, the bare
        // view is returned with no adapter set up.
        if (v instanceof RecyclerView) {

            // The mode is read from the shared data object each time the view is built, so a
            // toggle saved by setViewMode also applies to new instances.
            mViewMode = PeldaVoApp.getInstance().getPeldavoData().getViewMode();
            int dips = getActivity().getResources().getConfiguration().screenWidthDp;

            // getDimension returns pixels, so dividing by density converts the cover width and the
            // per-side padding to dp to match screenWidthDp; the padding is doubled to cover both
            // sides.
            int coverWidthDp = (int) (getActivity().getResources().getDimension(R.dimen.book_grid_cover_width) / getActivity().getResources().getDisplayMetrics().density);

            int padding = (int) (getActivity().getResources().getDimension(R.dimen.book_grid_cover_padding) / getActivity().getResources().getDisplayMetrics().density) * 2;

            // Example: a 360dp screen with 100dp covers and 8dp padding gives 116dp cells, so 360
            // / 116 = 3 columns; the leftover 12dp over 3 columns is 4dp, half of that is 2dp, and
            // at density 2 the offset is 4px. At least one cell must fit across the screen,
            // because mNumColumns becomes the divisor.
            mNumColumns = (dips / (coverWidthDp + padding));
            mItemOffset = (int) ((0.5f * ((dips - ((coverWidthDp + padding) * mNumColumns)) / mNumColumns)) * getActivity().getResources().getDisplayMetrics().density);

            // Set the adapter
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;

            // Keeping the adapter in mAdapter lets the menu, the search box and setViewMode reach
            // it after this method returns.
            final MyBookRecyclerViewAdapter adapter = new MyBookRecyclerViewAdapter(context, mCollection,  mFilterType, mFilter, mListener);
            mAdapter = adapter;

            // List mode uses a plain vertical layout with no decoration; grid mode lets the
            // adapter decide span sizes per position and adds the shared left offset.
            if(mViewMode == Data.ViewMode.VIEWMODE_LIST) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                GridLayoutManager gridLayoutManager = new GridLayoutManager(context, mNumColumns);
                gridLayoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());
                recyclerView.addItemDecoration(getItemDecoration());
                recyclerView.setLayoutManager(gridLayoutManager);
            }

            // The adapter learns the mode and column count before it is attached, so it can pick
            // item layouts on the first bind.
            mAdapter.setViewMode(mViewMode);
            mAdapter.setNumColumns(mNumColumns);

            recyclerView.setAdapter(adapter);

            View vSwipe = view.findViewById(R.id.swipeRefreshLayout);
            if(vSwipe instanceof SwipeRefreshLayout) {
                final SwipeRefreshLayout swipe = (SwipeRefreshLayout) vSwipe;
                swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The adapter gets the swipe layout so it can end the spinner when its
                        // reload finishes.
                        adapter.refresh(swipe);
                    }
                });
            }

            final View cancel = view.findViewById(R.id.cancel_button);
            final EditText search = (EditText) view.findViewById(R.id.catalog_search);

            // Cancel starts hidden and appears only once the search box gains focus or text is
            // typed.
            cancel.setVisibility(View.GONE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Search mode is switched off before the text is cleared, so the
                    // afterTextChanged call from setText("") sees an empty string, does not turn
                    // searching back on, and simply searches for "".
                    cancel.setVisibility(View.GONE);
                    adapter.setSearching(false);
                    // Turning focusability off drops focus from the box, which runs the
                    // keyboard-hiding branch of the focus listener below; turning it back on lets
                    // the user tap in again.
                    search.setFocusableInTouchMode (false);
                    search.setFocusable(false);
                    search.setFocusableInTouchMode (true);
                    search.setFocusable(true);
                    search.setText("");
                }
            });

            setSearchHint(search);

            // The fragment itself watches the text, and afterTextChanged forwards every edit to
            // the adapter's search.
            search.addTextChangedListener(this);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Gaining focus enters search mode and shows cancel; losing focus only hides
                    // the soft keyboard and leaves the current search in place.
                    if(b) {
                        // In focus
                        cancel.setVisibility(View.VISIBLE);
                        adapter.setSearching(true);
                    } else {
                        // out of focus
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });

        }
        return view;
    }

    private void setSearchHint(EditText search) {
        search.setHint("Search " + mTitle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The fragment replaces the menu with its own only when isActive() is true; otherwise the
        // menu passes through unchanged.
        if(isActive()) {
            menu.clear();
            inflater.inflate(R.menu.menu_book_list, menu);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.action_toggle_viewmode) {
                    // The icon shows the mode a tap would switch to, so grid mode shows the list
                    // icon and list mode shows the grid icon.
                    if (mViewMode == Data.ViewMode.VIEWMODE_GRID) {
                        item.setIcon(R.drawable.ic_listmodebutton);
                    } else {
                        item.setIcon(R.drawable.ic_gridmodebutton);
                    }
                    break;
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
        Log.d("LT", "BookListFragment : Adding menu ****************************************");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("LT", "Title = "+mTitle);

        // Menu actions are ignored unless isActive() holds; in either case the item still goes to
        // the superclass.
        if(isActive()) {
            if (id == R.id.action_toggle_viewmode) {
                if (mViewMode == Data.ViewMode.VIEWMODE_GRID) {
                    // The icon is rewritten at once so that it matches what onCreateOptionsMenu
                    // would draw for the new mode.
                    setViewMode(Data.ViewMode.VIEWMODE_LIST);
                    item.setIcon(R.drawable.ic_gridmodebutton);
                } else {
                    setViewMode(Data.ViewMode.VIEWMODE_GRID);
                    item.setIcon(R.drawable.ic_listmodebutton);
                }
            } else if (id == R.id.action_change_sort) {
                showSortDialog(mAdapter);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; any other host makes attach
        // fail with a RuntimeException naming the activity.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Text can arrive without a focus change, so non-empty input also enters search mode and
        // shows cancel here; an empty string never does.
        if(editable.length() > 0) {
            if (!mAdapter.isSearching()) {
                final View cancel = getView().findViewById(R.id.cancel_button);
                cancel.setVisibility(View.VISIBLE);
                mAdapter.setSearching(true);
            }
        }

        // Runs on every edit, including when the text is cleared, so the adapter's results follow
        // the box.
        mAdapter.search(editable.toString());
    }

    /**
     * Must be called while the view exists, since it finds the list through getView(). It swaps
     * the layout manager in place and saves the mode in the shared data object for later views.
     */
    public void setViewMode(Data.ViewMode viewMode) {
        mViewMode = viewMode;

        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.book_list);
        if(mViewMode == Data.ViewMode.VIEWMODE_LIST) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Removal works because getItemDecoration returns the same instance that grid mode
            // added.
            recyclerView.removeItemDecoration(getItemDecoration());
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), mNumColumns);
            gridLayoutManager.setSpanSizeLookup(mAdapter.getSpanSizeLookup());
            recyclerView.addItemDecoration(getItemDecoration());
            recyclerView.setLayoutManager(gridLayoutManager);
        }

        mAdapter.setViewMode(mViewMode);

        PeldaVoApp.getInstance().getPeldavoData().setViewMode(mViewMode);

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href="http://developer.android.com/training/basics/fragments/communicating.html">Communicating with Other Fragments</a> for more information.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Book book);
    }

    /**
     * Lazily creates one decoration that insets each item by mItemOffset on the left only;
     * mItemOffset is read at layout time, so later changes to it still apply.
     */
    public RecyclerView.ItemDecoration getItemDecoration() {

        if(mItemDecoration == null) {
            mItemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    parent.getChildAdapterPosition(view);

                    outRect.set(mItemOffset, 0, 0, 0);

                }
            };
        }

        return mItemDecoration;

    }


    /**
     * Maps a sort key to its place in a fixed order, so "rating" gives 2; any key not in the list
     * gives 0, the same as "title".
     */
    private int getSortIndex(String currentSort) {
        String[] sortTypes = {"title", "author", "rating", "acquisition", "date"};
        for (int i = 0; i < sortTypes.length; i++) {
            if(currentSort.equals(sortTypes[i])) {
                return i;
            }
        }
        return 0;
    }

}
