/*
 * Shows a RecyclerView of books driven by RecentlyAddedRecyclerViewAdapter, laid out either as a
 * list or as a grid whose column count and item spacing are computed from the screen width,
 * together with a search field, a cancel button and pull-to-refresh that all forward to the
 * adapter. The boolean argument chooses which of two layouts is inflated. onAttach requires the
 * host activity to implement OnListFragmentInteractionListener, and that listener is handed to the
 * adapter in onCreateView. setViewMode and afterTextChanged use getView() and mAdapter, so they
 * depend on onCreateView having built the list first. Grid spacing comes from one lazily built
 * item decoration that reads mItemOffset when items are laid out.
 */
package com.peldavo.peldavo.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.RecentlyAddedRecyclerViewAdapter;
import com.peldavo.peldavo.data.type.Book;

/**
 * A fragment representing a list of Items.
 * <p/>
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class RecentlyAddedListFragment extends BaseFragment implements TextWatcher {

    // the fragment initialization parameter
    private static final String ARG_ROOT = "root";

    /**
     * Set in onAttach and cleared in onDetach; its value at onCreateView time is the one given to
     * the adapter.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * False unless onCreate finds the ARG_ROOT argument set; it selects the add-to-catalog tab
     * layout instead of the plain list layout.
     */
    private boolean root;

    private RecentlyAddedRecyclerViewAdapter mAdapter;

    /**
     * The empty public constructor is the one Android uses when it recreates the fragment, so any
     * setup has to go through the arguments bundle set by newInstance.
     */
    public RecentlyAddedListFragment() {
        Log.d("LT", "RecentlyAddedListFragment: constructor -----------------------------------------");
        root = false;
    }

    /**
     * In LIST mode a LinearLayoutManager is used; in GRID mode a GridLayoutManager with
     * mNumColumns spans plus the left-inset item decoration.
     */
    public enum ViewMode {
        VIEWMODE_LIST, VIEWMODE_GRID
    }

    /**
     * The flag travels in the arguments bundle rather than a field, so it survives recreation and
     * is read back in onCreate.
     */
    @SuppressWarnings("unused")
    public static RecentlyAddedListFragment newInstance(boolean root) {
        RecentlyAddedListFragment fragment = new RecentlyAddedListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, as after plain construction, root keeps its default of false.
        if (getArguments() != null) {
            root = getArguments().getBoolean(ARG_ROOT, false);
        }
        // Without this, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        // Either layout must contain scan_button, and, when recently_added_list is a RecyclerView,
        // cancel_button and add_search, because those lookups are used without null checks.
        if (root) {
            view = inflater.inflate(R.layout.fragment_add_to_catalog_tab, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_recently_added_list, container, false);
        }

        // Devices that report no camera get no scan button.
        if (Camera.getNumberOfCameras() < 1) {
            view.findViewById(R.id.scan_button).setVisibility(View.GONE);
        }

        // Set the adapter
        View listView = view.findViewById(R.id.recently_added_list);
        // All wiring below happens only when the id resolves to a RecyclerView; otherwise the view
        // is returned as inflated and mAdapter stays null.
        if (listView instanceof RecyclerView) {
            // Column width is cover width plus padding on both sides, each converted from pixels
            // to dp by dividing by density and truncated separately. Example: density 2, cover 200
            // px and padding 16 px give 100 + 8 * 2 = 116 dp.
            int screenWidthDp = getActivity().getResources().getConfiguration().screenWidthDp;
            // In GRID view, adjust column num to match the screen width.
            int colWidthDp = (int)(getActivity().getResources().getDimension(R.dimen.book_grid_cover_width) /
                            getActivity().getResources().getDisplayMetrics().density) +
                    (int)(getActivity().getResources().getDimension(R.dimen.book_grid_cover_padding) /
                            getActivity().getResources().getDisplayMetrics().density) * 2;
            // Integer division floors, so a 360 dp screen with 116 dp columns gets 3 columns.
            mNumColumns = screenWidthDp / colWidthDp;
            // The leftover width is shared among the columns, converted back to pixels and halved.
            // Continuing the example: (360 - 348) / 3 = 4 dp in integer division, times density 2
            // is 8 px, halved to a 4 px left inset per item.
            mItemOffset = (int)(((screenWidthDp - (colWidthDp * mNumColumns)) / mNumColumns *
                    getActivity().getResources().getDisplayMetrics().density) * 0.5); // We position books half-way
            final RecyclerView recyclerView = (RecyclerView) listView;
            Context context = listView.getContext();
            final RecentlyAddedRecyclerViewAdapter adapter =
                    new RecentlyAddedRecyclerViewAdapter(context, mListener);
            mAdapter = adapter;

            // mViewMode starts as LIST and keeps whatever setViewMode last stored, so a recreated
            // view comes back in the same mode.
            if (mViewMode == ViewMode.VIEWMODE_LIST) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                GridLayoutManager glm = new GridLayoutManager(context, mNumColumns);
                // The adapter decides how many grid columns each item occupies.
                glm.setSpanSizeLookup(adapter.getSpanSizeLookup());
                // The decoration is added only on the grid path; setViewMode removes it again when
                // switching to a list.
                recyclerView.addItemDecoration(getItemDecoration());
                recyclerView.setLayoutManager(glm);
            }
            // Mode and column count are given to the adapter before it is attached to the
            // RecyclerView.
            mAdapter.setViewMode(mViewMode);
            mAdapter.setNumColumns(mNumColumns);
            recyclerView.setAdapter(adapter);

            // Set the SwipeRefreshLayout listener
            View refreshView = view.findViewById(R.id.swipeRefreshLayout);
            if (refreshView instanceof SwipeRefreshLayout) {
                final SwipeRefreshLayout swipe = (SwipeRefreshLayout) refreshView;
                swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The SwipeRefreshLayout itself is passed to the adapter's refresh.
                        adapter.refresh(swipe);
                    }
                });
            }

            final View cancelButton = view.findViewById(R.id.cancel_button);
            final EditText search = ((EditText)view.findViewById(R.id.add_search));
            // The cancel button starts hidden and is shown when the search field gains focus or
            // receives text.
            cancelButton.setVisibility(View.GONE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelButton.setVisibility(View.GONE);
                    adapter.setSearching(false);
                    // Making the field unfocusable takes focus away from it, which runs the focus
                    // listener's hide-keyboard branch; focusability is then restored so it can be
                    // tapped again. Clearing the text afterwards reaches afterTextChanged with an
                    // empty string, which does nothing.
                    search.setFocusableInTouchMode(false);
                    search.setFocusable(false);
                    search.setFocusableInTouchMode(true);
                    search.setFocusable(true);
                    search.setText("");
                }
            });
            // The fragment is its own TextWatcher; only afterTextChanged does any work.
            search.addTextChangedListener(this);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Pressing the keyboard's search action runs a search with the field's
                        // full current text.
                        mAdapter.search(v.getText().toString());
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });
            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus puts the adapter into searching mode; losing focus only hides
                    // the soft keyboard.
                    if (hasFocus) {
                        cancelButton.setVisibility(View.VISIBLE);
                        adapter.setSearching(true);
                    } else {
                        InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When BaseFragment's isActive() returns true, items already in the menu are cleared
        // before the superclass adds to it.
        if (isActive()) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("LT", "RecentlyAddedListFragment : Adding menu ****************************************");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No items of its own are handled; selection goes straight to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener interface fails immediately on attach.
        if (activity instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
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
        // Dropping the reference keeps the fragment from holding the activity after detachment.
        mListener = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A search starts only on a non-empty change while the adapter is not searching. Typing
        // "a" then "ab" searches for "a" once; later keystrokes do not search again while the
        // adapter still reports searching, until the keyboard search action is used.
        if (s.length() > 0 && !mAdapter.isSearching()) {
            getView().findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
            mAdapter.setSearching(true);
            mAdapter.search(s.toString());
        }
    }

    /**
     * Switches an already created list between layouts using the column count from the last
     * onCreateView; it must not run before the view exists.
     */
    public void setViewMode(ViewMode newViewMode) {
        mViewMode = newViewMode;
        RecyclerView listView = (RecyclerView) getView().findViewById(R.id.recently_added_list);
        if (mViewMode == ViewMode.VIEWMODE_LIST) {
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Only the list path removes the decoration, so list items get no left inset.
            listView.removeItemDecoration(getItemDecoration());
        } else {
            GridLayoutManager glm = new GridLayoutManager(getContext(), mNumColumns);
            glm.setSpanSizeLookup(mAdapter.getSpanSizeLookup());
            // Removed first, so that a grid set again does not get the decoration twice.
            listView.removeItemDecoration(getItemDecoration());
            listView.addItemDecoration(getItemDecoration());
            listView.setLayoutManager(glm);
        }
        mAdapter.setViewMode(mViewMode);
    }

    /**
     * Default mode until setViewMode is called.
     */
    private ViewMode mViewMode = ViewMode.VIEWMODE_LIST;

    /**
     * Left inset in pixels for each grid item; computed in onCreateView and read at layout time by
     * the decoration.
     */
    private int mItemOffset = 0;
    /**
     * Created once by getItemDecoration so that setViewMode adds and removes the same object.
     */
    private RecyclerView.ItemDecoration mItemDecoration = null;

    public RecyclerView.ItemDecoration getItemDecoration() {
        if (mItemDecoration == null) {
            mItemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
                {
                    super.getItemOffsets(outRect, view, parent, state);

                    int itemPosition = parent.getChildAdapterPosition(view);
                    // Only a left inset is applied; top, right and bottom stay zero.
                    outRect.set(mItemOffset, 0, 0, 0);
                }
            };
        }
        return mItemDecoration;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Book item);
    }

    /**
     * Grid column count computed in onCreateView; zero before then.
     */
    private int mNumColumns;
}
