/*
 * Holds one filter entry parsed from JSON. The constructor requires name, id, count and sort_name,
 * and throws JSONException if any of them is missing or has the wrong type, so no partly filled
 * object is returned.
 */
package com.peldavo.peldavo.data.type;

import org.json.JSONException;
import org.json.JSONObject;

public class Filter {
    private String name;
    private int id;
    private int count;
    private String sortName;

    public Filter(JSONObject json) throws JSONException {
        name = json.getString("name");
        id = json.getInt("id");
        count = json.getInt("count");
        sortName = json.getString("sort_name");
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public String getSortName() {
        return sortName;
    }
}
