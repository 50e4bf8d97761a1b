/*
 * Holds one book and fills it from server JSON that comes in several shapes. loadDictionary picks
 * the parser from the keys present: a full record, a short listing entry, or a candidate being
 * added, which carries add ids and a source. Each parser HTML-decodes the title and author and
 * passes any "images" object to loadCovers, which fills the three cover fields with fallbacks
 * between them. createBookFromUploadCover builds a book that holds only an id and covers.
 * setRating also sends the new rating to the server through RateBook. The list getters return the
 * book's own live lists.
 */
package com.peldavo.peldavo.data.type;

import android.media.Image;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.peldavo.peldavo.data.method.RateBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book {
    public enum Status {
        Default,
        NoData,
        Add,
        NotAdded,
        Adding,
        Added,
        DataError,
        AddError
    }
    
    /**
     * -1 means the book has no server id; loadAddDictionary resets it to -1 for candidates that
     * are not yet added.
     */
    public int id = -1;
    public String addId;
    public String addSessionId;
    public String title;
    public int index;
    public String author;
    private String isbn;
    public double rating;
    private String pubdate;
    private String publication;
    private String summary;
    private String otherAuthorsString;
    private String review;
    private String comment;
    private String private_comment;
    private String url;
    private String editurl;
    private String userid;
    /**
     * -1 when the JSON gives no barcode.
     */
    public int barcode = -1;
    private Status status = Status.Default;
    public int workcode;
    public boolean hasWork = false;
    private ArrayList covers = new ArrayList();
    public String coverURL;
    public CoverImage coverImage;
    private ABSource source;
    public CoverImage coverImageThumbnail;
    public CoverImage coverImageFullsize;
    private static Image defaultCover;
    private ArrayList<Collection> collections = new ArrayList<Collection>();
    private ArrayList<CKItem> tags = new ArrayList<CKItem>();
    private ArrayList<GlobalTag> globalTags = new ArrayList<GlobalTag>();
    private ArrayList<CKItem> series = new ArrayList<CKItem>();
    private ArrayList<Genre> genres = new ArrayList<Genre>();
    private ArrayList awards = new ArrayList();
    private ArrayList ck = new ArrayList();
    public Image cover;
    private ArrayList otherAuthors = new ArrayList();
    private ArrayList lending = new ArrayList();
    private RateBook rateBook = null;
    public boolean hasWork() {
        return hasWork;
    }
    
    public String getAddId() {
        return addId;
    }
    
    public String getAddSessionId() {
        return addSessionId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Sets only the id; the cover fields stay null until loadUploadCoverDictionary finds images.
     */
    private Book(int id) {
        this.id = id;
    }

    /**
     * Parse errors are logged, not thrown, so a bad dictionary yields a partly filled book. Fields
     * read before the failing key keep their values, and the rest stay at their defaults.
     */
    public Book(JSONObject dictionary) {
        cover = defaultCover;
        try {
            loadDictionary(dictionary);
        } catch (JSONException e) {
            Log.e("LT", Log.getStackTraceString(e));
        }
    }
    
    public static Book createBookFromUploadCover(int bookId, JSONObject dictionary) {
        Book book = new Book(bookId);
        book.loadUploadCoverDictionary(dictionary);
        return book;
    }

    public ArrayList<Collection> getCollections() {
        return collections;
    }
    
    /**
     * Copies into the existing list instead of replacing it, so references already obtained from
     * getCollections see the new contents.
     */
    public void setCollections(ArrayList<Collection> collections) {
        this.collections.clear();
        this.collections.addAll(collections);
    }

    public ArrayList<CKItem> getTags() {
        return tags;
    }

    public ArrayList getCovers() {
        return covers;
    }

    public CoverImage getCoverImage() {
        return coverImage;
    }

    public CoverImage getCoverImageThumbnail() {
        return coverImageThumbnail;
    }

    public CoverImage getCoverImageFullsize() {
        return coverImageFullsize;
    }

    public ArrayList<GlobalTag> getGlobalTags() {
        return globalTags;
    }

    public ArrayList<CKItem> getSeries() {
        return series;
    }

    public ArrayList<Genre> getGenres() {
        return genres;
    }

    public ArrayList getAwards() {
        return awards;
    }

    public ArrayList getCk() {
        return ck;
    }

    public double getRating() {
        return rating;
    }

    /**
     * Stores the rating and cancels any RateBook still held from an earlier call. It then starts a
     * new RateBook with the current id, so each call sends its own request.
     */
    public void setRating(double rating) {
        this.rating = rating;
        if (rateBook != null) {
            rateBook.cancel();
            rateBook = null;
        }
        rateBook = new RateBook(id, rating);
        rateBook.run();
    }

    public String getEditUrl() {
        return editurl;
    }

    public int getBarcode() {
        return barcode;
    }

    public ArrayList getOtherAuthors() {
        return otherAuthors;
    }

    public ArrayList getLending() {
        return lending;
    }

    public String getOtherAuthorsString() {
        return otherAuthorsString;
    }

    public String getPublication() {
        return publication;
    }

    public String getReview() {
        return review;
    }

    public String getSummary() {
        return summary;
    }

    public String getComment() {
        return comment;
    }

    public String getPrivateComment() {
        return private_comment;
    }

    public String getUrl() {
        return url;
    }

    public ABSource getSource() {
        return source;
    }

    /**
     * Picks the parser by key. For example, {"books_url":"..","books_id":5} is parsed as a full
     * record, {"books_id":5} as a short listing entry, and anything with neither goes to
     * loadAddDictionary, which then requires the add ids and source keys.
     */
    public void loadDictionary(JSONObject dictionary) throws JSONException {
        if (dictionary.has("books_url")) {
            loadFullDictionary(dictionary);
        } else {
            if (dictionary.has("books_id")) {
                loadSmallDictionary(dictionary);
            } else {
                loadAddDictionary(dictionary);
            }
        }
    }

    private void loadSmallDictionary(JSONObject dictionary)
            throws JSONException {
        // books_id is required here; without it the JSONException reaches the constructor, and no
        // other field is read.
        id = dictionary.getInt("books_id");

        // A missing title or a JSON null both become "" instead of null or the text "null".
        if (dictionary.has("title") && !dictionary.isNull("title")) {
            title = Html.fromHtml(dictionary.getString("title")).toString();
        } else {
            title = "";
        }

        if (dictionary.has("author") && !dictionary.isNull("author")) {
            author = Html.fromHtml(dictionary.getString("author")).toString();
        } else {
            author = "";
        }

        // -1 separates an unrated entry from a real rating.
        rating = dictionary.optDouble("rating", -1);

        barcode = dictionary.optInt("barcode", -1);

        JSONObject images = dictionary.optJSONObject("images");
        if (null != images) {
            loadCovers(images);
        }

        // optString returns "" when the key is absent.
        coverURL = dictionary.optString("coverURL");
        index = dictionary.optInt("index");

    }
    
    /**
     * Reads covers only; without an "images" object the cover fields stay null, because loadCovers
     * is never called.
     */
    private void loadUploadCoverDictionary(JSONObject dictionary) {
        JSONObject images = dictionary.optJSONObject("images");
        if (null != images) {
            loadCovers(images);
        }        
    }

    private void loadAddDictionary(JSONObject dictionary) throws JSONException {
        id = -1;
        // Both add ids are required, and so are "source" and "source_id" at the end; a missing one
        // stops parsing at that point.
        addId = dictionary.getString("addbooks_book_id");
        addSessionId = dictionary.getString("addbooks_session_id");

        if (dictionary.has("title") && !dictionary.isNull("title")) {
            title = Html.fromHtml(dictionary.getString("title")).toString();
        } else {
            title = "";
        }

        if (dictionary.has("author") && !dictionary.isNull("author")) {
            author = Html.fromHtml(dictionary.getString("author")).toString();
        } else {
            author = "";
        }

        rating = dictionary.optDouble("rating", -1);

        barcode = dictionary.optInt("barcode", -1);
        workcode = dictionary.optInt("workcode", -1);
        isbn = dictionary.optString("isbn", "");
        // Passing the current value as the default keeps hasWork false when "haswork" is absent.
        hasWork = dictionary.optBoolean("haswork", hasWork);

        JSONObject images = dictionary.optJSONObject("images");
        if (null != images) {
            loadCovers(images);
        }

        coverURL = dictionary.optString("coverURL");
        index = dictionary.optInt("index");

        // Builds the source from its name and id alone, so its URL stays null and it is not
        // selected.
        source = new ABSource(dictionary.getString("source"),
                dictionary.getInt("source_id"));
    }

    // Returns null for JSON null values instead of the string "null".
    private String optString(JSONObject json, String key) {
        // org.json's optString would return the text "null" for a JSON null; this helper returns
        // null instead.
        return json.isNull(key) ? null : json.optString(key);
    }

    private void loadFullDictionary(JSONObject dictionary)
            throws JSONException {
        if (dictionary.has("title") && !dictionary.isNull("title")) {
            title = Html.fromHtml(dictionary.getString("title")).toString();
        } else {
            title = "";
        }

        if (dictionary.has("author") && !dictionary.isNull("author")) {
            author = Html.fromHtml(dictionary.getString("author")).toString();
        } else {
            author = "";
        }

        // books_id, "images" and "collections" are required in the full record; every other
        // section is optional.
        id = dictionary.getInt("books_id");

        url = optString(dictionary, "books_url");
        
        editurl = optString(dictionary, "books_url_edit");
        
        pubdate = optString(dictionary, "pubdate");
        publication = optString(dictionary, "publication");
        summary = optString(dictionary, "summary");
        review = optString(dictionary, "review");
        comment = optString(dictionary, "comment");
        private_comment = optString(dictionary, "private_comment");
        isbn = optString(dictionary, "ISBN");
        userid = optString(dictionary, "userid");

        // With no default, optDouble gives NaN when the key is missing, unlike the -1 the other
        // parsers use.
        rating = dictionary.optDouble("rating");

        barcode = dictionary.optInt("barcode", -1);
        
        // covers
        JSONObject images = dictionary.getJSONObject("images");
        loadCovers(images);

        // other authors
        JSONArray jotherAuthors = dictionary.optJSONArray("other_authorsA");
        if (null != jotherAuthors) {

            // Each entry's name and role are HTML-decoded. When a role exists it is appended in
            // parentheses, so name "A. Writer" with role "Translator" becomes "A. Writer
            // (Translator)". An entry with no name and no role adds a null element.
            for (int i = 0; i < jotherAuthors.length(); i++) {
                JSONObject nest = jotherAuthors.getJSONObject(i);

                String name = optString(nest, "alf_firstlast");
                if (null != name) {
                    name = Html.fromHtml(name).toString();
                }

                String role = optString(nest, "ar_role");
                if (null != role) {
                    role = Html.fromHtml(role).toString();
                }

                if (null != role) {
                    name = String.format("%s (%s)", name, role);
                }

                otherAuthors.add(name);
            }

            // Joins with a bare comma, for example "A. Writer,B. Writer (Editor)"; when the array
            // is absent or empty, otherAuthorsString stays null.
            if (otherAuthors.size() > 0) {
                otherAuthorsString = TextUtils.join(",", otherAuthors);
            }
        }

        // collections
        JSONObject jcollections = dictionary.getJSONObject("collections");
        @SuppressWarnings("unchecked")
        Iterator<String> keys = jcollections.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject dict = jcollections.getJSONObject(key);
            Collection collection = new Collection(dict);
            collections.add(collection);
        }

        // series
        JSONArray jseries = dictionary.optJSONArray("series");
        if (null != jseries) {
            for (int i = 0; i < jseries.length(); i++) {
                JSONObject nest = jseries.getJSONObject(i);
                // The first argument records which section an item came from: "series", "award" or
                // "tags".
                CKItem item = new CKItem("series", nest);
                series.add(item);
            }
        }

        // awards
        JSONArray jawards = dictionary.optJSONArray("awards");
        if (null != jawards) {
            for (int i = 0; i < jawards.length(); i++) {
                JSONObject nest = jawards.getJSONObject(i);
                CKItem item = new CKItem("award", nest);
                awards.add(item);
            }
        }

        // tags
        JSONArray jtags = dictionary.optJSONArray("tags");
        if (null != jtags) {
            for (int i = 0; i < jtags.length(); i++) {
                JSONObject nest = jtags.getJSONObject(i);
                CKItem item = new CKItem("tags", nest);
                tags.add(item);
            }
        }

        // genres
        JSONArray jgenres = dictionary.optJSONArray("genres");
        if (null != jgenres) {
            for (int i = 0; i < jgenres.length(); i++) {
                JSONObject nest = jgenres.getJSONObject(i);
                Genre item = new Genre(nest);
                genres.add(item);
            }
        }

        // ck
        JSONObject jck = dictionary.optJSONObject("ck");
        // Each value of the optional "ck" object becomes a CKList that parses its own items.
        if (null != jck) {
            keys = jck.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject dict = jck.getJSONObject(key);
                CKList item = new CKList(dict);
                ck.add(item);
            }
        }

        // tagcloudglobal
        JSONObject jtagcloudglobal = dictionary
                .optJSONObject("tagcloud_global");
        if (null != jtagcloudglobal) {
            keys = jtagcloudglobal.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject dict = jtagcloudglobal.getJSONObject(key);
                GlobalTag item = new GlobalTag(dict);
                globalTags.add(item);
            }
        }

        // Sorts ascending by getValue, using String-style compareTo; it also runs when the list is
        // empty.
        Collections.sort(globalTags, new Comparator<GlobalTag>() {
            public int compare(GlobalTag o1, GlobalTag o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        // When "data_source" is absent, source stays null for full records.
        JSONObject dataSource = dictionary.optJSONObject("data_source");
        if (null != dataSource) {
            source = new ABSource(dataSource);
        }

    }

    /**
     * Replaces all three cover fields directly, with no fallback between them.
     */
    public void setCovers(CoverImage cover, CoverImage fullsize,
            CoverImage small) {
        coverImage = cover;
        coverImageFullsize = fullsize;
        coverImageThumbnail = small;
    }

    /**
     * A missing variant is filled from the others. With only a thumbnail present, cover becomes
     * the thumbnail and fullsize then copies cover, so all three are built from the thumbnail.
     * With only fullsize present, cover and small both use it. With none present, or with a null
     * images object, one placeholder instance is shared by all three fields.
     */
    private void loadCovers(JSONObject images) {
        JSONObject cover = null;
        JSONObject small = null;
        JSONObject fullsize = null;

        if (null != images) {
            cover = images.optJSONObject("coverURL");
            small = images.optJSONObject("thumbnail_coverURL");
            fullsize = images.optJSONObject("fullsize_coverURL");
        }

        if (cover == null && small == null && fullsize == null) {
            coverImage = new CoverImage(null, 1.0, 100.0, "unknown");
            // All three fields point to the same placeholder object, not to three copies.
            coverImageThumbnail = coverImageFullsize = coverImage;
        } else {
            // take whatever we get.
            if (cover == null) {
                if (small != null)
                    cover = small;
                else
                    cover = fullsize;
            }

            if (small == null) {
                if (cover != null)
                    small = cover;
                else
                    small = fullsize;
            }

            if (fullsize == null) {
                if (cover != null)
                    fullsize = cover;
                else
                    fullsize = small;
            }

            // Each field gets its own CoverImage even when two of them come from the same JSON
            // object.
            coverImage = new CoverImage(cover);
            coverImageFullsize = new CoverImage(fullsize);
            coverImageThumbnail = new CoverImage(small);
        }
    }

    /**
     * An inner class tied to its Book, with a private constructor so that only Book's parser
     * creates instances. If a key is missing, the fields after it keep their defaults: null names
     * and id 0.
     */
    public class Genre {

        private String mName;
        private String mShortName;
        private int mId;

        private Genre(JSONObject json) {
            try {
                mName = json.getString("g_displayname");
                mShortName = json.getString("g_shortname");
                mId = json.getInt("g_tt_key");
            } catch (JSONException e) {
                return;
            }

        }
        
        public String getName() {
            return mName;
        }
        
        public String getShortName() {
            return mShortName;
        }
        
        public int getId() {
            return mId;
        }
    }
}
