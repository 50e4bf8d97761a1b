/*
 * Loads the list of cover stat types with one authenticated request to app_get_coverstats, sent
 * without a type, limit or offset, and keeps them sorted by their order value. run sends the first
 * request and refresh sends later ones, each naming this object as delegate. Every successful
 * reply clears and rebuilds the whole list, sets the counts to its size and marks the load
 * complete. The refreshing flag picks a REFRESHED or COMPLETED event, and errors end in FAILED.
 * loadMore does nothing.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.MethodEvent.EventType;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.CoverStatType;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the app_get_coverstats method
 */
public final class GetCoverStatTypes extends ListMethod<CoverStatType> implements Request.Delegate
{
	private String methodname = "app_get_coverstats";
	/**
	 * Only the first run call sends a request; refresh is the only way to send another.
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
		
		// The error from an earlier failure is dropped when a refresh starts.
		mError = null;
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
        	// itemA is a JSON object keyed by name, so its values are read by key and the order is
        	// set by the sort below.
        	JSONObject itemA = data.getJSONObject("itemA");
            Iterator<?> iter = itemA.keys();
	        while(iter.hasNext())
	        {
	            String name = (String) iter.next();
	            JSONObject jobj = itemA.getJSONObject(name);
	            CoverStatType cst = new CoverStatType(jobj);
	            
	            mList.add(cst);
	        }

    		// Sorts by ascending mOrder, e.g. orders 2, 0, 1 become 0, 1, 2.
    		Collections.sort(mList, new Comparator<CoverStatType>() 
    		{
				@Override
				public int compare(CoverStatType a, CoverStatType b) 
				{
					return a.mOrder - b.mOrder;
				}
    		});
    		
    		// One reply holds every type, so loaded and total both equal the list size.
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
            // Items read before the error stay in the cleared list, unsorted, and complete keeps
            // its old value.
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
		// Clearing the flag lets a later refresh be sent after a failed one.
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
