/*
 * Turns completion, error and cancel callbacks into Messages with what values 0, 1 and 2, which
 * ListenerHandler handles on its own thread. Code 0 passes the response to onSuccess. Code 1 shows
 * the error's message and detail in a dialog, then calls onFailure. Code 2 shows a cancellation
 * message. The listener given to the handler is this object, whose onSuccess and onFailure are
 * empty, so any effect comes from a subclass overriding them.
 */
package com.dravarix.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import callback.BaseUiCallback;
import callback.CallbackError;

import ui.DialogHelper;
import ui.UiListener;

import org.json.JSONObject;

public class BaseUIListener extends BaseUiCallback implements UiListener {
    protected Handler handler;

    public BaseUIListener(Context context) {
        // Handler's no-argument constructor binds to the calling thread's Looper, so construct
        // this on a thread that has one; callbacks later run there.
        handler = new ListenerHandler(context, this);
    }

    @Override
    public void onComplete(Object response) {
        Message msg = handler.obtainMessage();
        msg.what = 0;
        // onComplete must receive a JSONObject, or the cast in handleMessage throws.
        msg.obj = response;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(CallbackError e) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = e;
        handler.sendMessage(msg);
    }

    @Override
    public void onCancel() {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        handler.sendMessage(msg);
    }
    @Override
    public void onFailure() {

    }
    @Override
    public void onSuccess(JSONObject response) {

    }
    // delivers callbacks on the thread that owns the handler
    public static class ListenerHandler extends Handler {
        protected Context context;
        protected UiListener listener;

        public ListenerHandler(Context context, UiListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    JSONObject response = (JSONObject) msg.obj;
                    listener.onSuccess(response);
                    break;
                case 1:
                    CallbackError detail = (CallbackError) msg.obj;
                    DialogHelper.showDialog(context, "消息:" + detail.errorMessage + "详情:"+ detail.errorDetail, "登录出错");
                    DialogHelper.dismiss();
                    listener.onFailure();
                    break;
                case 2:
                    // context must be an Activity for this cast to succeed.
                    DialogHelper.showMessage((Activity) context, "操作取消");
                    break;
                default:
                    break;
            }
        }
    }
}
