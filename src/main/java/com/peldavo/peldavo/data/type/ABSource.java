/*
 * Describes one selectable data source with a display name, numeric id, optional link and a
 * position index. It can be built from a JSON object, from a name and id alone, or taken from a
 * fixed default list of two entries.
 */
package com.peldavo.peldavo.data.type;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ABSource {
    private String mName;
    private int mId;
    private String mUrl;
    private boolean selected = false;
    private int index;

    /**
     * Used only by getSources, which fills the fields directly.
     */
    private ABSource() {

    }

    /**
     * Leaves the URL null, the index 0 and selected false.
     */
    public ABSource(String name, int id) {
        mName = name;
        mId = id;
    }

    /**
     * "label" and "id" are required and read in that order. If "label" is missing, nothing after
     * it is read, and the exception is swallowed, so the object keeps a null name and id 0.
     * "link", "index" and "selected" are read only when present.
     */
    public ABSource(JSONObject obj) {
        try {
            mName = obj.getString("label");
            mId = obj.getInt("id");
            if (obj.has("link")) {
                mUrl = obj.getString("link");
            }
            if (obj.has("index")) {
                index = obj.getInt("index");
            }
            if (obj.has("selected")) {
                selected = obj.getBoolean("selected");
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Builds a new list on each call with two sources. Both are selected and have empty URLs, and
     * their indexes are 0 and 1, so changes a caller makes never affect later calls.
     */
    public static ArrayList<ABSource> getSources() {
        ArrayList<ABSource> list = new ArrayList<ABSource>(2);
        ABSource s = new ABSource();

        s.mName = "Amazon";
        s.mId = 1197;
        s.mUrl = "";
        s.selected = true;
        s.index = 0;

        list.add(s);

        s = new ABSource();
        s.mName = "Overcat";
        s.mId = 1161;
        s.mUrl = "";
        s.selected = true;
        s.index = 1;

        list.add(s);

        return list;
    }

    public String getName() {
        return mName;
    }

    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
