/*
 * Loads the recently added books in one authenticated request, drops any book the app's shared
 * Data marks as deleted, and keeps the rest in the inherited list sorted by index. run starts the
 * first load once, and refresh cancels any request in flight and sends a fresh one. The
 * mRefreshing flag links refresh to the callbacks: it blocks overlapping refreshes, tells the
 * success handler to clear the old list, and chooses whether REFRESHED or COMPLETED is fired.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRecentlyAddedList extends ListMethod<Book> implements Request.Delegate {

    private String mMethodname = "app_addbooks_recentlyadded";
    private boolean mStarted = false;
    private boolean mCompleted = false;
 
    public GetRecentlyAddedList() {
    }

    /**
     * Only the first call sends a request; mStarted is never reset, so after that new data comes
     * only through refresh.
     */
    public synchronized void run() {
        if (mStarted) {
            return;
        }
        this.mStarted = true;

        request = createRequest();
        request.run();
    }
    
    /**
     * Becomes true after any parsed response, whether it succeeded or hit a JSON error; a
     * transport failure in requestDidFail leaves it unchanged.
     */
    public boolean isComplete() {
    	return mCompleted;
    }
    
    /**
     * Builds the request without running it, so run and refresh share the same method name, token
     * requirement and delegate.
     */
    protected Request createRequest() {
    	Request request = new Request();
        request.mMethod = mMethodname;
        request.mRequiresAuthToken = true;
        request.mDelegate = this;
        return request;
    }

    /**
     * Ignored while a refresh is pending; otherwise, under the object's lock, the current request
     * is cancelled with cancel(true) and dropped before a new one is created and run.
     */
    public void refresh() {
    	synchronized (this) {
			if (mRefreshing) {
				return;
			}
			mRefreshing = true;
		
			if (request != null) {
				request.cancel(true);
				request = null;
			}
			
			request = createRequest();
			request.run();
		}
    }
    
    public void cancel() {
    }
    
    public void loadMore() {
    	
    }

    /**
     * The old list is cleared only after data and its items have parsed, so a refresh response
     * without them leaves the earlier list in place. updateDeletedBooks runs before the loop so
     * that isBookDeleted checks the current deleted set.
     */
    public void requestDidSucceed(Request request, JSONObject response) {
        try {
            JSONObject data = response.getJSONObject("data");
            JSONObject itemA = this.getItemA(data);
        	
            if (mRefreshing) {
            	mList.clear();
            	mLoaded = 0;
            	mCompleted = false;
            }
            
        	Data peldavoData = PeldaVoApp.getInstance().getPeldavoData();
        	peldavoData.updateDeletedBooks();

        	
            // Starts from the server total and drops by one per deleted book skipped: count_total
            // 10 with ten items, two of them deleted, ends with mCount 8 and eight books added. A
            // total of zero or less skips reading the items.
            mCount = data.getInt("count_total");

            if (mCount > 0) {
				ArrayList<Book> bookList = new ArrayList<Book>();
				
				Iterator<String> i = itemA.keys();
				while (i.hasNext()) {
					String key = i.next();
					JSONObject b = itemA.getJSONObject(key);
					Book book = new Book(b);
					
					if (peldavoData.isBookDeleted(book.id)) {
						mCount--;
					}
					else {
						bookList.add(book);
					}
				}
				
				if (mCount != 0) {
					Collections.sort(bookList, new Comparator<Book>() {
						public int compare(Book b1, Book b2) {
							return b1.index - b2.index;
						}
					});
				}
				
				// mLoaded counts the books actually added, which can be fewer than mCount when the
				// server returns only part of the total.
				for (Book book : bookList) {
		            mList.add(book);
		            mLoaded++;
				}
            }
            
            // Dropping the finished request means a later refresh has nothing to cancel.
            this.request = null;
            mCompleted = true;
            
            if (mRefreshing) {
                mRefreshing = false;
                fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.REFRESHED));	
            } else {
                // success
                fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
            }
        }
        catch (JSONException e) {
            // A parse error clears mRefreshing so a later refresh is not ignored, and still marks
            // the load complete.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);

            this.request = null;
            mRefreshing = false;
                        
            if (mError == null) {
                mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));                
            }
            
            mCompleted = true;
            
            fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
        }
            
    }    
    
    public void requestDidFail(Request request, Error error) {
        // failed, which ends a refresh so that a later refresh call is not ignored
        mRefreshing = false;
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));
    }


}
