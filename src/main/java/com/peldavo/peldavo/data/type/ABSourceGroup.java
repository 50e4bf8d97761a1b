/*
 * Holds a named group of sources in an untyped Vector that callers fill through the live Vector
 * returned by getSources.
 */
package com.peldavo.peldavo.data.type;

import java.util.Vector;

public class ABSourceGroup {
    private String mName;
    private Vector sources;

    public ABSourceGroup(String name) {
        mName = name;
        sources = new Vector();
    }

    /**
     * Leaves both the name and the vector null.
     */
    private ABSourceGroup() {

    }
    public String getName() {
        return mName;
    }

    public Vector getSources() {
        return sources;
    }

}
