/*
 * Exercises paging in GetBookList against the stub server, using TestApp, whose deletedId field
 * makes one book count as deleted. The first test checks that the pages add up to the reported
 * count. It also checks that a deleted book drops out of both the page and the count without any
 * book coming twice on the next page. The second test checks that sort, direction and search term
 * all reach the server, by comparing an ascending and a descending result.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;

import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.GetBookList;
import com.peldavo.peldavo.data.type.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * GetBookList against the stub: pages, books Data reports deleted, and the sort and term it sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.TestApp.class)
public class GetBookListTest {

    @Test
    public void pagesAddUpAndDeletedBooksAreSkipped() throws Exception {
        signInAs("reader", "reader-pass");
        final GetBookList all = new GetBookList(0);
        call(all);
        final int total = all.getCount();
        // The first page holds 80 books and the stub has more, so the list is not complete yet.
        assertEquals(80, all.getList().size());
        assertFalse(all.isComplete());
        all.loadMore();
        waitUntil("the last page", new Callable<Boolean>() {
            public Boolean call() {
                return all.isComplete();
            }
        });
        // After the last page, the list holds exactly the count the server reported.
        assertEquals(total, all.getList().size());

        // A book Data knows is deleted is left out of the page and of the total.
        int deleted = all.getList().get(10).id;
        ((TestApp) PeldaVoApp.getInstance()).deletedId = deleted;
        // A new GetBookList is needed so the first page is fetched again while the book counts as
        // deleted.
        final GetBookList list = new GetBookList(0);
        call(list);
        assertEquals(total - 1, list.getCount());
        // 79 is 80 minus the skipped book: the page is not topped up from the next one.
        assertEquals(79, list.getList().size());
        for (Book book : list.getList()) {
            assertNotEquals(deleted, book.id);
        }

        // The next page starts after the skipped book, so no book comes twice.
        after(list, new Runnable() {
            public void run() {
                list.loadMore();
            }
        });
        // Once the reply to loadMore is in, the second page finishes the list.
        assertTrue(list.isComplete());
        // The number of distinct ids equals the list size, so no book appears twice, and both
        // equal total - 1.
        Set<Integer> ids = new HashSet<Integer>();
        for (Book book : list.getList()) {
            ids.add(book.id);
        }
        assertEquals(total - 1, ids.size());
        assertEquals(total - 1, list.getList().size());
    }

    @Test
    public void sortDirectionAndTermAreSent() throws Exception {
        signInAs("reader", "reader-pass");
        GetBookList up = new GetBookList(0);
        up.setSort("title");
        up.setAscending(true);
        up.setTerm("author:\"Hanna Vik\"");
        // Each direction gets its own GetBookList with the same sort and term, so only the
        // direction differs.
        assertEquals(MethodEvent.EventType.COMPLETED, call(up).getType());
        GetBookList down = new GetBookList(0);
        down.setSort("title");
        down.setAscending(false);
        down.setTerm("author:\"Hanna Vik\"");
        call(down);

        // On the stub, 13 books match the author term.
        assertEquals(13, up.getCount());
        for (int i = 0; i < up.getList().size(); i++) {
            Book book = up.getList().get(i);
            assertEquals("Hanna Vik", book.author);
            // Ascending by title: each title sorts strictly after the one before it.
            if (i > 0) assertTrue(up.getList().get(i - 1).title.compareTo(book.title) < 0);
            // The descending list must be the ascending one reversed, checked by id at the
            // mirrored index.
            assertEquals(book.id, down.getList().get(up.getList().size() - 1 - i).id);
        }
    }
}
