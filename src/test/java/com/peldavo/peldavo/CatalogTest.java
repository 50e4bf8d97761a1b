/*
 * Tests Your Catalog from a signed-in start against the stub server: the catalog nav with its
 * counts, the collection, author and tag filters, sorting, search, the grid view, paging,
 * swipe-to-delete and pull-to-refresh. openCatalog sets mActivity and mContent and must run first,
 * because every helper reads them. Book rows are read from the book_list RecyclerView through
 * titles(), so only rows currently attached to the list are seen. search sets the term but does
 * not wait for a reply; the tests wait for its result afterwards.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.peldavo.peldavo.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Your Catalog: the catalog nav, collections, filters and the book lists, from the app's start
 * against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Set by openCatalog; null before it runs.
     */
    private HomeActivity mActivity;
    private View mContent;

    private void openCatalog() throws Exception {
        mActivity = startSignedIn();
        mContent = mActivity.findViewById(R.id.content);
        click(mContent, "Your Catalog");
        waitForText(mContent, "All books");
    }

    private RecyclerView bookList() {
        return (RecyclerView) mContent.findViewById(R.id.book_list);
    }

    /** The titles of the book rows on screen. */
    private String[] titles() {
        // Only attached children are read, not every adapter item, so rows scrolled out of view
        // are left out.
        RecyclerView list = bookList();
        String[] out = new String[list.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.id);
            // A row without the title view gives null instead of failing, so callers can skip rows
            // that are not books.
            out[i] = title == null ? null : title.getText().toString();
        }
        return out;
    }

    private void waitForRows() throws Exception {
        waitUntil("book rows", new Callable<Boolean>() {
            public Boolean call() {
                // The list needs more than one row and a titled first row, so a single row or an
                // untitled first row does not count as loaded.
                return bookList() != null && bookList().getChildCount() > 1 && titles()[0] != null;
            }
        });
    }

    @Test
    public void navCollectionsAndFiltersListTheStubsBooks() throws Exception {
        openCatalog();
        List<String> nav = texts(mContent);
        // In screen order, one text sits between "All books" and "Collections".
        assertEquals("Collections", nav.get(nav.indexOf("All books") + 2));
        // The text after "Collections" is 3, the number shown for it.
        assertEquals("3", nav.get(nav.indexOf("Collections") + 1));
        assertTrue(nav.contains("Authors") && nav.contains("Tags"));

        click(mContent, "Collections");
        waitForText(mContent, "Favourites");
        assertNull("the hidden collection is left out", find(mContent, "Lent out"));
        click(mContent, "Favourites");
        waitForText(mContent, "Salt and Iron");
        assertNull("not a favourite", find(mContent, "Night Trains"));

        // Two presses go back from the Favourites books and from the collection list to the nav.
        mActivity.onBackPressed();
        mActivity.onBackPressed();
        waitForText(mContent, "Authors");
        click(mContent, "Authors");
        // The author dialog is filled from the server, so the test waits for the "name (count)"
        // entry to appear.
        waitUntil("the author list", new Callable<Boolean>() {
            public Boolean call() {
                return latestDialog() != null && find(latestDialog().getWindow().getDecorView(), "Hanna Vik (13)") != null;
            }
        });
        click(latestDialog().getWindow().getDecorView(), "Hanna Vik (13)");
        waitForRows();
        for (int i = 0; i < bookList().getChildCount(); i++) {
            // Every attached row's content text shows the chosen author.
            assertEquals("Hanna Vik", ((TextView) bookList().getChildAt(i).findViewById(R.id.content)).getText().toString());
        }

        mActivity.onBackPressed();
        waitForText(mContent, "Tags");
        click(mContent, "Tags");
        waitUntil("the tag list", new Callable<Boolean>() {
            public Boolean call() {
                return find(latestDialog().getWindow().getDecorView(), "family (1)") != null;
            }
        });
        click(latestDialog().getWindow().getDecorView(), "family (1)");
        waitForText(mContent, "The Cartographer's Daughter");
        assertNull("not tagged family", find(mContent, "Salt and Iron"));
    }

    /**
     * Picks a sort field and direction in the sort dialog and confirms, with no wait for the
     * reloaded list.
     */
    private void sortBy(int button, boolean ascending) {
        shadowOf(mActivity).clickMenuItem(R.id.action_change_sort);
        idle();
        AlertDialog dialog = latestDialog();
        ((RadioGroup) dialog.findViewById(R.id.sort_radio_group)).check(button);
        ((Switch) dialog.findViewById(R.id.sort_ascending)).setChecked(ascending);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void waitForFirstTitle(final String title) throws Exception {
        waitUntil("first title " + title, new Callable<Boolean>() {
            public Boolean call() {
                // Checked in the same poll as the count so that an empty list is never indexed.
                return bookList().getChildCount() > 0 && title.equals(titles()[0]);
            }
        });
    }

    private void search(String term) {
        EditText search = (EditText) mContent.findViewById(R.id.catalog_search);
        search.requestFocus();
        search.setText(term);
        // Runs the looper only once, so an empty result can be checked straight away while any
        // server reply is still pending.
        idle();
    }

    @Test
    public void bookListSortsSearchesAndTogglesTheGrid() throws Exception {
        openCatalog();
        click(mContent, "All books");
        waitForRows();

        // The stored default is "acquisition": the dialog opens with Date added checked.
        shadowOf(mActivity).clickMenuItem(R.id.action_change_sort);
        idle();
        assertEquals(R.id.sort_date_added, ((RadioGroup) latestDialog().findViewById(R.id.sort_radio_group)).getCheckedRadioButtonId());
        latestDialog().dismiss();

        sortBy(R.id.sort_title, true);
        // The first three titles must be in strictly rising order, which also needs at least three
        // rows.
        waitUntil("titles in order", new Callable<Boolean>() {
            public Boolean call() {
                String[] shown = titles();
                return shown.length > 2 && shown[0].compareTo(shown[1]) < 0 && shown[1].compareTo(shown[2]) < 0;
            }
        });
        // The chosen sort is kept in Data as "title".
        assertEquals("title", PeldaVoApp.getInstance().getPeldavoData().getSort());
        sortBy(R.id.sort_title, false);
        // With title sorting reversed, The Winter Tower comes first.
        waitForFirstTitle("The Winter Tower");

        search("harbour");
        waitForText(mContent, "The Winter Harbour");
        for (String title : titles()) {
            // Titles are compared in lower case, so "Harbour" in a title counts.
            assertTrue(title, title.toLowerCase().contains("harbour"));
        }
        // A term too short to search clears the results.
        search("har");
        assertEquals(0, bookList().getChildCount());
        search("zzqqxx");
        // A term with no matching books shows the no-results text instead of an empty list.
        waitForText(mContent, mActivity.getString(R.string.no_results));

        // Cancel clears the search and brings the full list back.
        mContent.findViewById(R.id.cancel_button).performClick();
        waitForRows();
        shadowOf(mActivity).clickMenuItem(R.id.action_toggle_viewmode);
        idle();
        // The view mode is kept in Data and the list switches to a grid layout.
        assertEquals(Data.ViewMode.VIEWMODE_GRID, PeldaVoApp.getInstance().getPeldavoData().getViewMode());
        assertTrue(bookList().getLayoutManager() instanceof GridLayoutManager);
        // A tap on a cover opens the info row under it with that book's title.
        waitUntil("covers", new Callable<Boolean>() {
            public Boolean call() {
                return bookList().getChildCount() > 1;
            }
        });
        bookList().getChildAt(0).performClick();
        // The reversed title sort still holds, so the first cover is The Winter Tower.
        waitForText(mContent, "The Winter Tower");
        shadowOf(mActivity).clickMenuItem(R.id.action_toggle_viewmode);
        idle();
        assertEquals(Data.ViewMode.VIEWMODE_LIST, PeldaVoApp.getInstance().getPeldavoData().getViewMode());
        // Toggling again restores list mode and a non-grid layout.
        assertFalse(bookList().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void pagesLoadAsTheListScrollsAndASwipedBookIsDeleted() throws Exception {
        openCatalog();
        click(mContent, "All books");
        waitForRows();

        // The first page holds 80 books; scrolling to its end loads the rest.
        final RecyclerView list = bookList();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("the next page", new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls to the end again because rows added by the load move the end
                // further down.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                // More than 81 items means rows beyond the first page have arrived.
                return list.getAdapter().getItemCount() > 81;
            }
        });

        // Swiping a found book left asks first, then deletes it on the server.
        search("The Paper Lantern");
        waitForFirstTitle("The Paper Lantern");
        // The confirmation's positive button makes the delete go to the server.
        swipeLeft(list, list.getChildAt(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(mContent, mActivity.getString(R.string.no_results));

        // Pulling the list down asks the server again, and the book stays gone.
        pullToRefresh((SwipeRefreshLayout) mContent.findViewById(R.id.swipeRefreshLayout));
        waitUntil("the reload", new Callable<Boolean>() {
            public Boolean call() {
                return !((SwipeRefreshLayout) mContent.findViewById(R.id.swipeRefreshLayout)).isRefreshing();
            }
        });
        // After the reload, the deleted book is still missing.
        assertNotNull(find(mContent, mActivity.getString(R.string.no_results)));
    }

    @Test
    public void aTermTooShortClearsTheCatalogAndCollectionResults() throws Exception {
        openCatalog();
        // Search results on the catalog nav screen appear in catalog_list, not in book_list.
        final RecyclerView list = (RecyclerView) mContent.findViewById(R.id.catalog_list);
        search("iron");
        waitForText(list, "Salt and Iron");
        search("iro");
        // Three letters clears the results at once, with no wait for the server.
        assertEquals(0, list.getChildCount());

        mContent.findViewById(R.id.cancel_button).performClick();
        idle();
        click(mContent, "Collections");
        waitForText(mContent, "Favourites");
        // The collection screen shows its search results in catalog_list too, so the list is
        // looked up again on this screen.
        final RecyclerView collections = (RecyclerView) mContent.findViewById(R.id.catalog_list);
        search("salt");
        waitForText(collections, "Salt and Iron");
        search("sal");
        // The three-letter rule holds on the collection screen as well.
        assertEquals(0, collections.getChildCount());
    }
}
