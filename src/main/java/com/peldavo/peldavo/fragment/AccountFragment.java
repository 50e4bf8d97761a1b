/*
 * Shows the account screen: the stored user id, a version line, a three-way choice of cover upload
 * size, a quick find switch and a list of sources. Both controls are first set from the shared
 * Data object, and after that each change is written straight back to it. The sources list uses
 * one adapter that is kept for the life of the fragment and refreshed on every resume.
 */
package com.peldavo.peldavo.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.SourceRecyclerViewAdapter;
import com.peldavo.peldavo.data.Data;

import info.hoang8f.android.segmented.SegmentedGroup;

public class AccountFragment extends BaseFragment {

    /**
     * Created with the fragment rather than with the view, so the same adapter is reused when the
     * view is rebuilt.
     */
    SourceRecyclerViewAdapter adapter = new SourceRecyclerViewAdapter();

    public AccountFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);


        final Data ltdata = PeldaVoApp.getInstance().getPeldavoData();

        TextView userName = (TextView) view.findViewById(R.id.username);

        userName.setText(ltdata.getCookieUserId());

        TextView versionTextView = (TextView) view.findViewById(R.id.versionTextView);
        // Fills the version string resource with two fixed format arguments.
        versionTextView.setText(String.format(getContext().getResources().getString(R.string.version), "1.1.1", 26));

        SegmentedGroup coverSize = (SegmentedGroup) view.findViewById(R.id.cover_upload_size);

        // Stored sizes 0, 1 and 2 map to medium, large and full; any other value leaves no segment
        // checked.
        switch (ltdata.getCoverUploadSize()){
            case 0:
                coverSize.check(R.id.cover_upload_size_medium);
                break;
            case 1:
                coverSize.check(R.id.cover_upload_size_large);
                break;
            case 2:
                coverSize.check(R.id.cover_upload_size_full);
                break;
        }

        // The listener is attached after the initial check, so restoring the stored value does not
        // write it back.
        coverSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.d("LT", "checked : " + i);
                switch (i){
                    case R.id.cover_upload_size_medium:
                        ltdata.setCoverUploadSize(0);
                        break;

                    case R.id.cover_upload_size_large:
                        ltdata.setCoverUploadSize(1);
                        break;

                    case R.id.cover_upload_size_full:
                        ltdata.setCoverUploadSize(2);
                        break;
                }

            }
        });

        // The switch is set before its listener is attached, for the same reason as the size
        // group.
        Switch quickFindSwitch = (Switch) view.findViewById(R.id.quick_find_switch);
        quickFindSwitch.setChecked(ltdata.isQuickFind());
        quickFindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ltdata.setQuickFind(checked);
            }
        });

        // Set the adapter

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.sources);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.setAdapter(adapter);
        // Lets the adapter's ItemTouchHelper handle drag and swipe gestures on this list.
        adapter.getItemTouchHelper().attachToRecyclerView(recyclerView);

        return view;
    }




    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onResume() {
        Log.e("DEBUG", "onResume of HomeFragment");
        // Redraws the list from the adapter's current data each time the fragment comes back to
        // the foreground.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When HomeActivity reports this fragment as the top one, the menu is emptied so the
        // screen shows no option items; otherwise the menu is left as it is.
        if (isActive()) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
