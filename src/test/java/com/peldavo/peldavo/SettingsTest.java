/*
 * Runs the Account screen of a signed-in HomeActivity against the stub server, on a screen 800dp
 * tall so every source row is laid out. Cover size and quick find are changed through the UI and
 * read back from Data. A library is added through the source editor, one source is swiped away and
 * the rest are reordered by long-press drag. Two add searches then show that the search uses the
 * new source list. sourceRows reads the row texts of the sources list, and longPressDrag feeds raw
 * touch events into it.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavo.peldavo.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Account screen's settings and the preferred sources, against the stub server, on a screen
 * tall enough to show the whole source list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SettingsTest {

    private HomeActivity mActivity;
    private View mContent;

    /**
     * Reads only the children the RecyclerView has laid out, in screen order; the tall screen
     * makes that the whole list.
     */
    private List<String> sourceRows() {
        RecyclerView list = (RecyclerView) mContent.findViewById(R.id.sources);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString());
        }
        return names;
    }

    /** Holds a row until it lifts, then drags it a little past another row. */
    private void longPressDrag(RecyclerView list, View from, View to) {
        // Touches the middle of the from row. dy reaches the target row's top plus a quarter row:
        // for a 48-pixel row directly below, dy = 48 + 12 = 60.
        float x = list.getWidth() / 2;
        float y = from.getTop() + from.getHeight() / 2;
        float dy = to.getTop() - from.getTop() + from.getHeight() / 4;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 700 ms without moving outlasts the platform's long-press timeout, so the row
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Fifteen moves: the first ten each advance a tenth of dy, and the last five hold the full
        // distance so the drag can settle before the lift.
        for (int i = 1; i <= 15; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * Math.min(i, 10) / 10, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    @Test
    public void accountSettingsAreKeptAndUsed() throws Exception {
        mActivity = startSignedIn();
        mContent = mActivity.findViewById(R.id.content);
        Data data = PeldaVoApp.getInstance().getPeldavoData();
        click(mContent, "Account");
        List<String> shown = texts(mContent);
        assertTrue(shown.contains("reader"));
        assertTrue(shown.contains("Version 1.1.1 (26)"));
        assertEquals("[Amazon, Overcat]", sourceRows().toString());

        click(mContent, "Large");
        // Choosing Large stores upload size 1.
        assertEquals(1, data.getCoverUploadSize());
        // One click on the switch turns quick find off in Data.
        mContent.findViewById(R.id.quick_find_switch).performClick();
        assertFalse(data.isQuickFind());

        // Edit sources: open a group, then its subgroup, and tick a library.
        click(mContent, mActivity.getString(R.string.edit_sources));
        waitForText(mContent, "Catalogues");
        click(mContent, "Catalogues");
        waitForText(mContent, "Libraries");
        click(mContent, "Libraries");
        click(mContent, "Riverside Public Library");
        // Ticking the library appends its id, 2310, after the two default sources.
        assertEquals("1197,1161,2310", data.getPreferredSourcesString());
        // Two backs leave the subgroup and then the group; the edit list underneath must already
        // show the new library.
        mActivity.onBackPressed();
        mActivity.onBackPressed();
        idle();
        assertNotNull("the edit list follows", find(mContent.findViewById(R.id.recyclerView), "Riverside Public Library"));
        // A third back returns to Account, whose rows now list the library last.
        mActivity.onBackPressed();
        idle();
        assertEquals("[Amazon, Overcat, Riverside Public Library]", sourceRows().toString());

        // Swipe Amazon away, then drag Overcat below the library.
        RecyclerView list = (RecyclerView) mContent.findViewById(R.id.sources);
        View amazon = list.getChildAt(0);
        // A drag from near the row's right edge to x 0 at the same height swipes Amazon off the
        // list.
        drag(list, list.getWidth() - 5, amazon.getTop() + amazon.getHeight() / 2, 0, amazon.getTop() + amazon.getHeight() / 2);
        waitUntil("Amazon to go", new Callable<Boolean>() {
            public Boolean call() {
                return sourceRows().toString().equals("[Overcat, Riverside Public Library]");
            }
        });
        longPressDrag(list, list.getChildAt(0), list.getChildAt(1));
        // Dragging Overcat below the library leaves the order 2310 then 1161.
        assertEquals("2310,1161", data.getPreferredSourcesString());

        // The add search now asks those sources, all of them with quick find off.
        click(mActivity.findViewById(R.id.tab_add), "Add to Catalog");
        EditText search = (EditText) mContent.findViewById(R.id.add_search);
        search.requestFocus();
        search.setText("riverside");
        // With quick find off, every preferred source is asked, and riverside turns up a record
        // from the library.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForText(mContent, "Parish Records of Old Riverside");
        search.setText("tidewater");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForText(mContent, "Tidewater Tales");
        assertNull("Amazon is no longer asked", find(mContent, "Tidewater"));
    }
}
