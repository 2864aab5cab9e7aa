import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * This class represents the worker thread to post data to the server. It implements Runnable
 * as the main entry point for this thread is <code>run()</code>. Pending requests are stored
 * in queues and handed to the worker thread one at a time.
 */
final class HttpPoster implements Runnable {
    /**
     * Volatile because run() reads this in its loop condition outside the lock.
     */
    private volatile boolean stopped = false;
    /**
     * These four vectors run in parallel: index i in each belongs to the same request. They are
     * appended together in enqueue() and removed together in run(), both under this object's lock,
     * so their sizes stay equal.
     */
    private Vector bodies = new Vector();
    private Vector callbacks = new Vector();
    private Vector screens = new Vector();
    private Vector urls = new Vector();
    private String subdomain;

    /**
     * Constructor; creates and prepares the thread to start making requests (by running
     * <code>run()</code>)
     */
    HttpPoster(final String subdomain) {
        Thread t = new Thread(this);
        t.start();
        this.subdomain = subdomain;
    }

    private String currentUrl;

    /**
     * Enqueues the given HTTP request (as a POST). After this is called, a request will
     * be made with the given <code>body</code> to the subdomain, with the URI as specified
     * in the <code>uri</code> parameter. The callback <code>callback</code> will be used to
     * notify the application when the response is received, and will be called from another
     * thread. The <code>screen</code> argument is passed to the callback if the request fails.
     * An empty subdomain is replaced by a random number.
     */
    public final synchronized void enqueue(final byte[] body, final Callback callback,
            final Displayable screen, final String uri) throws IOException {
        // The random number is chosen once and kept, so later requests reuse the same subdomain.
        if (subdomain.equals("")) {
            subdomain = String.valueOf(Math.abs(new Random().nextInt()));
        }
        currentUrl = "http://www." + subdomain + ".relay.example/app4/" + uri + ".aspx";
        bodies.addElement(body);
        callbacks.addElement(callback);
        this.screens.addElement(screen);
        urls.addElement(currentUrl);
        notify();
    }

    /**
     * Runs the worker loop until <code>stop()</code> is called, waiting for incoming requests
     * and sending them one by one.
     */
    public final void run() {
        // Once stop() is called, at most the request in progress finishes; requests still queued
        // are never sent.
        while (!stopped) {
            byte[] body;
            Callback callback;
            Displayable screen;
            String url;

            // Aqcuire or wait for the current request to be made
            synchronized (this) {
                // Loops rather than waiting once, so that a wakeup with an empty queue goes back
                // to waiting.
                while (true) {
                    if (bodies.size() != 0) {
                        body = (byte[]) bodies.elementAt(0);
                        callback = (Callback) callbacks.elementAt(0);
                        screen = (Displayable) screens.elementAt(0);
                        url = (String) urls.elementAt(0);
                        bodies.removeElementAt(0);
                        callbacks.removeElementAt(0);
                        screens.removeElementAt(0);
                        urls.removeElementAt(0);
                        break;
                    }
                    try {
                        // stop() may have come before this thread took the lock
                        if (!stopped) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                    }
                    // A wakeup from stop() ends the thread here while idle.
                    if (stopped) {
                        return;
                    }
                }
            }
            try {
                sendRequest(body, callback, screen, url);
            } catch (IOException e) {
                // a failed request, or an error from closing streams or decoding the body
                callback.onError(null, screen);
            }
        }
    }

    /**
     * Sends the HTTP request synchronously. A failure while performing the request is thrown as an
     * IOException; the response body (its first line after the header block, if any) is passed to the callback.
     */
    public final void sendRequest(final byte[] body, final Callback callback, final Displayable screen,
            final String url) throws IOException {
        HttpConnection conn = null;
        InputStream response = null;
        OutputStream requestBody = null;
        byte[] output = null;

        try {
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Length", Integer.toString(body.length));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "close");
            requestBody = conn.openOutputStream();
            requestBody.write(body);
            // an error page is no reply of the server's
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode);
            }
            response = conn.openInputStream();
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            int c;
            while ((c = response.read()) != -1) {
                r.write(c);
            }
            output = r.toByteArray();
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (response != null) {
                response.close();
            }
            if (requestBody != null) {
                requestBody.close();
            }
        }

        String resp = null;
        if (output != null) {
            resp = new String(output, "UTF-8");
            // Keeps only the first line after the first blank line. For example,
            // "H\r\n\r\nOK\r\nX" yields "OK". Without a blank line, the whole text is passed on.
            int loc1 = resp.indexOf("\r\n\r\n");
            if (loc1 != -1) {
                resp = resp.substring(loc1 + 4, resp.length());
                loc1 = resp.indexOf("\r\n");
                if (loc1 != -1) {
                    resp = resp.substring(0, loc1);
                }
            }
        }
        callback.onResponse(resp);
    }

    /**
     * Tells this thread to shutdown. A request already in progress is finished first.
     */
    final void stop() {
        stopped = true;
        // notify() needs the monitor, and it wakes the worker if it is waiting for a request.
        synchronized (this) {
            notify();
        }
    }
}
