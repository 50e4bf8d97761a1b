/*
 * Downloads the tree of book sources and exposes its top-level groups in the inherited list.
 * loadGroup parses each node recursively: a node holding its own itemA array becomes a nested
 * ABSourceGroup, any other node an ABSource, and every level is sorted by name ignoring case. run
 * sends the first authenticated request once; refresh clears the error and replaces any request in
 * flight, and the refreshing flag makes the success handler fire REFRESHED instead of COMPLETED.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.ABSource;
import com.peldavo.peldavo.data.type.ABSourceGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetSources extends ListMethod<ABSourceGroup> implements Request.Delegate {

    private String methodname = "app_get_addbooks_sources";
    private boolean started = false;
    private boolean complete = false;
    private boolean refreshing = false;

    /**
     * Synchronized and guarded by started, so only the first call sends a request.
     */
    public synchronized void run() {
        if (started) {
            return;
        }
        this.started = true;

        request = new Request();
        request.mMethod = methodname;
        request.mRequiresAuthToken = true;
        request.mDelegate = this;
        request.run();
    }
    
    /**
     * Set only after a full successful parse; a failure leaves it as it was, so after a failed
     * refresh it still reports the earlier load.
     */
    public boolean isComplete() {
        return complete;
    }
    
    public void loadMore() {
    }

    public void cancel() {
    }
    
    /**
     * Overlapping refreshes are rejected; mError is cleared so an earlier failure is not left on
     * the object while the new request runs, and the previous request is cancelled with
     * cancel(true) and dropped.
     */
    public synchronized void refresh() {
        if (refreshing) {
            return;
        }
        this.mError = null;
        refreshing = true;
        if (this.request != null) {
            this.request.cancel(true);
            this.request = null;
        }
        
        this.request = new Request();
        request.mMethod = methodname;
        request.mRequiresAuthToken = true;
        request.mDelegate = this;
        request.run();
    }
    
    /**
     * Reads a leaf node's name and numeric id; either key missing throws JSONException, which
     * aborts the whole parse.
     */
    ABSource loadSource(JSONObject jsonSource) throws JSONException {
        String name = jsonSource.getString("name");
        int id = jsonSource.getInt("id");
        ABSource source = new ABSource(name, id);
        return source;
    }
    
    /**
     * Recursion depth follows the nesting of itemA arrays in the response; a group whose itemA is
     * empty becomes a group with no sources.
     */
    ABSourceGroup loadGroup(JSONObject jsonGroup) throws JSONException {
        String name = jsonGroup.getString("name");
        ABSourceGroup group = new ABSourceGroup(name);
        JSONArray itemA = jsonGroup.getJSONArray("itemA");
        for (int i = 0; i < itemA.length(); i++) {
            JSONObject node = itemA.getJSONObject(i);
            if (node.has("itemA")) {
                ABSourceGroup subgroup = loadGroup(node);
                group.getSources().add(subgroup);
            } else {
                ABSource source = loadSource(node);
                group.getSources().add(source);
            }
        }
        // Sources and subgroups share one list and are ordered by name ignoring case, e.g. a group
        // "apple" before a source "Banana". Any element that is not an ABSource is cast to
        // ABSourceGroup.
        Collections.sort(group.getSources(), new Comparator<Object>() {
            public int compare(Object b1, Object b2) {
                String s1 = (b1 instanceof ABSource) ? ((ABSource)b1).getName(): ((ABSourceGroup)b1).getName();
                String s2 = (b2 instanceof ABSource) ? ((ABSource)b2).getName(): ((ABSourceGroup)b2).getName();
                return s1.compareToIgnoreCase(s2);
            }
        });
        return group;
    }
    
    /**
     * The list is cleared before parsing, so after a JSON error it holds only the groups parsed
     * before the error, while mCount, mLoaded and complete keep their earlier values.
     */
    public void requestDidSucceed(Request request, JSONObject response) {
        try {
            mList.clear();
            JSONObject data = response.getJSONObject("data");
            JSONArray itemA = data.getJSONArray("itemA");
            for (int i = 0; i < itemA.length(); i++) {
                JSONObject node = itemA.getJSONObject(i);
                ABSourceGroup group = loadGroup(node);
                mList.add(group);
            }

            // Counts are the number of top-level groups, not of leaf sources.
            mLoaded = mCount = mList.size();
            complete = true;
            
            if (refreshing) {
                refreshing = false;
                fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.REFRESHED));
            }
            else {
                // success
                fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
            }
        }
        catch (JSONException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
            // Clearing the flag lets the next refresh call go through.
            refreshing = false;
            
            if (mError == null) {
                mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));                
            }
            
            fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
        }
    }    
    
    public void requestDidFail(Request request, Error error) {
        // failed
        refreshing = false;
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));        
    }
}
