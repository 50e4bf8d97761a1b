/*
 * Starts HomeActivity and checks what a user sees first. There are five home items and a sign-in
 * menu item, and a sign-in dialog appears when Cover Explorer or the catalog tab is chosen while
 * signed out. A screen narrower than one item still lists the items. Signed in, switching between
 * the catalog and home tabs shows that each tab keeps its own screens, and back presses unwind
 * them one tab at a time.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the home grid, the sign-in asked for by items that need it, and the tabs' own back
 * stacks.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startShowsTheHomeGridAndAsksForSignIn() throws Exception {
        HomeActivity activity = start();
        View content = activity.findViewById(R.id.content);
        // The five home items, in exactly this order.
        assertEquals("[Your Catalog, Add to Catalog, Cover Explorer, News, Account]", texts(content).toString());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sign_in));

        click(content, "Cover Explorer");
        assertTrue(latestDialog().isShowing());
        // Button -1 is DialogInterface.BUTTON_POSITIVE, whose text must be the sign-in string.
        assertEquals(activity.getString(R.string.sign_in), latestDialog().getButton(-1).getText().toString());
        latestDialog().dismiss();
        // The catalog tab also needs sign-in, so the dialog appears again.
        click(activity.findViewById(R.id.tab_catalog), "Your Catalog");
        assertTrue(latestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w100dp")
    public void aWindowNarrowerThanOneItemListsTheHomeItems() {
        HomeActivity activity = start();
        assertEquals("Your Catalog", texts(activity.findViewById(R.id.content)).get(0));
    }

    @Test
    public void eachTabKeepsItsOwnBackStack() throws Exception {
        HomeActivity activity = startSignedIn();
        View content = activity.findViewById(R.id.content);
        click(content, "Your Catalog");
        waitForText(content, "Collections");
        click(content, "Collections");
        waitForText(content, "Favourites");

        // Switching to Home leaves the catalog tab's Collections screen on that tab's stack.
        click(activity.findViewById(R.id.tab_home), "Home");
        assertNotNull(find(content, "Cover Explorer"));
        click(content, "News");
        waitForText(content, "Maintenance on Sunday");

        click(activity.findViewById(R.id.tab_catalog), "Your Catalog");
        waitForText(content, "Favourites");
        // Back first pops within the catalog tab, so Favourites gives way to All books.
        activity.onBackPressed();
        waitForText(content, "All books");
        // With the catalog tab at its root, back returns to the Home tab as it was left, still
        // showing News.
        activity.onBackPressed();
        idle();
        // Back on the Home tab, which still shows News.
        waitForText(content, "Maintenance on Sunday");
        // One more back pops News off the Home tab.
        activity.onBackPressed();
        idle();
        assertNotNull(find(content, "Cover Explorer"));
    }
}
