/*
 * Shows a list of books for one cover statistic type, either as a single-column list or as a grid
 * sized to the screen width. newInstance stores a title and a type string, onCreate reads them
 * back, and onCreateView builds a CoverStatRecyclerViewAdapter for that type, picks a layout
 * manager from the view mode held in the app-wide data object, and passes pull-to-refresh to the
 * adapter. The menu toggle calls setViewMode, which swaps layout manager and decoration on the
 * existing RecyclerView and stores the new mode back. The hosting activity's listener is handed to
 * the adapter.
 */
package com.peldavo.peldavo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.CoverStatRecyclerViewAdapter;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.type.Book;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class CoverStatListFragment extends BaseFragment
{

    private static final String ARG_TITLE = "title";
    private static final String ARG_COVER_STAT_TYPE = "cover_stat_type";

    /**
     * Starts as list mode but is replaced from the shared data in onCreateView, and after that
     * changes only through setViewMode.
     */
    private Data.ViewMode mViewMode = Data.ViewMode.VIEWMODE_LIST;
    /**
     * Column count and left inset in pixels are computed from the screen width in onCreateView;
     * the grid layout manager and the item decoration read them later, so setViewMode relies on
     * onCreateView having run first.
     */
    private int mNumColumns;
    private int mItemOffset = 0;
    private RecyclerView.ItemDecoration mItemDecoration = null;

    private OnListFragmentInteractionListener mListener;
    private CoverStatRecyclerViewAdapter mAdapter;
    private String mTitle = "";
    private String coverStatType = null;

    public static CoverStatListFragment newInstance(String title, String type) {
        CoverStatListFragment fragment = new CoverStatListFragment();
        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_COVER_STAT_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CoverStatListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the title stays empty and the type stays null, and that null type is
        // passed to the adapter unchanged.
        if (getArguments() != null)
        {
            mTitle = getArguments().getString(ARG_TITLE);
            coverStatType = getArguments().getString(ARG_COVER_STAT_TYPE);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_cover_stat_list, container, false);

        // Set the adapter
        View v = view.findViewById(R.id.cover_stat_list);
        if (v instanceof RecyclerView)
        {
            mViewMode = PeldaVoApp.getInstance().getPeldavoData().getViewMode();
            Configuration config = getActivity().getResources().getConfiguration();
            float density = getActivity().getResources().getDisplayMetrics().density;

            // getDimension returns pixels, so dividing by density turns the cover width and
            // padding into dp to match screenWidthDp; the padding counts twice, once per side, and
            // each cast truncates.
            int minSizeRequired = (int) (getActivity().getResources().getDimension(R.dimen.book_grid_cover_width) / density);
            minSizeRequired += (int) (getActivity().getResources().getDimension(R.dimen.book_grid_cover_padding) / density) * 2;

            int numColumns = config.screenWidthDp / minSizeRequired;
            mNumColumns = numColumns;
            // The width left over after whole columns is split per column in dp, converted back to
            // pixels and halved to give the left inset. Example: screenWidthDp 360 with a 100 dp
            // requirement gives 3 columns, 60 dp spare, 20 dp per column, 40 px at density 2, and
            // an inset of 20 px. The dp division is integer division, so fractions are dropped
            // before scaling.
            mItemOffset = (int) (((config.screenWidthDp - (numColumns * minSizeRequired)) / numColumns * density) * 0.5);
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;
            final CoverStatRecyclerViewAdapter adapter = new CoverStatRecyclerViewAdapter(coverStatType, context, mListener);
            mAdapter = adapter;

            if (mViewMode == Data.ViewMode.VIEWMODE_LIST)
            {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
            else
            {
                // The adapter's span lookup decides how many columns each item spans; the
                // decoration is added only in grid mode, matching its removal in setViewMode.
                GridLayoutManager layoutManager = new GridLayoutManager(context, mNumColumns);
                layoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());
                recyclerView.addItemDecoration(getItemDecoration());
                recyclerView.setLayoutManager(layoutManager);
            }
            // Mode and column count reach the adapter before it is attached, so the first bind
            // already uses them.
            mAdapter.setViewMode(this.mViewMode);
            adapter.setNumColumns(mNumColumns);
            recyclerView.setAdapter(adapter);

            View vSwipe = view.findViewById(R.id.swipeRefreshLayout);
            if (vSwipe instanceof SwipeRefreshLayout)
            {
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
        // Only when isActive() is true does the fragment replace the menu with its own; otherwise
        // the menu is left as it was built.
        if (isActive()) {
            menu.clear();
            inflater.inflate(R.menu.cover_stat_list, menu);

            for (int i = 0; i < menu.size(); i++)
            {
                MenuItem item = menu.getItem(i);
                // The icon shows the mode a tap would switch to: the list icon while in grid mode,
                // the grid icon while in list mode. The loop stops at the first toggle item.
                if (item.getItemId() == R.id.action_toggle_viewmode)
                {
                    if (mViewMode == Data.ViewMode.VIEWMODE_GRID)
                    {
                        item.setIcon(R.drawable.ic_listmodebutton);
                    }
                    else
                    {
                        item.setIcon(R.drawable.ic_gridmodebutton);
                    }
                    break;
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("LT", "CoverStatListFragment : Adding menu ****************************************");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (isActive())
        {
            // The toggle flips the mode and resets the icon by the same rule as
            // onCreateOptionsMenu; the superclass result is returned for every item, including the
            // toggle.
            if (id == R.id.action_toggle_viewmode)
            {
                if (mViewMode == Data.ViewMode.VIEWMODE_GRID)
                {
                    setViewMode(Data.ViewMode.VIEWMODE_LIST);
                    item.setIcon(R.drawable.ic_gridmodebutton);
                }
                else
                {
                    setViewMode(Data.ViewMode.VIEWMODE_GRID);
                    item.setIcon(R.drawable.ic_listmodebutton);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // An activity without the listener interface fails here with a RuntimeException, before
        // any adapter is built.
        if (activity instanceof OnListFragmentInteractionListener)
        {
            mListener = (OnListFragmentInteractionListener) activity;
        }
        else
        {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener
    {
        void onListFragmentInteraction(Book book);
    }

    /**
     * Reads getView() and mAdapter, so it only works after onCreateView found the RecyclerView.
     * List mode installs a linear layout and removes the decoration; grid mode builds a fresh grid
     * layout with the stored column count and span lookup and adds the decoration.
     */
    public void setViewMode(Data.ViewMode viewMode)
    {
        mViewMode = viewMode;

        View view = getView();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.cover_stat_list);
        if (mViewMode == Data.ViewMode.VIEWMODE_LIST)
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Removal matches only because getItemDecoration returns the same cached instance that
            // was added.
            recyclerView.removeItemDecoration(getItemDecoration());
        }
        else
        {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), mNumColumns);
            layoutManager.setSpanSizeLookup(mAdapter.getSpanSizeLookup());

            recyclerView.addItemDecoration(getItemDecoration());
            recyclerView.setLayoutManager(layoutManager);
        }
        mAdapter.setViewMode(this.mViewMode);
        // Saved so the next onCreateView starts in this mode.
        PeldaVoApp.getInstance().getPeldavoData().setViewMode(mViewMode);
    }

    /**
     * Created once and cached so the same object is added and removed. Each item gets a left inset
     * of mItemOffset read at layout time, so the value last computed in onCreateView applies; top,
     * right and bottom stay zero.
     */
    public RecyclerView.ItemDecoration getItemDecoration()
    {
        if (mItemDecoration == null)
        {
            mItemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
                {
                    super.getItemOffsets(outRect, view, parent, state);

                    parent.getChildAdapterPosition(view);
                    outRect.set(mItemOffset, 0, 0, 0);
                }
            };
        }
        return mItemDecoration;
    }
}
