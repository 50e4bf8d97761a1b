/*
 * Loads the news feed from app_get_news in one request that needs no auth token and carries no
 * parameters. run sends the first request and refresh sends later ones; both build it with
 * createRequest and make this object its delegate. requestDidSucceed reads every item under
 * data.itemA, sorts them newest first and appends them to the list, which a refresh clears first.
 * A successful reply sets the completed flag, and listeners get REFRESHED, COMPLETED or FAILED.
 * There is no paging, so loadMore does nothing and getCount reports the list size.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.MethodEvent.EventType;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.NewsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the app_get_news method
 */
public class GetNewsItems extends ListMethod<NewsItem> implements Request.Delegate
{
	private String mMethodname = "app_get_news";
	private boolean mStarted = false;
	/**
	 * Set after the first reply that parses, since that reply holds the whole feed; isComplete
	 * returns it.
	 */
	private boolean mCompleted = false;
	
	public GetNewsItems()
	{
		;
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
	
	/**
	 * mCount is never set here, so the count comes from the list itself, e.g. 12 items give 12.
	 */
	@Override
	public int getCount()
	{
		// because we don't know how many items total
		return getList().size();
	}
	
	@Override
	public boolean isComplete()
	{
		return mCompleted;
	}

	/**
	 * increment is ignored: no offset or limit is sent, so every request asks for the whole feed.
	 */
	protected Request createRequest(boolean increment)
	{
		Request request = new Request();
		request.mMethod = mMethodname;
		// News is requested without an auth token, unlike the other list methods.
		request.mRequiresAuthToken = false;
		request.mDelegate = this;
			
		return request;
	}
	
	@Override
	public synchronized void refresh()
	{
		// ignore if we're already refreshing
		if(mRefreshing)
			return;
		
		// Set before the old request is cancelled, so a second refresh call made meanwhile returns
		// at once.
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
		// load more is not implemented for server side news
		;
	}

	@Override
	public void requestDidSucceed(Request req, JSONObject response)
	{
        try
        {
        	JSONObject data = response.getJSONObject("data");
            JSONObject item = data.getJSONObject("itemA");
            
        	// Only a refresh clears the list; the reply to run appends to the list as it was when
        	// run was called.
        	if(mRefreshing)
        	{
        		// clear this instance's list
        		mList.clear();
        		mLoaded = 0;
        		mCompleted = false;
        	}
        	
            // create and sort a list of news items, then add to our cumulative list
            ArrayList<NewsItem> currentPage = new ArrayList<NewsItem>();
            
            Iterator<String> iter = item.keys();
            while(iter.hasNext())
            {
            	String name = iter.next();
            	JSONObject jobj = item.getJSONObject(name);
        		
            	NewsItem entry = new NewsItem(jobj);
            	currentPage.add(entry);            	
            }
            
            // newest first
        	Collections.sort(currentPage, Collections.reverseOrder(new Comparator<NewsItem>() 
        	{
				// The comparator orders by ascending timestamp, and reverseOrder flips it, e.g.
				// timestamps 1, 3, 2 become 3, 2, 1.
				@Override
				public int compare(NewsItem newsitem1, NewsItem newsitem2) 
				{
					return newsitem1.getTimestamp().compareTo(newsitem2.getTimestamp());
				}
        	}));
            
            // mLoaded counts every appended item, so after a refresh it equals the list size.
            for(NewsItem x : currentPage)
            {
            	mList.add(x);
            	mLoaded++;
            }
            
            request = null;
            // Completed after any successful reply, since there are no further pages to load.
            mCompleted = true;
            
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
            // A parse failure leaves mCompleted as it was.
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
		// A failure ends the refresh, so that a later refresh call is not ignored.
		request = null;
		mRefreshing = false;
		fireMethodEvent(new MethodEvent(this, EventType.FAILED, error));		
	}

	@Override
	public void cancel()
	{
	}

}
