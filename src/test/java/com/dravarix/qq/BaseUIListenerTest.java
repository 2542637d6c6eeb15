/*
 * Robolectric tests of BaseUIListener through an anonymous subclass. The subclass records the
 * success response, the thread it ran on and a count of failures. The tests check that a
 * completion from any thread is posted to the main looper, that an error shows a dialog and then
 * counts one failure, and that a cancel shows a toast without counting a failure.
 */
package com.dravarix.qq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import callback.CallbackError;

@RunWith(RobolectricTestRunner.class)
public class BaseUIListenerTest {
    private Activity activity;
    private JSONObject success;
    private Thread successThread;
    private int failures;
    private BaseUIListener listener;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        listener = new BaseUIListener(activity) {
            @Override
            public void onSuccess(JSONObject response) {
                success = response;
                successThread = Thread.currentThread();
            }

            @Override
            public void onFailure() {
                failures++;
            }
        };
    }

    @Test
    public void completeReachesSuccessOnTheListenersThread() throws Exception {
        JSONObject response = new JSONObject("{\"openid\":\"o1\"}");
        Thread login = new Thread(() -> listener.onComplete(response));
        login.start();
        login.join();
        assertNull(success);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(response, success);
        assertSame(Thread.currentThread(), successThread);
    }

    @Test
    public void errorShowsTheDialogThenFails() {
        // The dialog message joins the error's two strings after fixed labels, with no separator
        // between them.
        listener.onError(new CallbackError("bad token", "expired"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("登录出错", shadowOf(dialog).getTitle().toString());
        assertEquals("消息:bad token详情:expired", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, failures);
    }

    @Test
    public void cancelShowsTheMessage() {
        // A cancel is reported by toast only; the failure count must stay 0.
        listener.onCancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("操作取消", ShadowToast.getTextOfLatestToast());
        assertEquals(0, failures);
    }
}
