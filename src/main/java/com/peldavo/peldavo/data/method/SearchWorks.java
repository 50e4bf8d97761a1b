/*
 * Runs a paged, authenticated book search, sending the query together with the preferred sources
 * and quick-find setting read from the shared Data for every request. run loads the first page,
 * loadMore asks for the next page from an offset equal to the books already loaded, and refresh
 * restarts at the first page, its response replacing the list. The request field also marks a
 * request in flight: loadMore starts a page only while it is null, and the response handlers clear
 * it. The last book parsed in a response supplies the stored session id.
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

public class SearchWorks extends ListMethod<Book> implements Request.Delegate {

    /**
     * Sent as limit, so each page asks for at most 50 books.
     */
    private static final int SEARCH_WORKS_DEFAULT_COUNT = 50;

    private String mMethodname = "app_addbooks_search";
    private String mSort = "acquisition";
    private String query = null;
    private String sources = null;
    private int quickfind = 0;
    private String sessionId = null;
    private boolean mStarted = false;
    private boolean mCompleted = false;
 
    public SearchWorks() {
	}

	public SearchWorks(String query) {
    	this.query = query;
    }
	
    /**
     * Called for every request, so a preference change applies from the next page or refresh on.
     */
    private void getPreferences() {
		Data peldavoData = PeldaVoApp.getInstance().getPeldavoData();
		this.sources = peldavoData.getPreferredSourcesString();
    	this.quickfind = peldavoData.isQuickFind() ? 1 : 0;
    }
    
    public String getQuery() {
    	return query;
    }
    
    public void setQuery(String query) {
    	this.query = query;
    }

	public synchronized void run() {
        if (mStarted) {
            return;
        }
        this.mStarted = true;

        request = createRequest(false);
        request.run();
    }
    
    /**
     * True once the list holds as many books as the server's total: with count_total 120 after two
     * pages of 50, it compares 120 with 100 and returns false.
     */
    public boolean isComplete() {
		return mCount == mList.size();
    }
    
    /**
     * The offset is the number of books loaded so far: after two pages of 50 the next request asks
     * from offset 100. Without offsetResults the server's first page is requested.
     */
    protected Request createRequest(boolean offsetResults) {
    	getPreferences();
    	
    	Request request = new Request();
        request.mMethod = mMethodname;
        request.mRequiresAuthToken = true;
        
        request.getParameters().put("query", query);
        request.getParameters().put("limit", "" + SearchWorks.SEARCH_WORKS_DEFAULT_COUNT);
        request.getParameters().put("datasourcesA", sources);
        request.getParameters().put("quickfind", "" + quickfind);
        if (offsetResults) {
            request.getParameters().put("offset", "" + mLoaded);
        }
        request.mDelegate = this;
        return request;
    }

    /**
     * Cancels whatever request is in flight, including a pending page from loadMore, before asking
     * again for the first page; the lock and mRefreshing keep refreshes from overlapping.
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
			
			request = createRequest(false);
			request.run();
		}
    }
    
    public void cancel() {
    }
    
    /**
     * Ignored while a refresh runs, and does nothing while another request is still in flight.
     */
    public void loadMore() {
    	synchronized (this) {
			if (mRefreshing) {
				return;
			}
			
			if (request == null && !mCompleted) {
				request = createRequest(true);
				request.run();
			}
		}
    }

    public void requestDidSucceed(Request request, JSONObject response) {
        try {
            JSONObject data = response.getJSONObject("data");
            JSONObject itemA = this.getItemA(data);
        	
            // The list is reset only after data and its items have parsed, so a bad refresh
            // response keeps the old books.
            if (mRefreshing) {
            	mList.clear();
            	mLoaded = 0;
            	mCompleted = false;
            }
            
        	Data peldavoData = PeldaVoApp.getInstance().getPeldavoData();
        	peldavoData.updateDeletedBooks();

        	
            // iterate item list    
            mCount = data.getInt("count_total");
            // count_total is replaced on every page, while count_returned decides whether this
            // page's items are read at all.
            int countReturned = data.getInt("count_returned");

            if (countReturned > 0) {
				ArrayList<Book> bookList = new ArrayList<Book>();
				
				Iterator<String> i = itemA.keys();
				while (i.hasNext()) {
					String key = i.next();
					JSONObject b = itemA.getJSONObject(key);
					Book book = new Book(b);
					// Overwritten for each book, so the stored id is that of the last key the
					// iterator returns.
					sessionId = book.getAddSessionId();
					bookList.add(book);
				}
				
				if (countReturned != 0) {
					Collections.sort(bookList, new Comparator<Book>() {
					    public int compare(Book b1, Book b2) {
							return b1.index - b2.index;
					    }
					});
				}
				
				// Books are appended after those already loaded, and the growing mLoaded moves the
				// offset of the next loadMore.
				for (Book book : bookList) {
		            mList.add(book);
		            mLoaded++;
				}
            }
            
            // Clearing the in-flight request lets the next loadMore go through.
            this.request = null;
            
            if (mRefreshing) {
                mRefreshing = false;
                fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.REFRESHED));	
            } else {
                // success
                fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
            }
        }
        catch (JSONException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);

            this.request = null;
            mRefreshing = false;
                        
            if (mError == null) {
                mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));                
            }
            
            fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
        }
            
    }    
    
    public void requestDidFail(Request request, Error error) {
        // failed, which ends a refresh or page load so that later calls are not ignored
        this.request = null;
        mRefreshing = false;
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));
    }

}
