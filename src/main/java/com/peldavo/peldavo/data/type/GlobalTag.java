/*
 * Wraps a tag with its text, link and count, read from JSON. If a key is missing, parsing stops
 * there and the remaining fields stay null or zero.
 */
package com.peldavo.peldavo.data.type;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalTag {

    private String mValue;
    private String mHref;

    private int mCount;

    public GlobalTag(JSONObject jsonObject){
        try {
            mValue = jsonObject.getString("tt_text");
            mHref = jsonObject.getString("href");
            mCount = jsonObject.getInt("count");
        }catch (JSONException ex){

        }
    }

    public String getValue() {
        return mValue;
    }

    public String getHref() {
        return mHref;
    }

    public int getCount() {
        return mCount;
    }
}
