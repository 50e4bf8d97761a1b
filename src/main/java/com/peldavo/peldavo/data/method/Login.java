/*
 * Signs a user in by sending username and password to the authorize method without an existing
 * auth token and, on success, keeps the returned token and three cookie values for callers to read
 * through the getters. run sends the request once; the Request then calls requestDidSucceed or
 * requestDidFail, which fire COMPLETED or FAILED. These values are set only in the success path,
 * so the getters return null until COMPLETED has fired.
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

public class Login extends Method implements Request.Delegate {

    private boolean started = false;
    
    private String username;
    private String password;
    
    private String authToken;
    private String cookieUserChecksum;
    private String cookieUserNum;
    private String cookieUserId;
    
    public Login(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    /**
     * Only the first call sends a request. direct_signin carries the MD5 hex of the username
     * joined with a fixed string constant, next to the plain credentials.
     */
    public synchronized void run() {
        if (this.started) {
            return;
        }
        this.started = true;

        request = new Request();
        request.mMethod = "app_authorize";
        request.mRequiresAuthToken = false;
        request.getParameters().put("auth_username", username);
        request.getParameters().put("auth_password", password);
        String hash = MD5(username + "YOUR_DIRECT_SIGNIN_SALT");
        request.getParameters().put("direct_signin", hash);
        request.mDelegate = this;
        request.run();
    }
    
    public void cancel() {
        
    }

    /**
     * Returns false even after success, so callers learn the outcome only from the fired event.
     */
    public boolean isComplete() {
        return false;
    }
    
    public void refresh() {
    }

    /**
     * A response counts as success only when data has auth_token; the three cookie keys must then
     * be present too, or JSONException sends it to FAILED with the JSON error, after authToken may
     * already have been stored.
     */
    public void requestDidSucceed(Request request, JSONObject response) {
        // parse response
        try {
            JSONObject data = response.getJSONObject("data");
              
                if (data.has("auth_token")) {
                    this.authToken = data.getString("auth_token");
                    this.cookieUserChecksum = data.getString("cookie_userchecksum");
                    this.cookieUserNum = data.getString("cookie_usernum");
                    this.cookieUserId = data.getString("cookie_userid");
                    
                    // success
                    fireMethodEvent(new MethodEvent(this, MethodEvent.EventType.COMPLETED));
                    return;
                }
                else {
                    // authorisation failed, but this was a valid response
                    this.mError = new Error(data.getString("error"));                        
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
     * Hex-encodes the 16-byte digest into 32 lowercase characters: OR with 0x100 forces three hex
     * digits and substring(1,3) keeps the last two, so byte 0x0a gives "10a" and then "0a",
     * keeping the leading zero. The input is encoded with the platform default charset; null is
     * returned if MD5 is unavailable.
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
