/*
 * Holds a labelled group of CKItems parsed from JSON. The group's type is read from its "mId" key
 * and passed to every item it creates.
 */
package com.peldavo.peldavo.data.type;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CKList {
    private String mLabel;
    private String mType;
    private ArrayList<CKItem> mItems;

    public CKList(JSONObject json) {
        // Created before parsing and never reassigned, so getItems returns a list even when the
        // JSON is unusable.
        mItems = new ArrayList<CKItem>();
        try {
            mLabel = json.getString("label");
            // If "label" or "mId" is missing, parsing stops and the list stays empty.
            mType = json.getString("mId");
            JSONArray data = json.getJSONArray("data");
            // If an element is not an object, the loop stops and keeps the items added so far;
            // CKItem swallows its own key errors, so a bad item does not end the loop.
            for (int i = 0; i < data.length(); i++) {
                JSONObject dict = data.getJSONObject(i);
                CKItem item = new CKItem(mType, dict);
                mItems.add(item);
            }
        } catch (JSONException ex) {
            
        }
    }
    
    public String getLabel() {
        return mLabel;
    }
    
    public String getType() {
        return mType;
    }
    
    public ArrayList<CKItem> getItems() {
        return mItems;
    }
}
