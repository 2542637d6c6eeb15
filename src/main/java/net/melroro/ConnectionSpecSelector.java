package net.melroro;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

/** Selects a {@link ConnectionSpec} for an {@link SSLSocket} connection, moving on to the next
 * compatible spec when a failed attempt is retried.
 */
public final class ConnectionSpecSelector {
    private final List<ConnectionSpec> connectionSpecs;
    /**
     * Only ever advances, so each spec is tried at most once across the retries of one selector.
     */
    private int nextSpecIndex = 0;
    private boolean isFallback;
    private boolean tlsFallbackPossible;

    public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }

    /**
     * Returns whether a spec from the next index on is compatible with the provided {@link
     * SSLSocket}.
     */
    private boolean hasCompatibleSpecAfter(SSLSocket socket) {
        for (int i = nextSpecIndex; i < connectionSpecs.size(); i++) {
            ConnectionSpec spec = connectionSpecs.get(i);
            if (spec.isCompatible(socket)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Picks the first compatible spec at or after nextSpecIndex and throws when none is left. With
     * specs [A, B, C] where only A and C fit the socket, the first call returns A and sets the
     * index to 1. The retry returns C, index 3, and a third call throws.
     */
    public ConnectionSpec configureSecureSocket(SSLSocket socket) throws UnknownServiceException {
        ConnectionSpec tlsSpec = null;
        int i = nextSpecIndex;
        int size = connectionSpecs.size();
        for (; i < size; i++) {
            ConnectionSpec spec = connectionSpecs.get(i);
            if (spec.isCompatible(socket)) {
                tlsSpec = spec;
                nextSpecIndex = i + 1;
                break;
            }
        }

        if (tlsSpec == null) {
            throw new UnknownServiceException(
                    "Unable to find acceptable protocols. isFallback=" + isFallback
                            + ", modes=" + connectionSpecs
                            + ", supported protocols=" + Arrays.toString(socket.getEnabledProtocols()));
        }

        // Computed after the index moves past the chosen spec; isRecoverable reads it.
        tlsFallbackPossible = hasCompatibleSpecAfter(socket);

        Internal.instance.apply(tlsSpec, socket, isFallback);
        return tlsSpec;
    }

    public boolean isRecoverable(IOException e) {
        // Set even when false is returned, so any later configureSecureSocket applies its spec in
        // fallback mode.
        isFallback = true;

        // Without another compatible spec there is nothing to fall back to.
        if (!tlsFallbackPossible) {
            return false;
        }

        if (e instanceof ProtocolException) {
            return false;
        }

        if (e instanceof InterruptedIOException) {
            return false;
        }

        // A handshake failure caused by a certificate problem is not retried.
        if (e instanceof SSLHandshakeException
                && e.getCause() instanceof CertificateException) {
            return false;
        }
        if (e instanceof SSLPeerUnverifiedException) {
            // e.g. a certificate pinning error.
            return false;
        }

        // Other handshake failures and TLS protocol errors are retryable.
        boolean tlsAbruptClose = e instanceof SSLProtocolException;
        if (tlsAbruptClose) {
            return true;
        }

        // tlsAbruptClose is false here, so only a plain SSLHandshakeException is retried.
        return (e instanceof SSLHandshakeException || tlsAbruptClose);
    }
}
