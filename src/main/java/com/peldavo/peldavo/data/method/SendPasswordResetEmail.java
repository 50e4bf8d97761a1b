/*
 * Asks the server, without an auth token, to send a password reset email for an account given by
 * username, email or both. run sends the request once; a response whose data holds a message
 * counts as success, stores that text for getMessage and fires COMPLETED, while any other response
 * fires FAILED.
 */
package com.peldavo.peldavo.data.method;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPasswordResetEmail extends Method implements Request.Delegate {

    private boolean started = false;
    
    private String username;
    private String email;
    
    private String message = null;
    
    public SendPasswordResetEmail(String username, String email) {
        this.username = username;
        this.email = email;
    }
    
    /**
     * Only the first call sends a request. A null or empty username or email is left out, so with
     * both empty the request carries neither parameter.
     */
    public synchronized void run() {
        if (this.started) {
            return;
        }
        this.started = true;

        request = new Request();
        request.mMethod = "app_forgotpassword";
        request.mRequiresAuthToken = false;
        if (username != null && username.length() > 0) {
            request.getParameters().put("u", username);
        }
        if (email != null && email.length() > 0) {
            request.getParameters().put("e", email);
        }
        request.mDelegate = this;
        request.run();
    }
    
    public void cancel() {
        
    }
    

    public boolean isComplete() {
        return false;
    }
    
    public void refresh() {
    }
    
    /**
     * A data object without message is not read as a server error: mError stays null and the
     * generic unknown error is reported, while a JSON parse failure reports the JSON error.
     */
    public void requestDidSucceed(Request request, JSONObject response) {
        // parse response
        try {
            JSONObject data = response.getJSONObject("data");
              
            if (data.has("message")) {
                this.message = data.getString("message");
                
                // success
                fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
                return;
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
     * Null until a successful response has been handled.
     */
    public String getMessage() {
        return message;
    }
}
