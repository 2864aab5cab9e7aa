/*
 * Posts requests to the portal over HTTP on one background worker thread. send builds the request
 * address and appends the body, callback, screen and address to four parallel Vectors under the
 * object's lock, then wakes the worker; run takes entries from the front and posts each one
 * through sendRequest outside the lock. The reply's first body line goes to onResponse and any I/O
 * failure to onError, both called on the worker thread; close ends the loop.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

class MessageSender implements Runnable
{
    private String url;
    private volatile boolean stopped;
    /**
     * Each index across the four Vectors holds one queued request; they are only changed together
     * while holding the lock, which keeps them aligned.
     */
    private Vector bodies;
    private Vector listeners;
    private Vector displayables;
    private Vector urls;
    private AppMidlet app;

    MessageSender(AppMidlet app)
    {
        stopped = false;
        bodies = new Vector();
        listeners = new Vector();
        displayables = new Vector();
        urls = new Vector();
        new Thread(this).start();
        this.app = app;
    }

    // enqueue a message to be sent
    public synchronized void send(byte[] body,
                                     Callback listener,
                                     Displayable screen,
                                     String path)
        throws IOException
    {
        // An empty mobile number is replaced by a random number so the host name still gets that
        // label; path selects the page, which gets the ".aspx" suffix.
        String host = this.app.getMobileNumber();
        if (host.equals(""))
        {
            host = String.valueOf(Math.abs(new Random().nextInt()));
        }

        // url is written only inside this synchronized method, and each queued entry keeps its own
        // address in urls.
        url = "http://www."
              + host
              + ".msgline.example/app3/"
              + path
              + ".aspx";

        bodies.addElement(body);
        listeners.addElement(listener);
        displayables.addElement(screen);
        urls.addElement(url);
        // Wakes the single worker if it is waiting on an empty queue.
        notify();
    }

    // wait until a message has been added to the queue, and send it
    public void run()
    {
        byte[] body;
        Callback listener;
        Displayable displayable;
        String current_url;

        while (!stopped)
        {
            body = null;
            listener = null;
            displayable = null;
            current_url = "";

            // wait until we get something in the input queue,
            // and process it
            synchronized(this)
            {
                // wait
                while (bodies.size() == 0)
                {
                    try
                    {
                        // close() may have come before this thread took the lock
                        if (!stopped)
                        {
                            wait();
                        }
                    }
                    catch (InterruptedException ie) {}

                    // exit if we're stopping
                    if (stopped)
                    {
                        // The queue is empty here, so nothing is dropped; a close that comes while
                        // entries are queued lets at most one more request be sent before the
                        // outer loop ends, leaving the rest unsent.
                        return;
                    }
                }

                // we got something to process, so remove it from the queue
                body = (byte[])bodies.elementAt(0);
                listener = (Callback)listeners.elementAt(0);
                displayable = (Displayable)displayables.elementAt(0);
                current_url = (String)urls.elementAt(0);

                // Taking index 0 from all four Vectors gives first-in, first-out order and keeps
                // them aligned.
                bodies.removeElementAt(0);
                listeners.removeElementAt(0);
                displayables.removeElementAt(0);
                urls.removeElementAt(0);
            }

            // post data
            try
            {
                // The request runs after the lock is released, so send can keep queuing work
                // during a slow connection.
                sendRequest(body, listener, displayable, current_url);
            }
            catch (IOException ioe)
            {
                // Any IOException, including the non-200 status thrown by sendRequest, reaches the
                // callback as this fixed message with the screen queued alongside it.
                String error = "GPRS error connecting to Msgline Portal."
                    + " Try again";
                listener.onError(error, displayable);
            }

        }
    }

    public void sendRequest(byte[] body,
                            Callback listener,
                            Displayable displayable,
                            String url)
        throws IOException
    {
        HttpConnection conn = null;
        DataInputStream reader = null;
        DataOutputStream wr = null;
        String response = "";

        int responseCode = 0;

        try
        {
            // Posts the body form-encoded with an explicit Content-Length, writing it one byte at
            // a time.
            conn = (HttpConnection)Connector.open(url,
                                                  Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Length",
                                    Integer.toString(body.length));
            conn.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "close");

            wr = conn.openDataOutputStream();
            int len = body.length;
            for (int i = 0; i < len; i++)
            {
                wr.writeByte(body[i]);
            }

            // an error page is no reply of the portal's
            responseCode = conn.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + responseCode);
            }

            reader = new DataInputStream(conn.openInputStream());
            int ch;
            // Each byte becomes one char, so the reply is read as single-byte characters with no
            // charset decoding.
            while ((ch = reader.read()) != -1)
            {
                response += (char)ch;
            }
        }
        finally
        {
            if (conn != null)
                conn.close();
            if (reader != null)
                reader.close();
            if (wr != null)
                wr.close();
        }

        // Keeps only the line after the first blank line, so "OK\r\n\r\n42\r\nmore" yields "42";
        // without a blank line the whole reply is passed on unchanged.
        int index = response.indexOf("\r\n\r\n");
        if (index != -1)
        {
            response = response.substring(index + 4, response.length());

            index = response.indexOf("\r\n");
            if (index != -1)
            {
                response = response.substring(0, index);
            }
        }
        listener.onResponse(response);
    }

    void close()
    {
        // The flag is set before notify so a worker woken in run sees it and returns; with the
        // check before wait, this also covers a close that arrives before the worker first waits.
        stopped = true;
        synchronized (this)
        {
            notify();
        }
    }
}
