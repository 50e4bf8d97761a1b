/*
 * Fetches the user's catalog navigation entries with one authenticated request to
 * app_get_user_catalog_nav and keeps them in the shared list in the order the server sends them.
 * run sends the first request and refresh sends later ones; both make this object the request's
 * delegate, so the reply comes back through requestDidSucceed or requestDidFail. Each successful
 * reply replaces the whole list. The refreshing flag decides whether listeners get a REFRESHED or
 * a COMPLETED event. There is no paging, so loadMore does nothing.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.MethodEvent.EventType;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.CatalogNav;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the app_get_user_catalog_nav method
 */
public final class GetCatalogNav extends ListMethod<CatalogNav> implements Request.Delegate
{	
	private String methodname = "app_get_user_catalog_nav";
	/**
	 * Once set, later run calls return at once, even after a failure; only refresh can send
	 * another request.
	 */
	private boolean started = false;
	/**
	 * Set only after a reply parses; nothing in this class clears it again.
	 */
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
		
		// Clears the error from an earlier failed load when the new attempt starts.
		mError = null;
		refreshing = true;
		
		// A request still in flight is cancelled and dropped before the new one replaces it.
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
        	// itemA is read as a JSON array, so entries keep the server's order and no sort is
        	// needed.
        	JSONArray itemA = data.getJSONArray("itemA");
        	for(int i = 0; i < itemA.length(); i++)
        	{        	
        	    JSONObject jsonobject = itemA.getJSONObject(i);
        	    CatalogNav catalog = new CatalogNav(jsonobject);
        	    mList.add(catalog);
        	}
        	
        	// The whole list arrives in one reply, so loaded and total both equal its size, e.g. 6
        	// entries give 6 and 6.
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
            // The list was cleared before parsing, so it keeps only the entries read before the
            // error.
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
		// Clearing the flag lets a later refresh go through; started stays true, so run will not
		// retry.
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
