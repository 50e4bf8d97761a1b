/*
 * Shows the home screen as a grid of shortcut tiles sized to the screen width, or a single-column
 * list when fewer than two columns fit. onCreateView computes the column count and left inset,
 * fills mHomeItems once through initHomeItems, and hands the list and the activity's listener to
 * HomeItemRecyclerViewAdapter. The fragment registers with the app-wide data object on attach and
 * unregisters on detach and destroy; login and logout events invalidate the options menu, and
 * onCreateOptionsMenu then shows menu_home only while the data reports no authorized user.
 */
package com.peldavo.peldavo.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.HomeItemRecyclerViewAdapter;
import com.peldavo.peldavo.data.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class HomeFragment extends BaseFragment implements Data.DataEventListener {

    /**
     * Belongs to the fragment rather than its view, so it survives view recreation; initHomeItems
     * fills it only while it is empty.
     */
    public final List<HomeItem> mHomeItems = new ArrayList<>();
    /**
     * Default of 2, replaced from the arguments in onCreate and then, when the list view is found,
     * by the width-based count that decides the layout.
     */
    private int mColumnCount = 2;
    private OnListFragmentInteractionListener mListener;

    private RecyclerView.ItemDecoration mItemDecoration = null;
    private int mItemOffset = 0;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HomeFragment() {
    }

    @SuppressWarnings("unused")
    public static HomeFragment newInstance(int columnCount) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy()
    {
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);


        // Set the adapter
        View v = view.findViewById(R.id.list);
        if (v instanceof RecyclerView) {
            Configuration config = getActivity().getResources().getConfiguration();
            float density = getActivity().getResources().getDisplayMetrics().density;

            int itemSize = (int) (getActivity().getResources().getDimension(R.dimen.home_item_size) / density);
            // Item size and padding are converted from pixels to dp to match screenWidthDp, with
            // padding counted on both sides. Example: 360 dp wide, 120 dp items and 10 dp padding
            // give 140 dp per column and 2 columns.
            int minSizeRequired = itemSize + (int) (getActivity().getResources().getDimension(R.dimen.home_item_padding) / density) * 2;

            int numColumns = config.screenWidthDp / minSizeRequired;
            mColumnCount = numColumns;
            // the offset only accounts for the item size, not its padding
            mItemOffset = (int) (((config.screenWidthDp - (numColumns * itemSize)) / Math.max(numColumns, 1) * density) * 0.5);
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;
            // Zero or one column uses a linear list instead of a one-span grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Runs before the adapter is built so the adapter receives the filled list; mListener
            // is already set because onAttach runs first.
            initHomeItems();

            recyclerView.setAdapter(new HomeItemRecyclerViewAdapter(mHomeItems, mListener));
            recyclerView.addItemDecoration(getItemDecoration());
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (isActive()) {
            menu.clear();
            // Since the menu was just cleared, a signed-in user sees no menu items from this
            // fragment.
            if (!PeldaVoApp.getInstance().getPeldavoData().isAuthorized())
            {
                inflater.inflate(R.menu.menu_home, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("LT", "HomeFragment : Adding menu ****************************************");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        PeldaVoApp.getInstance().getPeldavoData().addDataEventListener(this);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        PeldaVoApp.getInstance().getPeldavoData().removeDataEventListener(this);
    }

    @Override
    public void eventOccured(Data.DataEvent event)
    {
        // Only sign-in changes matter, because they decide whether menu_home is inflated;
        // invalidating makes the activity rebuild the menu through onCreateOptionsMenu. The null
        // check skips events arriving while no activity is attached.
        if (event.getType() == Data.EventType.LOGIN || event.getType() == Data.EventType.LOGOUT)
        {
            if (getActivity() != null)
            {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(HomeItem item);
    }

    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Cached so one decoration instance is created; it gives each item a left inset of mItemOffset
     * read at layout time, leaving the other sides zero.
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

    private void initHomeItems()
    {
        // Returns early when already filled so recreating the view does not duplicate tiles.
        if (mHomeItems.size() > 0)
            return;

        // Tiles name their target either by tab index or by fragment class; all use identifier 0,
        // and News is the only one not marked requiresAuthentication.
        HomeItem h;
        h = new HomeItem();
        h.identifier = 0;
        h.requiresAuthentication = true;
        h.title = "Your Catalog";
        h.icon = getContext().getResources().getDrawable(R.drawable.ic_yourbooks);
        h.tab = 1;
        mHomeItems.add(h);

        h = new HomeItem();
        h.identifier = 0;
        h.requiresAuthentication = true;
        h.title = "Add to Catalog";
        h.icon = getContext().getResources().getDrawable(R.drawable.ic_addbooks);
        h.tab = 2;
        mHomeItems.add(h);

        h = new HomeItem();
        h.requiresAuthentication = true;
        h.identifier = 0;
        h.title = "Cover Explorer";
        h.icon = getContext().getResources().getDrawable(R.drawable.ic_coverexplorer);
        h.mClass = CoverStatTypeListFragment.class;
        mHomeItems.add(h);

        h = new HomeItem();
        h.identifier = 0;
        h.title = "News";
        h.mClass = NewsListFragment.class;
        h.icon = getContext().getResources().getDrawable(R.drawable.ic_sott);
        mHomeItems.add(h);

        h = new HomeItem();
        h.requiresAuthentication = true;
        h.identifier = 0;
        h.title = "Account";
        h.icon = getContext().getResources().getDrawable(R.drawable.ic_account);
        h.mClass = AccountFragment.class;
        mHomeItems.add(h);
    }

    /**
     * Plain holder read by the adapter and listener; unset fields keep Java defaults, such as a
     * null mClass on tab tiles and a zero tab on class tiles.
     */
    public class HomeItem
    {
        public String title;
        public Drawable icon;
        public int identifier;
        public Class mClass;
        public String url;
        public boolean requiresAuthentication;
        public int tab;
    }
}
