/*
 * Checks the application's one Data object under Robolectric. Settings written through its setters
 * must be read back by a fresh Data built on the same application. The preferred sources must keep
 * their insertion and move order and must refuse to lose the last one. The bitmap cache must
 * ignore a null key or value, and removing books and updating collections must raise listener
 * events. Each test reaches the shared instance through data(), while new Data(...) models the
 * next start of the app.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.type.ABSource;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Data's rules: kept settings, the add collections, the preferred sources, the cover cache and
 * what a deletion reports.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Looked up on each call instead of being kept in a field, so every assertion sees the Data
     * that the application holds at that moment.
     */
    private static Data data() {
        return PeldaVoApp.getInstance().getPeldavoData();
    }

    /**
     * Builds a Collection from the two JSON keys the server uses, c_id and cn_name, so tests can
     * pass collections without a server reply.
     */
    private static Collection collection(int id, String name) throws Exception {
        return new Collection(new JSONObject().put("c_id", id).put("cn_name", name));
    }

    @Test
    public void settingsAreKeptForTheNextStart() throws Exception {
        // These are the values on a fresh start: sorted by acquisition and shown as a list.
        assertEquals("acquisition", data().getSort());
        assertEquals(Data.ViewMode.VIEWMODE_LIST, data().getViewMode());
        data().setSort("title");
        data().setSortAscending(true);
        data().setViewMode(Data.ViewMode.VIEWMODE_GRID);
        data().setQuickFind(false);
        data().setCoverUploadSize(2);
        data().setAddCollections(new ArrayList<Collection>(Arrays.asList(collection(1, "Your library"), collection(3, "Favourites"))));

        // A second Data over the same application knows only what the setters stored, so each
        // assertion below proves that a setting survives a restart.
        Data next = new Data(PeldaVoApp.getInstance());
        assertEquals("title", next.getSort());
        assertTrue(next.isSortAscending());
        assertEquals(Data.ViewMode.VIEWMODE_GRID, next.getViewMode());
        assertFalse(next.isQuickFind());
        assertEquals(2, next.getCoverUploadSize());
        // Add collections come back in the order they were set, 1 then 3. The ids are joined by a
        // bare comma and the names by a comma and a space.
        assertEquals("1,3", next.getAddCollectionsIdString());
        assertEquals("Your library, Favourites", next.getAddCollectionsString());
    }

    @Test
    public void preferredSourcesKeepOrderAndNeverRunOut() {
        // Two sources are present by default, with ids 1197 and 1161.
        assertEquals("1197,1161", data().getPreferredSourcesString());
        ABSource library = new ABSource("Riverside Public Library", 2310);
        data().addPreferredSource(library);
        // A second ABSource with the same name and id is not added again, so sameness goes by
        // value rather than by object, and the string grows by one id only.
        data().addPreferredSource(new ABSource("Riverside Public Library", 2310));
        assertEquals("1197,1161,2310", data().getPreferredSourcesString());
        // Moves the entry at index 2 (2310) to index 0. A fresh Data already sees the new order,
        // so the move is stored at once.
        data().movePreferredSource(2, 0);
        assertEquals("2310,1197,1161", new Data(PeldaVoApp.getInstance()).getPreferredSourcesString());

        assertTrue(data().removePreferredSource(new ABSource("Amazon", 1197)));
        assertTrue(data().removePreferredSource(library));
        // With 1161 the only source left, removal returns false and the source is kept.
        assertFalse("the last source stays", data().removePreferredSource(new ABSource("Overcat", 1161)));
        assertTrue(data().hasPreferredSource(new ABSource("Overcat", 1161)));
    }

    @Test
    public void coverCacheIgnoresMissingUrlsAndBitmaps() {
        // A null bitmap or a null URL is not stored, and looking up a null URL returns null
        // instead of failing.
        data().addBitmapToMemoryCache("https://h/a.png", null);
        data().addBitmapToMemoryCache(null, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertNull(data().getBitmapFromMemCache("https://h/a.png"));
        assertNull(data().getBitmapFromMemCache(null));
    }

    @Test
    public void deletionIsReportedOnceTheServerAgreesAndCollectionCountsFollow() throws Exception {
        signInAs("reader", "reader-pass");
        final ArrayList<Data.DataEvent> events = new ArrayList<Data.DataEvent>();
        data().addDataEventListener(new Data.DataEventListener() {
            public void eventOccured(Data.DataEvent event) {
                events.add(event);
            }
        });
        // Only books_id and an empty images object are given, which is all that removeBook needs
        // here.
        Book book = new Book(new JSONObject("{'books_id':1087,'images':{}}"));
        data().removeBook(book);
        // The book is marked deleted at once, but no event fires until the server replies.
        assertTrue(data().isBookDeleted(1087));
        assertTrue(events.isEmpty());
        waitUntil("BOOK_DELETED", new Callable<Boolean>() {
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        assertEquals(Data.EventType.BOOK_DELETED, events.get(0).getType());
        // The event carries the same Book object that was passed to removeBook.
        assertSame(book, events.get(0).book);

        // A delete the server refuses is forgotten again.
        data().removeBook(new Book(new JSONObject("{'books_id':99999,'images':{}}")));
        // The stub refuses book 99999, so its deleted mark is cleared once that reply arrives.
        waitUntil("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return !data().isBookDeleted(99999);
            }
        });

        waitUntil("the collections", new Callable<Boolean>() {
            public Boolean call() {
                return data().getCollectionListMethod().isComplete();
            }
        });
        // The update changes mCount on the very object in the method's list. With an empty first
        // list and this collection in the second, the count rises by one and COLLECTIONS_CHANGED
        // is the last event heard.
        Collection toRead = data().getCollectionListMethod().getList().get(1);
        int count = toRead.mCount;
        data().updateCollections(Collections.<Collection>emptyList(), Arrays.asList(collection(toRead.getId(), "To read")));
        assertEquals(count + 1, toRead.mCount);
        assertEquals(Data.EventType.COLLECTIONS_CHANGED, events.get(events.size() - 1).getType());
    }
}
