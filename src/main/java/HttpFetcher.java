import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;

/**
 * Fetches the body of a {@code GET} or {@code POST} over HTTP and returns it
 * as a byte[]. In asynchronous mode a worker thread downloads while the
 * calling thread keeps repainting the screen; otherwise the download runs on
 * the calling thread.
 */
public final class HttpFetcher implements Runnable {

    /** When true, a worker thread is spawned so the UI can animate. */
    public static boolean async = true;
    public static HttpConnection httpConn = null;
    public static InputStream inStream = null;
    public static OutputStream outStream = null;
    public static boolean done = false;
    /** True while the worker thread is running and the caller waits for it. */
    public static boolean running = false;
    /** Content type returned by the server (e.g. "text/html"). */
    public static String contentType;
    /** Set-Cookie header of the last reply (the chat's polling session id, read by RecordStoreCache.getCookieSessionId). */
    public static String cookie;
    /** Last HTTP response status. -1 means no response yet. */
    public static int responseCode = -1;
    /** True when a chunk has been copied into {@link #result} and the UI should repaint. */
    public static boolean needRepaint;
    /** Total number of bytes read out of {@code inStream} so far. */
    public static int received;
    /** Declared length of the body. */
    public static int contentLength;
    /** URL of the current request. */
    public static String url = null;
    /** POST body - null for GET requests. */
    public static String postData = null;
    /** Downloaded payload. Valid only when {@link #done} is true. */
    public static byte[] result = null;
    /**
     * Timestamp of the moment the current fetch started. Moved forward inside
     * {@link #openConnection(String,String)} so progress timeouts can be
     * measured from the last activity.
     */
    public static long startTime;
    /** Maximum time the caller waits for the worker thread. */
    public static long timeout;
    /** True until the first failed connect attempt. */
    public static boolean firstAttempt = true;

    /**
     * POST {@code targetUrl} to itself and close both streams.
     *
     * @param targetUrl the URL to post to, also used as the body
     */
    public static void postRequest(String targetUrl) {
        Connection con = null;

        try {
            con = (HttpConnection) Connector.open(targetUrl, Connector.READ_WRITE, true);
            DataOutputStream dos = ((OutputConnection) con).openDataOutputStream();
            dos.write(targetUrl.getBytes());
            dos.close();
            ((HttpConnection) con).getResponseCode();
            if (con != null) {
                con.close();
            }
        } catch (IOException ie) {
        } catch (Exception ee) {
        }
        return;
    }

    private HttpFetcher(String targetUrl, String data) {
        url = targetUrl;
        postData = data;
    }

