/*
 * Shows news items in a vertical list backed by NewsItemRecyclerViewAdapter, with pull-to-refresh
 * handed to the adapter's refresh method, which receives the swipe layout. When isActive() is true
 * the options menu is emptied.
 */
package com.peldavo.peldavo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.NewsItemRecyclerViewAdapter;
import com.peldavo.peldavo.data.type.Book;

/**
 * A fragment representing a list of Items.
 */
public class NewsListFragment extends BaseFragment {

    private NewsItemRecyclerViewAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the menu would keep whatever
        // other code put in it.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);

        View v = view.findViewById(R.id.news_list);
        // Set the adapter
        if (v instanceof RecyclerView) {
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;

            // Held in a final local so the anonymous refresh listener can capture it; mAdapter
            // keeps the same instance, and both are set only when the layout holds a RecyclerView
            // with this id.
            final NewsItemRecyclerViewAdapter adapter = new NewsItemRecyclerViewAdapter(context);
            mAdapter = adapter;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(mAdapter);

            View vSwipe = view.findViewById(R.id.swipeRefreshLayout);
            // Pull-to-refresh is wired only when the layout has a SwipeRefreshLayout under this
            // id; otherwise the list still shows but cannot be refreshed by swiping.
            if (vSwipe instanceof SwipeRefreshLayout) {
                final SwipeRefreshLayout swipe = (SwipeRefreshLayout) vSwipe;
                swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        adapter.refresh(swipe);
                    }
                });
            }
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing removes items other code added to the menu, so none show while this fragment is
        // active.
        if (isActive()) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Book book);
    }
}
