/*
 * Builds a multi-choice AlertDialog listing the app's collections except any with id 0, with
 * entries pre-checked when their id matches one in a given selection. After each toggle, OK is
 * enabled only while at least one entry is checked. Pressing OK resolves the checked ids against
 * the app's collection list as it stands at click time and passes the matches to the listener;
 * Cancel does nothing. The two shorter overloads default the pre-selection to the app data's
 * add-collections, and the first also uses the app data object as the listener.
 */
package com.peldavo.peldavo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.type.Collection;

import java.util.ArrayList;

public class CollectionSelectorDialog {

    public interface CollectionSelectorDialogListener {
        void onCollectionSet(ArrayList<Collection> selected);
    }

    /**
     * The app data object serves both as the source of the pre-selection and as the listener that
     * receives the result.
     */
    public static Dialog newInstance(Activity activity) {

        return newInstance(activity,
                PeldaVoApp.getInstance().getPeldavoData().getAddCollections(),
                PeldaVoApp.getInstance().getPeldavoData());

    }

    public static Dialog newInstance(Activity activity, CollectionSelectorDialogListener listener) {
        return newInstance(activity,
                PeldaVoApp.getInstance().getPeldavoData().getAddCollections(),
                listener);
    }

    public static Dialog newInstance(final Activity activity, final ArrayList<Collection> selected, final CollectionSelectorDialogListener listener) {

        final ArrayList<Collection> collections =
                PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().getList();

        // Array sizes subtract one for an id 0 entry, so at most one such collection is expected.
        // Example: five collections including one with id 0 give arrays of length 4.
        boolean noCollection = false;
        for(Collection collection : collections ) {
            if (collection.getId() == 0) {
                noCollection = true;
                break;
            }
        }

        String [] names = new String[collections.size() - (noCollection ? 1 : 0)];
        final int [] ids = new int[collections.size() - (noCollection ? 1 : 0)];
        final boolean [] active = new boolean[collections.size() - (noCollection ? 1 : 0)];
        int index = 0;
        // index advances only for entries that are kept, so names, ids and active stay aligned
        // with the dialog rows.
        for (int i = 0; i < collections.size(); i++) {
            Collection collection = collections.get(i);
            if (collection.getId() == 0) {
                continue; // Entries with id 0 are not offered.
            }
            names[index] = collection.getName();
            ids[index] = collection.getId();
            active[index] = false;
            // Pre-selection matches by id, not by object identity.
            for (Collection selCol : selected) {
                if (selCol.getId() == collection.getId()) {
                    active[index] = true;
                    break;
                }
            }
            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.add_collection_title);

        builder.setMultiChoiceItems(names, active, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // active is the same array given to the builder, updated here so the OK
                        // handler sees the current checks.
                        active[which] = isChecked;
                        for (int i = 0; i < active.length; i++) {
                            if (active[i]) {
                                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                return;
                            }
                        }
                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
        );

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The list is fetched again at click time, so a checked id no longer present is
                // silently dropped.
                final ArrayList<Collection> collections =
                        PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().getList();

                ArrayList<Collection> selected = new ArrayList<Collection>();
                for (int i = 0; i < ids.length; i++) {
                    if (active[i]) {
                        for (Collection collection : collections) {
                            if (collection.getId() == ids[i]) {
                                selected.add(collection);
                                break;
                            }
                        }
                    }
                }
                // The list can be empty if OK is pressed before any toggle while nothing was
                // pre-checked.
                listener.onCollectionSet(selected);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled
            }
        });

        // The dialog is returned unshown; the caller must show it.
        return builder.create();
    }
}