    /**
     * Fetch the given URL, downloading in a worker thread and blocking the
     * caller until the task finishes or times out.
     *
     * @param pageUrl  the URL to download (or post to)
     * @param postData URL-encoded form body, or null for a simple GET
     * @return the downloaded payload, or null if the fetch failed
     */
    public static byte[] fetch(String pageUrl, String postData) {

        System.gc();

        if (ErrorFlag.failed) {
            return null;
        }

        HttpFetcher fetcher = new HttpFetcher(pageUrl, postData);

        startTime = System.currentTimeMillis();

        if (!async) {

            /**
             * Get the resource synchronously.
             */

            contentLength = 0;
            received = 0;
            fetcher.run();

        } else {

            /**
             * Get the resource asynchronously.
             */

            contentLength = 0xffff;
            received = 1;

            Canvas canvas = PageEngine.engine;
            canvas.repaint();
            canvas.serviceRepaints();

            contentLength = 0;
            received = 0;

            /* Create a worker thread for getting the page. */

            Thread thread = new Thread(fetcher);
            running = true;

            /* Wait for the worker thread to complete and keep the display active. */

            thread.start();

            long loadTime = 0;

            /* Increase the page timeout value the first time it loads. */

            if (!PageEngine.start_loaded) {
                timeout = 10 * 1000 * 60;
            } else {
                timeout = 30 * 1000;
            }

            /* Repaint whenever the worker thread asks for it. */

            while (running && (loadTime = System.currentTimeMillis() - startTime) <= timeout) {

                /* Process the repaint request. */

                if (needRepaint) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                    needRepaint = false;
                    synchronized (fetcher) {
                        fetcher.notifyAll();
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            }

            /* Wake up the worker thread if it is waiting in needRepaint='true': a worker left past the timeout stops. */

            synchronized (fetcher) {
                running = false;
                fetcher.notifyAll();
            }
        }

        if (!done) {
            result = null;
        }

        System.gc();

        /* Return the page content - it may be null. */

        return result;
    }

    /**
     * Open the HTTP connection and write the POST body (if any).
     *
     * @return {@code false} to signal a give-up - the caller stops.
     */
    private static boolean openConnection(String url, String postData) {

        int openTries = 3;
        int connectTries = 3;
        boolean ok = true;

        /* First try to close the old connection and discard the stream. */

        try {
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }

            if (httpConn != null) {
                httpConn.close();
                httpConn = null;
            }

        } catch (Exception e) {
            httpConn = null;
        }

        /* Locate internet host and try to open the connection to it. */

        while (connectTries > 0) {

            try {
                startTime = System.currentTimeMillis();

                httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                PageEngine.lastHost = httpConn.getHost();

                if (PageEngine.lastHost != null && !PageEngine.lastHost.startsWith("http://")) {
                    PageEngine.lastHost = new StringBuffer().append("http://").append(PageEngine.lastHost).toString();
                }

                if (postData != null && !postData.equals("")) {

                    httpConn.setRequestMethod(HttpConnection.POST);
                    httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpConn.setRequestProperty("Accept-Language", "ru,en");

                    while (openTries > 0) {
                        try {
                            outStream = httpConn.openOutputStream();
                            outStream.write(postData.getBytes());

                            /* Free up memory for the input stream buffer by discarding the POST data. */

                            postData = null;
                            HttpFetcher.postData = null;
                            outStream.close();
                            break;

                        } catch (Exception e) {
                            --openTries;
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e1) {
                            }
                        }
                    }

                    if (openTries == 0) {

                        ok = false;

                        try {
                            if (httpConn != null) {
                                httpConn.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            } catch (Exception e) {

                /* See if the failure was the first time. */

                if (firstAttempt) {

                    /* Cut all wait timeouts to 2 seconds - first time only. */

                    timeout = 2 * 1000;
                    firstAttempt = false;
                }
                --connectTries;

                /* Clean up after the failure. */

                try {
                    if (httpConn != null) {
                        httpConn.close();
                    }
                } catch (Exception e1) {
                }
                httpConn = null;

                /* Wait for resources to recover. */

                try {
                    Thread.sleep(3000);
                } catch (Exception e1) {
                }
            }
        }

        try {

            if (connectTries == 0) {

                ok = false;

                if (httpConn != null) {
                    httpConn.close();
                }

            } else if (!ok && httpConn != null) {
                httpConn.close();
            }
        } catch (Exception e) {
        }

        return ok;
    }

    /** Returns {@code false} when a redirect location was found and the request must be repeated. */
    private static boolean readHeaders() {

        /* Process the HTTP headers. */

        String httpLocation = null;

        try {
            cookie = httpConn.getHeaderField("Set-Cookie");
            if (MambaService.loginStarted) {

                httpLocation = httpConn.getHeaderField("Location");
                if (httpLocation != null) {
                    if (!httpLocation.startsWith("http")) {
                        httpLocation = new StringBuffer().append("http://").append(httpLocation).toString();
                    }
                }

            } else {
                contentType = null;
                contentType = httpConn.getHeaderField("Content-Type");
            }

        } catch (Exception e) {
        }

        try {

            if (httpLocation != null) {

                url = httpLocation;
                PageEngine.sParamValue = httpLocation.substring(httpLocation.lastIndexOf('=') + 1);
                return false;
            }

        } catch (Exception e) {
        }

        return true;
    }

    private static int readContentLength() {

        /* Get the content length from the HTTP header. */

        int count = -1;

        try {
            count = Integer.valueOf(httpConn.getHeaderField("Content-Size"));
        } catch (Exception e) {
        }

        try {
            if (count < 0) {
                count = Integer.valueOf(httpConn.getHeaderField("Content-Length"));
            }
        } catch (Exception e) {
        }

        return count;
    }

    private boolean readBody() {

        /* Process the response from the server and fetch the body. */

        try {
            result = null;

            contentLength = readContentLength();
            responseCode = httpConn.getResponseCode();

            if (responseCode == HttpConnection.HTTP_OK) {

                if (contentLength < 0) {
                    contentLength = (int) httpConn.getLength();
                }

                /* Verify that the length of the contentLength is known. */

                boolean lengthKnown = true;

                if (contentLength <= 0) {
                    lengthKnown = false;
                    contentLength = 1;

                    if (MambaService.loginStarted) {
                        contentLength = 1024 * 5 + 5;
                        PageEngine.caching_on = true;
                    }

                    int freeMem = (int) Runtime.getRuntime().freeMemory();
                    result = new byte[(freeMem * 2) / 5];

                } else {
                    result = new byte[contentLength];
                }

                inStream = httpConn.openDataInputStream();
                byte[] buff = new byte[512];

                int read;

                while ((read = inStream.read(buff)) != -1) {

                    int room = result.length - received;

                    if (room - read < 0) {
                        return false;
                    }

                    /* Clamp the chunk to the remaining room. */

                    if (room < read) {
                        read = room;
                    }

                    /* Copy data from the stream into the prepared result buffer. */

                    System.arraycopy(buff, 0, result, received, read);
                    received += read;

                    /* Maintain the amount of bytes read for the progression bar. */

                    needRepaint = true;

                    if (!PageEngine.offline) {
                        timeout = 60 * 1000 * 2;
                    }

                    /* Are we in asynchronous mode? */

                    if (async) {
                        synchronized (this) {
                            while (needRepaint && running) {
                                this.wait();
                            }
                        }
                        if (!running) {
                            return false;
                        }

                    } else {

                        Canvas canvas = PageEngine.engine;
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }

                /* The size of the body of the response is now known. */

                if (!lengthKnown) {
                    byte[] res = new byte[received];
                    System.arraycopy(result, 0, res, 0, received);
                    result = res;
                }

                done = true;
                inStream.close();
                inStream = null;
                httpConn.close();
                httpConn = null;

                return true;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public final void run() {

        done = false;

        /* If we are logged in then form a valid url. */

        if (MambaService.loginStarted && !this.url.startsWith("http")) {
            this.url = new StringBuffer().append(PageEngine.lastHost).append("/").append(this.url.trim()).toString();
        }

        /* Create and configure the HTTP connection, following redirects. */

        do {
            if (!openConnection(url, postData)) {
                running = false;
                return;
            }
        } while (!this.readHeaders());

        /* Fetch the page in chunks of 512 bytes and mark it ready. */

        timeout = 50 * 1000;
        startTime = System.currentTimeMillis();

        if (!this.readBody()) {
            HttpFetcher.result = null;
        }

        /* Clean up all streams by closing them - they will remain open if there is an error. */

        try {
            if (inStream != null) {
                inStream.close();
            }
            if (httpConn != null) {
                httpConn.close();
            }
        } catch (Exception e) {
        }

        /* The end-of-portion of the worker thread. */

        running = false;
    }
}
