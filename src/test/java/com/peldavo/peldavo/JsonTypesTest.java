/*
 * Parses hand-written server JSON into Book and CoverStatType. Book is given three shapes: a short
 * list entry, an add-search result and a full book record, and the test checks the fields each
 * shape fills. CoverStatType is given a group whose three children arrive out of order.
 */
package com.peldavo.peldavo;

import static org.junit.Assert.*;

import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.CoverStatType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's JSON read into books and cover stat types.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonTypesTest {

    @Test
    public void bookReadsItsThreeShapes() throws Exception {
        // JSONObject accepts the single-quoted keys and strings used here. The entity &amp; in the
        // title comes back decoded as &.
        Book small = new Book(new JSONObject("{'books_id':7,'title':'Salt &amp; Iron','author':'Mira','index':3,'images':{}}"));
        assertEquals(7, small.id);
        assertEquals("Salt & Iron", small.title);
        // A missing rating reads as -1, and an empty images object gives a cover whose url is
        // null.
        assertEquals(-1.0, small.getRating(), 0);
        assertEquals(3, small.index);
        assertNull("no cover: a placeholder", small.getCoverImageThumbnail().url);

        // An add-search result has no books_id, so id is -1, and the add id and session id come
        // from the addbooks_ keys. Its only image is a thumbnail URL, which getCoverImageFullsize
        // also returns.
        Book add = new Book(new JSONObject("{'addbooks_book_id':'4','addbooks_session_id':'s9','title':'Tidewater',"
                + "'haswork':true,'source':'Amazon','source_id':1197,'images':{'thumbnail_coverURL':{'url':'https://h/t.png'}}}"));
        assertEquals(-1, add.id);
        assertEquals("4", add.getAddId());
        assertEquals("s9", add.getAddSessionId());
        assertTrue(add.hasWork());
        assertEquals("Amazon", add.getSource().getName());
        assertEquals(1197, add.getSource().getId());
        assertEquals("https://h/t.png", add.getCoverImageFullsize().url);

        // The full record has rating 7, one collection keyed by its id, two other authors (one
        // with a null role), a tag and a genre.
        Book full = new Book(new JSONObject("{'books_id':9,'books_url':'https://h/book/9','books_url_edit':'https://h/book/9/edit',"
                + "'rating':7,'images':{},'collections':{'1':{'c_id':1,'cn_name':'Your library'}},"
                + "'other_authorsA':[{'alf_firstlast':'Tom','ar_role':'Translator'},{'alf_firstlast':'Lena','ar_role':null}],"
                + "'tags':[{'value':'sea','href':'/t/sea'}],'genres':[{'g_displayname':'History','g_shortname':'h','g_tt_key':4}]}"));
        assertEquals(9, full.id);
        assertEquals("https://h/book/9/edit", full.getEditUrl());
        assertEquals(7.0, full.getRating(), 0);
        // A role shows in parentheses after the name. A null role leaves only the name, and the
        // entries are joined by a bare comma.
        assertEquals("Tom (Translator),Lena", full.getOtherAuthorsString());
        assertEquals("Your library", full.getCollections().get(0).getName());
        assertEquals("sea", full.getTags().get(0).getValue());
        assertEquals(4, full.getGenres().get(0).getId());
    }

    @Test
    public void coverStatTypesOrderTheirChildrenLargestFirst() throws Exception {
        // The children arrive with orders 1, 3, 2 and counts 12, 2, 74.
        CoverStatType group = new CoverStatType(new JSONObject("{'label':'Covers','order':1,'itemA':["
                + "{'label':'None','order':1,'type':'none','count':12},{'label':'Yours','order':3,'type':'member','count':2},"
                + "{'label':'Publisher','order':2,'type':'publisher','count':74}]}"));
        // getCount is the number of children, 3, not the sum of their counts.
        assertEquals(3, group.getCount());
        // Children are sorted by descending order value, not by count: member (order 3, count 2)
        // comes before publisher (order 2, count 74), and none (order 1, count 12) comes last.
        assertEquals("member", group.getItems().get(0).getType());
        assertEquals("publisher", group.getItems().get(1).getType());
        assertEquals(12, group.getItems().get(2).getCount());
    }
}
