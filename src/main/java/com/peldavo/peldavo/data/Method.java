package com.peldavo.peldavo.data;

import com.peldavo.util.Progress;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Base of all server calls. A method runs once, then reports through MethodEvents.
 */
public abstract class Method {

    protected Request request = null;
    protected Error mError = null;
    protected Progress progress = null;

    private ArrayList<MethodEvent.MethodEventListener> mListeners = new ArrayList<MethodEvent.MethodEventListener>();

    public abstract void run();

    public abstract void refresh();

    public boolean isComplete() {
        return false;
    }

    public void cancel() {
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    public boolean hasError() {
        return mError != null;
    }

    public Error getError() {
        return mError;
    }

    public void addMethodEventListener(MethodEvent.MethodEventListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeMethodEventListener(MethodEvent.MethodEventListener listener) {
        mListeners.remove(listener);
    }

    protected void fireMethodEvent(MethodEvent event) {
        // A failed request only hands its error to the event, so it is kept here for hasError().
        mError = (event.getType() == MethodEvent.EventType.FAILED) ? event.getError() : null;
        for (MethodEvent.MethodEventListener l : new ArrayList<MethodEvent.MethodEventListener>(mListeners)) {
            l.eventOccured(event);
        }
    }

    /**
     * The "itemA" object of a reply. No hits come as a missing key or an empty array, both give
     * an empty object.
     */
    protected JSONObject getItemA(JSONObject data) throws JSONException {
        JSONObject itemA = data.optJSONObject("itemA");
        return (itemA == null) ? new JSONObject() : itemA;
    }
}
