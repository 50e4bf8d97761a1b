/*
 * Tests Request and the list methods against the stub server, using TestApp, whose host and userId
 * fields the tests change to cause failures. send attaches a delegate that records either the JSON
 * or the Error, runs the request and waits for one of them. The tests cover the signed checksum,
 * the message each kind of failure produces, and a multipart upload with two attachments. They
 * also check that every list method recovers through refresh, or loadMore, after a failed attempt.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;

import com.peldavo.peldavo.data.Error;
import com.peldavo.peldavo.data.ListMethod;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.Request;
import com.peldavo.peldavo.data.method.GetBookFilter;
import com.peldavo.peldavo.data.method.GetBookList;
import com.peldavo.peldavo.data.method.GetCatalogNav;
import com.peldavo.peldavo.data.method.GetCollectionList;
import com.peldavo.peldavo.data.method.GetCoverStats;
import com.peldavo.peldavo.data.method.GetNewsItems;
import com.peldavo.peldavo.data.method.GetRecentlyAddedList;
import com.peldavo.peldavo.data.method.SearchWorks;
import com.peldavo.peldavo.data.type.Attachment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Request: the signed URL the server accepts, and how each kind of failure reaches the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.TestApp.class)
public class RequestTest {

    /**
     * The cast holds because the class runs with AppRun.TestApp as its application.
     */
    private TestApp app() {
        return (TestApp) PeldaVoApp.getInstance();
    }

    /** Sends a bare request and returns what failed, or null when it succeeded. */
    private static Error send(String method) throws Exception {
        Request request = new Request();
        request.mMethod = method;
        return send(request);
    }

    /**
     * A one-element array lets the anonymous delegate store its result. Success JSON and Error
     * share the same slot, so a null slot means no reply has come yet.
     */
    private static Error send(Request request) throws Exception {
        final Object[] result = new Object[1];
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
        // A JSON reply maps to null, so null means the request succeeded.
        return result[0] instanceof Error ? (Error) result[0] : null;
    }

    @Test
    public void signedRequestsCarryAChecksumOverTokenAndUser() throws Exception {
        signInAs("reader", "reader-pass");
        // Signed in normally, the checksum matches and the collection list completes.
        assertEquals(MethodEvent.EventType.COMPLETED, call(new GetCollectionList()).getType());

        // The checksum covers the user id: another id makes the server refuse, with its text.
        app().userId = "someone-else";
        // Only userId has changed, so the refusal shows that the checksum depends on it. The
        // server's own text arrives as the error message.
        MethodEvent refused = call(new GetCollectionList());
        assertEquals(MethodEvent.EventType.FAILED, refused.getType());
        assertEquals("Not signed in (bad auth checksum)", refused.getError().message);
    }

    @Test
    public void failuresMapToTheirMessages() throws Exception {
        // app_get_news needs no sign-in, so a bare request succeeds. An unknown method path gets
        // the generic invalid-response message.
        assertNull(send("app_get_news"));
        assertEquals("Invalid response from server.", send("no/such/page").message);

        // A page that is not JSON.
        app().host = "localhost:18443/book/1001#";
        // The host ends in #, so everything appended after it becomes a URL fragment. The request
        // therefore fetches a book page that is not JSON, which yields the JSON error string.
        assertEquals(app().getString(R.string.method_json_error), send("app_get_news").message);

        // Nothing listens on port 1, so the connection fails and the network error string is
        // reported.
        app().host = "localhost:1";
        assertEquals(app().getString(R.string.network_error), send("app_get_news").message);
    }

    @Test
    public void everyAttachmentReachesTheServer() throws Exception {
        signInAs("reader", "reader-pass");
        Request upload = new Request();
        upload.mMethod = "app_uploadpic";
        // The upload needs the auth token, so it is signed like the list methods.
        upload.mRequiresAuthToken = true;
        upload.setHttpMethod("POST");
        upload.getParameters().put("bookid", "1002");
        upload.getParameters().put("image_type", "2");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // The map sends "cover" first, so the image is the second part.
        upload.getAttachments().put("cover", attachment("note.txt", "a note".getBytes()));
        upload.getAttachments().put("image", attachment("image.png", png.toByteArray()));
        // Both attachments travel in one POST together with bookid and image_type. A null result
        // means the server accepted the request.
        assertNull(send(upload));
    }

    /**
     * Wraps fixed bytes in an Attachment that hands them out through getBytes.
     */
    private static Attachment attachment(String filename, final byte[] bytes) {
        return new Attachment(filename) {
            public void write(OutputStream outputStream) {
            }

            public byte[] getBytes() {
                return bytes;
            }
        };
    }

    /**
     * Wrapped in a Runnable so that after can run the call and report the event the method then
     * raises.
     */
    private static Runnable refresh(final Method method) {
        return new Runnable() {
            public void run() {
                method.refresh();
            }
        };
    }

    /**
     * Same as refresh, but asks a paged ListMethod for its next page.
     */
    private static Runnable loadMore(final ListMethod<?> method) {
        return new Runnable() {
            public void run() {
                method.loadMore();
            }
        };
    }

    @Test
    public void aListCanBeAskedAgainAfterAFailure() throws Exception {
        signInAs("reader", "reader-pass");
        // No server, and a reply that is JSON but not the list asked for.
        String[] failures = {"localhost:1",
                "localhost:18443/app_checkusername_availability.php?app_token=peldavo-local-app&u=x#"};
        // One method of each list kind. Each must succeed once before failures are tried on the
        // same object.
        Method[] methods = {new GetCollectionList(), new GetCatalogNav(), new GetBookFilter("tag"),
                new GetNewsItems(), new GetRecentlyAddedList(), new SearchWorks("tidewater"),
                new GetBookList(0), new GetCoverStats("none")};
        for (Method method : methods) {
            String name = method.getClass().getSimpleName();
            assertNotEquals(name, MethodEvent.EventType.FAILED, call(method).getType());
            for (String host : failures) {
                app().host = host;
                // Each failure must give FAILED, and after host is cleared the same object must
                // refresh to REFRESHED, so a failure leaves nothing behind that blocks the next
                // call.
                assertEquals(name, MethodEvent.EventType.FAILED, after(method, refresh(method)).getType());
                app().host = null;
                assertEquals(name + " after " + host, MethodEvent.EventType.REFRESHED, after(method, refresh(method)).getType());
            }
            // Only these three are paged, so only they are checked with loadMore.
            if (method instanceof GetBookList || method instanceof GetCoverStats || method instanceof SearchWorks) {
                // A page that did not come can be asked for again.
                app().host = failures[0];
                // A failed loadMore, followed by the same request once the host is cleared, must
                // end in COMPLETED.
                assertEquals(name, MethodEvent.EventType.FAILED, after(method, loadMore((ListMethod<?>) method)).getType());
                app().host = null;
                assertEquals(name, MethodEvent.EventType.COMPLETED, after(method, loadMore((ListMethod<?>) method)).getType());
            }
        }
    }
}
