/*
 * Shows a searchable, refreshable list of collections as either a linear list or a fixed-column
 * grid, inside the root tab layout or a plain collection layout. The column count and root flag
 * come from the arguments. While a view exists, the fragment listens to the shared data object and
 * its collection-list method, redrawing the list when a request finishes or a LOGIN event arrives.
 * Typed text goes to the adapter through afterTextChanged, and the cancel button leaves search
 * mode.
 */
package com.peldavo.peldavo.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.CollectionRecyclerViewAdapter;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class CollectionListFragment extends BaseFragment implements MethodEvent.MethodEventListener, Data.DataEventListener, TextWatcher {

    /**
     * Argument keys; a missing column count reads back from getInt as 0, and a missing root flag
     * reads back as false.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_ROOT = "root";

    /**
     * One or fewer columns means a linear list; any higher value builds a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private boolean root = false;

    /**
     * Set in onCreateView and shared with the event callbacks and the text watcher.
     */
    private CollectionRecyclerViewAdapter adapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CollectionListFragment() {
    }

    @SuppressWarnings("unused")
    public static CollectionListFragment newInstance(int columnCount) {
        CollectionListFragment fragment = new CollectionListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unused")
    public static CollectionListFragment newInstance(boolean root, int columnCount) {
        CollectionListFragment fragment = new CollectionListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putBoolean(ARG_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Overwrites the default of 1 even when the key is absent; getInt then returns 0,
            // which still selects the linear list below.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            root = getArguments().getBoolean(ARG_ROOT, false);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Listeners are added on each view creation and removed in onDestroyView. eventOccured
        // still checks getView(), since a request can finish while the view is being built.
        PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().addMethodEventListener(this);
        PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);

        View view;

        if(root) {
            view = inflater.inflate(R.layout.fragment_your_catalog_tab, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_collection_list, container, false);
        }

        // Set the adapter
        View v = view.findViewById(R.id.catalog_list);
        if (v instanceof RecyclerView) {
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;
            // Example: a count of 3 gives a three-column GridLayoutManager, while 0 or 1 both give
            // a LinearLayoutManager.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // The host listener goes straight to the adapter, so item taps reach the activity
            // without passing through this fragment.
            final CollectionRecyclerViewAdapter adapter  = new CollectionRecyclerViewAdapter(context, mListener);
            this.adapter = adapter;
            recyclerView.setAdapter(adapter);

            View vSwipe = view.findViewById(R.id.swipeRefreshLayout);
            if(vSwipe instanceof SwipeRefreshLayout) {
                final SwipeRefreshLayout swipe = (SwipeRefreshLayout) vSwipe;
                swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The adapter receives the swipe layout so it can end the spinner;
                        // eventOccured(MethodEvent) also stops it once the request completes.
                        adapter.refresh(swipe);
                    }
                });
            }

            final View cancel = view.findViewById(R.id.cancel_button);
            final EditText search = (EditText) view.findViewById(R.id.catalog_search);

            cancel.setVisibility(View.GONE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Search mode ends before the text is cleared, so the afterTextChanged call
                    // from setText("") searches for "" without turning search mode back on.
                    cancel.setVisibility(View.GONE);
                    adapter.setSearching(false);
                    // Switching focusability off and on drops focus, which runs the
                    // keyboard-hiding branch of the focus listener, and keeps the box tappable.
                    search.setFocusableInTouchMode (false);
                    search.setFocusable(false);
                    search.setFocusableInTouchMode (true);
                    search.setFocusable(true);
                    search.setText("");
                }
            });

            search.addTextChangedListener(this);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Gaining focus enters search mode and shows cancel; losing focus only hides
                    // the soft keyboard.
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

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface throws, with the activity
        // named in the message.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the two listeners that onCreateView registered, so no callbacks arrive after the
        // view is destroyed.
        PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().removeMethodEventListener(this);
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // With isActive() true, the menu is cleared and nothing is added; otherwise it is left as
        // the host built it.
        if(isActive()) {
            menu.clear();
        }

        super.onCreateOptionsMenu(menu, inflater);
        Log.d("LT", "CollectionListFragment : Adding menu ****************************************");
    }

    @Override
    public void eventOccured(Data.DataEvent event) {
        // On login, the method listener is added again and the list is redrawn from the adapter's
        // current data; unlike the catalog navigation list, no reload is requested here.
        if(event.getType() == Data.EventType.LOGIN) {
            PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().addMethodEventListener(this);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void eventOccured(MethodEvent event) {

        // Stop the swipe refresh from hanging around the screen
        if(getView() != null) {
            // Every finished request stops the pull-to-refresh spinner, however the refresh
            // started, and redraws the list.
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Non-empty text entered without a focus change still switches on search mode, and every
        // edit, including clearing, goes to the adapter's search.
        if(editable.length() > 0) {
            if (!adapter.isSearching()) {
                final View cancel = getView().findViewById(R.id.cancel_button);
                cancel.setVisibility(View.VISIBLE);
                adapter.setSearching(true);
            }
        }

        adapter.search(editable.toString());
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
        /**
         * The host must handle both a tapped collection and a tapped book.
         */
        void onListFragmentInteraction(Collection item);
        void onListFragmentInteraction(Book book);
    }
}
