/*
 * Receives either a JSON response on success or a bare failure.
 */
package ui;

import org.json.JSONObject;

public interface UiListener {
    void onSuccess(JSONObject response);

    void onFailure();
}
