/*
 * Shows an editable list of sources in a vertical RecyclerView whose adapter also supplies an
 * ItemTouchHelper; the helper is attached after the adapter so its touch gestures act on the
 * adapter's rows. refresh rebinds the rows from the adapter's data.
 */
package com.peldavo.peldavo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.EditSourceRecyclerViewAdapter;

public class EditSourcesFragment extends Fragment
{
    EditSourceRecyclerViewAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_edit_sources, container, false);

        View v = view.findViewById(R.id.recyclerView);
        if (v instanceof RecyclerView)
        {
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;

            mAdapter = new EditSourceRecyclerViewAdapter(getContext());
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(mAdapter);
            mAdapter.getItemTouchHelper().attachToRecyclerView(recyclerView);
        }
        return view;
    }

    /**
     * Depends on onCreateView having found the RecyclerView, since mAdapter is assigned only
     * there; notifyDataSetChanged makes every visible row bind again.
     */
    public void refresh()
    {
        Log.e("EditSourcesFragment", "refreshing");
        mAdapter.notifyDataSetChanged();
    }
}
