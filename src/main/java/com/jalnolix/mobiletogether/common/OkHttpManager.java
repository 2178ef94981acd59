/*
 * Runs blocking HTTP requests and keeps up to two WebSocket connections through one shared OkHttp
 * client. performRequest calls executeRequest up to MAX_RETRIES times while an attempt reports a
 * dropped connection. Each attempt rebuilds the static client from the previous one, so the cookie
 * jar carries over. It then waits for pending WebSocket opens, executes the call synchronously and
 * streams a 200 body in chunks into MobileTogetherCoreAPI. Failures come back as text in the
 * caller's StringBuilder and as a code in pStatusCode[0]: negative for local failures, otherwise
 * the HTTP status. The WebSocket slots are static arrays indexed by slot; SocketListener
 * callbacks, updateWebSocket and stopWebSocket all update them.
 */
package com.jalnolix.mobiletogether.common;

import android.net.TrafficStats;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Base64;
import android.util.Log;

import com.jalnolix.mobiletogether.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.SSLException;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.BufferedSink;
import okio.ByteString;

/**
 * Instances only add the per-request cancel flag; the client, the read buffer and the WebSocket
 * slots are static and shared by every instance.
 */
class OkHttpManager {
    private static final String INTERNAL_ERROR_PREFIX = "Internal error:\n";

    private static final int BUFFER_SIZE = 8192;
    /**
     * Every download loop reads into this one array and hands its filled prefix to
     * TransferUtf8ResponseChunk.
     */
    private static final byte[] readBuffer = new byte[BUFFER_SIZE];

    private static final int MAX_RETRIES = 3; /* maximum number of attempts for a request whose connection was dropped */

    /* These errors will have negative values */
    static final int ERROR_NONE = 0;
    static final int ERROR_UNKNOWN = -1;
    static final int ERROR_TIMEOUT = -2;
    static final int ERROR_CANCELLED = -3;
    static final int ERROR_CANNOT_CONNECT = -4;

    /**
     * Stays null until the first request builds it, and is set back to null after a 401 so the
     * next request starts with a fresh cookie store.
     */
    static OkHttpClient client = null;

    /**
     * Checked before each read of a response body; nothing in this class clears it, so it stays
     * set once cancel is called.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    static final int CONNECTION_SLOTS = 2;
    /**
     * Slot 0 is the only one sendWebSocketMessage writes to; a null entry means no socket is
     * current for that slot.
     */
    static final AtomicReferenceArray<WebSocket> webSockets = new AtomicReferenceArray<>(CONNECTION_SLOTS);
    /**
     * Must hold one flag per slot, matching CONNECTION_SLOTS.
     */
    static final AtomicBoolean[] connected = {new AtomicBoolean(false), new AtomicBoolean(false)};
    /**
     * Set by a new SocketListener and released on open, close or failure; executeRequest waits on
     * each non-null latch and then clears it.
     */
    private static final CountDownLatch[] openLatches = {null, null};
    /**
     * Created by stopWebSocket just before it closes a socket, and released by whichever close or
     * failure callback arrives first.
     */
    private static final CountDownLatch[] closeLatches = {null, null};

    static class JsonRequestBody extends RequestBody {
        final byte[] body;

        JsonRequestBody(byte[] body) {
            this.body = body;
        }

        @Override
        public long contentLength() throws IOException {
            // -1 tells OkHttp the length is unknown, so a non-empty body is streamed without a
            // Content-Length; a null or empty body reports 0.
            return (body != null && body.length > 0) ? -1 : 0;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/json; charset=utf-8");
        }

        @Override
        public void writeTo(BufferedSink out) throws IOException {
            // Writes in BUFFER_SIZE slices; e.g. 20000 bytes go out as 8192, 8192 and 3616, and a
            // null body writes nothing.
            final int LEN = (body != null) ? body.length : 0;
            for (int i = 0; i < LEN; i += BUFFER_SIZE) {
                int n = (i + BUFFER_SIZE > LEN) ? (LEN - i) : BUFFER_SIZE;
                out.write(body, i, n);
            }
        }
    }


    static class SocketListener extends WebSocketListener {
        final MobileTogetherCoreAPI api;
        final int index;


