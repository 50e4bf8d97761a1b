package com.peldavo.peldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.Method;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.Login;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app from its start in Robolectric and reads what the screen shows. Server replies come
 * on background threads and reach the screen when the main looper runs.
 */
public class AppRun {

    public static HomeActivity start() {
        return start(Robolectric.buildActivity(HomeActivity.class));
    }

    public static HomeActivity start(ActivityController<HomeActivity> controller) {
        HomeActivity activity = controller.setup().get();
        idle();
        return activity;
    }

    public static HomeActivity startSignedIn() throws Exception {
        return startSignedIn(Robolectric.buildActivity(HomeActivity.class));
    }

    /** Starts the app and signs in with the seeded account through the menu's dialog. */
    public static HomeActivity startSignedIn(ActivityController<HomeActivity> controller) throws Exception {
        HomeActivity activity = start(controller);
        signIn(activity, "reader", "reader-pass");
        waitUntil("sign-in", new Callable<Boolean>() {
            public Boolean call() {
                return PeldaVoApp.getInstance().getPeldavoData().isAuthorized();
            }
        });
        return activity;
    }

    /** Opens the sign-in dialog from the menu, fills it in and presses Sign in. */
    public static AlertDialog signIn(HomeActivity activity, String username, String password) {
        return submit(openSignIn(activity), username, password, null, null, DialogInterface.BUTTON_POSITIVE);
    }

    public static AlertDialog openSignIn(HomeActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_sign_in);
        idle();
        return latestDialog();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the account dialog's fields that are given and presses a button. */
    public static AlertDialog submit(AlertDialog dialog, String username, String password, String passwordAgain, String email, int button) {
        int[] ids = {R.id.username, R.id.password, R.id.password_again, R.id.email};
        String[] values = {username, password, passwordAgain, email};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        }
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /** Runs a server call and waits for its first event. */
    public static MethodEvent call(final Method method) throws Exception {
        return after(method, new Runnable() {
            public void run() {
                method.run();
            }
        });
    }

    /** Does something to a server call, such as a refresh, and waits for the event that follows. */
    public static MethodEvent after(Method method, Runnable action) throws Exception {
        final MethodEvent[] done = new MethodEvent[1];
        MethodEvent.MethodEventListener listener = new MethodEvent.MethodEventListener() {
            public void eventOccured(MethodEvent e) {
                if (done[0] == null) done[0] = e;
            }
        };
        method.addMethodEventListener(listener);
        action.run();
        waitUntil("a reply to " + method.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return done[0] != null;
            }
        });
        method.removeMethodEventListener(listener);
        return done[0];
    }

    /** Signs in without the screen, as the sign-in dialog does. */
    public static void signInAs(String username, String password) throws Exception {
        Login login = new Login(username, password);
        assertEquals(MethodEvent.EventType.COMPLETED, call(login).getType());
        PeldaVoApp.getInstance().getPeldavoData().login(login);
    }

    /**
     * The app with settings a test can point elsewhere: another host, another user id in the
     * checksum, or a book Data reports deleted while the server still has it.
     */
    public static class TestApp extends PeldaVoApp {
        public String host = null;
        public String userId = null;
        public int deletedId = -1;
        private Data mTestData;

        @Override
        public Data getPeldavoData() {
            if (mTestData == null) {
                mTestData = new Data(this) {
                    @Override
                    public String getHostname() {
                        return host != null ? host : super.getHostname();
                    }

                    @Override
                    public String getCookieUserId() {
                        return userId != null ? userId : super.getCookieUserId();
                    }

                    @Override
                    public boolean isBookDeleted(int bookId) {
                        return bookId == deletedId || super.isBookDeleted(bookId);
                    }
                };
            }
            return mTestData;
        }
    }

    public static void idle() {
        // Advancing the clock lets frames draw and delayed work (such as a search's pause) run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the shown view holds a view with this text. */
    public static void waitForText(final View root, final String text) throws Exception {
        waitUntil(text, new Callable<Boolean>() {
            public Boolean call() {
                return find(root, text) != null;
            }
        });
    }

    /** A finger drawn across the view, in the view's own coordinates. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** Swipes a list's row to the left and returns the question that follows. */
    public static AlertDialog swipeLeft(RecyclerView list, View row) throws Exception {
        drag(list, list.getWidth() - 5, row.getTop() + row.getHeight() / 2, 0, row.getTop() + row.getHeight() / 2);
        waitUntil("the confirmation", new Callable<Boolean>() {
            public Boolean call() {
                return latestDialog() != null && latestDialog().isShowing();
            }
        });
        return latestDialog();
    }

    /**
     * Pulls a list down to reload it. Robolectric draws no frames, so the end of the spinner's
     * animation, which tells the layout's listener, is reached by hand.
     */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        drag(swipe, swipe.getWidth() / 2, 5, swipe.getWidth() / 2, swipe.getHeight() - 5);
        assertTrue(swipe.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    /** Clicks the shown view with this text, or the nearest clickable view holding it. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                list.performItemClick(view, list.getPositionForView(view), 0);
                idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews, in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
