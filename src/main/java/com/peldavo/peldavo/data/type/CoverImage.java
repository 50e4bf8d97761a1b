package com.peldavo.peldavo.data.type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Cover image.
 */
public class CoverImage {

    /**
     * The Url.
     */
    public String url;
    /**
     * The Aspect.
     */
    public double aspect;
    /**
     * The Ratio.
     */
    public double ratio;
    /**
     * The Type.
     */
    public String type;

    /**
     * Instantiates a new Cover image.
     *
     * @param jsonObject the json object
     */
    CoverImage(JSONObject jsonObject) {
        // Keys are read in order. A missing or mistyped key leaves it and every later field at
        // null or 0.0, and the error is swallowed.
        try {
            url = jsonObject.getString("url");
            aspect = jsonObject.getDouble("aspect");
            ratio = jsonObject.getDouble("ratio");
            type = jsonObject.getString("type");
        }catch (JSONException ex){

        }
    }

    /**
     * Instantiates a new Cover image.
     *
     * @param url    the url
     * @param aspect the aspect
     * @param ratio  the ratio
     * @param type   the type
     */
    CoverImage(String url, double aspect, double ratio, String type) {
        // Stores the values exactly as given, without any checks.
        this.url = url;
        this.aspect = aspect;
        this.ratio = ratio;
        this.type = type;
    }

}
