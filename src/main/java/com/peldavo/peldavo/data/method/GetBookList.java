package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.MethodEvent.EventType;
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

/**
 * This class implements the app_booklist method
 */

public class GetBookList extends ListMethod<Book> implements Request.Delegate
{
	/**
	 * Page size, sent as "limit" on every request, so each page asks for at most 80 books.
	 */
	private final static int GET_BOOKLIST_DEFAULT_COUNT = 80;
	
	private String mMethodname = "app_booklist";
	private String mSort = "acquisition";
	
	private int mCollection = 0;
	private boolean mAscending = false;
	private String mTerm = null;
	
	private boolean mStarted = false;
	private boolean mCompleted = false;
	
	public GetBookList()
	{
		;
	}
	
	public GetBookList(int collection)
	{
		super();
		
		mCollection = collection;
	}
	
	@SuppressWarnings("unused")
	private void getDefaults()
	{
		Data dao = PeldaVoApp.getInstance().getPeldavoData();
		
		// global settings
		mSort = dao.getSort();
		mAscending = dao.isSortAscending();
	}

	public String getSort()
	{
		return mSort;
	}

	public void setSort(String sort)
	{
		mSort = sort;
	}
	
	public boolean isAscending()
	{
		return mAscending;
	}

	public void setAscending(boolean ascending)
	{
		mAscending = ascending;
	}
	
	public String getTerm()
	{
		return mTerm;
	}

	public void setTerm(String term)
	{
		mTerm = term;
	}
	
	@Override
	public synchronized void run()
	{
		// Only the first call sends a request. Later pages come through loadMore and reloads
		// through refresh.
		if(mStarted)
			return;
		
		mStarted = true;
		request = createRequest(false);
		request.run();		
	}
	
	@Override
	public boolean isComplete()
	{
		// True when the list holds mCount books. mCount is the server total less the deleted books
		// skipped so far.
		return mCount == mList.size();
	}

	/**
	 * With increment false the request has no offset and starts from the first book. With
	 * increment true the offset is mLoaded, e.g. 160 after two full pages of 80 books, kept or
	 * skipped as deleted.
	 */
	protected Request createRequest(boolean increment)
	{
		Request request = new Request();
		request.mMethod = mMethodname;
		request.mRequiresAuthToken = true;
		request.getParameters().put("collection", ""+mCollection);
		
		request.getParameters().put("limit", ""+GET_BOOKLIST_DEFAULT_COUNT);
		request.getParameters().put("sort", ""+mSort);
		
		// A null or empty term sends no "term" parameter at all.
		if(mTerm != null && mTerm.length() > 0)
			request.getParameters().put("term", ""+mTerm);
		
		if(mAscending)
			request.getParameters().put("sort_dir", "asc");
		else
			request.getParameters().put("sort_dir", "desc");
			
		if(increment)
			request.getParameters().put("offset", ""+mLoaded);
		
		request.mDelegate = this;
			
		return request;
	}
	
	@Override
	public synchronized void refresh()
	{
		// ignore if we're already refreshing
		if(mRefreshing)
			return;
		
		mRefreshing = true;
		
		// A request still in flight, such as a page from loadMore, is cancelled and replaced
		// before the reload starts.
		if(request != null)
		{
			request.cancel(true);
			request = null;
		}
		
		request = createRequest(false);
		request.run();
	}
	
	@Override
	public synchronized void loadMore()
	{
		// ignore if we're already refreshing
		if(mRefreshing)
			return;
		
		// request stays set until a reply arrives, so only one page load runs at a time and none
		// starts during a refresh.
		if(request != null || mCompleted)
			return;
		
		request = createRequest(true);
		request.run();
	}

	@Override
	public void requestDidSucceed(Request req, JSONObject response)
	{
        try
        {
        	JSONObject data = response.getJSONObject("data");
    		JSONObject item = getItemA(data);
            
        	// The old list is cleared only once the reply has been read, so it stays in place
        	// until new data is at hand.
        	if(mRefreshing)
        	{
        		// clear this instance's list
        		mList.clear();
        		mLoaded = 0;
        		mCompleted = false;
        	}
        	
        	// refresh the global deleted books list
    		Data dao = PeldaVoApp.getInstance().getPeldavoData();
    		dao.updateDeletedBooks();
    		
        	// mCount is the server total less the deleted books skipped so far (mLoaded counts
        	// them, mList does not), then lowered for each deleted book found on this page.
        	mCount = data.getInt("count_total") - (mLoaded - mList.size());
            int returned = data.getInt("count_returned");
            if(returned > 0)
            {
            	
            	// create and sort a list of books, then add to our cumulative list
            	ArrayList<Book> currentPage = new ArrayList<Book>();
            	Iterator<String> iter = item.keys();
            	while(iter.hasNext())
            	{
            		String name = iter.next();
            		JSONObject jobj = item.getJSONObject(name);
            		Book entry = new Book(jobj);
            		
            		// skip deleted books and update our total count
            		if(dao.isBookDeleted(entry.id))
            		{
            			// returned also drops, so a page made up only of deleted books skips the
            			// sort.
            			mCount--;
            			returned--;
            			// It still takes a place on the server, so the next offset counts it.
            			mLoaded++;
            			
            			continue;
            		}
            		
            		currentPage.add(entry);
            	}
            	
            	if(returned != 0)
            	{
            		// Keys of a JSON object have no fixed order, so the page is sorted by each
            		// book's index before it is appended.
            		Collections.sort(currentPage, new Comparator<Book>() 
            		{
    					@Override
    					public int compare(Book a, Book b) 
    					{
    						return a.index - b.index;
    					}
            		});
            	}
            	
            	for(Book x : currentPage)
            	{
            		mList.add(x);
            		mLoaded++;
            	}
            }
            
            // Clearing request lets loadMore fetch the next page.
            request = null;
            
            // A refresh reply is reported as REFRESHED. The first load and later pages are
            // reported as COMPLETED.
            if(mRefreshing)
            {
            	mRefreshing = false;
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
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), je);
            
            request = null;
            mRefreshing = false;
            
            // if we didn't create Error yet fall back to a generic error
            if(mError == null)
            	mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
            
            fireMethodEvent(new MethodEvent(this, EventType.FAILED, mError));
        }
	}

	@Override
	public void requestDidFail(Request req, Error error)
	{
		// A failure ends the page load or refresh, so that later calls are not ignored.
		request = null;
		mRefreshing = false;
		fireMethodEvent(new MethodEvent(this, EventType.FAILED, error));		
	}

	@Override
	public void cancel()
	{
		
	}

	 
}
