/*
 * Parses one news entry from JSON into an id, type, category, title, timestamp and HTML text. A
 * missing key stops parsing, which leaves that field and every later one at its default.
 */
package com.peldavo.peldavo.data.type;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem {
    private int mId;
    private int mType;
    private String mCategory;
    private String mTitle;
    private Date mTimestamp;
    private String mHtml;
    public NewsItem(JSONObject jsonObject){
        try{
            mId = jsonObject.getInt("n_id");
            mType = jsonObject.getInt("n_type");
            mCategory = jsonObject.getString("category");
            mTitle = jsonObject.getString("n_title");
            long unix = jsonObject.getLong("n_stamp");
            // n_stamp is in seconds and Date takes milliseconds, so it is multiplied by 1000 in
            // long arithmetic: 5 becomes 5000 ms.
            mTimestamp = new Date(unix * 1000);
            mHtml = jsonObject.getString("text_massaged");

        }catch (JSONException ex){

        }
    }

    public int getId(){
        return mId;
    }
    public int getType(){
        return mType;
    }
    public String getCategory(){
        return mCategory;
    }

    public String getTitle(){
        return mTitle;
    }

    public Date getTimestamp(){
        return mTimestamp;
    }

    public String getHtml(){
        return mHtml;
    }
}
