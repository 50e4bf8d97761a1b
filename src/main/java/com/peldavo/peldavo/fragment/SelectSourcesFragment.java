package com.peldavo.peldavo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.peldavo.adapter.SelectSourceRecyclerViewAdapter;
import com.peldavo.peldavo.data.type.ABSourceGroup;

/**
 * Lists the data sources to pick from: the groups from GetSources, or the sources of one group.
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SelectSourcesFragment extends Fragment {

    private ABSourceGroup mSourceGroup = null;

    /**
     * The group is not parcelable, so it is handed over directly.
     */
    public static SelectSourcesFragment newInstance(ABSourceGroup sourceGroup) {
        SelectSourcesFragment fragment = new SelectSourcesFragment();
        fragment.mSourceGroup = sourceGroup;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new SelectSourceRecyclerViewAdapter(getContext(),
                (OnListFragmentInteractionListener) getActivity(), mSourceGroup));
        return recyclerView;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Object item);
        void sourcesChanged();
    }
}
