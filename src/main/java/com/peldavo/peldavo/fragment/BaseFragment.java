/*
 * Gives the app's fragments a shared base. It provides a check with HomeActivity on whether a
 * fragment is the top one, and a sort dialog for any BaseRecyclerViewAdapter. The dialog opens
 * with the adapter's current sort key and direction. On OK it writes the chosen direction and key
 * both to the adapter and to the shared Data object.
 */
package com.peldavo.peldavo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.peldavo.peldavo.HomeActivity;
import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.adapter.BaseRecyclerViewAdapter;

public class BaseFragment extends Fragment {

    private boolean active = true;

    public BaseFragment(){

    }

    /**
     * True only when the host is HomeActivity and it reports this fragment as the top one; any
     * other host, or no host, gives false.
     */
    public boolean isActive(){
        if (getActivity() instanceof HomeActivity){
            return ((HomeActivity)getActivity()).isTopFragment(this);
        }
        return false;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    /**
     * Both steps ask HomeActivity.isTopFragment, so the result matches isActive.
     */
    public boolean isTopFragment(){
        if (!isActive())
            return false;
        if (getActivity() instanceof HomeActivity){
            return ((HomeActivity)getActivity()).isTopFragment(this);
        }
        return false;
    }

    /**
     * The sort keys "title", "author", "rating", "acquisition" and "date" must match between this
     * switch and the OK handler below. An unknown key from the adapter leaves no button checked.
     */
    protected void showSortDialog(final BaseRecyclerViewAdapter mAdapter) {
        LayoutInflater dialogInflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent is used because the AlertDialog supplies the container once the view is
        // set.
        View view = dialogInflater.inflate(R.layout.dialog_sort_chooser, null);

        final RadioGroup sortGroup = (RadioGroup) view.findViewById(R.id.sort_radio_group);

        // getSort must not return null, because a switch on a null String throws
        // NullPointerException.
        switch (mAdapter.getSort()) {

            case "title":
                sortGroup.check(R.id.sort_title);
                break;
            case "author":
                sortGroup.check(R.id.sort_author);
                break;
            case "rating":
                sortGroup.check(R.id.sort_rating);
                break;
            case "acquisition":
                sortGroup.check(R.id.sort_date_added);
                break;
            case "date":
                sortGroup.check(R.id.sort_date);
                break;
        }

        final Switch ascendingSwitch = (Switch) view.findViewById(R.id.sort_ascending);
        ascendingSwitch.setChecked(mAdapter.isAscending());

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());


        alert.setTitle(R.string.sort_chooser_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean sortAscending = ascendingSwitch.isChecked();

                        // The direction is stored before the key, and it is stored even when no
                        // sort button is checked.
                        PeldaVoApp.getInstance().getPeldavoData().setSortAscending(sortAscending);


                        // With no button checked, no case matches, so the adapter keeps its
                        // previous key and direction.
                        switch (sortGroup.getCheckedRadioButtonId()) {

                            case R.id.sort_title:

                                mAdapter.setSort("title", sortAscending);
                                break;

                            case R.id.sort_author:
                                mAdapter.setSort("author", sortAscending);
                                break;


                            case R.id.sort_rating:
                                mAdapter.setSort("rating", sortAscending);
                                break;

                            case R.id.sort_date_added:
                                mAdapter.setSort("acquisition", sortAscending);
                                break;

                            case R.id.sort_date:
                                mAdapter.setSort("date", sortAscending);
                                break;
                        }
                        // Reads the key back from the adapter, so Data gets whatever key the
                        // adapter kept, for example "title" when title was chosen.
                        PeldaVoApp.getInstance().getPeldavoData().setSort(mAdapter.getSort());
                        dialog.dismiss();

                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel changes nothing, and the AlertDialog closes itself when the button is
                    // pressed.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        android.support.v7.app.AlertDialog dialog = alert.create();

        dialog.show();
    }

}
