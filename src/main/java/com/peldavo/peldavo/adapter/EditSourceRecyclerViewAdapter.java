package com.peldavo.peldavo.adapter;

import android.content.Context;

/**
 * The preferred sources on the edit sources screen: the same list as on the Account screen.
 */
public class EditSourceRecyclerViewAdapter extends SourceRecyclerViewAdapter {

    public EditSourceRecyclerViewAdapter(Context context) {
        super();
    }
}
