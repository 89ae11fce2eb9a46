/*
 * Serves the JSON-RPC link over TCP: start launches a thread that binds the port and accepts
 * clients, and each accepted socket gets a ClientWriter thread draining a message queue and a
 * ClientReader thread feeding newline-delimited requests to the RpcServer. Broadcasts from send go
 * through the shared connections list into every writer's queue, while a reader queues replies
 * only on its own client's writer. Each writer sends the version notification first. stop closes
 * client sockets and the listening socket, ending the accept loop; a reader that ends stops its
 * writer, and a writer that ends removes itself from connections.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Handles messages over a TCP port.
 */
public final class TcpRciServer extends RciServer implements Runnable {

    /**
     * volatile because stop, on a caller's thread, closes and clears the socket that run sets and
     * blocks on.
     */
    private volatile ServerSocket serverSocket = null;
    /**
     * Live writers, one per client; every add, remove and iteration holds this Vector's lock, so
     * send never iterates while the list changes.
     */
    private final Vector<ClientWriter> connections = new Vector<ClientWriter>();

    public TcpRciServer(final RealUtil util, final int port, final RpcServer rcp, final RciListener observer) {
        super(util, port, rcp, observer);
    }

    /**
     * running must be true before the thread starts, or the accept loop in run would exit at once.
     */
    public final void start() {
        running = true;
        (new Thread(this)).start();
    }

    public final void stop() {
        running = false;
        synchronized (connections) {
            // Closing the socket makes the reader's blocked readLine fail; stopSending wakes the
            // writer so it can close its stream and leave.
            for (ClientWriter writer : connections) {
                try {
                    writer.socket.close();
                } catch (IOException ioex) {
                    // no-op
                }
                writer.stopSending();
            }
        }
        if (serverSocket != null) {
            try {
                // Closing the listening socket makes a blocked accept in run throw; run catches it
                // and then sees running false.
                serverSocket.close();
                serverSocket = null;
            } catch (IOException ioex) {
                // no-op
            }
        }
    }

    public final void send(final String s) {
        Debug.debug1(8, "RCTCPS: Send: Len: ", s != null ? s.length() : -1);
        Debug.debug1(32, "RCTCPS: Send: ", s);
        // The trailing newline matches the one-line-per-message framing that ClientReader uses for
        // requests.
        String str = s + "\n";
        synchronized (connections) {
            for (ClientWriter writer : connections) {
                try {
                    // enqueue only appends and signals, so a slow client does not hold up send for
                    // the others.
                    writer.enqueue(str);
                } catch (Exception ex) {
                    Debug.exception(ex);
                }
            }
        }
    }

