/*
 * Runs one call to the server as an AsyncTask. doInBackground builds an https URL from the stored
 * hostname, the method name, a fixed version parameter, the optional app and auth tokens with a
 * CRC32 checksum, and the URL-encoded parameters. It then sends either an empty request or a
 * multipart body holding the attachments. A 200 or 201 body is parsed into a JSONObject; any other
 * code or exception yields null and records an Error in mError. onPostExecute checks the JSON's
 * "response" object and makes exactly one Delegate callback. Callers set fields, parameters,
 * attachments and Progress before run().
 */
package com.peldavo.peldavo.data;

import android.os.AsyncTask;
import android.util.Log;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;
import com.peldavo.peldavo.data.type.Attachment;
import com.peldavo.util.Progress;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class Request extends AsyncTask<URL, Integer, JSONObject> {

    public interface Delegate {
        void requestDidSucceed(Request request, JSONObject json);
        void requestDidFail(Request request, Error error);
    }

    /**
     * Called from onPostExecute; when null, the result is dropped and no callback is made.
     */
    public Delegate mDelegate;
    public String mHttpMethod = "GET";
    public String mMethod = "";
    public boolean mRequiresAppToken = true;
    public boolean mRequiresAuthToken = false;

    /**
     * Values are URL-encoded as UTF-8 but keys are appended as given; HashMap iteration gives no
     * fixed parameter order.
     */
    private HashMap<String, String> mParameters = new HashMap<String, String>();
    /**
     * Any entry here switches the request to a multipart body.
     */
    private HashMap<String, Attachment> mAttachments = new HashMap<String, Attachment>();
    /**
     * Set by doInBackground on failure and read by onPostExecute to report it.
     */
    private Error mError = null;

    /**
     * Only consulted for multipart bodies larger than 1024 bytes.
     */
    private Progress progress=null;
    private boolean cancelled=false;


    @Override
    protected JSONObject doInBackground(URL... args) {
        cancelled = false;
        URL url;
        HttpURLConnection connection = null;

        try {
            String urlString = "https://" + PeldaVoApp.getInstance().getPeldavoData().getHostname();
            StringBuilder finalURLString = new StringBuilder(urlString);
            // Decides whether a separator is needed; since v=2 is always added first, every later
            // parameter gets "&".
            int paramCount = 0;

            finalURLString.append("/").append(mMethod).append(".php?");
            finalURLString.append("v=2"); paramCount++;

            if (mRequiresAppToken) {
                finalURLString.append((paramCount > 0)?"&":"");
                finalURLString.append("app_token=");
                finalURLString.append(PeldaVoApp.getInstance().getPeldavoData().getAppToken());
                paramCount++;
            }

            if (mRequiresAuthToken) {
                String authToken = PeldaVoApp.getInstance().getPeldavoData().getAuthToken();

                finalURLString.append((paramCount > 0)?"&":"");
                finalURLString.append("auth_token=");
                finalURLString.append(authToken);
                paramCount++;

                // CRC32 over token, user id and a shared salt, sent as hex
                String checksumString = authToken + PeldaVoApp.getInstance().getPeldavoData().getCookieUserId() + "YOUR_CHECKSUM_SALT";
                CRC32 checksum = new CRC32();
                // getBytes() uses the platform default charset, so non-ASCII ids hash according to
                // that charset.
                checksum.update(checksumString.getBytes());
                // toHexString drops leading zeros, so a CRC of 0x0A1B2C3D is sent as "a1b2c3d".
                String checksumHexString = Long.toHexString(checksum.getValue());

                finalURLString.append((paramCount > 0)?"&":"");
                finalURLString.append("auth_checksum=");
                finalURLString.append(checksumHexString);
                paramCount++;

            }

            for (Map.Entry<String, String> e : mParameters.entrySet()) {
                finalURLString.append((paramCount > 0)?"&":"");
                finalURLString.append(e.getKey()).append("=");
                finalURLString.append(URLEncoder.encode(e.getValue(), "utf-8"));
                paramCount++;
            }
            // Only the text before "?" is logged, keeping tokens and parameter values out of the
            // log.
            Log.d("LT", "URL = " + finalURLString.substring(0, finalURLString.indexOf("?")));

            url = new URL(finalURLString.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            int responseCode = 200;
            if (mAttachments.size() > 0) {
                String boundary = "---------------------------14737809831466499882746641449";
                String crlf = "\r\n";
                String twoHyphens = "--";
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestMethod(mHttpMethod);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty(
                        "Content-Type", "multipart/form-data; boundary=" + boundary);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream request = new DataOutputStream(out);
                // Each part is a boundary line, a Content-Disposition naming the map key and the
                // attachment filename, an octet-stream type, a blank line, the raw bytes and a
                // CRLF.
                for (Map.Entry<String, Attachment> e : mAttachments.entrySet()) {
                    request.writeBytes(twoHyphens + boundary + crlf);
                    request.writeBytes(String.format("Content-Disposition: attachment; name=\"%s\"; filename=\"%s\"" + crlf, e.getKey(), e.getValue().getFilename()));
                    request.writeBytes("Content-Type: application/octet-stream" + crlf);
                    request.writeBytes(crlf);
                    request.write(e.getValue().getBytes());
                    request.writeBytes(crlf);
                }
                // The closing delimiter is the boundary wrapped in "--" on both sides.
                request.writeBytes(String.format(twoHyphens + "%s" + twoHyphens + crlf, boundary));
                byte[] data = out.toByteArray();
                OutputStream output = null;
                // For a 2500-byte body the loop writes 1024, 1024 and 452 bytes, reporting
                // progress 1024, 2048 and 2500 against a max of 2500.
                if (progress!=null && data.length > 1024) {
                    // Write in 1 KB chunks so progress can be reported
                    final int len = data.length;
                    progress.setMax(len);
                    int offset = 0;
                    output = connection.getOutputStream();
                    progress.setProgress(0);
                    // Setting cancelled stops further chunks, leaving the body partly sent.
                    while (offset < len && !cancelled) {
                        int size = len - offset;
                        if (size >= 1024) {
                            size = 1024;
                        }
                        output.write( data, offset, size );
                        offset += size;
                        progress.setProgress(offset);
                    }
                } else {
                    // Small bodies, or any body without a Progress, are written in one call with a
                    // fixed streaming length.
                    connection.setRequestProperty("Content-Length",""+data.length);
                    connection.setFixedLengthStreamingMode(data.length);
                    output =connection.getOutputStream();
                    output.write(data);
                }
                output.flush();
                output.close();
            } else {
                // Without attachments no body is sent; the declared length is zero.
                connection.setRequestMethod(mHttpMethod);
                connection.setRequestProperty("Content-Length", "0");
                connection.connect();
            }
            // This call waits for the server's reply status.
            responseCode = connection.getResponseCode();
            StringBuilder response;
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    // Lines are rejoined with "\n", so the original line endings are not kept
                    // exactly.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line + "\n");
                    }
                    reader.close();
                    Log.d("LT", "Return = " + response.toString() );
                    // A body that is not a JSON object throws JSONException here, which maps to
                    // method_json_error.
                    return new JSONObject(response.toString());
                default:
                    // Any status other than 200 or 201 leaves the body unread and falls through to
                    // the null return.
                    mError = new Error("Invalid response from server.");
                    break;
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.url_error), ex);
        } catch (UnknownHostException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.network_error), ex);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.network_error), ex);
        } catch (JSONException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error), ex);
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error), ex);
        } finally {
            // Runs on every path, including the return of parsed JSON, so the connection is always
            // released.
            if(connection != null) {
                try {
                    connection.disconnect();
                } catch(Exception e) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
                }
            }
        }
        // Null tells onPostExecute that mError describes the failure.
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject json) {

	boolean error=false;
        if(mDelegate != null) {
            // A null result keeps the specific error from doInBackground and falls back to the
            // generic message only if none was set.
            if (json==null) {
                error=true;
                if (mError == null)
                    mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_unknown_error));
            } else try{
                // Expects {"response":{"code":...}}; a missing object or a non-integer code throws
                // and is reported as a JSON error.
                JSONObject response=json.getJSONObject("response");
                final int code = response.getInt("code");
                // Only code 400 is a failure; {"code":400,"text":"Bad id"} fails with Error("Bad
                // id"), while 200 or even 500 counts as success.
                switch (code) {
                    case 400:
                        error=true;
                        // A 400 response without "text" throws here, and the catch replaces the
                        // error with the JSON-error message.
                        String text = response.getString("text");
                        mError = new Error(text);
                }
            } catch(JSONException e) {
                error=true;
                mError = new Error(PeldaVoApp.getInstance().getResources().getString(R.string.method_json_error));
            }
            // Exactly one callback is made, chosen by the error flag set above.
            if (!error)
                mDelegate.requestDidSucceed(this, json);
            else
                mDelegate.requestDidFail(this, mError);
        }
    }


    /**
     * Returns the live map, so entries added before run() are included in the URL.
     */
    public HashMap<String, String> getParameters() {
        return mParameters;
    }
    /**
     * Returns the live map; adding an entry changes the request to a multipart POST body.
     */
    public HashMap<String, Attachment> getAttachments() {
        return mAttachments;
    }
    public String getHttpMethod() {
        return mHttpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        mHttpMethod = httpMethod;
    }


    public Progress getProgress() {
        return progress;
    }

    /**
     * Must be set before run() to take effect, since doInBackground reads it once while sending.
     */
    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    /**
     * Left empty because progress goes straight to the Progress object rather than through
     * publishProgress.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    /**
     * Uses the thread-pool executor so requests run in parallel; an AsyncTask can execute only
     * once, so each instance supports a single run().
     */
    public void run() {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
