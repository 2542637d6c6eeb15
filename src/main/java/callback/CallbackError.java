/*
 * Error handed to BaseUiCallback.onError, holding a message and its detail.
 */
package callback;

public class CallbackError {
    public String errorMessage;
    public String errorDetail;

    public CallbackError(String errorMessage, String errorDetail) {
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
