/*
 * Submits a new account's username, password, repeated password and optional email to the server,
 * without an auth token, and stores whether the server accepted it. run sends one Request.
 * Whenever the reply has a result field, COMPLETED fires whether or not the account was created,
 * so listeners must check isSuccessful and getReason. FAILED covers transport errors, replies that
 * cannot be parsed and replies with no result field.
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

public class CreateAccount extends Method implements Request.Delegate {
	
	public final String username;
	public final String password;
	/**
	 * Sent as pp next to p. run does not compare the two passwords before sending them.
	 */
	public final String password2;
	public final String email;
	
	private boolean started = false;
	private boolean successful = false;
	private String reason = null;
	
	public CreateAccount(String username, String password, String password2, String email) {
		this.username = username;
		this.password = password;
		this.password2 = password2;
		this.email = email;
	}
	
	@Override
	public synchronized void run() {
		if(started) return; else started = true;
		
		request = new Request();		
		request.mMethod = "app_createaccount";
		request.mRequiresAuthToken = false;
		
		request.getParameters().put("u", username);
		request.getParameters().put("p", password);
		request.getParameters().put("pp", password2);
		
		// For a null or empty email, the e parameter is left out entirely rather than sent blank.
		if(email != null && email.length() > 0) {					
			request.getParameters().put("e", email);
		}
		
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
			
			if(data.has("result")) {			
				// A nonzero result means the account was created. reason is read only after a
				// refusal, and it stays null if the server gave none.
				successful = data.getInt("result") != 0;
				if(!successful && data.has("reason")) {
					reason = data.getString("reason");
				}
			
				// COMPLETED here only means the server answered; it does not mean the account
				// exists.
				fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
				return;
			}
			
		} catch (JSONException e) {
			
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
		}
		
		// A reply that has no result field lands here and gets the generic unknown-error text.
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
	
	public boolean isSuccessful() {
		return successful;
	}
	
	public String getReason() {
		return reason;
	}
}
