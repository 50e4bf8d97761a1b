/*
 * Asks the server, using the auth token, to delete one book by its numeric id. run sends one
 * Request with this object as its delegate. requestDidSucceed fires COMPLETED only when the
 * reply's success field is 1; otherwise it builds an error from the server's reason and fires
 * FAILED. requestDidFail forwards the Request's error unchanged.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteBook extends Method implements Request.Delegate {

	/**
	 * Sent as the decimal text of the id, so 42 becomes "42".
	 */
	private int bookid;
	
	private boolean started = false;
	
	public DeleteBook(int bookid) {
		this.bookid = bookid;
	}
	
	@Override
	public synchronized void run() {
		// The guard is checked and set inside the synchronized method, so repeated or concurrent
		// calls send only one delete.
		if(started) return; else started = true;
		
		request = new Request();		
		request.mMethod = "app_book_delete";
		request.mRequiresAuthToken = true;
		
		request.getParameters().put("bookid", "" + bookid);
				
		request.mDelegate = this;
		request.run();
	}

	// ********************************************************************************
	// * Request.Delegate
	// ********************************************************************************

	@Override
	public void requestDidSucceed(Request r, JSONObject result) {			
		
		String reason = "";
		
		try {
			JSONObject data = result.getJSONObject("data");
			
			// Only the exact value 1 counts as success; 0, 2 or any other number takes the else
			// branch. A missing success field throws and takes the JSON-error path.
			if(data.getInt("success") == 1) {			
				
				fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
				return;
						
			} else {
				
				// A refusal without a reason field throws here, so listeners get the JSON-error
				// text instead of the server's reason.
				reason = data.getString("reason");
				mError = new com.peldavo.peldavo.data.Error(reason);
			}
			
		} catch (JSONException e) {
			
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
		}
		
		if(mError == null) {
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
		}
		
		// Reached after a refusal or a parsing error; the success path returns before this point.
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
	}
	
	@Override
	public void requestDidFail(Request r, com.peldavo.peldavo.data.Error error) {
		
		// Failures reported by the Request are forwarded as they are, and mError is not set on
		// this path.
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));	
	}

	// ********************************************************************************
 	// * Methods
 	// ********************************************************************************

 	/**
 	 * @param pass
 	 * 			The text to hash.
 	 * @return MD5 Hex String.
 	 */
	private String MD5(String pass) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			byte[] data = pass.getBytes();
			m.update(data, 0, data.length);
			BigInteger i = new BigInteger(1, m.digest());
			return String.format("%1$032x", i);

		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	@Override
	public boolean isComplete() {		
		return false;
	}

	@Override
	public void refresh() {
		
	}

	@Override
	public void cancel() {
		
	}
}
