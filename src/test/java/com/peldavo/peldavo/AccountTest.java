/*
 * Robolectric tests that drive the account dialogs of HomeActivity through the AppRun helpers.
 * Each test starts the app, opens a dialog, submits fields and waits for the asynchronous reply.
 * The reply shows either in the dialog's message view or in the authorized state of the app's
 * Data.
 */
package com.peldavo.peldavo;

import static com.peldavo.peldavo.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.peldavo.peldavo.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Sign in, create an account, reset a password and sign out, from the app's start against the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The message view becomes visible only once the dialog has something to report, so it serves
     * as the wait condition for a reply.
     */
    private static Callable<Boolean> messageShown(final AlertDialog dialog) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return dialog.findViewById(R.id.message).getVisibility() == View.VISIBLE;
            }
        };
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTheDialogStays() throws Exception {
        HomeActivity activity = start();
        // A wrong password must keep the dialog open, show the server's text and leave the app
        // signed out.
        AlertDialog dialog = signIn(activity, "reader", "not-it");
        waitUntil("the error", messageShown(dialog));
        assertEquals("Wrong username or password.", message(dialog));
        assertTrue(dialog.isShowing());
        assertFalse(PeldaVoApp.getInstance().getPeldavoData().isAuthorized());

        // The same dialog can be used again.
        submit(dialog, "reader", "reader-pass", null, null, DialogInterface.BUTTON_POSITIVE);
        // Resubmitting through the same dialog with the right password must authorize and then
        // dismiss it.
        waitUntil("sign-in", new Callable<Boolean>() {
            public Boolean call() {
                return PeldaVoApp.getInstance().getPeldavoData().isAuthorized();
            }
        });
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signInChangesTheMenuAndSignOutRestoresIt() throws Exception {
        HomeActivity activity = startSignedIn();
        Data data = PeldaVoApp.getInstance().getPeldavoData();
        // startSignedIn signs in as "reader", which is kept as the cookie user id.
        assertEquals("reader", data.getCookieUserId());
        idle();
        // While signed in, the options menu has no sign-in action.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sign_in));

        // Account shows the user, and its sign-out button forgets the tokens.
        click(activity.findViewById(R.id.content), "Account");
        assertTrue(texts(activity.findViewById(R.id.content)).contains("reader"));
        activity.findViewById(R.id.sign_out_button).performClick();
        idle();
        assertFalse(data.isAuthorized());
        // Signing out brings the sign-in action back and returns the content to the Cover Explorer
        // page.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sign_in));
        assertTrue(texts(activity.findViewById(R.id.content)).contains("Cover Explorer"));
    }

    @Test
    public void createAccountRefusesATakenNameThenCreatesAndSignsIn() throws Exception {
        HomeActivity activity = start();
        // The sign-in dialog's neutral button opens account creation, which is then picked up as
        // the latest dialog.
        openSignIn(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        // "reader" already exists on the stub server, so the name is refused.
        submit(dialog, "reader", "pw-1", "pw-1", "new@example.org", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the refusal", messageShown(dialog));
        assertEquals(activity.getString(R.string.username_taken), message(dialog));

        // The nanoTime remainder adds up to five digits, such as "newreader4821", so repeated runs
        // against the same server are unlikely to reuse a name.
        final String name = "newreader" + System.nanoTime() % 100000;
        // Mismatched passwords must be refused before a matching pair succeeds.
        submit(dialog, name, "pw-1", "pw-2", null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the reason", new Callable<Boolean>() {
            public Boolean call() {
                return message(latestDialog()).contains("do not match");
            }
        });
        submit(dialog, name, "pw-1", "pw-1", null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("sign-in as the new user", new Callable<Boolean>() {
            public Boolean call() {
                return name.equals(PeldaVoApp.getInstance().getPeldavoData().getCookieUserId());
            }
        });
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        HomeActivity activity = start();
        // The negative button opens the password reset dialog, which needs only the user name.
        openSignIn(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        submit(dialog, "reader", null, null, null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the message", messageShown(dialog));
        assertEquals("A password reset link has been sent to the email address of reader.", message(dialog));
    }
}
