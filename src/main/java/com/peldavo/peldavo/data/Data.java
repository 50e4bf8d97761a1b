/*
 * Holds the state shared by the whole app. It keeps the sign-in tokens and settings in
 * SharedPreferences, the collection list loaded from the server, the collections new books go to,
 * the ordered preferred sources, the ids of books being or already deleted, and an in-memory cover
 * cache. Changes that screens must follow are sent as DataEvents to every registered listener,
 * synchronously on the caller's thread. The constructor reads the stored lists back and fills in a
 * default for any list that is empty. login and logout reset the collection list so it is fetched
 * again for the new user.
 */
package com.peldavo.peldavo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.method.DeleteBook;
import com.peldavo.peldavo.data.method.GetCollectionList;
import com.peldavo.peldavo.data.method.Login;
import com.peldavo.peldavo.data.type.ABSource;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;
import com.peldavo.peldavo.view.CollectionSelectorDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide model: the stored settings and sign-in, the shared collection list, the deleted books,
 * the cover cache, and the events that tell the screens about changes.
 */
public class Data implements CollectionSelectorDialog.CollectionSelectorDialogListener {

    /**
     * Implemented by screens that follow changes; each registered listener gets every event.
     */
    public interface DataEventListener {
        void eventOccured(Data.DataEvent event);
    }

    public enum EventType {
        LOGIN,
        LOGOUT,
        ADD_COLLECTIONS_CHANGED,
        BOOK_ADDED,
        BOOK_DELETED,
        BOOK_CHANGED,
        COLLECTIONS_CHANGED
    }

    public enum ViewMode {
        VIEWMODE_LIST,
        VIEWMODE_GRID
    }

    public class DataEvent {
        private EventType mType;
        /**
         * The book concerned for BOOK_ADDED, BOOK_DELETED and BOOK_CHANGED; null for the other
         * types.
         */
        public Book book;

        public DataEvent(EventType type, Book book) {
            mType = type;
            this.book = book;
        }

        public EventType getType() {
            return mType;
        }
    }

    private Context mContext;
    private SharedPreferences mPreferences;
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being sent; the
     * running loop keeps its snapshot.
     */
    private CopyOnWriteArrayList<DataEventListener> mListeners = new CopyOnWriteArrayList<DataEventListener>();
    /**
     * Created lazily by getCollectionListMethod and dropped on login and logout.
     */
    private GetCollectionList mCollectionListMethod = null;
    /**
     * Ids of books whose deletion was started; kept in memory only and never stored.
     */
    private HashSet<Integer> mDeletedBooks = new HashSet<Integer>();
    /**
     * Collections a newly added book joins; stored as JSON under "add_collections".
     */
    private ArrayList<Collection> mAddCollections = new ArrayList<Collection>();
    /**
     * Search order of the sources; stored as JSON under "preferred_sources".
     */
    private ArrayList<ABSource> mPreferredSources = new ArrayList<ABSource>();
    private LruCache<String, Bitmap> mMemoryCache;

