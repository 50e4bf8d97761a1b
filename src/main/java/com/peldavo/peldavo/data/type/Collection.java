package com.peldavo.peldavo.data.type;

import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Collection.
 */
public class Collection {
    public String mName;
    public int mId;
    public int mCount = 0;
    public int mOrder;
    public boolean enabled = false;
    public boolean mHide = false;

    /**
     * Used only by initWithYourLibrary(), which fills the fields itself instead of reading JSON.
     */
    private Collection() {

    }

    /**
     * Instantiates a new Collection.
     *
     * @param json the json
     */
    public Collection(JSONObject json) {
        fromJSON(json);
    }

    /**
     * Init with your library collection.
     *
     * @return the collection
     */
    public static Collection initWithYourLibrary() {
        Collection c = new Collection();
        // Built-in entry with id 1, enabled. mCount and mOrder stay 0 and mHide stays false.
        c.mName = "Your library";
        c.mId = 1;
        c.enabled = true;
        return c;
    }

    /**
     * From json collection.
     *
     * @param json the json
     * @return the collection
     */
    public Collection fromJSON(JSONObject json) {
        // c_id and cn_name are required. A JSONException from either ends parsing: fields read
        // before it keep their values and the rest keep their defaults.
        try {
            mId = json.getInt("c_id");
            if (mId == 0) {
                mId = 0;
            }

            // Passed through Html.fromHtml so markup or entities in the name end up as plain text.
            mName = Html.fromHtml(json.getString("cn_name")).toString();
            mOrder = json.optInt("cp_order");
            enabled = json.optBoolean("enabled");
            mCount = json.optInt("count");

            // cp_hide is read as a string, and any value other than "0" (case-insensitive) hides
            // the collection. An absent key leaves mHide unchanged.
            String buf = json.optString("cp_hide");
            if (json.has("cp_hide") && buf != null)
                mHide = !buf.equalsIgnoreCase("0");
        } catch (JSONException ex) {
        }

        return this;
    }

    /**
     * To json json object.
     *
     * @return the json object
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("c_id", mId);
            json.put("cn_name", mName);
            json.put("cp_order", mOrder);
            json.put("count", mCount);
            json.put("cp_hide", mHide ? "1" : "0");
            json.put("enabled", enabled);
        } catch (JSONException ex) {

        }
        return json;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public int getId() {
        return mId;
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Gets order.
     *
     * @return the order
     */
    public int getOrder() {
        return mOrder;
    }

    /**
     * Is hidden boolean.
     *
     * @return the boolean
     */
    public boolean isHidden() {
        return mHide;
    }
}
