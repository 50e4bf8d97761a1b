/*
 * Tests the book info screen against the stub server, from a signed-in start. Each test searches
 * Your Catalog for a title and then opens it with openBook; a test that must act before the book
 * loads stops after findBook instead. Tests then press buttons and dialogs and check what appears
 * on screen, which intents are started, or what the server now holds, read directly with GetBook
 * through fromServer. findBook sets mActivity and mContent, which every other helper reads, so
 * findBook or openBook has to run first in each test.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetBook;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;
import com.peldavo.peldavo.fragment.BookInfoFragment;
import com.peldavo.peldavo.view.DrawableProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Book info, reached from a search in Your Catalog, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class BookInfoTest {

    /**
     * Set by findBook; the helpers below read it and fail if it is still null.
     */
    private HomeActivity mActivity;
    private View mContent;

    /** Finds the book through the catalog's search. */
    private void findBook(String title) throws Exception {
        mActivity = startSignedIn();
        mContent = mActivity.findViewById(R.id.content);
        click(mContent, "Your Catalog");
        waitForText(mContent, "All books");
        // The search result list is the only way to reach a book here, so the title passed in must
        // be unique enough to appear in the results.
        EditText search = (EditText) mContent.findViewById(R.id.catalog_search);
        search.requestFocus();
        search.setText(title);
        // The title showing up in the results means the search reply has reached the screen.
        waitForText(mContent, title);
    }

    /** Finds the book through the catalog's search and opens it. */
    private void openBook(String title) throws Exception {
        findBook(title);
        // The info fragment may not be attached yet when polling starts, so a missing body counts
        // as not loaded rather than failing.
        click(mContent, title);
        waitUntil("the book", new Callable<Boolean>() {
            public Boolean call() {
                View body = mContent.findViewById(R.id.body);
                return body != null && body.getVisibility() == View.VISIBLE;
            }
        });
    }

    private int shownBookId() {
        // Only a visible BookInfoFragment counts, so a fragment left behind on the back stack is
        // not read. The id comes from the fragment's "bookid" argument, not from the screen.
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookInfoFragment && f.isVisible()) return f.getArguments().getInt("bookid");
        }
        // Reached when no visible info fragment exists; this must be called before anything closes
        // the screen.
        throw new AssertionError("no book shown");
    }

    /** What app_getbook says of the book now. */
    private static Book fromServer(int id) throws Exception {
        GetBook get = new GetBook(id);
        // Any reply other than COMPLETED gives null. deleteClosesTheScreenAndTheBookIsGone relies
        // on this null to see that the server no longer has a deleted book.
        return call(get).getType() == MethodEvent.EventType.COMPLETED ? get.getBook() : null;
    }

    @Test
    public void sectionsLinksShareEditAndCoverView() throws Exception {
        openBook("Salt and Iron");
        List<String> shown = texts(mContent);
        // Passing the shown texts as the message lists everything on screen when the assertion
        // fails.
        assertTrue(shown.toString(), shown.contains("Tom Reyes (Translator)"));
        assertTrue(shown.contains("Three generations of a salt-panning family on a changing coast."));
        assertTrue(shown.contains("Bought at the harbour fair."));
        assertTrue(shown.contains("favourite"));
        assertTrue(shown.contains("History"));
        assertTrue(shown.contains("Favourites"));

        // Share hands the book's page to the share provider.
        idle();
        // The menu is built after the looper runs, which is why idle is called just before this
        // check.
        assertNotNull(shadowOf(mActivity).getOptionsMenu().findItem(R.id.action_share));
        // The provider keeps its intent in the support library's chooser model, which is not public.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        // get is static, hence the null receiver below; it returns the chooser model for the
        // default share history file, which is where the share intent is held.
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, mActivity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals("https://localhost:18443/book/1001", share.getStringExtra(Intent.EXTRA_TEXT));

        // The link opens the same book page as the share text, through an ACTION_VIEW intent.
        click(mContent, mActivity.getString(R.string.lt_link_title));
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost:18443/book/1001", view.getDataString());

        mContent.findViewById(R.id.edit_book_button).performClick();
        Intent edit = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("https://localhost:18443/book/1001/edit", edit.getStringExtra("url"));
        // Starting the editor with the captured intent checks that the url extra reaches the
        // WebView, which is the content view's first child.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, edit).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://localhost:18443/book/1001/edit", shadowOf(web).getLastLoadedUrl());

        mContent.findViewById(R.id.cover).performClick();
        Intent cover = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CoverViewActivity.class.getName(), cover.getComponent().getClassName());
        assertTrue(cover.getStringExtra("thumbnail").endsWith("-thumb.png"));
        assertTrue(cover.getStringExtra("fullsize").endsWith("-full.png"));
        // Starting the viewer makes it fetch the full-size image; the test then waits for it to
        // land in Data's memory cache under its URL.
        Robolectric.buildActivity(CoverViewActivity.class, cover).setup();
        final String fullsize = cover.getStringExtra("fullsize");
        waitUntil("the full-size cover", new Callable<Boolean>() {
            public Boolean call() {
                return PeldaVoApp.getInstance().getPeldavoData().getBitmapFromMemCache(fullsize) != null;
            }
        });

        mContent.findViewById(R.id.camera_button).performClick();
        Intent camera = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CoverEditorActivity.class.getName(), camera.getComponent().getClassName());
        // The cover editor must be told which book to change, here 1001, the book this test
        // opened.
        assertEquals(1001, camera.getIntExtra("bookid", -1));

        // A tag opens the books with that tag.
        click(mContent, "favourite");
        // The tag screen replaces the info screen, so its list may not exist yet when polling
        // starts.
        waitUntil("the tag's books", new Callable<Boolean>() {
            public Boolean call() {
                View list = mContent.findViewById(R.id.book_list);
                return list != null && find(list, "Salt and Iron") != null;
            }
        });
    }

    @Test
    public void refreshShowsEachGenreOnce() throws Exception {
        openBook("The Hollow Harbour");
        // Genres are read before the reload so the comparison after it catches any duplicate added
        // by a refresh.
        List<String> genres = texts(mContent.findViewById(R.id.genres));
        assertTrue(genres.toString(), genres.contains("History") && genres.contains("Mystery"));
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) mContent.findViewById(R.id.swipeRefreshLayout);
        // The reload is over once the spinner stops, so the test waits for that before comparing
        // the genre lists.
        pullToRefresh(swipe);
        waitUntil("the reload", new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        assertEquals(genres, texts(mContent.findViewById(R.id.genres)));
    }

    @Test
    public void aCoverChangedBeforeTheBookLoadedLeavesTheScreenUp() throws Exception {
        // Only findBook runs here, so the book is in the results but not opened yet.
        findBook("An Atlas of Small Rooms");
        // Fetched while still signed in, to get a copy of the book to push as a change after
        // sign-out.
        Book changed = fromServer(1006);
        // The session ended elsewhere, so the book itself does not load.
        PeldaVoApp.getInstance().getPeldavoData().logout();
        click(mContent, "An Atlas of Small Rooms");
        waitUntil("the error", new Callable<Boolean>() {
            public Boolean call() {
                return mContent.findViewById(R.id.error_text).getVisibility() == View.VISIBLE;
            }
        });
        // A change event arriving for the book behind the error must not replace the error with an
        // empty book screen.
        PeldaVoApp.getInstance().getPeldavoData().changeBook(changed);
        idle();
        assertEquals(View.VISIBLE, mContent.findViewById(R.id.error_text).getVisibility());
    }

    @Test
    public void ratingIsSentToTheServer() throws Exception {
        openBook("Night Trains");
        // Server ratings are twice the stars: four stars arrives as 8.0.
        mContent.findViewById(R.id.rating4_button).performClick();
        waitUntil("the new rating on the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fromServer(1005).getRating() == 8.0;
            }
        });
        // Pressing the same star again lowers it by half a star, so the server then holds 7.0,
        // which is three and a half stars.
        mContent.findViewById(R.id.rating4_button).performClick();
        waitUntil("the half star on the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fromServer(1005).getRating() == 7.0;
            }
        });
    }

    @Test
    public void editCollectionsChangesTheBookAndTheCounts() throws Exception {
        openBook("Moss, Fern and Stone");
        // shared is Data's live list, not a copy, so the counts read again at the end show the
        // updates made in place.
        List<Collection> shared = PeldaVoApp.getInstance().getPeldavoData().getCollectionListMethod().getList();
        int library = shared.get(0).mCount;
        int toRead = shared.get(1).mCount;
        assertEquals("To read", shared.get(1).getName());

        mContent.findViewById(R.id.edit_collections_button).performClick();
        idle();
        // Tick "To read" and confirm.
        latestDialog().getListView().performItemClick(latestDialog().getListView().getChildAt(1), 1, 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The screen shows the new collection as soon as the dialog is confirmed, before the
        // server has it.
        assertTrue(texts(mContent.findViewById(R.id.collection_list)).contains("To read"));
        waitUntil("the collection on the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Collection c : fromServer(1004).getCollections()) {
                    // The test takes collection id 2 on the stub server to be "To read".
                    if (c.getId() == 2) return true;
                }
                return false;
            }
        });
        // Only the ticked collection's count changes: "To read" goes up by one and the first
        // collection stays as it was.
        assertEquals(toRead + 1, shared.get(1).mCount);
        assertEquals(library, shared.get(0).mCount);
    }

    @Test
    public void deleteClosesTheScreenAndTheBookIsGone() throws Exception {
        openBook("The Hollow Clock");
        // Read before deleting, since afterwards there is no info fragment to read it from.
        final int id = shownBookId();
        mContent.findViewById(R.id.delete_book_button).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the book to go", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the screen closing and the server losing the book are required, since
                // either could happen without the other.
                return mContent.findViewById(R.id.body) == null && fromServer(id) == null;
            }
        });
        assertNotNull("back on the catalog", mContent.findViewById(R.id.catalog_search));
    }

    /**
     * Native graphics gives Bitmaps real pixels, so the photo can be scaled, encoded, uploaded and
     * decoded again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverUploadIsScaledSentAndShown() throws Exception {
        openBook("Letters from the Long Dark");
        final int id = shownBookId();
        mContent.findViewById(R.id.camera_button).performClick();
        CoverEditorActivity editor = Robolectric.buildActivity(CoverEditorActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();

        // The camera hands back a photo larger than the medium upload size.
        Bitmap photo = Bitmap.createBitmap(1200, 1800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        // The editor's next started activity is the camera request; receiveResult answers it with
        // the photo in the "data" extra, as a camera app would.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", photo));
        // The upload dialog's progress view is taken now, while the upload dialog is still the
        // latest dialog.
        final DrawableProgress progress = (DrawableProgress) ShadowDialog.getLatestDialog().findViewById(R.id.progress);
        waitUntil("the upload", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fromServer(id).getCoverImageFullsize().url != null;
            }
        });
        // When the upload completes, progress has reached a nonzero maximum.
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());

        final String url = fromServer(id).getCoverImageFullsize().url;
        Bitmap served = BitmapFactory.decodeStream(new URL(url).openStream());
        // The photo is scaled to 800 high with its shape kept: 1200 × 800 / 1800 = 533.3, so 533
        // wide.
        assertEquals(533, served.getWidth());
        assertEquals(800, served.getHeight());
        int pixel = served.getPixel(10, 10);
        // The colour is checked with some slack, from 200 red and 40 green, because encoding can
        // shift pixel values.
        assertTrue(Color.red(pixel) > 180 && Color.green(pixel) < 70);

        // The info screen loads the new cover.
        waitUntil("the new cover on screen", new Callable<Boolean>() {
            public Boolean call() {
                // The thumbnail URL is the full-size URL with "-full" changed to "-thumb", the
                // same naming the cover viewer's extras show.
                return PeldaVoApp.getInstance().getPeldavoData().getBitmapFromMemCache(url.replace("-full", "-thumb")) != null;
            }
        });
    }
}