    /**
     * Open socket.<br/>
     * Listen for connections.
     */
    public final void run() {

        try {
            Debug.debug1(8, "RCTCPS: Bind RCI to port ", port);
            // If binding fails, the thread logs and ends without accepting any client.
            serverSocket = new ServerSocket(port);
        } catch (IOException ioex) {
            Debug.exception(ioex);
            return;
        }

        while (running) {

            try {
                Debug.debug0(8, "RCTCPS: waiting for connection");
                Socket socket = serverSocket.accept();

                Debug.debug0(8, "RCTCPS: got new RCTCPS connection");
                Debug.debug0(8, "RCTCPS: socket timeout=" + socket.getSoTimeout());
                Debug.debug0(8, "RCTCPS: socket linger=" + socket.getSoLinger());
                Debug.debug0(8, "RCTCPS: keep alive=" + socket.getKeepAlive());
                Debug.debug0(8, "RCTCPS: nagle=" + socket.getTcpNoDelay());
                Debug.debug0(8, "RCTCPS: recv buf size=" + socket.getReceiveBufferSize());

                // The writer joins connections before its thread starts, so broadcasts sent from
                // now on reach this client.
                ClientWriter writer = new ClientWriter(socket);
                synchronized (connections) {
                    connections.add(writer);
                }
                (new Thread(writer)).start();
                // The reader shares this socket and writer, so its responses go to this client
                // alone.
                ClientReader reader = new ClientReader(socket, rcp, writer);
                (new Thread(reader)).start();

            } catch (IOException ioex) {
                Debug.exception(ioex);
            }
        }
        // Checked for null because stop may already have closed and cleared the field.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ex) {
                // no-op
            }
            serverSocket = null;
        }
        Debug.debug0(8, "RCTCPS: exiting");
    }

    // Writes queued messages to a client socket.
    private final class ClientWriter implements Runnable {

        private final Socket socket;
        private DataOutputStream out;
        private final Vector<String> queue = new Vector<String>();
        /**
         * The writer's own flag, separate from the server's running; stopSending or an interrupted
         * wait clears it.
         */
        private volatile boolean running = true;
        private TcpRciServer owner;

        ClientWriter(final Socket socket) {
            this.owner = TcpRciServer.this;
            this.socket = socket;
        }

        /**
         * notifyAll wakes a writer blocked in queue.wait so it sees running false and leaves.
         */
        final void stopSending() {
            running = false;
            synchronized (queue) {
                queue.notifyAll();
            }
        }

        /**
         * Always returns true; the actual write happens later in run on the writer thread.
         */
        public final boolean enqueue(final String msg) {
            synchronized (queue) {
                queue.addElement(msg);
                queue.notifyAll();
            }
            return true;
        }

        public final void run() {

            try {
                // If the stream cannot be opened, running is cleared so the send loop never runs.
                out = new DataOutputStream(socket.getOutputStream());
            } catch (Exception ex) {
                Debug.exception(ex);
                running = false;
            }

            String msg = owner.versionIndMsg();
            // Index 0 puts the version notification ahead of any broadcasts queued between joining
            // connections and this thread starting.
            queue.insertElementAt(msg, 0);

            while (running) {
                String s = null;
                synchronized (queue) {
                    // Waiting in a loop rechecks both conditions after spurious wakeups and after
                    // stopSending.
                    while (queue.isEmpty() && running) {
                        try {
                            Debug.debug0(8, "RCTCPS-Sender: wait");
                            queue.wait();
                        } catch (InterruptedException iex) {
                            Debug.exception(iex);
                            running = false;
                        }
                    }

                    Debug.debug2(8, "RCTCPS-Sender: wake-up to send ", queue.size(), " items.");

                    // Once running is false, messages still queued are dropped rather than
                    // written.
                    if (running && !queue.isEmpty()) {
                        s = queue.firstElement();
                        // removeElement drops the first equal string, which is the head just
                        // taken, so messages leave in FIFO order.
                        queue.removeElement(s);
                    }
                }
                if (s != null) {
                    try {
                        // Writing outside the queue lock keeps enqueue from blocking on a slow
                        // socket; a failed write is logged and the loop continues.
                        out.write(s.getBytes(StandardCharsets.UTF_8));
                    } catch (Exception ex) {
                        Debug.exception(ex);
                    }
                }
            }
            try {
                out.close();
            } catch (Exception ex) {
                // no-op
            }
            // Takes the same lock as send and stop, so removal waits for any iteration in
            // progress.
            synchronized (owner.connections) {
                owner.connections.remove(this);
            }
            Debug.debug0(8, "RCTCPS-Sender: exiting");
        }
    }

    // Reads requests from a client socket and queues the responses.
    private final class ClientReader implements Runnable {

        private final Socket socket;
        private BufferedReader reader;
        private final RpcServer rpcServer;
        private final ClientWriter writer;
        private boolean reading = false;
        private TcpRciServer owner;

        ClientReader(final Socket socket, final RpcServer rpcServer, final ClientWriter writer) {
            this.owner = TcpRciServer.this;
            this.socket = socket;
            this.rpcServer = rpcServer;
            this.writer = writer;
        }

        public final void run() {

            try {
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                reading = true;
                String request;
                String response;
                while (reading) {
                    Debug.debug0(64, "RCTCPS: Recv: wait for data");

                    // readLine blocks for a full line; null means the client closed its side.
                    request = reader.readLine();
                    if (request != null) {
                        Debug.debug1(32, "RCTCPS: Recv: " , request);
                        // A null response queues nothing.
                        response = rpcServer.processRequest(request);
                        if (response != null) {
                            writer.enqueue(response + "\n");
                        }
                        // Each request calls startIdleTimer, which schedules the idle timer for
                        // IDLE_TIMEOUT when util is set.
                        owner.startIdleTimer();
                    } else {
                        Debug.debug0(8, "RCTCPS-Reader: got null request");
                        reading = false;
                    }

                }
            } catch (Exception ex) {
                Debug.exception(ex);
            }
            try {
                reader.close();
            } catch (Exception ex) {
                // no-op
            }
            reading = false;
            // Stopping the writer lets it close the stream and leave connections, so a gone client
            // gets no more broadcasts.
            writer.stopSending();
            Debug.debug0(8, "RCTCPS-Reader: Exiting");
        }
    }
}
