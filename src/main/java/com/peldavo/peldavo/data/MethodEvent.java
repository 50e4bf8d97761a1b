/*
 * Holds a Method, the kind of change that happened to it and, for failures, an Error, which is
 * null when the two-argument constructor is used; MethodEventListener implementations receive
 * these events through eventOccured.
 */
package com.peldavo.peldavo.data;

public class MethodEvent {

    public enum EventType {
        COMPLETED,
        REFRESHED,
        FAILED,
        ITEM_REMOVED,
        ITEM_ADDED
    }

    public interface MethodEventListener {
        void eventOccured(MethodEvent e);
    }

    private Method mMethod;
    private EventType mType;
    private Error mError = null;

    public MethodEvent(Method m, EventType t) {
        mMethod = m;
        mType = t;
    }

    public MethodEvent(Method m, EventType t, Error e) {
        mMethod = m;
        mType = t;
        mError = e;
    }

    public Method getMethod() {
        return mMethod;
    }

    public EventType getType() {
        return mType;
    }

    public Error getError() {
        return mError;
    }

}
