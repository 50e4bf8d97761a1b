/*
 * Shows the cover statistic types as a vertical list with divider lines, built from a
 * CoverStatTypeRecyclerViewAdapter that receives the activity's listener. onAttach requires the
 * activity to implement OnListFragmentInteractionListener and stores it before onCreateView hands
 * it to the adapter, and onDetach clears it. Pull-to-refresh is passed to the adapter's refresh,
 * and when isActive() is true the fragment empties the options menu.
 */
package com.peldavo.peldavo.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.CoverStatTypeRecyclerViewAdapter;
import com.peldavo.peldavo.data.type.CoverStatType;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class CoverStatTypeListFragment extends BaseFragment
{

    private OnListFragmentInteractionListener mListener;

    private CoverStatTypeRecyclerViewAdapter adapter;

    /**
     * Returns a fragment with an empty arguments bundle; the list uses a linear layout whatever
     * columnCount is passed.
     */
    public static CoverStatTypeListFragment newInstance(int columnCount)
    {
        CoverStatTypeListFragment fragment = new CoverStatTypeListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CoverStatTypeListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and can clear the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cover_stat_type_list, container, false);

        View v = view.findViewById(R.id.cover_stat_type_list);
        // Set the adapter
        if (v instanceof RecyclerView) {
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            // mListener is already set here because onAttach runs before onCreateView; the final
            // local lets the refresh listener below reach the adapter.
            final CoverStatTypeRecyclerViewAdapter adapter = new CoverStatTypeRecyclerViewAdapter(context, mListener);
            this.adapter = adapter;
            recyclerView.setAdapter(adapter);
            View vSwipe = view.findViewById(R.id.swipeRefreshLayout);
            if (vSwipe instanceof SwipeRefreshLayout) {
                final SwipeRefreshLayout swipe = (SwipeRefreshLayout) vSwipe;
                swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        adapter.refresh(swipe);
                    }
                });
            }
            // The divider follows the linear layout manager's orientation, so it draws lines
            // between rows.
            RecyclerView.ItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.addItemDecoration(divider);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails with a RuntimeException when the activity lacks the interface, so the cast can
        // never hand the adapter a listener of the wrong type.
        if (activity instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (isActive()) {
            // Clearing removes items already in the menu so none show while this fragment is
            // active.
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CoverStatType type);
    }
}
