package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;

import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.method.GetCollectionList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * Request: the signed URL the server accepts, and how each kind of failure reaches the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.TestApp.class)
public class RequestTest {

    private TestApp app() {
        return (TestApp) PeldaVoApp.getInstance();
    }

    /** Sends a bare request and returns what failed, or null when it succeeded. */
    private static Error send(String method) throws Exception {
        final Object[] result = new Object[1];
        Request request = new Request();
        request.mMethod = method;
        request.mDelegate = new Request.Delegate() {
            public void requestDidSucceed(Request r, JSONObject json) {
                result[0] = json;
            }

            public void requestDidFail(Request r, Error error) {
                result[0] = error;
            }
        };
        request.run();
        waitUntil("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0] instanceof Error ? (Error) result[0] : null;
    }

    @Test
    public void signedRequestsCarryAChecksumOverTokenAndUser() throws Exception {
        signInAs("reader", "reader-pass");
        assertEquals(MethodEvent.EventType.COMPLETED, call(new GetCollectionList()).getType());

        // The checksum covers the user id: another id makes the server refuse, with its text.
        app().userId = "someone-else";
        MethodEvent refused = call(new GetCollectionList());
        assertEquals(MethodEvent.EventType.FAILED, refused.getType());
        assertEquals("Not signed in (bad auth checksum)", refused.getError().message);
    }

    @Test
    public void failuresMapToTheirMessages() throws Exception {
        assertNull(send("app_get_news"));
        assertEquals("Invalid response from server.", send("no/such/page").message);

        // A page that is not JSON.
        app().host = "localhost:18443/book/1001#";
        assertEquals(app().getString(R.string.method_json_error), send("app_get_news").message);

        app().host = "localhost:1";
        assertEquals(app().getString(R.string.network_error), send("app_get_news").message);
    }
}
