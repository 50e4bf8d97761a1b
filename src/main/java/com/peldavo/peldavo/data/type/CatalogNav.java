package com.peldavo.peldavo.data.type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the catalog navigation. The type tells what it opens: "all" books, the
 * "collections" list, or a filter kind such as "author" or "tag".
 */
public class CatalogNav {
    private String mName;
    private int mCount;
    private String mType;

    public CatalogNav(JSONObject json) throws JSONException {
        mName = json.getString("name");
        mCount = json.optInt("count");
        mType = json.getString("type");
    }

    public String getName() {
        return mName;
    }

    public int getCount() {
        return mCount;
    }

    public String getType() {
        return mType;
    }
}
