/*
 * Fetches the recently added books from the server in one authenticated request and exposes them
 * through the inherited list, sorted by each book's index. run starts the request, and the Request
 * calls back requestDidSucceed or requestDidFail, which fill mList, set the counts and fire
 * COMPLETED or FAILED to listeners. cancel, loadMore and refresh do nothing here, so an instance
 * loads its list at most once.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.Book;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRecentlyAdded extends ListMethod implements Request.Delegate {

    private String methodname = "app_addbooks_recentlyadded";
    private boolean started = false;
    private boolean complete = false;
 
    /**
     * Synchronized and guarded by started, so repeated or concurrent calls send only one request;
     * later calls return without effect.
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
    
    public void cancel() {
    }
    
    public void loadMore() {
    }
    
    public void refresh() {
    }
    
    /**
     * Turns each entry of the item map that getItemA finds in data into a Book; the map keys are
     * ignored and order comes only from the sort. A missing key or wrong type raises
     * JSONException, which records the JSON error and fires FAILED instead of COMPLETED.
     */
    public void requestDidSucceed(Request request, JSONObject response) {
        try {
            JSONObject data = response.getJSONObject("data");
            JSONObject itemA = this.getItemA(data);
        	
            Iterator<String> i = itemA.keys();
            while (i.hasNext()) {
                String key = i.next();
                JSONObject b = itemA.getJSONObject(key);
                Book book = new Book(b);
                mList.add(book);
            }
            
            // Ascending by index through subtraction: for indexes 3 and 1 the result is 2, so the
            // book with index 1 comes first.
            Collections.sort(mList, new Comparator<Book>() {
                public int compare(Book b1, Book b2) {
                    return b1.index - b2.index;
                }
            });
            
            // Every parsed book is kept, so both the loaded and the total count equal the list
            // size.
            mLoaded = mCount = mList.size();
            
            // success
            fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
            return;
        }
        catch (JSONException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            this.mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
        }
        
        if (mError == null) {
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));                
        }
        
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
    }    
    
    public void requestDidFail(Request request, Error error) {
        // failed
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));        
    }


}
