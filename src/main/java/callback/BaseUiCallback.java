package callback;

/**
 * Callback of the QQ login: a result, an error or a cancel.
 */
public abstract class BaseUiCallback {
    public abstract void onComplete(Object response);

    public abstract void onError(CallbackError e);

    public abstract void onCancel();
}
