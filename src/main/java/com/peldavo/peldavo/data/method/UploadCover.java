/*
 * Uploads a bitmap as a JPEG cover for a book id through an authenticated POST, then keeps a Book
 * that holds only the cover images from the reply. run builds a single Request with the book id,
 * an image attachment and the inherited progress object, and names this object as delegate. On
 * success the reply's "data" object is parsed through Book.createBookFromUploadCover and exposed
 * by getBook, and a COMPLETED event fires. A JSON problem or a failed request fires FAILED
 * instead.
 */
package com.peldavo.peldavo.data.method;

import android.graphics.Bitmap;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.type.BitmapAttachment;
import com.peldavo.peldavo.data.type.Book;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCover extends Method implements Request.Delegate {

    private boolean started = false;
    private int bookid = -1;
    private Bitmap bitmap = null;
    private Book book = null;

    public UploadCover(int bookid, Bitmap bitmap) {
        this.bookid = bookid;
        this.bitmap = bitmap;
    }

    /**
     * Stays null until requestDidSucceed has parsed a reply, and stays null if parsing fails.
     */
    public Book getBook() {
        return book;
    }

    @Override
    public boolean isComplete() {
        // Returns false in every case; completion is signalled only through events.
        return false;
    }

    @Override
    public void refresh() {

    }

    @Override
    public synchronized void run() {
        if (started)
            return;

        started = true;
        this.request = new Request();

        request.mMethod = "app_uploadpic";
        request.mRequiresAuthToken = true;
        // The progress object is handed over before the request runs so the request can report
        // upload progress to it.
        request.setProgress(progress);
        request.setHttpMethod("POST");
        request.getParameters().put("bookid", bookid + "");
        request.getParameters().put("image_type", "2");

        // The bitmap is wrapped rather than encoded here; the attachment compresses it to JPEG
        // when the request writes or reads its bytes, under the part name "image".
        request.getAttachments().put(
                "image",
                new BitmapAttachment(
                        "image.jpg", bitmap));
        request.mDelegate = this;
        request.run();
    }

    @Override
    public void requestDidSucceed(Request r, JSONObject object) {
        // If the reply has no "data" object, the JSONException path fires FAILED and book stays
        // null.
        try {
            JSONObject data = object.getJSONObject("data");
            book = Book.createBookFromUploadCover(bookid, data);
            fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
        }
        catch (JSONException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
        
            if (mError == null)
                mError = new com.peldavo.peldavo.data.Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
            fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
        }
    }

    @Override
    public void requestDidFail(Request r,
            com.peldavo.peldavo.data.Error error) {
        // Forwards the request's error unchanged.
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));
    }

}
