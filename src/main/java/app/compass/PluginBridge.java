package app.compass;

/**
 * Results of the game's calls: ActionFlags for int calls, Reply for string calls.
 */
public class PluginBridge {
    public static class ActionFlags {
        public final boolean matched;
        public final int flags;

        public ActionFlags(boolean matched, int flags) {
            this.matched = matched;
            this.flags = flags;
        }
    }

    public static class Reply {
        public final boolean success;
        public final String message;

        public Reply(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
