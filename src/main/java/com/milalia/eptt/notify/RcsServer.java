/*
 * Runs a line-oriented JSON-RPC server over TCP. run() binds the port and loops accepting
 * connections; for each one it registers a ClientWriter in the shared clients list and starts a
 * writer thread and a reader thread. The reader passes each incoming line to the single shared
 * JsonRpcServer and queues any reply on its paired writer. The forwarder and observer objects call
 * sendToClients, which queues a notification on every registered writer. The register methods must
 * hand the core managers and settings to the JsonRpcServer before clients send commands, and the
 * getters expose the observers so the core can deliver events through them.
 */
package com.milalia.eptt.notify;

import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.platform.Debug;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public final class RcsServer implements Runnable {

    private int port;
    private JsonRpcServer commandHandler = new JsonRpcServer();
    private MainObserver bridge = null;
    private CallManagerObserver notifier = new CallManagerObserver(this);
    /**
     * Eight call observers, each built with its own index 0 to 7; getChannel with any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private CallObserver[] channels = new CallObserver[8];
    private ListManagerObserver callForwarder = new ListManagerObserver(this);
    private LocationEventForwarder locationForwarder = new LocationEventForwarder(this);
    private MessageEventForwarder messageForwarder = new MessageEventForwarder(this);
    /**
     * Volatile because run() assigns it on the server thread while stop() reads it from another
     * thread.
     */
    private volatile ServerSocket serverSocket = null;
    /**
     * Holds one writer per live connection; every add, broadcast and remove synchronizes on this
     * Vector itself.
     */
    private Vector clients = new Vector();
    private volatile boolean running = true;

    public RcsServer(int port) {

        this.port = port;

        bridge = new MainObserver(this);

        for (int i = 0; i < 8; i++) {
            channels[i] = new CallObserver(this, i);
        }
    }

    public final void registerString(String username) {

        commandHandler.setUsername(username);
    }

    public final void registerStateChange(ServiceControl stateChange) {

        commandHandler.setClientControl(stateChange);
    }

    public final void registerPayload(ClientConfig payload) {

        commandHandler.setAudioSettings(payload);
    }

    public final void registerMain(Main main) {

        commandHandler.setMain(main);
    }

    public final void registerCallManager(CallManager callManager) {

        commandHandler.setCallManager(callManager);
    }

    public final void registerListManager(ListManager listManager) {

        commandHandler.setListManager(listManager);
    }

    public final void registerLocationManager(LocationManager locationManager) {

        commandHandler.setLocationManager(locationManager);
    }

    public final void registerMessageManager(MessageManager messageManager) {

        commandHandler.setMessageManager(messageManager);
    }

    public final MainObserver getBridge() {

        return bridge;
    }

    public final CallManagerObserver getNotifier() {

        return notifier;
    }

    public final CallObserver getChannel(int index) {

        return channels[index];
    }

    public final ListManagerObserver getCallForwarder() {

        return callForwarder;
    }

    public final LocationEventForwarder getLocationForwarder() {

        return locationForwarder;
    }

    public final MessageEventForwarder getMessageForwarder() {

        return messageForwarder;
    }

    /**
     * Clearing running alone would leave the thread blocked in accept; closing the socket makes
     * accept throw, and the loop then sees running false and exits.
     */
    public final void stop() {

        running = false;

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
            }
        }
    }

    public final void sendToClients(String notification) {

        Debug.debug1(8, "RCS: Send: Len: ",
                (notification != null ? notification.length() : -1));
        Debug.debug1(32, "RCS: Send: ", notification);

        // The newline ends each message, so one line carries exactly one JSON object, the same
        // framing the readers use for requests.
        notification = notification + "\n";

        // Holding the clients lock is cheap here because enqueue only appends under the writer's
        // queue lock and never touches the socket.
        synchronized (clients) {
            for (Enumeration e = clients.elements(); e.hasMoreElements(); ) {

                ClientWriter sender = (ClientWriter) e.nextElement();

                try {
                    // A failure on one client is logged and the loop goes on, so the other clients
                    // still receive the notification.
                    sender.enqueue(notification);
                } catch (Exception ex) {
                    Debug.exception(ex);
                }
            }
        }
    }

    @Override
    public final void run() {

        try {
            Debug.debug1(8, "RCS: Bind RCI to port ", port);
            // If binding fails the method returns at once, and no connection is ever served.
            serverSocket = new ServerSocket(port);
        } catch (IOException ex) {
            Debug.exception(ex);
            return;
        }

        while (running) {
            try {
                Debug.debug0(8, "RCS: waiting for connection");

                // Blocks until a client connects; an IOException, including the one caused by
                // stop() closing the socket, is logged and the loop re-checks running.
                Socket clientSocket = serverSocket.accept();

                Debug.debug0(8, "RCS: got new RCS connection");

                ClientWriter clientWriter = new ClientWriter(clientSocket);
                synchronized (clients) {
                    // The writer is listed before its thread starts, so broadcasts sent in between
                    // are queued rather than lost.
                    clients.add(clientWriter);
                }
                new Thread(clientWriter).start();

                ClientReader clientReader = new ClientReader(clientSocket, commandHandler, clientWriter);
                new Thread(clientReader).start();

            } catch (IOException ex) {
                Debug.exception(ex);
            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ex) {
            }
            serverSocket = null;
        }

        Debug.debug0(8, "RCS: exiting");
    }

    // Builds the version notification sent first to every new client.
    private static String versionNotification() {

        HashMap params = new HashMap();

        // The protocol version number is fixed at 3.
        params.put("version", 3);

        JSONRPC2Notification message = new JSONRPC2Notification("version", params);

        return message.toString() + "\n";
    }

    final class ClientReader implements Runnable {

        private Socket socket;
        private BufferedReader input;
        private JsonRpcServer dispatcher;
        private ClientWriter sender;
        private boolean active = false;

        public ClientReader(Socket socket, JsonRpcServer dispatcher, ClientWriter sender) {

            this.socket = socket;
            this.dispatcher = dispatcher;
            this.sender = sender;
        }

        @Override
        public final void run() {

            try {
                String inputLine;
                String outputLine;

                // If getInputStream throws, input stays null; the close call below then throws and
                // is swallowed.
                input =
                        new BufferedReader(
                        new InputStreamReader(
                        socket.getInputStream()));

                active = true;

                while (active) {

                    inputLine = input.readLine();

                    if (inputLine != null) {
                        // A request whose handling returns null gets no reply line.
                        outputLine = dispatcher.processRequest(inputLine);
                        if (outputLine != null) {
                            sender.enqueue(outputLine + "\n");
                        }
                    } else {
                        // readLine returns null at end of stream, which means the client closed
                        // its side.
                        Debug.debug0(8, "RCS-Reader: got null request");
                        active = false;
                    }
                }
            } catch (Exception ex) {
                Debug.exception(ex);
            }

            try {
                input.close();
            } catch (Exception ex) {
            }

            active = false;

            // Stopping the paired writer ends its thread, which closes the socket output stream
            // and removes the writer from clients. Closing a socket's output stream also closes
            // the socket itself.
            sender.stop();

            Debug.debug0(8, "RCS-Reader: Exiting");
        }
    }

    final class ClientWriter implements Runnable {

        private Socket socket;
        private DataOutputStream output;
        /**
         * Serves both as the pending-message list and as the monitor that the writer thread waits
         * on.
         */
        private Vector queue = new Vector();
        private volatile boolean active = true;

        ClientWriter(Socket socket) {

            this.socket = socket;
        }

        /**
         * notifyAll wakes a writer blocked on an empty queue so that it sees active false and
         * exits.
         */
        public final void stop() {

            active = false;

            synchronized (queue) {
                queue.notifyAll();
            }
        }

        /**
         * Never blocks and always returns true; the queue has no size limit.
         */
        public final boolean enqueue(String payload) {

            synchronized (queue) {
                queue.addElement(payload);
                queue.notifyAll();
            }

            return true;
        }

        @Override
        public final void run() {

            try {
                // If the stream can't be opened the writer marks itself inactive and skips the
                // send loop; the later close on a null stream throws and is swallowed.
                output = new DataOutputStream(socket.getOutputStream());
            } catch (Exception ex) {
                Debug.exception(ex);
                active = false;
            }

            synchronized (queue) {

                // send version string
                queue.insertElementAt(versionNotification(), 0);
            } // synchronized (queue)

            while (active) {

                Vector pending;

                synchronized (queue) {

                    // Loops on the condition so that a wake-up with nothing queued goes back to
                    // waiting, unless stop() has cleared active.
                    while (queue.isEmpty() && active) {
                        try {
                            Debug.debug0(8, "RCS-Sender: wait");
                            queue.wait();
                        } catch (InterruptedException ex) {
                            Debug.exception(ex);
                            active = false;
                        }
                    }

                    Debug.debug2(8, "RCS-Sender: wake-up to send ",
                            queue.size(), " items.");

                    // Copies and clears the queue under the lock, then writes outside it, so a
                    // slow socket never blocks callers of enqueue. For example, three queued
                    // notifications are all written in one wake-up.
                    pending = new Vector(queue);
                    queue.removeAllElements();
                } // synchronized (queue)

                // active is checked before each item, so after stop() the remaining batch is
                // dropped; a failed write is logged and the next item is still tried.
                for (int i = 0; active && i < pending.size(); i++) {
                    try {
                        String notification = (String) pending.elementAt(i);
                        // writeBytes sends only the low eight bits of each char, one byte per
                        // character.
                        output.writeBytes(notification);
                    } catch (Exception ex) {
                        Debug.exception(ex);
                    }
                }
            } // while active

            try {
                output.close();
            } catch (Exception ex) {
            }

            // Removing itself here ends broadcasts to this connection, whether the writer stopped
            // on the reader's request or by interruption.
            synchronized (clients) {
                clients.remove(ClientWriter.this);
            }

            Debug.debug0(8, "RCS-Sender: exiting");
        }
    }
}
