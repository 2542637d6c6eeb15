/*
 * Reports an ad entry, which may be null, and whether initialization succeeded.
 */
package gsdk.ads;

import gsdk.registry.AdInfo;

public interface AdsCallback {
    void onResult(AdInfo adInfo, boolean ok);
}
