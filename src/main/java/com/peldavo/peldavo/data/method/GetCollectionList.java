/*
 * Loads the user's collections with one authenticated request to app_getcollections and keeps the
 * ones that are not hidden, sorted by their order value. run sends the first request and refresh
 * sends later ones, each with this object as delegate. requestDidSucceed rebuilds the whole list
 * from each reply and reports REFRESHED or COMPLETED according to the refreshing flag, while a
 * parse error or a failed request reports FAILED. loadMore does nothing, since every collection
 * comes in one reply.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.MethodEvent.EventType;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.Collection;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the app_getcollections method
 */
public final class GetCollectionList extends ListMethod implements Request.Delegate
{
	private String methodname = "app_getcollections";
	
	/**
	 * Guards run so that only its first call sends a request; later calls return even after a
	 * failure.
	 */
	private boolean started = false;
	private boolean complete = false;
	private boolean refreshing = false;

	@Override
	public synchronized void run()
	{
		if(started)
			return;
		
		started = true;
		
		request = new Request();
		request.mMethod = methodname;
		request.mRequiresAuthToken = true;
		request.mDelegate = this;
		
		request.run();
	}
	
	@Override
	public boolean isComplete()
	{
		return complete;
	}
	
	@Override
	public synchronized void refresh()
	{
		if(refreshing)
			return;
		
		// Set before the old request is cancelled, so a second refresh call made meanwhile is
		// ignored.
		refreshing = true;
		
		if(request != null)
		{
			request.cancel(true);
			request = null;
		}
		
		request = new Request();
		request.mMethod = methodname;
		request.mRequiresAuthToken = true;
		request.mDelegate = this;
		
		request.run();
	}
	
	@Override
	public void requestDidSucceed(Request req, JSONObject response)
	{
        try
        {
        	//purge list
        	mList.clear();
        	
        	JSONObject data = response.getJSONObject("data");
            // Each key of data names one collection, and its value is that collection's JSON
            // object.
            Iterator<?> iter = data.keys();
	        while(iter.hasNext())
	        {
	            String name = (String) iter.next();
	            JSONObject jobj = data.getJSONObject(name);
	            Collection colo = new Collection(jobj);
	            
	            // hidden collections are not listed
	            if(!colo.mHide)
	            	mList.add(colo);
	        }

    		// The key order is not used; the list is sorted by ascending mOrder instead, e.g.
    		// orders 3, 1, 2 become 1, 2, 3.
    		Collections.sort(mList, new Comparator<Collection>() 
    		{
				@Override
				public int compare(Collection a, Collection b) 
				{
					return a.mOrder - b.mOrder;
				}
    		});
    		
    		// Hidden collections are already left out, so the counts cover listed ones only, e.g.
    		// 5 received with 1 hidden give 4.
    		mLoaded = mCount = mList.size();
        	complete = true;
        	
        	if(refreshing)
        	{
            	refreshing = false;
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
            // The list was cleared before parsing, so it keeps only collections read before the
            // error, unsorted.
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), je);
            refreshing = false;
            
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
		refreshing = false;
		fireMethodEvent(new MethodEvent(this, EventType.FAILED, error));
	}
	
	@Override
	public void cancel()
	{
		
	}
	
	@Override
	public void loadMore()
	{
		// not used
	}
}
