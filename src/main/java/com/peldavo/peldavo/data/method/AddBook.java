/*
 * Asks the server to add a book from an add session to the user's collections, then merges the
 * book it returns into the shared app data. run sends the session id, book id and current
 * collection ids in one Request, with this object as its delegate. The Request calls back
 * requestDidSucceed or requestDidFail, and each ends by firing a COMPLETED or FAILED event to
 * listeners. A book given to the constructor is updated in place from the reply; otherwise a new
 * one is built from it.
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

public class AddBook extends Method implements Request.Delegate  {

	/**
	 * Guards run so that a second call sends no second request.
	 */
	private boolean mStarted = false;
	
	/** @note The book is likely incomplete at this point in time. */
	private Book mBook = null;
	
	/**
	 * Sent as addbooks_session_id and addbooks_book_id. When a book is given, these are copied
	 * from it at construction, because run reads only these fields and never mBook.
	 */
	private String addSessionId = null;
	private String addId = null;
	
	
	/**
	 * Takes the add session id and add id from the given book.
	 * @param b
	 */
	public AddBook(Book b) {
		mBook = b;
		
		addSessionId = mBook.getAddSessionId();
		addId = mBook.getAddId();
	}
	
	/**
	 * Used when no book object exists yet. mBook stays null, and requestDidSucceed then creates it
	 * from the reply.
	 */
	public AddBook(String addSessionId, String addId) {
		this.addSessionId = addSessionId;
		this.addId = addId;
	}

	public void run() {
		
		if (mStarted) return; else mStarted = true;		
		request = new Request();
		request.mMethod = "app_addbooks_add";
		request.mRequiresAuthToken = true;
		
		request.getParameters().put("addbooks_session_id", addSessionId);
		request.getParameters().put("addbooks_book_id", addId);
		request.getParameters().put("reallyAdd", "1");
		
		// The collection ids are read from the shared data when run is called, so whatever
		// selection is current at that moment is the one sent.
		String collectionIds = PeldaVoApp.getInstance().getPeldavoData().getAddCollectionsIdString();
		
		request.getParameters().put("collections", collectionIds);
		
		request.mDelegate = this;
		request.run();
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
			
			// If it failed.
			String status = data.getString("status");
			// A failed status must carry a reason. If the reason is missing, getString throws and
			// the JSON-error path below reports the failure instead.
			if(status.equals("failed")) {
				mError = new com.peldavo.peldavo.data.Error(data.getString("reason"));
				fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
				return;
			}
			
			// itemA is an object keyed per book. Only the entry under the first key its iterator
			// yields is used, so a reply with several entries keeps just one.
			JSONObject itemA = data.getJSONObject("itemA");			
			String key = itemA.keys().next();
			JSONObject itemB = itemA.getJSONObject(key);
			
			// Reusing the caller's book keeps existing references to it valid, while
			// loadDictionary fills it from the reply.
			if(mBook == null) {
				mBook = new Book(itemB);
				
			} else {
				mBook.loadDictionary(itemB);
			}
			
			// The book is registered in the shared app data before COMPLETED fires, so listeners
			// already find it there.
			PeldaVoApp.getInstance().getPeldavoData().addBook(mBook);

			fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
			return;
		} catch (JSONException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
		}
		
		// The fallback makes sure FAILED never carries a null error.
		if(mError == null) {
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
		}
		
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
	}

	@Override
	public void requestDidFail(Request r, com.peldavo.peldavo.data.Error error) {
		// Failures reported by the Request are passed to listeners unchanged, and mError is left
		// as it was.
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));
	}
	
	// ********************************************************************************
	// * Method
	// ********************************************************************************
	
	@Override
	public void refresh() {
		
	}

	@Override
	public boolean isComplete() {		
		return false;
	}
	
	@Override
	public void cancel() {
		
	}
}
