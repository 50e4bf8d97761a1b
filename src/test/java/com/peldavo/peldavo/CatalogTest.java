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
        RecyclerView list = bookList();
        String[] out = new String[list.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.id);
            out[i] = title == null ? null : title.getText().toString();
        }
        return out;
    }

    private void waitForRows() throws Exception {
        waitUntil("book rows", new Callable<Boolean>() {
            public Boolean call() {
                return bookList() != null && bookList().getChildCount() > 1 && titles()[0] != null;
            }
        });
    }

    @Test
    public void navCollectionsAndFiltersListTheStubsBooks() throws Exception {
        openCatalog();
        List<String> nav = texts(mContent);
        assertEquals("Collections", nav.get(nav.indexOf("All books") + 2));
        assertEquals("3", nav.get(nav.indexOf("Collections") + 1));
        assertTrue(nav.contains("Authors") && nav.contains("Tags"));

        click(mContent, "Collections");
        waitForText(mContent, "Favourites");
        assertNull("the hidden collection is left out", find(mContent, "Lent out"));
        click(mContent, "Favourites");
        waitForText(mContent, "Salt and Iron");
        assertNull("not a favourite", find(mContent, "Night Trains"));

        mActivity.onBackPressed();
        mActivity.onBackPressed();
        waitForText(mContent, "Authors");
        click(mContent, "Authors");
        waitUntil("the author list", new Callable<Boolean>() {
            public Boolean call() {
                return latestDialog() != null && find(latestDialog().getWindow().getDecorView(), "Hanna Vik (13)") != null;
            }
        });
        click(latestDialog().getWindow().getDecorView(), "Hanna Vik (13)");
        waitForRows();
        for (int i = 0; i < bookList().getChildCount(); i++) {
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
}
