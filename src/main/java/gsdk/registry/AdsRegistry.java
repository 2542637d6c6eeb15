package gsdk.registry;

import android.content.Context;

/**
 * The ad networks the app knows, one AdInfo each, kept for the whole process so that its state
 * lasts.
 */
public class AdsRegistry {
    private static final AdInfo mia = new AdInfo("mia");

    /** Returns null for a network the app doesn't know. */
    public static AdInfo getAdInfo(Context context, String name) {
        return mia.matches(name) ? mia : null;
    }
}
