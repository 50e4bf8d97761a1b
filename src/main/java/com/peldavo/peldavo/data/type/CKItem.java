/*
 * Holds one labelled entry with a value, a link, a numeric UI type and a category string that the
 * caller passes in. It is parsed leniently from JSON and can be edited later through setters.
 */
package com.peldavo.peldavo.data.type;

import org.json.JSONException;
import org.json.JSONObject;

public class CKItem {

    private String mValue;
    private String mAttrValue;
    private String mHref;
    private int mUIType;
    private String mType;

    
    /**
     * "value" is read before "href", so a missing value leaves both null. "uitype" is optional and
     * defaults to 0. Exceptions are swallowed, so the constructor never throws. The type is set
     * before parsing and survives a failure, while the attribute value is set only through
     * setAttrValue.
     */
    public CKItem(String type, JSONObject json) {
        mType = type;
        try {
            mValue = json.getString("value");
            mHref = json.getString("href");
            mUIType = json.optInt("uitype");

        } catch (JSONException ex) {

        }
    }
    
    public String getValue() {
        return mValue;
    }
    
    public void setValue(String value) {
        mValue = value;
    }
    
    public String getAttrValue() {
        return mAttrValue;
    }
    
    public void setAttrValue(String value) {
        mAttrValue = value;
    }
    
    public String getHref() {
        return mHref;
    }
    
    public void setHref(String value) {
        mHref = value;
    }
    
    public int getUIType() {
        return mUIType;
    }
    
    public void setUIType(int value) {
        mUIType = value;
    }
    
    public String getType() {
        return mType;
    }
    
    public void setType(String type) {
        mType = type;
    }

}
