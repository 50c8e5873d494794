import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Owns the socket connection to the server. A dedicated reader thread
 * ({@link #run()}) reads whole packets from the socket and pushes them onto
 * an internal queue, which {@link #poll()} drains. Small utility methods
 * open/close the socket and write a packet.
 */
public final class PacketConnection implements Runnable {

    public IcqClient client;
    public InputStream input = null;
    public OutputStream output = null;
    public SocketConnection socket = null;
    public SocketConnection connection = null;
    private Vector packetQueue;
    public volatile Thread readerThread = null;
    /** Outgoing packet sequence counter, seeded randomly on connect. */
    private int outSeq;
    /** Second sequence counter, used for packets of type 7. */
    private int snacSeq;
    /** Set once shutdown has been requested; tells {@link #run()} to exit. */
    private volatile boolean closing;

    public PacketConnection(IcqClient client) {
        this.client = client;
        closing = false;
    }

    /** Stop the reader thread and close the socket. */
    public final synchronized void shutdown() {
        closing = true;
        closeStreams();
        Thread.yield();
    }

    /** Close input, output and the socket. Safe to call from any thread. */
    private synchronized void closeStreams() {
        try {
            input.close();
        } catch (Exception ioe) {
        } finally {
            input = null;
        }
        try {
            output.close();
        } catch (Exception ioe) {
        } finally {
            output = null;
        }
        try {
            socket.close();
            connection.close();
        } catch (Exception ioe) {
        } finally {
            socket = null;
            connection = null;
        }
    }

    /**
     * Poll the inbound packet queue. Returns a newly parsed {@link IcqPacket}
     * or {@code null} if the queue is empty.
     */
    public final synchronized IcqPacket poll() throws Exception {
        byte[] data;

        if (packetQueue == null) {
            return null;
        }

        synchronized (packetQueue) {
            if (packetQueue.size() == 0) {
                return null;
            }

            data = (byte[]) packetQueue.elementAt(0);
            packetQueue.removeElementAt(0);
        }

        return client.parseRaw(data);
    }

    /** Serialize and send a packet. Packets of type 7 also get the second sequence counter. */
    public final synchronized void send(IcqPacket packet) throws Exception {

        if (output == null) {
            new Exception("");
        }

        synchronized (output) {
            packet.setSequence(outSeq++);
            if (packet.subType == 7) {
                packet.setIcqSequence(snacSeq++);
            }
            try {
                byte[] pkt = packet.toByteArray();
                ByteUtils.dump(pkt);
                output.write(pkt);
                output.flush();
                Thread.sleep(100);
                input.available();
            } catch (IOException ioe) {
                if (!closing) {
                    shutdown();
                    try {
                        IcqClient.checkError(69, "");
                    } catch (Exception ee) {
                        IcqClient.handleError(1);
                    }
                } else {
                    new Exception("");
                }
            }
        }
    }

    /** Number of received packets waiting in the queue. */
    public final synchronized int pendingCount() {
        if (this.packetQueue == null) {
            return 0;
        }
        return this.packetQueue.size();
    }

    /**
     * Open a TCP socket to {@code host}. Failures are ignored; the caller
     * checks which fields were set.
     */
    private synchronized void openSocket(String host) {
        try {
            String address = new StringBuffer().append("socket://").append(host).toString();
            connection = (SocketConnection) Connector.open(address, Connector.READ_WRITE);
            socket = connection;
            output = connection.openOutputStream();
            input = connection.openInputStream();
        } catch (Exception e) {
        }
    }

    /**
     * Connect to the server with up to 5 retries, seed the sequence counters
     * and start the background reader thread.
     *
     * @return {@code false} if an error check asks to give up.
     */
    public final synchronized boolean connect(String host) throws Exception {

        /* Try to open the socket up to 5 times, sleeping between attempts. */

        int attempt = 5;

        while (attempt > 0) {
            try {
                switch (AppConstants.flags[2]) {
                    case 0:
                        this.openSocket(host);
                        break;
                    case 1: {
                        break;
                    }
                }

                if (socket == null || connection == null || input == null || output == null) {
                    new StringBuffer().append("##not response ").
                    append(attempt).toString();
                    new StringBuffer().append("this.sc_r ").
                    append(socket).toString();
                    new StringBuffer().append("this.sc_w ").
                    append(connection).toString();
                    new StringBuffer().append("this.is ").
                    append(input).toString();
                    new StringBuffer().append("this.os ").
                    append(output).toString();
                    if (IcqClient.checkError(63, "")) {
                        return false;
                    }
                }
                attempt = -1;
            } catch (Exception e) {
                --attempt;
                try {
                    Thread.sleep(200);
                } catch (Exception ef) {
                }
            }
        }

        if (attempt == 0) {
            if (IcqClient.checkError(64, "")) {
                return false;
            }
        }

        /* Seed the packet counters and start reading from the server. */

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());

        this.closing = false;
        client.contactsChanged = false;

        if (readerThread == null) {

            readerThread = new Thread(this);
            readerThread.setPriority(Thread.MIN_PRIORITY);

            readerThread.start();

            this.outSeq = random.nextInt() % 4095;
            this.snacSeq = 1;
        }

        return true;
    }

    /**
     * Reader thread main loop: reads fixed-length 6-byte header, then body of
     * header-declared size, and pushes the combined packet onto the queue.
     */
    public final void run() {

        byte[] header = new byte[6];
        byte[] body = null;
        Object packet = null;
        int numRead = -1;

        synchronized (this) {
            packetQueue = new Vector();
        }

        try {

            /* Loop read from the server. */

            while (!closing) {

                /* Read 6 bytes of packet header. */

                int count = 0;

                try {

                    /* When flag 0 is set, wait until data is ready. */

                    if (AppConstants.flags[0] == 1) {
                        if (input == null) {
                            break;
                        }
                        while (input.available() == 0) {
                            Thread.sleep(250);
                        }
                    }

                    /* Fill the 6 - byte header, possibly with multiple reads. */

                    while ((numRead = input.read(header, count, header.length - count)) != -1) {
                        if ((count += numRead) >= header.length) {
                            break;
                        }
                    }

                } catch (Exception ioe) {
                    break;
                }

                try {

                    /* Check the packet header start byte. */

                    int dstByte = ByteUtils.getByte(header, 0);

                    if (dstByte != 42) {
                        if (IcqClient.checkError(65, "")) {
                            IcqClient.handleError(44);
                            break;
                        }
                    }

                    /* Read 'size' more bytes from the packet body. */

                    body = new byte[ByteUtils.readUShort(header, 4)];

                    count = 0;

                    while ((numRead = input.read(body, count, body.length - count)) != -1) {
                        if ((count += numRead) >= body.length) {
                            break;
                        }
                    }

                } catch (Exception ioe) {
                    break;
                }

                if (numRead == -1) {
                    break;
                }

                try {

                    /* Join header and body, queue the packet and wake the waiting thread. */

                    byte[] buf = new byte[header.length + body.length];

                    System.arraycopy(header, 0, buf, 0, header.length);
                    System.arraycopy(body, 0, buf, header.length, body.length);

                    synchronized (packetQueue) {
                        packetQueue.addElement(buf);
                    }

                    synchronized (IcqClient.waitLock) {
                        IcqClient.waitLock.notify();
                    }

                } catch (Exception ee) {
                }
            }

        } catch (Exception ioe) {

            new StringBuffer().append("ErrConnection.run() is").
            append(input).toString();

            System.out.println(new StringBuffer().append("").append(ioe.toString()).toString());
            try {
                IcqClient.handleError(2);
            } catch (Exception ee) {
            }
        }

        readerThread = null;
    }
}