        /**
         * Creating the listener arms the open latch, so the next executeRequest blocks until this
         * socket opens or fails.
         */
        SocketListener(MobileTogetherCoreAPI api, int index) {
            this.api = api;
            this.index = index;
            openLatches[index] = new CountDownLatch(1);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            // The identity check drops callbacks from a socket that updateWebSocket already
            // replaced or that a close has cleared, so it cannot disturb the slot's current
            // socket.
            if (webSocket == webSockets.get(index)) {
                connected[index].set(false);
                webSockets.set(index, null);
                if (openLatches[index] != null) {
                    openLatches[index].countDown();
                }
                if (closeLatches[index] != null && closeLatches[index].getCount() > 0) {
                    closeLatches[index].countDown();
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            // Reacting at the closing handshake releases stopWebSocket early; the later onClosed
            // then sees an empty slot and does nothing.
            if (webSocket == webSockets.get(index)) {
                connected[index].set(false);
                webSockets.set(index, null);
                if (openLatches[index] != null) {
                    openLatches[index].countDown();
                }
                if (closeLatches[index] != null && closeLatches[index].getCount() > 0) {
                    closeLatches[index].countDown();
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            // Releasing both latches here keeps a failed connect from leaving executeRequest or
            // stopWebSocket blocked.
            if (webSocket == webSockets.get(index)) {
                connected[index].set(false);
                webSockets.set(index, null);
                if (openLatches[index] != null) {
                    openLatches[index].countDown();
                }
                if (closeLatches[index] != null && closeLatches[index].getCount() > 0) {
                    closeLatches[index].countDown();
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            // Text arriving after stopWebSocket has cleared the connected flag is dropped, even
            // while the close handshake is still running.
            if (api != null && connected[index].get()) {
                api.webSocketReceivedMessage(index, text);
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // Only the open latch is released; a pending close latch is left for the close
            // callbacks.
            if (webSocket == webSockets.get(index)) {
                connected[index].set(true);
                if (openLatches[index] != null) {
                    openLatches[index].countDown();
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            // Binary frames are only logged and never forwarded.
            Log.e("MyWebSocketListener", "Received binary data");
        }
    }

    /**
     * Appends a localized message for e and returns true only when the root cause is an
     * EOFException; e.g. an IOException wrapping an EOFException yields a retry.
     */
    private boolean appendErrorMessage(StringBuilder error, Exception e, URL url) {
        boolean mustRetry = false;

        if (e != null) {
            e.printStackTrace();
            // we might capsulate the inner exception with something more general like IOException or HttpException
            // we want to get to the root exception and display it's message in case there is no default one available
            Exception root = e;
            // Walks the cause chain to the innermost Exception, but stops at an
            // UnknownHostException so its host-specific message is used.
            while (root.getCause() != null && (root.getCause() instanceof Exception) && ! (root instanceof UnknownHostException)) {
                root = (Exception) root.getCause();
            }

            // a connection dropped at end of stream is worth another attempt
            mustRetry = (root instanceof EOFException);

            // The unknown-host text substitutes the URL's host for %s; a null url, as after
            // MalformedURLException, falls through to the generic messages.
            if (root instanceof UnknownHostException && url != null && url.getHost() != null && MobileTogetherActivityBase.s_m_oApplicationContext != null) {
                error.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.unknown_host).replace("%s", url.getHost()));
            }
            else if (root.getLocalizedMessage() != null) {
                error.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server)).append(root.getLocalizedMessage());
            }
            else if (root.getMessage() != null) {
                error.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server)).append(root.getMessage());
            }
            else if (e instanceof NetworkOnMainThreadException) {
                error.append(INTERNAL_ERROR_PREFIX).append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
            }
            else {
                error.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server)).append("IO Error");
            }
        }
        else {
            error.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server)).append("IO Error");
        }

