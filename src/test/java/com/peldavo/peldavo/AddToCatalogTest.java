/*
 * Robolectric tests of the Add to Catalog tab against the stub server, each starting signed in
 * through openAddTab. Searches run through the field's editor action. Opening a result leads to
 * the add page, where collections are chosen and the add is made, and the book is then checked on
 * both tabs. Other tests cover a refused add and an add that finishes while the activity is
 * stopped. The last test builds EAN-13 camera frames and feeds them to ScanFragment through the
 * camera shadow.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.peldavo.peldavo.fragment.ScanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Add to Catalog: recently added, the add search, adding a book and scanning barcodes, against the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AddToCatalogTest {

    /**
     * Set by openAddTab and read by every helper below.
     */
    private HomeActivity mActivity;
    private View mContent;

    private void openAddTab() throws Exception {
        openAddTab(Robolectric.buildActivity(HomeActivity.class));
    }

    /**
     * The controller form lets a test drive the activity lifecycle later.
     */
    private void openAddTab(ActivityController<HomeActivity> controller) throws Exception {
        mActivity = startSignedIn(controller);
        mContent = mActivity.findViewById(R.id.content);
        click(mContent, "Add to Catalog");
        waitUntil("recently added", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) mContent.findViewById(R.id.recently_added_list);
                // The tab counts as loaded once the list exists and has at least two child views.
                return list != null && list.getChildCount() > 1;
            }
        });
    }

    private void searchWorks(String query) {
        EditText search = (EditText) mContent.findViewById(R.id.add_search);
        search.requestFocus();
        search.setText(query);
        // The editor action runs the search the way the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private String firstTitle(int list) {
        View row = ((RecyclerView) mContent.findViewById(list)).getChildAt(0);
        // Null when the list is empty or the row has no title view.
        TextView title = row == null ? null : (TextView) row.findViewById(R.id.id);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void searchFindsWorksAndAddingOneShowsItEverywhere() throws Exception {
        openAddTab();
        searchWorks("tidewater");
        waitForText(mContent, "Tidewater");
        // Quick find is on by default: only the first preferred source that has a hit answers.
        assertNull(find(mContent, "Tidewater Tales"));
        assertNotNull(find(mContent, String.format(mActivity.getString(R.string.source), "Amazon")));
        // A term too short to search clears the results.
        searchWorks("tid");
        assertEquals(0, ((RecyclerView) mContent.findViewById(R.id.recently_added_list)).getChildCount());
        searchWorks("tidewater");
        waitForText(mContent, "Tidewater");

        click(mContent, "Tidewater");
        waitForText(mContent, mActivity.getString(R.string.add__book));
        // A new book goes into "Your library" by default.
        assertEquals("Your library", ((TextView) mContent.findViewById(R.id.collection_list)).getText().toString());

        // Add into "To read" as well.
        mContent.findViewById(R.id.edit).performClick();
        idle();
        // Checking the second item of the multi-choice dialog adds "To read", which makes the
        // collection id string "1,2".
        latestDialog().getListView().performItemClick(latestDialog().getListView().getChildAt(1), 1, 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Your library, To read", ((TextView) mContent.findViewById(R.id.collection_list)).getText().toString());
        assertEquals("1,2", PeldaVoApp.getInstance().getPeldavoData().getAddCollectionsIdString());

        mContent.findViewById(R.id.add_button).performClick();
        // The add page is gone and the newest recently added row is the book.
        waitUntil("back on recently added", new Callable<Boolean>() {
            public Boolean call() {
                return mContent.findViewById(R.id.add_button) == null && "Tidewater".equals(firstTitle(R.id.recently_added_list));
            }
        });

        // Your Catalog has it in the chosen collection, newest first.
        click(mActivity.findViewById(R.id.tab_catalog), "Your Catalog");
        waitForText(mContent, "Collections");
        click(mContent, "Collections");
        waitForText(mContent, "To read");
        click(mContent, "To read");
        waitUntil("the new book in To read", new Callable<Boolean>() {
            public Boolean call() {
                return mContent.findViewById(R.id.book_list) != null && "Tidewater".equals(firstTitle(R.id.book_list));
            }
        });
    }

    @Test
    public void aFailedAddShowsTheError() throws Exception {
        openAddTab();
        searchWorks("glass orchard");
        waitForText(mContent, "The Glass Orchard");
        click(mContent, "The Glass Orchard");
        waitForText(mContent, mActivity.getString(R.string.add__book));

        // The session ended elsewhere: the server refuses the add.
        PeldaVoApp.getInstance().getPeldavoData().logout();
        mContent.findViewById(R.id.add_button).performClick();
        waitUntil("the error", new Callable<Boolean>() {
            public Boolean call() {
                return mContent.findViewById(R.id.error_text).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(((TextView) mContent.findViewById(R.id.error_text)).getText().toString().startsWith("Not signed in"));
        assertTrue(mContent.findViewById(R.id.add_button).isEnabled());
    }

    @Test
    public void anAddThatEndsWhileTheAppIsAwayStillClosesItsPage() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        openAddTab(controller);
        searchWorks("glass orchard");
        waitForText(mContent, "The Glass Orchard");
        click(mContent, "The Glass Orchard");
        waitForText(mContent, mActivity.getString(R.string.add__book));

        mContent.findViewById(R.id.add_button).performClick();
        // The user leaves the app before the reply comes.
        controller.pause().saveInstanceState(new Bundle()).stop();
        waitUntil("the add page to close", new Callable<Boolean>() {
            public Boolean call() {
                return mContent.findViewById(R.id.add_button) == null;
            }
        });
        controller.start().resume();
    }

    /** A camera frame (NV21) showing the barcode of this ISBN across its middle. */
    private static byte[] frame(String isbn, int width, int height) throws Exception {
        // The barcode is 60% of the frame wide and a fifth high. For 640x480 it is 384x96 and is
        // placed at x 128 to 511, y 192 to 287, around the vertical middle.
        BitMatrix code = new EAN13Writer().encode(isbn, BarcodeFormat.EAN_13, width * 6 / 10, height / 5);
        // NV21 holds a full-size luminance plane followed by half as many chroma bytes. Everything
        // is filled white, and only the bars, drawn black, touch the luminance plane.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(height * 2 / 5 + y) * width + width / 5 + x] = 0;
            }
        }
        return frame;
    }

    @Test
    public void scannedIsbnsAreLookedUpAndAdded() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        openAddTab();
        click(mContent, mActivity.getString(R.string.scan));
        ScanFragment scan = null;
        for (android.support.v4.app.Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScanFragment) scan = (ScanFragment) f;
        }
        // The fragment does not expose its camera, so the private field is read by reflection.
        Field field = ScanFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The shadow hands the frame to ScanFragment.onPreviewFrame as a real preview frame would.
        shadowOf(camera).invokePreviewCallback(frame("9781908000194", size.width, size.height));
        waitForText(mContent, "The Lighthouse Keeper's Almanac");

        // Swiping an added book away takes its row, below the collection header, off the list.
        View row = find(mContent, "The Lighthouse Keeper's Almanac");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // The swipe asks for confirmation, and the positive button removes the book.
        swipeLeft((RecyclerView) row.getParent(), row).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(find(mContent, "The Lighthouse Keeper's Almanac"));
        // The collection header row stays in the list.
        assertNotNull(find(mContent, mActivity.getString(R.string.collection_list_title)));

        shadowOf(camera).invokePreviewCallback(frame("9780306406157", size.width, size.height));
        // The stub server does not know this ISBN, so its row shows the check error with the
        // number.
        String unknown = String.format(mActivity.getString(R.string.isbn_check_error), "9780306406157");
        waitForText(mContent, unknown);

        // Done ends the scan: the camera is let go and the list stays for review.
        mContent.findViewById(R.id.done_button).performClick();
        idle();
        // Done releases the camera, and the scanned rows stay for review.
        assertTrue(shadowOf(camera).isReleased());
        assertNotNull(find(mContent, unknown));
    }
}
