/*
 * Looks up an ISBN on the server, using the user's preferred data sources and quick-find setting,
 * and turns every match in the reply into a Book. run reads the preferences through getPreferences
 * and sends one Request, which then calls back requestDidSucceed or requestDidFail. On success the
 * matches are sorted by their index field, highest first, so getBook returns the top choice and
 * getBooks the whole list. Listeners get COMPLETED, or FAILED with an error taken from the
 * server's scan message or from a generic text.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckISBN extends Method implements Request.Delegate {

    private String mIsbn;
	private boolean mStarted = false;
    
    /**
     * Both are filled by getPreferences just before sending; quickfind is sent as the text 1 or 0.
     */
    private String sources = null;
    private int quickfind = 0;
	
    /**
     * Appended to on success and never cleared, so it holds the matches from the single reply that
     * the run guard allows.
     */
    private ArrayList<Book> mBooks = new ArrayList<Book>();
    
    public CheckISBN(String isbn) {
    	mIsbn = isbn;
    }
    
    public void run() {
		if (mStarted) return; else mStarted = true;		
		request = new Request();
		
		request.mMethod = "app_isbn_check";
		request.mRequiresAuthToken = true;
		
		// Must run before the parameters are put, because sources and quickfind keep their
		// defaults until it does.
		getPreferences();
		
		request.getParameters().put("datasourcesA", sources);
		request.getParameters().put("quickfind", "" + quickfind);
		// The concatenation turns a null ISBN into the text "null" rather than leaving the
		// parameter null.
		request.getParameters().put("isbn", "" + mIsbn);
		
		request.mDelegate = this;
		request.run();
	}

	@Override
	public void refresh() {
		
	}

	@Override
	public boolean isComplete() {
		return false;
	}
	
	/**
	 * Returns the highest-index match once the reply has been sorted. It returns null when nothing
	 * matched or when no reply has arrived yet.
	 */
	public Book getBook() {
		if(mBooks.size() > 0) {
			return mBooks.get(0);
		} else {
			return null;
		}
	}
	
	public ArrayList<Book> getBooks() {
		return mBooks;
	}
	
	// ********************************************************************************
	// * Request.Delegate
	// ********************************************************************************

	@Override
	public void requestDidSucceed(Request r, JSONObject result) {		
		
		try {
			JSONObject data = result.getJSONObject("data");

			JSONObject itemA = getItemA(data);

			//If we have itemA we should have 1 or more books.
			if(itemA.length() >= 1) {
				Iterator<String> it = itemA.keys();

				// We can have multiple books come back as a choice for a single match.
				while(it.hasNext()) {
					String key = it.next();
					JSONObject itemB = itemA.getJSONObject(key);
					Book b = new Book(itemB);
					mBooks.add(b);
				}

				// Sort the best options first.
				Collections.sort(mBooks, new Comparator<Book>() {
					@Override
					public int compare(Book arg0, Book arg1) {
						// Comparing arg1 against arg0 gives descending order. For example, indexes
						// 2, 5, 3 end up as 5, 3, 2.
						return arg1.index - arg0.index;
					}
				});

				fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
				return;

			} else {

				// Not in PeldaVo catalog
				String message = data.optString("scan_error_message");
				if(message == null || message.length() == 0) {
					mError = new com.peldavo.peldavo.data.Error(String.format(PeldaVoApp.getInstance().getResources().getString(R.string.isbn_check_error), mIsbn));
				} else {
					mError = new com.peldavo.peldavo.data.Error(message);
				}
			}

		} catch (JSONException e) {

			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
		}

		if(mError == null) {
			mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
		}

		// Reached only when there is no match or JSON parsing failed, since the success path
		// returns earlier.
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
	}
	
	@Override
	public void requestDidFail(Request r, com.peldavo.peldavo.data.Error error) {
		
		fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));		
	}
    
    // ********************************************************************************
 	// * Methods
 	// ********************************************************************************	

 	private void getPreferences() {
 		// Grab the data preferences.
 		Data peldavoData = PeldaVoApp.getInstance().getPeldavoData();
 		sources = peldavoData.getPreferredSourcesString();
 		quickfind = peldavoData.isQuickFind() ? 1 : 0;
 	}

	@Override
	public void cancel() {
		
	}
}
