/*
 * Asks the server, without an auth token, whether a username is free, and records the answer for
 * isAvailable. run sends one Request with this object as its delegate. requestDidSucceed fires
 * COMPLETED when the reply has an available field and FAILED otherwise, and requestDidFail
 * forwards the Request's error as FAILED.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUsername extends Method implements Request.Delegate {

	private String username;
	
	private boolean started = false;
	/**
	 * Stays false until a successful reply arrives, so isAvailable returns false if it is read
	 * before COMPLETED.
	 */
	private boolean available = false;
	
	public CheckUsername(String username) {
		this.username = username;
	}
	
	@Override
	public synchronized void run() {
		// Because run is synchronized, checking and setting the flag happen together, so two
		// threads calling run at once still send only one request.
		if(started) return; else started = true;
		
		request = new Request();		
		request.mMethod = "app_checkusername_availability";
		request.mRequiresAuthToken = false;
		
		request.getParameters().put("u", this.username);
		
		request.mDelegate = this;
		request.run();
	}

	// ********************************************************************************
	// * Request.Delegate
	// ********************************************************************************

	@Override
	public void requestDidSucceed(Request r, JSONObject result) {			
			
		try {
			JSONObject data = result.getJSONObject("data");
			
			if(data.has("available")) {			
				// Any nonzero value counts as available, so 1 gives true and 0 gives false. A
				// non-numeric value throws and takes the JSON-error path.
				this.available = data.getInt("available") != 0;
				
				fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
				return;
			}
			
		} catch (JSONException e) {
			
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
		}
		
		// A reply without the available field never reaches the catch, so this generic error is
		// what listeners receive.
		if(mError == null) {
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
		}
		
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
	}
	
	@Override
	public void requestDidFail(Request r, com.peldavo.peldavo.data.Error error) {
		
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));	
	}

	@Override
	public boolean isComplete() {		
		return false;
	}

	@Override
	public void refresh() {
		
	}
	
	public boolean isAvailable() {
		return this.available;
	}
}