        return mustRetry;
    }

    /**
     * Slots are stopped one after another, and each stopWebSocket call blocks until its close is
     * confirmed.
     */
    static void stopAllWebSockets() {
        for (int i = 0; i < CONNECTION_SLOTS; i++) {
            stopWebSocket(i);
        }
    }

    /**
     * Retries at most MAX_RETRIES attempts in total: two dropped attempts followed by a third stop
     * the loop whatever the third returns.
     */
    void performRequest(final String method, final String strUrl, final String[] headersPairs, final int timeout, byte[] body, StringBuilder resultFile, StringBuilder error, int[] pStatusCode) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        int nCount = 0;
        boolean bMustTryToReconnect;

        // Set once before the loop; each attempt that gets a response, or hits a classified
        // failure, overwrites it.
        pStatusCode[0] = ERROR_NONE;
        do {
            bMustTryToReconnect = executeRequest(method, strUrl, headersPairs, timeout, body, resultFile, error, pStatusCode);

            if (bMustTryToReconnect) {
                MobileTogetherActivityBase.LogE("MobileTogether", "Must retry http request");
            }

            nCount++;

        } while (bMustTryToReconnect && nCount < MAX_RETRIES);

        // Error text without a status code is reported as ERROR_UNKNOWN; since executeRequest
        // clears error each attempt, only the last attempt's text counts.
        if (pStatusCode[0] == ERROR_NONE && error.length() > 0) {
            pStatusCode[0] = OkHttpManager.ERROR_UNKNOWN;
        }
    }

    void cancel() {
        cancelled.set(true);
    }

    boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Closing the body frees the connection; a failure here is only printed so it cannot replace
     * the request's own outcome.
     */
    private void closeResponse(Response response) {
        try {
            if (response != null && response.body() != null)
                response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the failure looks like a dropped connection worth another attempt; a null
     * error returns false without sending anything.
     */
    private boolean executeRequest(final String method, final String strUrl, final String[] headersPairs,
                                   final int timeout,
                                   byte[] body,
                                   StringBuilder resultFile,
                                   StringBuilder error,
                                   int[] pStatusCode
    ) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (error == null) {
            return false;
        }

        error.setLength(0);
        boolean bMustTryToReconnect = false;
        Response response = null;

        URL url = null;
        try
        {
            // Parsed before anything else so a malformed URL goes to the MalformedURLException
            // branch with url still null.
            url = new URL(strUrl);

            OkHttpClient.Builder builder;
            // The first request creates an in-memory cookie store; later ones copy the previous
            // client's configuration, keeping its cookies.
            if (client == null) {
                builder = new OkHttpClient.Builder()
                        .cookieJar(new JavaNetCookieJar(new CookieManager()));
            }
            else {
                builder = client.newBuilder();
            }

            Request.Builder rqBuilder = new Request.Builder().url(strUrl);

            if (url.getUserInfo() != null) {
                // User info in the URL, e.g. "user:pass", is sent as Basic auth; NO_WRAP keeps the
                // Base64 text on a single header line.
                rqBuilder.addHeader("Authorization", "Basic " + Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
            }

            rqBuilder.addHeader("Content-Type", "application/json");
            rqBuilder.addHeader("Charset", "utf-8");
            rqBuilder.addHeader("Jalnolix-Language", MobileTogetherActivityBase.getLanguage());

            // Names and values alternate; an odd-length array throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException branch handles.
            if (headersPairs != null) {
                for (int n = 0; n < headersPairs.length; n += 2) {
                    rqBuilder.addHeader(headersPairs[n], headersPairs[n + 1]);
                }
            }

            builder.followRedirects(true);

            // Timeouts are in seconds with a floor of 10: a timeout of 5 gives 10, 30 stays 30.
            int clientTimeout = Math.max(10, timeout);
            int readTimeout = clientTimeout;
            if (strUrl.endsWith("availabledesignfiles")) {
                // listing the design files gets a longer read timeout
                readTimeout = 120;
            }
            builder.readTimeout(readTimeout, TimeUnit.SECONDS);
            builder.connectTimeout(clientTimeout, TimeUnit.SECONDS);

            if (method.equals("GET")) {
                // GET is the request builder's default
            }
            else if (method.equals("POST")) {
                rqBuilder.post(new JsonRequestBody(body));
            }
            else {
                // Methods other than GET and POST are sent with no body.
                rqBuilder.method(method, null);
            }

            // Tags this thread's socket traffic for Android's network statistics.
            TrafficStats.setThreadStatsTag(17);
            // Stored statically so updateWebSocket and cancelPending use the client from the
            // latest request.
            client = builder.build();

            // A socket being opened must finish or fail before the request runs; an interrupted
            // wait leaves the latch in place for the next request.
            for (int i = 0; i < CONNECTION_SLOTS; i++) {
                if (openLatches[i] != null) {
                    try {
                        openLatches[i].await();
                        openLatches[i] = null;
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Synchronous call: the calling thread blocks until headers arrive or a timeout fires.
            response = client.newCall(rqBuilder.build()).execute();
            int responseCode = ERROR_UNKNOWN;

            // Without a network response (for example one served from OkHttp's cache) the code
            // stays ERROR_UNKNOWN and the error branch below runs.
            if (response.networkResponse() != null) {
                responseCode = response.networkResponse().code();
            }

            pStatusCode[0] = responseCode;

            // Dropping the client discards its cookies, so the next request starts a new session.
            if (responseCode == 401) {  /* unauthorized */
                client = null;

            }

            // Any status other than 200, including other 2xx codes, takes the error branch.
            if (responseCode == 200 && response.body() != null) {
                InputStream is = response.body().byteStream();

                try {
                    int bytesRead = 0;
                    int bufferCount = 0;

                    // The header announces the full body size so the core can reserve space first;
                    // a non-numeric value throws NumberFormatException into the RuntimeException
                    // branch.
                    String aLength = response.header("Jalnolix-Response-Length", "0");

                    if (aLength != null && !aLength.equals("0")) {
                        MobileTogetherCoreAPI.ReserveUtf8Response(Long.parseLong(aLength));
                    }

                    // Fills readBuffer across reads and flushes when fewer than 100 bytes stay
                    // free; e.g. 8000 bytes leave 192 free, and a following read of 150 leaves 42,
                    // so 8150 bytes are flushed.
                    do {
                        // Throwing leads to the IOException branch, which adds text but keeps
                        // ERROR_CANCELLED; the finally block still closes the body.
                        if (isCancelled()) {
                            pStatusCode[0] = ERROR_CANCELLED;
                            resultFile.setLength(0);
                            throw new IOException("Cancelled");
                        }

                        bytesRead = is.read(readBuffer, bufferCount, BUFFER_SIZE - bufferCount);

                        if (bytesRead > 0) {
                            if (BUFFER_SIZE - bufferCount - bytesRead < 100) {
                                bufferCount += bytesRead;

                                MobileTogetherCoreAPI.TransferUtf8ResponseChunk(readBuffer, bufferCount);

                                bufferCount = 0;
                            } else {
                                bufferCount += bytesRead;
                            }
                        }
                        else if (bufferCount > 0) {
                            // At end of stream the partly filled buffer is flushed once before the
                            // loop ends.
                            MobileTogetherCoreAPI.TransferUtf8ResponseChunk(readBuffer, bufferCount);
                        }


                    }
                    while (bytesRead >= 0);

                }
                catch (OutOfMemoryError e) {
                    // Only OutOfMemoryError is handled here; IOExceptions from reading reach the
                    // outer catch.
                    e.printStackTrace();

                    resultFile.delete(0, resultFile.length());
                    if (MobileTogetherActivityBase.s_m_oApplicationContext != null) {
                        String s = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.out_of_memory);
                        error.append(s);
                    }
                    else {
                        MobileTogetherActivityBase.LogE("MobileTogetherHttpUrlConnection", "no TopActivity");
                        error.append("Out Of Memory!");
                    }
                }

                is.close();
            }
            else {
                // Fills the {url}, {error} and {reason} placeholders of the localized template.
                String message = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_ErrorCannotConnectToServerWithError).replace("{url}", strUrl).replace("{error}", String.valueOf(responseCode));

                if (response.networkResponse() != null && !response.networkResponse().message().isEmpty()) {
                    message = message.replace("{reason}", response.networkResponse().message() + "\n");
                }
                else {
                    message = message.replace("{reason}", "Unknown connection error\n");
                }
                error.append(message);
            }
        }
        catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so it must be caught before the general
            // IOException branch.
            bMustTryToReconnect = bMustTryToReconnect | appendErrorMessage(error, e, url);
        }
        catch (IOException e) {
            // Timeouts and refused connections are reported with their own codes and never
            // retried.
            if (e instanceof SocketTimeoutException) {
                error.append(MobileTogetherActivityBase.getResourceString(R.string.connection_timedout));
                pStatusCode[0] = ERROR_TIMEOUT;
            }
            else if (e instanceof ConnectException && url.getHost() != null) {
                error.append(String.format(MobileTogetherActivityBase.getResourceString(R.string.cannot_connect), url.getHost(), url.getPort()));
                pStatusCode[0] = ERROR_CANNOT_CONNECT;
            }
            else {
                boolean mustRetry = false;
                if (e instanceof SSLException) {
                    // 60 marks an invalid server certificate; an SSLException with another cause
                    // keeps the earlier status.
                    if (e.getCause() instanceof CertificateException) {
                        /* invalid remote certificate */
                        pStatusCode[0] = 60;
                    }
                }
                else if (e instanceof EOFException) {
                    mustRetry = true;
                }
                else if (e instanceof SocketException) {
                    // Compared by class name since the class is referenced only by its name here.
                    if (e.getCause() != null && e.getCause().getClass().getName().equals("libcore.io.ErrnoException")) {
                        mustRetry = true;
                    }
                }

                // Retries when either this check or the root-cause check in appendErrorMessage
                // says so.
                bMustTryToReconnect = mustRetry | appendErrorMessage(error, e, url);
            }

        }
        catch (RuntimeException e) {
            bMustTryToReconnect = bMustTryToReconnect | appendErrorMessage(error, e, url);

            // On the main thread a message box is shown, unless the text already starts with
            // INTERNAL_ERROR_PREFIX from the message-less NetworkOnMainThreadException case.
            if (Looper.myLooper() == Looper.getMainLooper() && (error.length() == 0 || (!error.toString().startsWith(INTERNAL_ERROR_PREFIX)))) {
                MobileTogetherActivityBase activity = null;
                if (MobileTogetherActivityBase.m_Task != null && MobileTogetherActivityBase.m_Task.state != null) {
                    activity = MobileTogetherActivityBase.m_Task.state.activity;
                }

                if (activity != null) {
                    activity.showMessageBox((error.length() > 0) ? (INTERNAL_ERROR_PREFIX + " (" + error + ")") : INTERNAL_ERROR_PREFIX);
                }
            }
        }
        finally {
            // Runs on every path, including the cancel throw, so the body is always released.
            closeResponse(response);
        }

        return bMustTryToReconnect;
    }

    /**
     * Needs client to be built by an earlier request. Opening keeps a socket that is connected to
     * the same URL; otherwise the old one is closed and replaced.
     */
    static void updateWebSocket(final int i, boolean open, final String serverUrl, final MobileTogetherCoreAPI e) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (open) {
            Request request = new Request.Builder().url(serverUrl).build();
            if (webSockets.get(i) == null || !connected[i].get() || !webSockets.get(i).request().url().equals(request.url())) {
                if (webSockets.get(i) != null) {
                    webSockets.get(i).close(1000, "normal shutdown");
                }
                // The new listener arms the open latch; setting the slot first makes the stale
                // socket's later callbacks fail the identity check.
                webSockets.set(i, client.newWebSocket(request, new SocketListener(e, i)));
            }
        }
        else {
            stopWebSocket(i);
        }
    }

    static void sendWebSocketMessage(String message) {
        if (webSockets.get(0) != null) {
            // send returns false when OkHttp will not queue the message, e.g. the socket is
            // closing.
            if (!webSockets.get(0).send(message)) {
                Log.e("MTOkHttpClient", "SendAsyncProgressUpdate send error");
            }
        } else {
            Log.e("MTOkHttpClient", "SendAsyncProgressUpdate error - no web socket");
        }
    }

    /**
     * Blocks until a close or failure callback for this socket releases the latch; an interrupted
     * wait leaves the latch set.
     */
    static void stopWebSocket(int i) {
        if (webSockets.get(i) != null) {
            closeLatches[i] = new CountDownLatch(1);
            webSockets.get(i).close(1000, "stopWebSocket");
            // Cleared at once so incoming messages stop being forwarded before the close handshake
            // finishes.
            connected[i].set(false);
            try {
                closeLatches[i].await();
                closeLatches[i] = null;
            }
            catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Sets this instance's flag to stop its download loop, and cancels every queued and running
     * call on the shared dispatcher, including other instances' calls.
     */
    void cancelPending() {
        try {
            if (OkHttpManager.client != null) {
                cancel();

                OkHttpManager.client.dispatcher().cancelAll();
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
