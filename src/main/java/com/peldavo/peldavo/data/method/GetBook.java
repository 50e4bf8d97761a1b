/*
 * Fetches a single book by id from the server, using the auth token, and builds a Book from the
 * reply's data object. run sends one Request with this object as its delegate. requestDidSucceed
 * stores the book for getBook and fires COMPLETED. A JSON error, or a failure reported by the
 * Request, leads to FAILED instead.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.Book;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBook extends Method implements Request.Delegate {

	private int mBookId;
	/**
	 * Null until a successful reply arrives, and still null after a failure.
	 */
	private Book mBook;
	
	
	private boolean mStarted = false;
	
    public GetBook(int bookid) {
    	mBookId = bookid;
    }
    
    @Override
	public void run() {
		// The guard makes repeated run calls no-ops, so each instance fetches only once.
		if (mStarted) return; else mStarted = true;		
		request = new Request();
		
		request.mMethod = "app_getbook";
		request.mRequiresAuthToken = true;		
		// The id is sent as decimal text, so 7 becomes "7".
		request.getParameters().put("bookid", "" + mBookId);
		
		request.mDelegate = this;
		request.run();
	}    

	@Override
	public boolean isComplete() {
		return false;
	}
	
	@Override
	public void refresh() {
		
	}

	public Book getBook() {
		return mBook;
	}

	// ********************************************************************************
	// * Request.Delegate
	// ********************************************************************************

	@Override
	public void requestDidSucceed(Request r, JSONObject result) {
		
		try {			
			JSONObject data = result.getJSONObject("data");			
			// The whole data object goes to the Book constructor. Unlike the AddBook reply, there
			// is no itemA wrapper to unpack here.
			mBook = new Book(data);	

			fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
			return;
			
		} catch (JSONException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
		}
		
		if(mError == null) {
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
		}
		
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
	}
	
	@Override
	public void requestDidFail(Request r, com.peldavo.peldavo.data.Error error) {
		
		// The Request's error is passed straight to listeners, and mError is left untouched.
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));		
	}

	@Override
	public void cancel() {
		
	}
}
