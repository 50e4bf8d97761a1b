/*
 * Sends a rating of one book to the server as an authenticated request and reports the outcome to
 * listeners as a COMPLETED or FAILED event. run builds the request from the book id and rating
 * given to the constructor and sends it once. The delegate callbacks decide success from the
 * response's success flag and otherwise use the server's reason text or a generic error message.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RateBook extends Method implements Request.Delegate {

    private boolean started = false;
    
    private int bookid;
    private double rating;
    
    private String authToken;
    private String cookieUserChecksum;
    private String cookieUserNum;
    private String cookieUserId;
	
    public RateBook(int bookid, double rating) {
        this.bookid = bookid;
        this.rating = rating;
    }
    
    /**
     * Only the first call sends a request. The int cast truncates toward zero, so a rating of 3.7
     * is sent as "3"; both values go as decimal strings.
     */
    public synchronized void run() {
        if (this.started) {
            return;
        }
        this.started = true;

        request = new Request();
        request.mMethod = "app_book_rate";
        request.mRequiresAuthToken = true;
        
        request.getParameters().put("bookid", "" + bookid);
        request.getParameters().put("rating", "" + (int)rating);
        request.mDelegate = this;
        request.run();
    }
    
    public void cancel() {
        
    }
    

    /**
     * Always false, so the result is known only through the fired event.
     */
    public boolean isComplete() {
        return false;
    }
    
    public void refresh() {
    }
    
    /**
     * Success requires data's success value to equal 1; any other integer takes the server's
     * reason text as the error. A missing success or reason key, or a non-integer success, raises
     * JSONException and yields the generic JSON error.
     */
    public void requestDidSucceed(Request request, JSONObject response) {
        // parse response
        try {
            JSONObject data = response.getJSONObject("data");

            if (data.getInt("success") == 1) {
                // success
                fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
                return;
            }
            else {
                // rating failed, but this was a valid response
                String error = data.getString("reason");
                this.mError = new Error(error);                        
            }

        }
        catch (JSONException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            this.mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), e);
        }
        
        if (this.mError == null) {
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));                
        }
        
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, mError));
    }    
    
    public void requestDidFail(Request request, Error error) {
        // failed
        fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.FAILED, error));        
    }

    /**
     * Returns the 32-character lowercase hex MD5 of s in the platform default charset, each byte
     * padded to two digits by the 0x100 trick, or null if MD5 is unavailable.
     */
    private String MD5(String s) {

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1,3));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }

        return null;
    }
    
    public String getAuthToken() {
        return authToken;
    }

    public String getCookieUserChecksum() {
        return cookieUserChecksum;
    }

    public String getCookieUserNum() {
        return cookieUserNum;
    }

    public String getCookieUserId() {
        return cookieUserId;
    }
}
