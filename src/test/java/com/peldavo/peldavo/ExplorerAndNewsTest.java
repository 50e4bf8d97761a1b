/*
 * Drives the home grid against the stub server to reach the Cover Explorer and News screens. The
 * explorer test goes from the cover types to the books of one type, switches between list and grid
 * through the menu, checks the grid layout after a cover is picked, and opens a book. The news
 * test checks the order of the stories and that a tapped story is loaded into a WebView.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Cover Explorer and News, from the home grid against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerAndNewsTest {

    @Test
    public void coverExplorerListsTypesTheirBooksAndOpensABook() throws Exception {
        final HomeActivity activity = startSignedIn();
        final View content = activity.findViewById(R.id.content);
        click(content, "Cover Explorer");
        waitForText(content, "No cover");
        List<String> types = texts(content);
        // The group heading comes before any of its types.
        assertEquals("Covers", types.get(0));
        assertTrue(types.contains("From the publisher") && types.contains("Uploaded by you"));
        // Each type is followed by the number of books the stub holds with such a cover.
        Integer.parseInt(types.get(types.indexOf("No cover") + 1));

        click(content, "No cover");
        waitForText(content, "The Crimson Garden");
        final RecyclerView list = (RecyclerView) content.findViewById(R.id.cover_stat_list);
        // The menu toggle swaps the layout manager of the same RecyclerView to a grid.
        shadowOf(activity).clickMenuItem(R.id.action_toggle_viewmode);
        idle();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // A picked cover adds its info row, and the last two covers still share a row.
        list.getChildAt(0).performClick();
        idle();
        // Scrolling to the end lays out the last two positions so their tops can be compared.
        // Equal tops mean the info row did not push the final cover onto a row of its own.
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        idle();
        assertEquals(list.getLayoutManager().findViewByPosition(last - 1).getTop(), list.getLayoutManager().findViewByPosition(last).getTop());
        // Toggles back to the list. The wait for the title gives the list time to rebind before
        // the layout manager is checked.
        shadowOf(activity).clickMenuItem(R.id.action_toggle_viewmode);
        waitForText(content, "The Crimson Garden");
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);

        click(content, "The Crimson Garden");
        // Opening the book shows up as the body view becoming visible. That view may not exist
        // until the book screen is built, which is why it is checked for null.
        waitUntil("the book", new Callable<Boolean>() {
            public Boolean call() {
                View body = content.findViewById(R.id.body);
                return body != null && body.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void newsListsNewestFirstAndATapShowsTheStory() throws Exception {
        HomeActivity activity = start();
        View content = activity.findViewById(R.id.content);
        click(content, "News");
        waitForText(content, "Maintenance on Sunday");
        List<String> shown = texts(content);
        // Newest first: the three stories must appear in exactly this order.
        assertTrue(shown.indexOf("Meet the Cover Explorer") < shown.indexOf("Maintenance on Sunday"));
        assertTrue(shown.indexOf("Maintenance on Sunday") < shown.indexOf("Two library catalogues added"));

        click(content, "Maintenance on Sunday");
        WebView story = (WebView) content.findViewById(R.id.webview);
        assertNotNull(story);
        // The story is loaded as data with a base URL. The shadow keeps the last such call, whose
        // HTML must contain the story paragraph and no leftover story marker.
        String html = shadowOf(story).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>The service will be read-only for about an hour on Sunday morning.</p>"));
        assertFalse(html.contains("<!--story-->"));
    }
}
