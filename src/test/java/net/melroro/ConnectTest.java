/*
 * Tests for the package's ConnectInterceptor, ConnectionSpecSelector and RouteDatabase, run
 * against OkHttp 3 internals. send() assembles by hand what a normal call builds: a
 * StreamAllocation for the request's address and a RealInterceptorChain. That chain contains only
 * ConnectInterceptor, which opens the connection, and OkHttp's CallServerInterceptor, which
 * exchanges the request. The selector test walks one socket through three specs and checks which
 * failures may be retried at each step. The route test checks that a success clears a recorded
 * failure.
 */
package net.melroro;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.TlsVersion;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.CallServerInterceptor;
import okhttp3.internal.http.RealInterceptorChain;

import org.junit.Test;

public class ConnectTest {
    /**
     * One client for the whole class, so both requests in the first test share its connection
     * pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * No SSL socket factory, hostname verifier or certificate pinner, so the address is plain
     * HTTP. The null proxy lets the client's proxy selector choose.
     */
    private static Address address(OkHttpClient client, String host, int port) {
        return new Address(host, port, client.dns(), client.socketFactory(), null, null, null,
                client.proxyAuthenticator(), null, client.protocols(), client.connectionSpecs(), client.proxySelector());
    }

    /** Runs the request through ConnectInterceptor and OkHttp's CallServerInterceptor, as OkHttp's own call does. */
    private Response send(Request request) throws IOException {
        Call call = client.newCall(request);
        // The null last argument is the call stack trace the allocation can keep for leak reports.
        StreamAllocation streams = new StreamAllocation(client.connectionPool(),
                address(client, request.url().host(), request.url().port()), call, EventListener.NONE, null);
        // false marks a normal call, not a web socket, so CallServerInterceptor reads the response
        // body.
        List<Interceptor> chain = Arrays.asList(new ConnectInterceptor(client), new CallServerInterceptor(false));
        // Index 0 with no codec and no connection yet: ConnectInterceptor must supply both before
        // CallServerInterceptor runs. The three 10000 values are the connect, read and write
        // timeouts in milliseconds.
        return new RealInterceptorChain(chain, streams, null, null, 0, request, call, EventListener.NONE,
                10000, 10000, 10000).proceed(request);
    }

    @Test
    public void connectInterceptorCarriesGetAndPost() throws Exception {
        // Port 0 takes any free port on loopback. The handler answers with the request method as a
        // body of known length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestMethod().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            try (Response get = send(new Request.Builder().url(url).build())) {
                assertEquals(200, get.code());
                assertEquals("GET", get.body().string());
            }
            RequestBody form = RequestBody.create(MediaType.parse("text/plain"), "hi");
            // a POST takes the extensive health checks of the pooled connection
            try (Response post = send(new Request.Builder().url(url).post(form).build())) {
                assertEquals("POST", post.body().string());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void specSelectorMovesOnAndDecidesRecovery() throws Exception {
        SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
        // MODERN_TLS with only SSLv3 enabled, next to the same spec with only TLS 1.2.
        ConnectionSpec sslOnly = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.SSL_3_0).build();
        ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();
        ConnectionSpecSelector selector = new ConnectionSpecSelector(Arrays.asList(ConnectionSpec.MODERN_TLS, sslOnly, tls12));
        // The first call takes the first spec in the list that the socket supports.
        assertSame(ConnectionSpec.MODERN_TLS, selector.configureSecureSocket(socket));
        // another compatible spec is left: only a plain handshake or TLS protocol failure is retried
        assertTrue(selector.isRecoverable(new SSLHandshakeException("handshake")));
        assertTrue(selector.isRecoverable(new SSLProtocolException("abrupt close")));
        assertFalse(selector.isRecoverable(new ProtocolException()));
        assertFalse(selector.isRecoverable(new InterruptedIOException()));
        SSLHandshakeException certificate = new SSLHandshakeException("certificate");
        certificate.initCause(new CertificateException());
        // A handshake failure caused by a certificate problem is not retried, even though another
        // spec is left.
        assertFalse(selector.isRecoverable(certificate));
        assertFalse(selector.isRecoverable(new SSLPeerUnverifiedException("pinning")));
        assertFalse(selector.isRecoverable(new IOException()));

        // The second call skips sslOnly, which the default JDK socket does not support, and
        // returns tls12.
        assertSame(tls12, selector.configureSecureSocket(socket));
        // With no compatible spec after tls12, even a plain handshake failure is final.
        assertFalse(selector.isRecoverable(new SSLHandshakeException("no fallback left")));
        try {
            selector.configureSecureSocket(socket);
            fail();
        } catch (UnknownServiceException expected) {
            // The message reports that this was a fallback attempt, since an earlier spec had
            // already been tried.
            assertTrue(expected.getMessage().contains("isFallback=true"));
        }
    }

    @Test
    public void routeDatabaseForgetsAfterOneSuccess() {
        Route route = new Route(address(client, "127.0.0.1", 80), Proxy.NO_PROXY, new InetSocketAddress("127.0.0.1", 80));
        RouteDatabase routes = new RouteDatabase();
        assertFalse(routes.isFailed(route));
        routes.routeFailed(route);
        // Recording the same failure twice leaves one entry, so the single success below clears
        // it.
        routes.routeFailed(route);
        assertTrue(routes.isFailed(route));
        routes.routeSucceeded(route);
        assertFalse(routes.isFailed(route));
    }
}