    public Data(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences("peldavo", Context.MODE_PRIVATE);

        // The budget is an eighth of the heap limit, counted in bytes through sizeOf: a 256 MB
        // limit gives a 32 MB cache.
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        // A JSON error ends the reading at that point; any list still empty afterwards gets its
        // default below.
        try {
            JSONArray a = new JSONArray(mPreferences.getString("add_collections", "[]"));
            for (int i = 0; i < a.length(); i++) {
                mAddCollections.add(new Collection(a.getJSONObject(i)));
            }
            a = new JSONArray(mPreferences.getString("preferred_sources", "[]"));
            for (int i = 0; i < a.length(); i++) {
                mPreferredSources.add(new ABSource(a.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }
        if (mAddCollections.isEmpty()) {
            mAddCollections.add(Collection.initWithYourLibrary());
        }
        if (mPreferredSources.isEmpty()) {
            mPreferredSources = ABSource.getSources();
        }
    }

    // ********************************************************************************
    // * Server and sign-in

    public String getHostname() {
        return mContext.getString(R.string.hostname);
    }

    public String getAppToken() {
        return mContext.getString(R.string.app_token);
    }

    public String getAuthToken() {
        return mPreferences.getString("auth_token", null);
    }

    public String getCookieUserId() {
        return mPreferences.getString("cookie_userid", null);
    }

    public boolean isAuthorized() {
        return getAuthToken() != null;
    }

    /**
     * Keeps the tokens of a completed Login and tells everyone the user signed in.
     */
    public void login(Login login) {
        // apply changes the in-memory values at once, so isAuthorized is already true for the
        // reload just below.
        mPreferences.edit()
                .putString("auth_token", login.getAuthToken())
                .putString("cookie_userchecksum", login.getCookieUserChecksum())
                .putString("cookie_usernum", login.getCookieUserNum())
                .putString("cookie_userid", login.getCookieUserId())
                .apply();
        // The previous user's list is dropped, and a new one is created and run now that a token
        // is present.
        mCollectionListMethod = null;
        getCollectionListMethod();
        fireDataEvent(EventType.LOGIN, null);
    }

    public void logout() {
        mPreferences.edit()
                .remove("auth_token")
                .remove("cookie_userchecksum")
                .remove("cookie_usernum")
                .remove("cookie_userid")
                .apply();
        // The next getCollectionListMethod call makes a new list that is not run until someone
        // signs in.
        mCollectionListMethod = null;
        fireDataEvent(EventType.LOGOUT, null);
    }

    // ********************************************************************************
    // * Settings

    public String getSort() {
        return mPreferences.getString("sort", "acquisition");
    }

    public void setSort(String sort) {
        mPreferences.edit().putString("sort", sort).apply();
    }

    public boolean isSortAscending() {
        return mPreferences.getBoolean("sort_ascending", false);
    }

    public void setSortAscending(boolean ascending) {
        mPreferences.edit().putBoolean("sort_ascending", ascending).apply();
    }

    public ViewMode getViewMode() {
        // valueOf throws on a stored name that is not a ViewMode; setViewMode stores only such
        // names.
        return ViewMode.valueOf(mPreferences.getString("view_mode", ViewMode.VIEWMODE_LIST.name()));
    }

    public void setViewMode(ViewMode viewMode) {
        mPreferences.edit().putString("view_mode", viewMode.name()).apply();
    }

    public boolean isQuickFind() {
        return mPreferences.getBoolean("quick_find", true);
    }

    public void setQuickFind(boolean quickFind) {
        mPreferences.edit().putBoolean("quick_find", quickFind).apply();
    }

    /**
     * 0 medium, 1 large, 2 full size.
     */
    public int getCoverUploadSize() {
        return mPreferences.getInt("cover_upload_size", 0);
    }

    public void setCoverUploadSize(int size) {
        mPreferences.edit().putInt("cover_upload_size", size).apply();
    }

    // ********************************************************************************
    // * Collections

    /**
     * The shared collection list. It starts loading once the user is signed in.
     */
    public ListMethod<Collection> getCollectionListMethod() {
        // Every call while signed in calls run on the list method again, not only the first call.
        // When signed out, the method is returned without running.
        if (mCollectionListMethod == null) {
            mCollectionListMethod = new GetCollectionList();
        }
        if (isAuthorized()) {
            mCollectionListMethod.run();
        }
        return mCollectionListMethod;
    }

    /**
     * A book left the collections in toRemove and joined those in toAdd: the counts follow.
     */
    public void updateCollections(List<Collection> toRemove, List<Collection> toAdd) {
        // Counts are matched by collection id. Example: a book moved from collection 3 to 5 lowers
        // collection 3's count by one and raises collection 5's by one.
        for (Collection c : getCollectionListMethod().getList()) {
            for (Collection r : toRemove) {
                if (r.getId() == c.getId()) c.mCount--;
            }
            for (Collection a : toAdd) {
                if (a.getId() == c.getId()) c.mCount++;
            }
        }
        fireDataEvent(EventType.COLLECTIONS_CHANGED, null);
    }

    public ArrayList<Collection> getAddCollections() {
        return mAddCollections;
    }

    public void setAddCollections(ArrayList<Collection> collections) {
        // Copied, so later changes to the caller's list do not reach the stored one.
        mAddCollections = new ArrayList<Collection>(collections);
        JSONArray a = new JSONArray();
        for (Collection c : mAddCollections) {
            a.put(c.toJSON());
        }
        mPreferences.edit().putString("add_collections", a.toString()).apply();
        fireDataEvent(EventType.ADD_COLLECTIONS_CHANGED, null);
    }

    @Override
    public void onCollectionSet(ArrayList<Collection> selected) {
        setAddCollections(selected);
    }

    public String getAddCollectionsString() {
        StringBuilder s = new StringBuilder();
        for (Collection c : mAddCollections) {
            // For two collections named A and B this gives "A, B".
            s.append(s.length() > 0 ? ", " : "").append(c.getName());
        }
        return s.toString();
    }

    public String getAddCollectionsIdString() {
        StringBuilder s = new StringBuilder();
        for (Collection c : mAddCollections) {
            // Ids are joined without spaces: ids 4 and 9 give "4,9".
            s.append(s.length() > 0 ? "," : "").append(c.getId());
        }
        return s.toString();
    }

    // ********************************************************************************
    // * Preferred sources

    public ArrayList<ABSource> getPreferredSources() {
        return mPreferredSources;
    }

    public String getPreferredSourcesString() {
        StringBuilder s = new StringBuilder();
        for (ABSource source : mPreferredSources) {
            // Ids in search order, joined like getAddCollectionsIdString.
            s.append(s.length() > 0 ? "," : "").append(source.getId());
        }
        return s.toString();
    }

    public boolean hasPreferredSource(ABSource source) {
        return indexOfPreferredSource(source) >= 0;
    }

    public void addPreferredSource(ABSource source) {
        if (!hasPreferredSource(source)) {
            mPreferredSources.add(source);
            savePreferredSources();
        }
    }

    /**
     * The last source is never removed: a search needs at least one.
     */
    public boolean removePreferredSource(ABSource source) {
        int i = indexOfPreferredSource(source);
        // Returns false and saves nothing when the source is not in the list or is the only one.
        if (i < 0 || mPreferredSources.size() <= 1) {
            return false;
        }
        mPreferredSources.remove(i);
        savePreferredSources();
        return true;
    }

    public void movePreferredSource(int from, int to) {
        // Removes, then inserts at to. From 0 to 2 turns A, B, C into B, C, A, and from 2 to 0
        // turns it into C, A, B.
        mPreferredSources.add(to, mPreferredSources.remove(from));
        savePreferredSources();
    }

    private int indexOfPreferredSource(ABSource source) {
        for (int i = 0; i < mPreferredSources.size(); i++) {
            if (mPreferredSources.get(i).getId() == source.getId()) return i;
        }
        return -1;
    }

    private void savePreferredSources() {
        JSONArray a = new JSONArray();
        try {
            for (ABSource source : mPreferredSources) {
                // Each source is saved as its label and id; the constructor rebuilds it through
                // ABSource's JSON constructor.
                a.put(new JSONObject().put("label", source.getName()).put("id", source.getId()));
            }
        } catch (JSONException e) {
        }
        mPreferences.edit().putString("preferred_sources", a.toString()).apply();
    }

    // ********************************************************************************
    // * Books

    public void addBook(Book book) {
        // Nothing is stored here; the event only tells listeners about the new book.
        fireDataEvent(EventType.BOOK_ADDED, book);
    }

    /**
     * Deletes the book on the server. Lists skip it from now on, and it is reported as
     * BOOK_DELETED once the server agrees.
     */
    public void removeBook(final Book book) {
        // The id goes in before the request, so lists hide the book at once. A failed deletion
        // takes it out again and fires no event.
        mDeletedBooks.add(book.id);
        DeleteBook deleteBook = new DeleteBook(book.id);
        deleteBook.addMethodEventListener(new MethodEvent.MethodEventListener() {
            @Override
            public void eventOccured(MethodEvent e) {
                if (e.getType() == MethodEvent.EventType.FAILED) {
                    mDeletedBooks.remove(book.id);
                } else {
                    fireDataEvent(EventType.BOOK_DELETED, book);
                }
            }
        });
        deleteBook.run();
    }

    /**
     * The deleted ids are kept here as the deletions are made; there is nothing to fetch.
     */
    public void updateDeletedBooks() {
    }

    public boolean isBookDeleted(int bookId) {
        // True from the moment removeBook starts until a deletion fails.
        return mDeletedBooks.contains(bookId);
    }

    /**
     * A cover upload finished: the book holds the new covers.
     */
    public void changeBook(Book book) {
        fireDataEvent(EventType.BOOK_CHANGED, book);
    }

    // ********************************************************************************
    // * Cover cache

    public Bitmap getBitmapFromMemCache(String url) {
        // A null url counts as a miss without a lookup, since LruCache does not accept null keys.
        return (url == null) ? null : mMemoryCache.get(url);
    }

    public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            mMemoryCache.put(url, bitmap);
        }
    }

    // ********************************************************************************
    // * Events

    public void addDataEventListener(DataEventListener listener) {
        // A listener added twice is still called once per event.
        mListeners.addIfAbsent(listener);
    }

    public void removeDataEventListener(DataEventListener listener) {
        mListeners.remove(listener);
    }

    private void fireDataEvent(EventType type, Book book) {
        DataEvent event = new DataEvent(type, book);
        // Listeners run in the order they were added, on the thread that caused the change.
        for (DataEventListener l : mListeners) {
            l.eventOccured(event);
        }
    }
}
