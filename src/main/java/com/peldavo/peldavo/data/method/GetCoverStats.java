package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.MethodEvent.EventType;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.Book;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the app_get_coverstats method
 */

public class GetCoverStats extends ListMethod<Book> implements Request.Delegate
{
	/**
	 * Page size, sent as "limit" on every request.
	 */
	private final static int GET_BOOKLIST_DEFAULT_COUNT = 80;
	
	private String mMethodname = "app_get_coverstats";
	private String mCoverStatType = null;
	
	private boolean mStarted = false;
	private boolean mCompleted = false;
	
	public GetCoverStats()
	{
		;
	}
	
	/**
	 * type is sent as the "type" parameter. Through string concatenation a null type is sent as
	 * the text "null".
	 */
	public GetCoverStats(String type)
	{
		super();
		mCoverStatType = type;
	}
	
	@Override
	public synchronized void run()
	{
		if(mStarted)
			return;
		
		mStarted = true;
		request = createRequest(false);
		request.run();		
	}
	
	@Override
	public boolean isComplete()
	{
		return mCount == mList.size();
	}

	protected Request createRequest(boolean increment)
	{
		Request request = new Request();
		request.mMethod = mMethodname;
		request.mRequiresAuthToken = true;
		request.getParameters().put("type", ""+mCoverStatType);
		
		request.getParameters().put("limit", ""+GET_BOOKLIST_DEFAULT_COUNT);
		// Books are always requested in author order, and no sort direction is sent.
		request.getParameters().put("sort", "author");
		
		// Paging continues from mLoaded, the number of books already read, kept or skipped as
		// deleted, e.g. offset 80 after one full page.
		if(increment)
			request.getParameters().put("offset", ""+mLoaded);
		
		request.mDelegate = this;
			
		return request;
	}
	
	@Override
	public synchronized void refresh()
	{
		// ignore if we're already refreshing
		if(mRefreshing)
			return;
		
		mRefreshing = true;
		
		if(request != null)
		{
			request.cancel(true);
			request = null;
		}
		
		request = createRequest(false);
		request.run();
	}
	
	@Override
	public synchronized void loadMore()
	{
		// ignore if we're already refreshing
		if(mRefreshing)
			return;
		
		// request stays set until a reply arrives, so only one page load runs at a time and none
		// starts during a refresh.
		if(request != null || mCompleted)
			return;
		
		request = createRequest(true);
		request.run();
	}

	@Override
	public void requestDidSucceed(Request req, JSONObject response)
	{
        try
        {
        	JSONObject data = response.getJSONObject("data");
            JSONObject item = data.getJSONObject("itemA");
            
        	// The old list is cleared only once the reply has been read, so it stays in place
        	// until new data is at hand.
        	if(mRefreshing)
        	{
        		// clear this instance's list
        		mList.clear();
        		mLoaded = 0;
        		mCompleted = false;
        	}
        	
        	// refresh the global deleted books list
    		Data dao = PeldaVoApp.getInstance().getPeldavoData();
    		dao.updateDeletedBooks();
    		
        	// mCount is the server total less the deleted books skipped so far (mLoaded counts
        	// them, mList does not), then lowered for each deleted book on this page, so
        	// isComplete compares against books that can appear.
        	mCount = data.getInt("count_total") - (mLoaded - mList.size());
            int returned = data.getInt("count_returned");
            // An empty page means the server has no more books to send.
            mCompleted = returned == 0;
            if(returned > 0)
            {
            	
            	// create a list of books, then add to our cumulative list
            	ArrayList<Book> currentPage = new ArrayList<Book>();
            	Iterator<String> iter = item.keys();
            	while(iter.hasNext())
            	{
            		String name = iter.next();
            		JSONObject jobj = item.getJSONObject(name);
            		Book entry = new Book(jobj);
            		
            		// skip deleted books and update our total count
            		if(dao.isBookDeleted(entry.id))
            		{
            			mCount--;
            			// It still takes a place on the server, so the next offset counts it.
            			mLoaded++;
            			
            			continue;
            		}
            		
            		currentPage.add(entry);
            	}
            	
            	// The page is appended in key iteration order; no sort is applied.
            	for(Book x : currentPage)
            	{
            		mList.add(x);
            		mLoaded++;
            	}
            }
            
            // Clearing request lets loadMore fetch the next page.
            request = null;
            
            if(mRefreshing)
            {
            	mRefreshing = false;
            	fireMethodEvent(new MethodEvent(this, EventType.REFRESHED));
            }
            else
            {
            	fireMethodEvent(new MethodEvent(this, EventType.COMPLETED));
            }
        }
        catch(JSONException je)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, je);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), je);
            
            request = null;
            mRefreshing = false;
            
            // if we didn't create Error yet fall back to a generic error
            if(mError == null)
            	mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
            
            fireMethodEvent(new MethodEvent(this, EventType.FAILED, mError));
        }
	}

	@Override
	public void requestDidFail(Request req, Error error)
	{
		// A failure ends the page load or refresh, so that later calls are not ignored.
		request = null;
		mRefreshing = false;
		fireMethodEvent(new MethodEvent(this, EventType.FAILED, error));		
	}

	@Override
	public void cancel()
	{
		
	}

	 
}
