/*
 * Builds a tree of labelled statistics from JSON. Each object reads its own label, order, type and
 * count, then builds one child for each entry of its itemA array by calling the same constructor,
 * so nesting can go to any depth. Children are kept sorted by order, highest first, and a missing
 * count falls back to the number of children.
 */
package com.peldavo.peldavo.data.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverStatType {
    public String mLabel;
    public String mType;
    public int mCount;
    public int mOrder;
    private ArrayList<CoverStatType> mItems = new ArrayList<>();

    public CoverStatType(JSONObject jsonObject) {
        try {
            mLabel = jsonObject.getString("label");
            mOrder = jsonObject.getInt("order");
            mType = jsonObject.optString("type");
            // -1 marks an absent count so that it can be replaced by the child count below.
            mCount = jsonObject.optInt("count", -1);

            JSONArray itemA = jsonObject.optJSONArray("itemA");
            if (itemA != null) {
                for (int i = 0; i < itemA.length(); i++) {
                    JSONObject item = itemA.getJSONObject(i);
                    mItems.add(new CoverStatType(item));
                }

                // Sorts by order, highest first: orders 1, 3, 2 end up as 3, 2, 1.
                Collections.sort(mItems, new Comparator<CoverStatType>() {
                    @Override
                    public int compare(CoverStatType coverStatType, CoverStatType t1) {
                        return t1.mOrder - coverStatType.mOrder;
                    }
                });
            }
            if (mCount == -1)
                mCount = mItems.size();
        } catch (JSONException ex) {

        }
    }

    public String getLabel() {
        return mLabel;
    }

    public String getType() {
        return mType;
    }

    public int getCount() {
        return mCount;
    }

    public int getOrder() {
        return mOrder;
    }

    public ArrayList<CoverStatType> getItems() {
        return mItems;
    }
}
