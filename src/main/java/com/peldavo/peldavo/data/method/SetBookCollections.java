/*
 * Sends a book's current collection membership to the server as one authenticated request and
 * reports the result as a method event. run builds and starts a single Request, with the book id
 * and a comma-joined list of collection ids, and names this object as its delegate. The Request
 * then calls back requestDidSucceed or requestDidFail. Those turn the reply into a COMPLETED event
 * or a FAILED event that carries an error.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.Collection;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SetBookCollections extends Method implements Request.Delegate {

    private boolean started = false;

    private Book book;

    public SetBookCollections(Book book) {
        this.book = book;
    }

    public void run() {
        // The started flag is read and set under the object's lock, so run sends at most once per
        // instance; later calls return without building another request.
        synchronized (this) {
            if (started)
                return;
            else {
                started = true;
            }

            this.request = new Request();

            request.mMethod = "app_book_editcollections";
            request.mRequiresAuthToken = true;
            // The id is sent as text; a book still at the default id of -1 is sent as "-1".
            request.getParameters().put("bookid", book.id + "");
            // Joins ids with commas and no trailing separator; for example, collections with ids 3
            // and 7 give "3,7", one collection gives "7", and an empty list sends "".
            boolean first = true;
            String collectionIds = "";
            for (Collection c : this.book.getCollections()) {
                if (first) {
                    first = false;
                    collectionIds += c.getId();
                } else {
                    collectionIds += "," + c.getId();
                }
            }

            request.getParameters().put("collections", collectionIds);
            // The delegate must be set before request.run, or the success and failure callbacks
            // would not reach this method.
            request.mDelegate = this;
            request.run();
        }
    }

    /**
     * Returns false in every case, so callers learn the outcome only from the fired events.
     */
    public boolean isComplete() {
        return false;
    }

    public void cancel() {

    }

    public void refresh() {

    }

    /**
     * A reply counts as success only when data.success is exactly 1. Any other value fails with
     * the server's "reason" text. A missing "data", "success" or "reason" key raises
     * JSONException, which is logged and becomes the generic JSON error.
     */
    public void requestDidSucceed(Request r, JSONObject object) {
        try {
            JSONObject data = object.getJSONObject("data");

            int success = 0;

            success = data.getInt("success");

            if (1 == success) {
                fireMethodEvent(new MethodEvent(this,
                        MethodEvent.EventType.COMPLETED));
                // Returning here keeps the FAILED event below from also firing after COMPLETED.
                return;
            }
            else {
                String reason = data.getString("reason");
                mError = new com.peldavo.peldavo.data.Error(reason);
            }
        } catch (JSONException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
        }

        if (mError == null)
            mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
    }

    /**
     * Passes the request's own error through unchanged in the FAILED event.
     */
    public void requestDidFail(Request r,
            com.peldavo.peldavo.data.Error error) {
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED,
                error));
    }

    private String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }

}
