/*
 * Single callback that CommandBridge.exitApp invokes before finishing or stopping the app.
 */
package app.media;

public interface Finisher {
    void fini();
}
