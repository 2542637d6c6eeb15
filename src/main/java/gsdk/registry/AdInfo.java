package gsdk.registry;

import com.dravarix.ads.AdsRet;

import org.json.JSONObject;

/**
 * One ad network's slot record: its init state and the ids from its block of the "union" config.
 */
public class AdInfo {
    public final String name;
    public AdsRet state = AdsRet.IDLE;
    public String bannerId = "";
    private JSONObject config = new JSONObject();

    public AdInfo(String name) {
        this.name = name;
    }

    /** Replaces the config with the network's block, e.g. {"banner":"…"}. */
    public void applyConfig(JSONObject block) {
        config = block;
        bannerId = block.optString("banner", "");
    }

    public boolean hasBanner() {
        return !bannerId.isEmpty();
    }

    public boolean matches(String network) {
        return name.equals(network);
    }

    /** True until a non-empty config block was applied. */
    public boolean isEmpty() {
        return config.length() == 0;
    }

    @Override
    public String toString() {
        return "AdInfo{" + name + ", " + state + ", " + config + "}";
    }
}
