/*
 * Loads the filters the server returns for a given filter string into the inherited mList, and can
 * reload them on demand. run sends the first request, only once. refresh cancels any current
 * request and sends a new one with the same parameters. Both use this object as their delegate.
 * requestDidSucceed rebuilds the list from scratch, sets mLoaded and mCount to its size, and fires
 * REFRESHED when answering a refresh and COMPLETED otherwise.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.Filter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetBookFilter extends ListMethod<Filter> implements Request.Delegate {

	/**
	 * Shared by run and refresh, so both requests call the same server method.
	 */
	private String methodname = "app_get_bookfilter";

	private String filter;
	
	private boolean started = false;
	/**
	 * Set on the first successful load and never reset, so isComplete stays true through later
	 * refreshes and failures.
	 */
	private boolean complete = false;
	/**
	 * Marks a refresh awaiting its reply. It blocks further refresh calls and decides which
	 * success event fires; every reply path clears it.
	 */
	private boolean refreshing = false;

	public GetBookFilter(String filter) {	
				
		this.filter = filter;
	}
	
	public synchronized void run() {		
		if(started) return; else started = true;		
		
		request = new Request();
		request.mMethod = methodname;		
		// The concatenation turns a null filter into the text "null".
		request.getParameters().put("filter", "" + filter);
		request.mRequiresAuthToken = true;		
		request.mDelegate = this;
		
		request.run();		
	}	
	
	@Override
	public boolean isComplete() {
		return this.complete;
	}
	
	@Override
	public synchronized void refresh() {
		
		// While a refresh is still waiting for its reply, this call does nothing rather than
		// cancelling and resending.
		if (refreshing) return;		
		// Drops the error from any earlier failure before the new request starts.
		mError = null;
		refreshing = true;
		
		// Cancel past request.
		if (request != null) {
			// The earlier request is cancelled and released before a new one replaces it in the
			// inherited request field.
			request.cancel(true);
			request = null;
		}
		
		request = new Request();
		request.mMethod = methodname;		
		request.getParameters().put("filter", "" + filter);
		request.mRequiresAuthToken = true;		
		request.mDelegate = this;
		
		request.run();		
	}
	
	// ********************************************************************************
	// * Request.Delegate
	// ********************************************************************************
	
	@Override
	public void requestDidSucceed(Request r, JSONObject result) {

		try {
			// Clear the list to start fresh.
			mList.clear();
			
			JSONArray itemA = result.getJSONObject("data").getJSONArray("itemA");
			
			for(int i = 0; i < itemA.length(); ++i) {
				JSONObject filterJson = itemA.getJSONObject(i);
				Filter filter = new Filter(filterJson);
				mList.add(filter);
			}

			// The whole list arrives in one reply, so the loaded and total counts are equal. For
			// example, 7 filters set both to 7, which is why loadMore has nothing to fetch.
			mLoaded = mCount = mList.size();						
			complete = true;
			
			if (refreshing) {
				refreshing = false;				
				fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.REFRESHED));
			} else {
				
				fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));				
			}
			
			return;
			
		} catch (JSONException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
		}
		// Cleared on failure as well, so a later refresh is not blocked.
		refreshing = false;
		
		if(mError == null) {
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
		}
		
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
	}
	
	@Override
	public void requestDidFail(Request r, com.peldavo.peldavo.data.Error error) {		
		refreshing = false;		
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));		
	}

	@Override
	public void loadMore() {
		// Does nothing.		
	}

	@Override
	public void cancel() {
		
	}
}
