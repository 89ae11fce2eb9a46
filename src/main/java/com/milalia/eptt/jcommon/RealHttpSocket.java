/*
 * Runs HTTP GET or POST requests on one shared background thread and reports each outcome to the
 * listener registered on the socket. A caller sets the URL, method, headers and body while no
 * transaction is pending, then calls startTransaction. That call takes a wake lock from the
 * network observer and queues a Transaction on the static TransactionProcessor. The processor
 * thread runs queued transactions in FIFO order. Each Transaction reads the socket's fields as
 * they stand when it runs, then hands a 200 body to dataInd or reports an error code, clears the
 * socket's pending transaction so it can be reused, and releases the wake lock.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.HttpSocket;
import com.milalia.eptt.core.platform.Network;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLException;

public final class RealHttpSocket implements HttpSocket {
    /**
     * Size of the read buffer when the server sends no usable content length, and the amount it
     * grows by each time it fills.
     */
    private static final int HTTP_BUF_SIZE = 65536;

    private final RealNetwork realNetwork;
    private HttpSocket.Listener listener = null;
    private URL url = null;
    /**
     * Non-null from startTransaction until transactionComplete or reset; while set, setUrl,
     * setRequestMethod, setProperty and setPostData refuse changes.
     */
    private Transaction transaction = null;
    /**
     * Only the value 1 selects POST; any other value leaves the connection on its default GET.
     */
    private int method = 0;
    private boolean followRedirects = true;
    /**
     * Milliseconds passed to HttpURLConnection.setReadTimeout; the default is 60 seconds.
     */
    private int readTimeout = 60000;
    private final Hashtable<String, String> properties = new Hashtable<String, String>(8);
    private byte[] postData = null;
    /**
     * Form fields, sent URL-encoded only when postData is null; a repeated name replaces the
     * earlier value.
     */
    private final Hashtable<String, String> postDataKvp = new Hashtable<String, String>(8);
    /**
     * Polled by the running Transaction at several points rather than interrupting the connection.
     */
    private boolean canceled = false;
    /**
     * Holds a wake lock only briefly inside startTransaction before it is handed to the
     * Transaction.
     */
    private Object wakeLock = null;
    private InputStream customSslCert = null;

    /**
     * A single processor serves every socket, so requests from all sockets run one after another
     * on the same thread.
     */
    private static final TransactionProcessor transactionProcessor = new TransactionProcessor();

    /**
     * Sent with every request unless a caller-supplied "User-Agent" property replaces it.
     */
    private static String userAgent = "android";

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    RealHttpSocket(RealNetwork realNetwork) {
        this.realNetwork = realNetwork;
    }

    @Override
    public final void registerListener(HttpSocket.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean startTransaction() {
        // A second start is refused until transactionComplete clears the field. The wake lock
        // taken here is handed to the transaction and released when Transaction.run ends.
        if (this.transaction == null) {
            RealNetwork.Observer observer;
            if ((observer = this.realNetwork.getObserver()) != null) {
                this.wakeLock = observer.acquireWakeLock();
            }

            this.transaction = new Transaction();
            this.transaction.wakeLock = this.wakeLock;
            this.wakeLock = null;
            this.canceled = false;
            transactionProcessor.addTransaction(this.transaction);
            return true;
        }

        return false;
    }

    @Override
    public final boolean cancelTransaction() {
        // Only sets the flag. If a response body has not yet been delivered, the Transaction ends
        // with error code 3 when it finishes.
        this.canceled = true;
        return true;
    }

    @Override
    public final String urlEncodePart(String part) {
        try {
            // UTF-8 is a charset every Java platform must support, so the null branch is not
            // expected to be reached.
            return URLEncoder.encode(part, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return null;
        }
    }

    @Override
    public final boolean setUrl(String urlString) {
        if (this.transaction != null) {
            Debug.debug0(1, "HTTP: Already doing a transaction");
            return false;
        }

        try {
            this.url = new URL(urlString);
        } catch (MalformedURLException exception) {
            Debug.debug1(2, "HTTP: BAD URL: ", exception.toString());
            return false;
        }

        Debug.debug1(32, "HTTP: URL: ", this.url);
        return true;
    }

    @Override
    public final boolean setRequestMethod(int method) {
        if (this.transaction != null) {
            Debug.debug0(1, "HTTP: Already doing a transaction");
            return false;
        }

        this.method = method;
        return true;
    }

    @Override
    public final boolean setProperty(String name, String value) {
        // Rejects null names or values and any change while a transaction is pending; an existing
        // name is overwritten.
        if (this.transaction == null && name != null && value != null) {
            this.properties.put(name, value);
            return true;
        }

        return false;
    }

    @Override
    public final boolean setPostData(byte[] postData) {
        if (this.transaction != null) {
            return false;
        }

        this.postData = postData;
        return true;
    }

    @Override
    public final void setFollowRedirects(boolean followRedirects) {
        // Not guarded by the pending transaction; a queued transaction that has not yet started
        // will use the new value.
        this.followRedirects = followRedirects;
    }

    @Override
    public final void setTransactionReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public final void addPostData(String name, String value) {
        Debug.debug3(32, "HTTP: addPostData: ", name, ":", value);
        // Unlike the other setters, this is accepted even while a transaction is pending.
        if (name != null && value != null) {
            this.postDataKvp.put(name, value);
        } else {
            Debug.debug3(32, "HTTP: Fail addPostData: ", name, ":", value);
        }
    }

    @Override
    public final void reset() {
        this.url = null;
        this.method = 0;
        this.canceled = false;
        // Drops only the reference; a lock already handed to a Transaction is still released by
        // that Transaction.
        this.wakeLock = null;
        this.postDataKvp.clear();
        this.postData = null;
        this.properties.clear();
        // Clearing the field lets setters and startTransaction work again, even though the queued
        // Transaction still reads this socket's fields when it runs.
        if (this.transaction != null) {
            Debug.debug0(1, "HTTP: transaction not null. clearing anyways.");
            this.transaction = null;
        }
    }

    public final void setCustomSslCert(InputStream customSslCert) {
        this.customSslCert = customSslCert;
    }
    
    /**
     * Callers invoke this before notifying the listener, so a listener callback can immediately
     * start a new transaction on the same socket.
     */
    private void transactionComplete() {
        this.transaction = null;
    }

    private final class Transaction {
        private Object wakeLock = null;

        /**
         * On success httpErrorCode stays -1 and finally reports nothing. Each failure path instead
         * sets a code and returns into finally: 0 for protocol or generic exceptions, 2 for an
         * empty body, 4 for a non-200 status, 5 for SSL, 6 for timeouts.
         */
        final void run() {
            int httpResponseCode = 0;
            // -1: nothing to report to the listener
            int httpErrorCode = -1;
            String httpErrorString = null;

            // The URL is null when setUrl never succeeded or reset ran after the start; this path
            // reports error 0 without touching the network.
            if (RealHttpSocket.this.url == null) {
                Debug.debug0(8, "HTTP: Bad URL");
                RealNetwork.Observer observer = RealHttpSocket.this.realNetwork.getObserver();
                if (observer != null && this.wakeLock != null) {
                    observer.releaseWakeLock(this.wakeLock);
                    this.wakeLock = null;
                }
                RealHttpSocket.this.transactionComplete();
                RealHttpSocket.this.listener.error(0, httpResponseCode, "Bad URL");
                return;
            }

            HttpURLConnection httpCon = null;
            try {
                // The certificate authority is installed before the connection opens and removed
                // in finally whether the request succeeds or fails.
                if (RealHttpSocket.this.customSslCert != null) {
                    Debug.debug0(8, "HTTP: install custom ssl cert");
                    SslCertificateAuthority.setCustomCertificateAuthority(RealHttpSocket.this.customSslCert);
                }

                httpCon = (HttpURLConnection) RealHttpSocket.this.url.openConnection();
                // If canceled already, setup is skipped and the code falls through to the return
                // below, where finally reports code 3.
                if (!RealHttpSocket.this.canceled && httpCon != null) {
                    Debug.debug1(32, "HTTP: Got an URL connection: ", RealHttpSocket.this.url.toString());
                    // Network type 20 gets a longer connect timeout
                    int connectTimeout = RealHttpSocket.this.realNetwork.getNetworkType() == Network.NetworkType.SATELLITE ? 20000 : 10000;
                    // Values are milliseconds: 20 seconds for that network type, 10 seconds
                    // otherwise.
                    httpCon.setConnectTimeout(connectTimeout);
                    httpCon.setReadTimeout(RealHttpSocket.this.readTimeout);
                    httpCon.setDoInput(true);
                    httpCon.setInstanceFollowRedirects(RealHttpSocket.this.followRedirects);
                    httpCon.setDefaultUseCaches(false);
                    httpCon.setUseCaches(false);
                    Debug.debug1(8, "HTTP: Set method: ",
                            RealHttpSocket.this.method == 1 ? "POST" : "GET");

                    if (RealHttpSocket.this.method == 1) {
                        httpCon.setDoOutput(true);
                        try {
                            httpCon.setRequestMethod("POST");
                        } catch (ProtocolException exception) {
                            Debug.debug1(8, "HTTP: ProtocolException: ", exception);
                            // Code 0 with the exception text is reported by finally.
                            httpErrorCode = 0;
                            httpErrorString = exception.toString();
                            return; // return into finally section
                        }
                    }

                    Debug.debug0(8, "HTTP: Set properties");
                    // Set before the caller's properties so that the loop below can overwrite it.
                    httpCon.setRequestProperty("User-Agent", userAgent);
                    if (RealHttpSocket.this.properties.size() > 0) {
                        for (String propertyName : RealHttpSocket.this.properties.keySet()) {
                            String propertyValue = RealHttpSocket.this.properties.get(propertyName);
                            Debug.debug3(32, "HTTP: Add property ", propertyName, "=", propertyValue);
                            httpCon.setRequestProperty(propertyName, propertyValue);
                        }
                    }

                    // The length header is set only for a raw byte body; a form-encoded body from
                    // postDataKvp gets no explicit length here.
                    if (RealHttpSocket.this.postData != null) {
                        String postLen = String.valueOf(RealHttpSocket.this.postData.length);
                        Debug.debug1(8, "HTTP: PostDataLen: ", postLen);
                        httpCon.setRequestProperty("Content-length", postLen);
                    }

                    Debug.debug1(8, "RN: Connect using protocol ", RealHttpSocket.this.url.getProtocol());
                    httpCon.connect();

                    // A raw postData body takes precedence; the key-value pairs are written only
                    // when postData is null.
                    if (RealHttpSocket.this.postData != null || RealHttpSocket.this.postDataKvp.size() > 0) {
                        Debug.debug6(32, "HTTP: Sending post data: ", RealHttpSocket.this.postData, " [",
                                RealHttpSocket.this.postData != null ? RealHttpSocket.this.postData.length : 0,
                                " bytes], " + "postDataNames: [", RealHttpSocket.this.postDataKvp.toString(), "]");
                        DataOutputStream out = new DataOutputStream(httpCon.getOutputStream());

                        if (RealHttpSocket.this.postData != null) {
                            Debug.debug0(8, "HTTP: Sending post data: socket.postData ! null");
                            out.write(RealHttpSocket.this.postData);
                        } else {
                            // For pairs a="1" and b="x y" this writes "a=1&b=x+y" or "b=x+y&a=1",
                            // because Hashtable key order, not insertion order, decides the
                            // sequence.
                            Set<String> keys = RealHttpSocket.this.postDataKvp.keySet();
                            boolean firstParam = true;
                            for (String key : keys) {
                                String value = RealHttpSocket.this.postDataKvp.get(key);
                                String buf = (!firstParam ? "&" : "") + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder
                                        .encode(value, "UTF-8");
                                Debug.debug1(32, "HTTP: Write PostData: ", buf);
                                out.writeBytes(buf);
                                firstParam = false;
                            }
                        }
                    }

                    Debug.debug0(8, "HTTP: Get response code");
                    // Reading the response code completes the request, so a timeout or SSL failure
                    // usually surfaces here as an exception.
                    httpResponseCode = httpCon.getResponseCode();
                    // A cancel seen here skips both the body and the HTTP error, leaving finally
                    // to report code 3.
                    if (!RealHttpSocket.this.canceled) {
                        Debug.debug1(8, "HTTP: Response code: ", httpResponseCode);

                        if (httpResponseCode == 200) {
                            Debug.debug0(8, "HTTP: Read data");
                            byte[] buf;
                            InputStream in = httpCon.getInputStream();
                            int contentLength = httpCon.getContentLength();
                            Debug.debug1(8, "HTTP: ContentLength: ", contentLength);
                            int totalRead = 0;
                            int availSize;
                            // A known length sizes the buffer exactly. A zero or negative length,
                            // such as -1 when the header is absent, uses the 64 KiB growable
                            // buffer.
                            if (contentLength > 0) {
                                Debug.debug1(8, "HTTP: Use actual content length of ", contentLength);
                                buf = new byte[contentLength];
                                availSize = contentLength;
                            } else {
                                Debug.debug0(8, "HTTP: Use 64k tmp buffer");
                                buf = new byte[HTTP_BUF_SIZE];
                                availSize = HTTP_BUF_SIZE;
                            }

                            boolean done = false;
                            while (!done) {
                                // Reads into the free space after what is already stored; a
                                // negative result means end of stream.
                                int r = in.read(buf, totalRead, availSize);
                                if (r >= 0) {
                                    // With a known length of 500, reads of 300 then 200 total
                                    // exactly 500 and stop without waiting for end of stream. With
                                    // an unknown length this test never matches, so only end of
                                    // stream ends the loop.
                                    if (totalRead + r == contentLength) {
                                        totalRead += r; // stop if read all that was marked
                                        done = true;
                                    } else {
                                        totalRead += r;
                                        availSize -= r;
                                        // Growth example: with an unknown length, 65536 bytes fill
                                        // the first buffer, a 131072-byte buffer replaces it, and
                                        // 65536 bytes are free again.
                                        if (availSize == 0) {
                                            Debug.debug0(8, "HTTP: allocate another 64k");
                                            byte[] origBuf = buf;
                                            buf = new byte[buf.length + HTTP_BUF_SIZE];
                                            availSize = HTTP_BUF_SIZE;
                                            System.arraycopy(origBuf, 0, buf, 0, origBuf.length);
                                        }
                                    }
                                } else {
                                    done = true;
                                }
                            }

                            // An empty 200 response is treated as failure code 2.
                            if (totalRead <= 0) {
                                httpErrorCode = 2;
                                return; // return into finally section
                            }

                            byte[] dataBuf;
                            // Trims the buffer so dataInd receives exactly the bytes read; 1000
                            // bytes read into a 65536-byte buffer become a new 1000-byte array.
                            if (totalRead == buf.length) {
                                dataBuf = buf;
                            } else {
                                dataBuf = new byte[totalRead];
                                System.arraycopy(buf, 0, dataBuf, 0, totalRead);
                            }

                            // A cancel arriving during the read suppresses dataInd; httpErrorCode
                            // is still -1, and finally reports code 3 instead.
                            if (!RealHttpSocket.this.canceled) {
                                Debug.debug1(8, "HTTP: Done: read ", Integer.toString(totalRead));
                                RealHttpSocket.this.transactionComplete();
                                RealHttpSocket.this.listener.dataInd(dataBuf);
                            }
                            return; // done - return into finally section
                        }

                        Debug.debug1(1, "HTTP: HttpTransactionFailure: ", httpResponseCode);
                        // Any status other than 200 lands here, including redirects when following
                        // is off. The status itself is passed to the listener in finally.
                        httpErrorCode = 4;
                        httpErrorString = "HTTP Error";
                    }
                }
                return; // return into finally section
            } catch (SSLException exception) {
                Debug.debug1(8, "HTTP: SSLException: ", exception);
                Debug.exception(exception);
                httpErrorCode = 5;
                httpErrorString = exception.toString();
                return; // return into finally section
            } catch (SocketTimeoutException exception) {
                Debug.debug1(8, "HTTP: SocketTimeoutException: ", exception);
                httpErrorCode = 6;
                httpErrorString = null;
                return; // return into finally section
            } catch (Exception exception) {
                Debug.debug1(8, "HTTP: Exception: ", exception);
                httpErrorCode = 0;
                httpErrorString = exception.toString();
                return; // return into finally section
            } finally {
                // Runs on every exit from the try block, including the early returns, so cleanup
                // and error reporting happen in one place.
                if (httpCon != null) {
                    httpCon.disconnect();
                }

                // remove the custom authority if set
                if (RealHttpSocket.this.customSslCert != null) {
                    SslCertificateAuthority.clearCustomCertificateAuthority();
                }

                // Cancellation overrides any other result and is reported as code 3 with response
                // code 0 and no message.
                if (RealHttpSocket.this.canceled) {
                    RealHttpSocket.this.transactionComplete();
                    RealHttpSocket.this.listener.error(3, 0, null);
                } else {
                    // A negative code means either the body was already delivered or there is
                    // nothing to report, so the listener is not called again.
                    if (httpErrorCode >= 0) {
                        // gateway errors 502-504 are reported as timeouts
                        if (httpResponseCode >= 502 && httpResponseCode <= 504) {
                            httpErrorCode = 6;
                        }

                        RealHttpSocket.this.transactionComplete();
                        RealHttpSocket.this.listener.error(httpErrorCode, httpResponseCode, httpErrorString);
                    }
                }

                RealNetwork.Observer observer;
                // The wake lock acquired in startTransaction is released here last, after the
                // listener has been notified.
                if ((observer = RealHttpSocket.this.realNetwork.getObserver()) != null &&
                        this.wakeLock != null) {
                    observer.releaseWakeLock(this.wakeLock);
                    this.wakeLock = null;
                }
            }
        }
    }
    private static final class TransactionProcessor implements Runnable {
        /**
         * FIFO queue of pending transactions; it also serves as the monitor that addTransaction
         * notifies and run waits on.
         */
        private final Vector<Transaction> queue = new Vector<Transaction>();
        private boolean running = false;

        /**
         * Starts the single worker thread; called only from addTransaction while it holds the
         * queue lock.
         */
        private void start() {
            this.running = true;
            Thread thread = new Thread(this, "HttpTransactionProcessor");
            thread.start();
        }

        final void addTransaction(Transaction transaction) {
            Debug.debug0(8, "HTTP: addTransaction");
            synchronized (this.queue) {
                // Checking and starting under the queue lock means concurrent first calls start
                // only one thread.
                if (!this.running) {
                    this.start();
                }

                this.queue.add(transaction);
                // Wakes the worker if it is blocked in queue.wait inside run.
                this.queue.notifyAll();
            }
        }

        @Override
        public final void run() {
            Debug.debug0(8, "HTTP: start transaction processor");
            this.running = true;
            while (this.running) {
                synchronized (this.queue) {
                    // Loops on the condition so that a wake-up with an empty queue just waits
                    // again.
                    while (this.queue.isEmpty()) {
                        try {
                            this.queue.wait();
                        } catch (InterruptedException exception) {
                            Debug.exception(exception);
                            // An interrupt stops the outer loop once the queue has work, and any
                            // transaction left queued is not run.
                            this.running = false;
                        }
                    }
                }
                Debug.debug2(8, "HTTP: Wake up to process ", this.queue.size(), " transactions.");

                if (this.running && !this.queue.isEmpty()) {
                    Transaction transaction = null;
                    synchronized (this.queue) {
                        // Takes the head under the lock, then runs it outside the lock, so new
                        // transactions can be queued during a long request.
                        if (this.queue.size() > 0) {
                            transaction = this.queue.firstElement();
                            this.queue.remove(0);
                        }
                    }

                    if (transaction != null) {
                        transaction.run();
                    }
                }
            }
            Debug.debug0(8, "HTTP: exit transaction processor");
        }
    }
}
