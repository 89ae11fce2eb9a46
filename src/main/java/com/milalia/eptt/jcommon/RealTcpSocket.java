/*
 * Carries framed packets over one TCP connection, optionally wrapped in TLS, and can race two
 * connection attempts to different addresses so that the first to connect is used. Each internal
 * socket has a sender thread, which opens the connection, starts a receiver thread, reports the
 * connection and then drains a packet queue, and a receiver thread, which reads frames until the
 * stream fails. All events from both internal sockets reach one shared listener, which stops the
 * losing socket, reports the connection once, and reports a closed socket only when both sides are
 * down. Every frame is two 0xFE marker bytes, a two-byte big-endian length and the data.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.TcpSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class RealTcpSocket implements TcpSocket {
    
    
    private final RealNetwork network;
    private final int id; 
    private final boolean useTls;
    
    /**
     * Name the addresses were looked up for; the TLS certificate is checked against it.
     */
    private String hostName = null;
    
    private Socket.Listener listener = null;
    
    /**
     * Incremented by each constructor; the value tags log lines and thread names so that the two
     * threads of one instance can be told apart.
     */
    private static int nextTcpId = 0;
    
    /**
     * Socket A is always the first or only attempt; socket B is started only by the address-list
     * connect when a second address is given.
     */
    private final TcpSocketInternal socketA;
    private final TcpSocketInternal socketB;
    
    /**
     * Both internal sockets get the same listener object, so its didConnect and didDisconnect
     * flags are shared across the race.
     */
    RealTcpSocket(RealNetwork net, boolean useTls) {
        this.network = net;
        this.useTls = useTls;
        this.id = nextTcpId++;
        
        socketA = new TcpSocketInternal("A");
        socketB = new TcpSocketInternal("B");

        InternalListenerImpl internalListener = new InternalListenerImpl();
        socketA.setListener(internalListener);
        socketB.setListener(internalListener);
    }
    
    /**
     * Must be called before connect, because the internal callbacks call listener without a null
     * check and run on the socket threads.
     */
    @Override
    public final void registerListener(Socket.Listener t) {
        listener = t;
    }
    
    /**
     * Only the address-list connect uses this name, so it has to be set before that call to take
     * effect.
     */
    final void setHostName(String name) {
        hostName = name;
    }
    
    /**
     * Returns true once the sender thread of socket A is started, not when connected; the outcome
     * arrives later through the listener. An address that cannot be resolved fails later in the
     * sender thread and is reported as a disconnect.
     */
    @Override
    public final boolean connect(String host, int port, int priority) {
        Debug.debug3(8, "TCP[", id, "]: Connect socket A to ", host);
        try {
            InetSocketAddress ia = new InetSocketAddress(host, port);
            socketA.start(ia,priority);
        } catch (Exception e) {
            Debug.debug3(1, "TCP[", id, "]: Connect failed: ", e.toString());
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
   
    
    /**
     * An empty list or an address of the wrong byte length throws here and is turned into false.
     */
    @Override
    public final boolean connect(Network.IpAddress[] ipList, int port, int priority) {
        try {
            InetAddress ia = InetAddress.getByAddress(hostName, ipList[0].address);
            InetSocketAddress sa = new InetSocketAddress(ia,port);
            Debug.debug3(8, "TCP[", id, "]: Connect socket A to ", sa);
            socketA.start(sa, priority);
            
            // With one address only socket A runs, and socket B stays without a socket, which
            // counts as disconnected.
            if (ipList.length > 1) {
                ia = InetAddress.getByAddress(hostName, ipList[1].address);
                sa = new InetSocketAddress(ia,port);
                Debug.debug3(8, "TCP[", id, "]: Connect socket B to ", sa);
                socketB.start(sa, priority);
            }
        } catch (Exception e) {
            Debug.debug3(1, "TCP[", id, "]: Connect failed: ", e.toString());
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Stopping an internal socket closes its socket and clears its running flags, so neither side
     * reports a disconnect afterwards.
     */
    @Override
    public final void close() {
        Debug.debug2(8, "TCP[" , id , "]: close");
        try {
        	socketA.stop();
        	socketB.stop();
        } catch (Exception e) {
            // Ignore 
        }
        Debug.debug2(8, "TCP[", id, "]: exit close");
    }
    
    /**
     * Uses socket A when it is connected, else socket B; false only when neither is connected,
     * otherwise the result of queueing, which is true.
     */
    @Override
    public final boolean sendPacket(Packet p) {
    	if (socketA.isConnected()) {
            return(socketA.sendPacket(p));
        }
    	if (socketB.isConnected()) {
            return(socketB.sendPacket(p));    		
    	}
        return false;
    }
    
    /**
     * If A reports connected but has lost its socket before the address is read, the lookup falls
     * through to B.
     */
    public final Network.IpAddress getLocalIpAddress() {
    	Network.IpAddress a;
    	if (socketA.isConnected()) {
    		a = socketA.getLocalIpAddress();
    		if (a != null)
    			return a;
    	}
    	if (socketB.isConnected()) {
    		return(socketB.getLocalIpAddress());
    	}
        return null;
    }
    
    @Override
    public final Network.IpAddress getRemoteIpAddress() {
    	Network.IpAddress a;
    	if (socketA.isConnected()) {
    		a = socketA.getRemoteIpAddress();
    		if (a != null)
    			return a;
    	}
    	if (socketB.isConnected()) {
            return(socketB.getRemoteIpAddress());
        }
        return null;
    }
    
    /**
     * Both port getters return 0 when neither internal socket is connected.
     */
    public final int getLocalPort() {
    	if (socketA.isConnected()) {
            return(socketA.getLocalPort());
    	}
        if (socketB.isConnected()) {
            return(socketB.getLocalPort());
        }
        return 0;
    }
    
    @Override
    public final int getRemotePort() {
    	if (socketA.isConnected()) {
    		return(socketA.getRemotePort());
    	}
    	if (socketB.isConnected()) {
            return(socketB.getRemotePort());
        }
        return 0;
    }

    /**
     * The value is read only in the sender thread before its connect, so a change after a socket
     * has started does not affect it.
     */
    @Override
    public final void setTos(int tos) {
    	socketA.setTos(tos);
    	socketB.setTos(tos);
    }
    

    private interface InternalListener {
        void connected(TcpSocketInternal s);
        void packet(TcpSocketInternal s, Packet p);
        void disconnected(TcpSocketInternal s, String err);
        void sendFailure(TcpSocketInternal s, String err);
        void readFailure(TcpSocketInternal s, String err);
    }
    
    /**
     * didConnect makes only the first socket to connect count; didDisconnect makes the
     * closed-socket error reach the listener at most once.
     */
    private final class InternalListenerImpl implements InternalListener {
    	private boolean didConnect = false;
    	private boolean didDisconnect = false;
    	
        @Override
        public final void connected(TcpSocketInternal s) {
        	synchronized(this) {
	            Debug.debug4(8,"TCP[", id, "]: socket ", (s == socketA?"A":"B"), " connected");
	            // A second socket finishing its connect after the first is ignored here; the first
	            // one has already stopped it.
	            if (didConnect) {
	            	Debug.debug2(2, "TCP[", id, "]: socket already connected. Drop this one.");
	            	return;
	            }
	            didConnect = true;
            }
            // Stopping the loser clears its running flags, so its own threads report no failure
            // when their socket is closed under them.
            if (s == socketA) {
            	Debug.debug2(8, "TCP[", id, "]: close socket B");
            	socketB.stop();
            }
            else if (s == socketB) {
                Debug.debug2(8, "TCP[", id, "]: close socket A");
            	socketA.stop();
            	
            }
            // Runs on the winning socket's sender thread, before that thread enters its send loop.
            listener.socketConnectedInd();            
        }
        
        @Override
        public final void packet(TcpSocketInternal s, Packet p) {
            listener.packetInd(p);            
        }
        
        /**
         * A failure is reported only when the other socket is already disconnected, so while one
         * attempt of the race is still alive the failure of the other is dropped.
         */
        @Override
        public final void disconnected(TcpSocketInternal s, String error) {
        	boolean otherDisconnected;
        	boolean report = false;
        	
        	otherDisconnected = false;
        	// Example: after a single-address connect, socket B never gets a socket, so
        	// isDisconnected on B is true and a failure of A is reported at once.
        	if (s == socketA)
        	{
        		otherDisconnected = socketB.isDisconnected();
        	}
        	else
            {
        		otherDisconnected = socketA.isDisconnected();
            }
        	
        	synchronized(this) {
	            Debug.debug5(8,"TCP[", id , "]: socket ", (s == socketA?"A":"B"), " disconnected. ", error);
	            if (didDisconnect) {
	            	Debug.debug2(2, "TCP[", id, "]: socket already disconnected. Drop this one.");
	            	return;
	            }
	            
	            if (((s == socketA) && (otherDisconnected)) ||
	            	((s == socketB) && (otherDisconnected))) {
	            	didDisconnect = true;
	            	report = true;
	            }
        	}
            
            if (report) {
	            // No socket ever connected, so besides the socket error the network observer, if
	            // any, hears of a connect failure.
	            if (!didConnect) {
	                RealNetwork.Observer obs = network.getObserver();
	                if (obs != null) {
	                    obs.error(RealNetwork.Error.TCP_CONNECT_FAILURE);
	                }
	            }
	            
	            listener.error(Socket.Listener.Error.ERROR_SOCKET_CLOSED, error);
            }
        }
        
        /**
         * Send and read failures take the same path as a disconnect and share its once-only rule.
         */
        @Override
        public final void sendFailure(TcpSocketInternal s, String error) {
            disconnected(s, error);        
        }
        
        @Override
        public final void readFailure(TcpSocketInternal s, String error) {
            disconnected(s, error);
        }
    }
    

	/**
	 * One connection attempt with its own socket, sender and receiver; its threads are made in the
	 * constructor, so a second start fails in Thread.start and the caller's connect returns false.
	 */
	private final class TcpSocketInternal {
	    private final String AorB;
	    
	    private final Sender sender;
	    private final Receiver receiver;
	    
	    private java.net.Socket socket = null;
	    private InetSocketAddress to = null;
	    private int priority;
	    private int tos = 0;
	    
	    private final Object socketSync = new Object(); // guards access to socket
	
	    private InternalListener listener;
	    
	    TcpSocketInternal(String _AorB) {
	        AorB = _AorB;
	        sender = new Sender(_AorB);
	        receiver = new Receiver(_AorB);
	    }
	    
	    final void setListener(InternalListener l) {
	        listener = l;
	    }
	    
	    final void setTos(int t) {
	    	tos = t;
	    }
	        
	    /**
	     * Target and priority are stored before the sender thread starts, because that thread
	     * reads them.
	     */
	    final void start(InetSocketAddress _to, int _priority) {
	        to = _to;
	        priority = _priority;
	        sender.start();
	    }
	    
	    /**
	     * Running flags are cleared first so that the exceptions caused by closing the socket are
	     * not reported as failures.
	     */
	    final void stop() {
	        receiver.stop();
	        sender.stop();

	        synchronized(socketSync) {
	        	if (socket != null) {
	        		//
	        		// NOTE: By closing socket here, a blocked receiver thread
	        		// gets an exception and drops out of its run loop.
	        		//
	                Debug.debug3(8, "TCP[", AorB, id, "]: Close socket");
	            	try {
	            		socket.close();
	            	} catch (IOException e) {
	            		// Ignore
	            	}
	            	// Prevent double close
	            	socket = null;	
	        	}
	        }
            Debug.debug3(8, "TCP[", AorB, id, "]: exit stop");
	    }
	    
	    /**
	     * Both checks can be false at once while a socket exists but its connect has not finished
	     * yet.
	     */
	    final boolean isConnected() {
	    	boolean ret = false;
	    	synchronized(socketSync) {
	    		ret = ((socket != null) && socket.isConnected());
	    	}
	    	return ret;	    	
	    }
	    final boolean isDisconnected() {
	    	boolean ret = false;
	    	synchronized(socketSync) {
	    		ret = ((socket == null) || socket.isClosed());
	    	}
	    	return ret;	    	
	    }

	    	    
	    final Network.IpAddress getLocalIpAddress() {
	    	InetAddress a = null;
        	synchronized(socketSync) {
		    	if (socket != null) {
		    		if (socket.isConnected()) {	    	
		    			a = socket.getLocalAddress();
		    		}
		    	}
        	}
	    	if (a != null) {
		    	Network.IpAddress ip = new Network.IpAddress();
		    	// The type is 1 for IPv6 and 0 otherwise, with a 16- or 4-byte address to match.
		    	ip.type = (a instanceof Inet6Address ? 1 : 0);
		    	ip.address = a.getAddress();
		    	return ip;
	    	}
	    	return null;
	    }
	    
	    final int getLocalPort() {
           	synchronized(socketSync) {
		    	if (socket != null) {
		    		if (socket.isConnected())
		    			return(socket.getLocalPort());
		    	}
           	}
	    	return 0;
	    }

	    
	    final Network.IpAddress getRemoteIpAddress() {
	    	InetAddress a = null;
        	synchronized(socketSync) {
		    	if (socket != null) {
		    		if (socket.isConnected()) {	    	
		    			a = socket.getInetAddress();
		    		}
		    	}
        	}
	    	if (a != null) {
		    	Network.IpAddress ip = new Network.IpAddress();
		    	ip.type = (a instanceof Inet6Address ? 1 : 0);
		    	ip.address = a.getAddress();
		    	return ip;
	    	}
	    	return null;
	    }
	    
	    final int getRemotePort() {
        	synchronized(socketSync) {
		    	if (socket != null) {
		    		if (socket.isConnected())
		    			return(socket.getPort());
		    	}
    	    }
	    	return 0;
	    }
	    
	    /**
	     * Only queues the packet; a write error shows up later as a send failure, not in this
	     * result.
	     */
	    final boolean sendPacket(final Packet p) {
	        return sender.sendPacket(p);
	    }
	    
	    
	    private final class Sender implements Runnable {
	        private final Vector<Packet> queue = new Vector<Packet>();
	        private final Thread thread;
	        private boolean running = true;
	        private OutputStream outputStream = null;
	        
	        Sender(String _AorB) {
	            // Thread names take the form TcpTx-A3 for socket A of instance 3.
	            thread = new Thread(this, "TcpTx-"+_AorB+id);
	        }
	        
	        final void start() {
	            thread.setPriority(priority);
	            thread.start();
	        }
	        
	        /**
	         * Waking the queue lets a sender blocked in wait see running as false and leave its
	         * loop.
	         */
	        final void stop() {
	            Debug.debug3(8, "TCP[", AorB, id, "]: Sender.stop");
	            running = false;
	            synchronized(queue) {
	                queue.notifyAll(); // wake up sender
	            }
	        }
	        
	        final boolean sendPacket(Packet p) {
	            Debug.debug4(64,"TCP[", AorB, id, "]: queue sendPacket: ", p.len);
	            synchronized(queue) {
	                queue.addElement(p);
	                queue.notifyAll();
	            }
	            return true;
	        }
	        
	        /**
	         * Runs in order: create the socket, connect it (with TLS if set), start the receiver
	         * and report the connection, then send queued packets until stopped.
	         */
	        public final void run() {
	            try {
	                // If stop ran before this thread, no socket is made and every later step is
	                // skipped.
	                synchronized(socketSync) {
	                    if (running) {
	                        socket = new java.net.Socket();
	                    }
	                }
	            } catch (Exception e) {
	                Debug.debug4(8, "TCP[", AorB, id, "]: SocketException: ", e.toString());
	                socket = null;
	                listener.disconnected(TcpSocketInternal.this, e.toString());
	                return;
	            }
	            
	            // Establish connection
	            try {
	                java.net.Socket s = null;
	                
	                Debug.debug4(8, "TCP[", AorB, id, "]: Connect to ", to);
	                
	                // The socket is copied under the lock so that the blocking connect below runs
	                // without holding it.
	                synchronized(socketSync) {
		                if (running && (socket != null))
		                {
		                	s = socket;
		                }
	                }
	                
	                if (s != null) {
		                s.setTcpNoDelay(true);
		                s.setKeepAlive(true);
		                
	            		// Traffic class is set only for values 1 to 255; for example 184 is
	            		// applied, while 0 leaves the system default.
	            		boolean comp1 = (tos > 0); 
	            		boolean comp2 = (tos < 256);
		                if (comp1 & comp2) {
			                Debug.debug4(8, "TCP[", AorB, id, "]: set TOS=", tos);
		                    s.setTrafficClass(tos);
		                }
	            
	                    // Longer connect timeout for network type 20
	                    int connectTimeoutMs = (network.getNetworkType() == Network.NetworkType.SATELLITE) ? 20000 : 10000;
	                    // The timeout is 20000 ms on a satellite network and 10000 ms on any
	                    // other.
	                    s.connect(to, connectTimeoutMs);			
	                    
	                    // TLS runs over the connected socket, with the default certificate and
	                    // host name checks. It takes the place of the socket, so stop closes it
	                    // and the streams below come from it; a failed handshake throws here.
	                    if (useTls) {
	                        // The last argument makes closing the TLS socket close the plain
	                        // socket under it as well. The host string is the name given to the
	                        // address, so with a host name set the certificate is checked against
	                        // that name.
	                        SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, to.getHostString(), to.getPort(), true);
	                        SSLParameters params = tls.getSSLParameters();
	                        params.setEndpointIdentificationAlgorithm("HTTPS");
	                        tls.setSSLParameters(params);
	                        synchronized(socketSync) {
	                            // If stop has already cleared the socket, the TLS socket is not
	                            // stored, so that stop is not undone.
	                            if (socket == s) {
	                                socket = tls;
	                            }
	                        }
	                        tls.startHandshake();
	                    }
	                }
	            }
	            catch (Exception e) {
	                Debug.debug4(8, "TCP[", AorB, id, "]: SocketException: ", e.toString());
	                // Any connect, TLS or handshake error closes and clears the socket, so the
	                // other side's isDisconnected check sees this side as down.
	                synchronized(socketSync) {
		                if (socket != null) {
		                    try {
		                        socket.close();
		                    } catch (IOException e1) {
		                        // Ignore
		                    }
		                    socket = null;
		                }
	                }
	                // After a stop the failure is expected and not reported.
	                if (running) {
	                    listener.disconnected(TcpSocketInternal.this, e.toString());
	                }
	                return;
	            }
	            
	            // Start receiver and report the connection
	            try {
		            Network.IpAddress rip = null;
		            Network.IpAddress lip = null;
		            
	                if (running) {
	            		receiver.start();
	                }
	                
	                // The output stream and both addresses are read under the lock, where the
	                // socket cannot be cleared in between.
	                synchronized(socketSync) {
		                if (running && (socket != null))
		                {
			        		outputStream = socket.getOutputStream();
			        		rip = getRemoteIpAddress();
			        		lip = getLocalIpAddress();
		                }
	                }
	                
	                if (running) {
				        // The remote address of this connection is passed to the network object
				        // before the connection is reported.
				        network.setTcpSocketHostIp(rip.address);
		                Debug.debug0(8, "TCP[" + AorB + id + "]: connected from " + Helpers.toHexString(lip.address) + ":" + getLocalPort() + " to " + Helpers.toHexString(rip.address) + ":" + getRemotePort());
		                listener.connected(TcpSocketInternal.this);
			        }
	                
	                Debug.debug3(8, "TCP[", AorB, id, "]: enter sender run loop");
	                
	                // Enter sender loop
	                synchronized(queue) {
	                    // The queue lock is held while writing, so callers of sendPacket wait
	                    // while a write is in progress.
	                    while(running) {
	                        while (queue.isEmpty() && running) {
	                            try {
	                                queue.wait();
	                            } catch(InterruptedException e) {
	                                Debug.exception(e);
	                                running = false;
	                            }
	                        }
	                        Debug.debug5(64, "TCP[", AorB, id, "]: Sender wake-up to send ", queue.size(), " items.");
	
	                        // A failed write is reported and the loop goes on to the next packet;
	                        // repeated reports are dropped once the listener has set
	                        // didDisconnect.
	                        while(running && !queue.isEmpty()) {
	                            try {
	                                Packet p = queue.firstElement();
	                                queue.removeElement(p);
	                                
	                                //
	                                // frame packet: 2 marker bytes + 2 bytes length + data
	                                //
	                                byte[] pack = new byte[4+p.len];
	                                // Example: a 300-byte packet goes out as FE FE 01 2C followed
	                                // by the 300 data bytes, since 300 is 1 times 256 plus 44.
	                                pack[0] = (byte) 0xFE;
	                                pack[1] = (byte) 0xFE;
	                                pack[2] = (byte) (p.len >> 8);
	                                pack[3] = (byte) (p.len     );
	                                System.arraycopy(p.data, 0, pack, 4, p.len);
	                    
	                                outputStream.write(pack);
	                            } catch (Exception e) {
	                                Debug.debug3(2, "TCP[", AorB, id, "]: ERROR_WRITE_FAILED");
	                                if (running) {
	                                	listener.sendFailure(TcpSocketInternal.this, e.toString());
	                                }
	                            }
	                        }
	                    }
	                }
	                
	                Debug.debug3(8, "TCP[", AorB, id, "]: Exiting TCP sender thread");
	            }
	            catch (Exception e) {
	                // If we were running and this exception happened, then lower-layer failure
	                if (running) {
	                    // An error outside a single write, such as getting the output stream,
	                    // closes the socket and is reported as a disconnect.
	                    Debug.exception(e);
	                    synchronized(socketSync) {
		                    if (socket != null) {
		                        try {
		                            socket.close();
		                        } catch (IOException e1) {
		                            
		                        }
		                        socket = null;
		                    }
	                    }
	                    listener.disconnected(TcpSocketInternal.this, e.toString());
	                }
	            }
	        }
	    }

	    /**
	     * Started by the sender only after the connect succeeds, so it reads from a connected
	     * socket.
	     */
	    private final class Receiver implements Runnable {
	        private final Thread thread;
	        private InputStream inputStream = null;
	        private boolean running = true;
	        
	        Receiver(String _AorB) {
	            thread = new Thread(this, "TcpRx-"+_AorB+id);
	        }
	        
	        final void start() {
                Debug.debug3(8, "TCP[", AorB, id, "]: start receiver thread");
	            thread.setPriority(priority);
	            thread.start();
	        }
	        
	        /**
	         * Only clears the flag; a thread blocked in read leaves its loop through the exception
	         * raised when stop closes the socket.
	         */
	        final void stop() {
                Debug.debug3(8, "TCP[", AorB, id, "]: Receiver.stop");
	            running = false;
	            
	            // Receiver can drop out of run loop by exception when socket.close is called.
	        }
	        
	        
	        /**
	         * End of stream and read errors both become exceptions, which are reported as a read
	         * failure while running.
	         */
	        public final void run() {
	            try {
	                    synchronized(socketSync) {
		                    if (running && (socket != null))
		                    {
		                    	inputStream = socket.getInputStream();
		                    }
	                    }
	                    
	                    Debug.debug3(8, "TCP[", AorB, id, "]: Enter receiver run loop");
	                    while (running) {
	                        int t = -1;
	                        int n = -1;
	                        // Bytes are skipped until a marker, and n counts the bytes dropped;
	                        // for the stream 00 FE 07 FE this loop drops 00 and the next loop
	                        // drops 07.
	                        while (t != 0xFE) {
	                            t = inputStream.read();
	                            n++;
	                            if (t < 0) {
	                                Debug.debug4(2, "TCP[", AorB, id, "]: Read byte fail H1. Discards ", Integer.toString(n));
	                                throw new IOException();
	                            }
	                        }
	                        t = -1;
	                        n = -1;
	                        // The second marker does not have to follow the first directly;
	                        // anything between them is discarded.
	                        while (t != 0xFE) {
	                            t = inputStream.read();
	                            n++;
	                            if (t < 0) {
	                                Debug.debug4(2, "TCP[", AorB, id, "]: Read byte fail H2. Discards ", Integer.toString(n));
	                                throw new IOException();
	                            }
	                        }
	                        
	                        // The length is big-endian, so h=1 and l=44 give a 300-byte packet.
	                        int h = inputStream.read();
	                        int l = inputStream.read();
	                        if ((h < 0) || (l < 0)) {
	                            Debug.debug6(2, "TCP[", AorB, id, "]: Read byte fail L: ", Integer.toString(h), ": ", Integer.toString(l));
	                            throw new IOException();
	                        }
	                        	
	                        // The packet is sized to the received length, so a length of 0 gives
	                        // an empty packet and reads no data.
	                        Packet p = new Packet((h<<8) + l);
	                        p.len = (h<<8) + l;
	                        
	                        for (int i=0; i<p.len; i++) {
	                            t = inputStream.read();
	                            if (t < 0) {
	                                Debug.debug4(2, "TCP[", AorB, id, "]: Read byte fail D", i);
	                                throw new IOException();
	                            }
	                            p.data[i] = (byte)t;
	                        }
	                        
	                        Debug.debug5(8, "TCP[", AorB, id, "]: Got ", p.len, " byte packet");
	                        // Each frame is handed over on this thread before the next one is
	                        // read.
	                        listener.packet(TcpSocketInternal.this, p);                
	                    }
	                    Debug.debug3(8, "TCP[", AorB, id, "]: Exiting TCP receiver thread");
	            } catch (Exception e) {
	                // Once stop has cleared running, the exception from closing the socket is
	                // ignored.
	                if (running) {
	                    Debug.debug4(2, "TCP[", AorB, id, "]: Socket read failure: ", e.toString());
	                    listener.readFailure(TcpSocketInternal.this, e.toString());
	                }
	            }
	        }
	    }
	}
}
