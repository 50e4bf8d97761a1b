/*
 * Hosts HomeFragment as a child fragment inside the homeContainer view and empties the options
 * menu when isActive() is true. onViewCreated looks the child up by tag before adding it, so a
 * child the child fragment manager has restored is reused instead of being added a second time.
 */
package com.peldavo.peldavo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.peldavo.R;

public class HomeTabFragment extends BaseFragment
{
    public static HomeTabFragment newInstance()
    {
        HomeTabFragment fragment = new HomeTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_home_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        HomeFragment fragment = (HomeFragment)fragmentManager.findFragmentByTag("homeFragment" );

        // The tag given to add must match the lookup above, or each new view would stack another
        // HomeFragment in the container.
        if( fragment == null )
        {
            fragment = new HomeFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.homeContainer, fragment, "homeFragment");
            ft.commit();

            // waits for the transaction to finish
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (isActive()) {
            // Clearing removes items other code added to the shared menu while this fragment is
            // active.
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("LT", "HomeTabFragment : Adding menu ****************************************");
    }
}
