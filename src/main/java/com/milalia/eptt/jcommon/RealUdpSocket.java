/*
 * Wraps two JDK datagram sockets, A and B, behind the platform UDP socket interface, each driven
 * by its own sender thread and receiver thread. Connecting by host name uses only A. Connecting by
 * raw address with flags 0 on a non-satellite network also starts B, whose sender rewrites the
 * IPv4 target into a synthesized IPv6 address. Outgoing packets go to every open socket until one
 * of them receives a packet; that socket becomes the only one used, and the other's queue is
 * dropped. One internal listener merges both sockets' events, reporting the first connect once and
 * an error only after both are marked closed.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.UdpSocket;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class RealUdpSocket implements UdpSocket {

	/**
	 * Source of the per-instance ids used in log tags and thread names, e.g. id 3 gives threads
	 * "UdpTx-A3" and "UdpRx-A3".
	 */
	private static int nextUdpId = 0;
	private final int id;
	private final RealNetwork network;

	private Socket.Listener listener = null;

	/**
	 * The socket chosen for sending: set by connect(String), or by the first socket to receive a
	 * packet; null until then and after close().
	 */
	private UdpSocketInternal useSocket;

	private final UdpSocketInternal socketA;
	private final UdpSocketInternal socketB;

	/**
	 * A flag is true when that socket was never started or has failed or stopped; the outer
	 * listener sees an error only once both are true.
	 */
	private boolean socketAclosed = false;
	private boolean socketBclosed = false;

	// prevent stop() from cleaning up in the middle of the above cleanup routines
	private final Object cleanupSync = new Object();
	
	/**
	 * Maps an IPv4 target to the canonical host name found by B's reverse lookup; static so all
	 * instances share it, and cleared only by flushReverseDnsCache().
	 */
	private static final Map<InetAddress, String> reverseDnsCache = Collections.synchronizedMap(new HashMap<InetAddress, String>(2));

	// constructor
	public RealUdpSocket(RealNetwork nw) {
		network = nw;
		id = nextUdpId++;

		socketA = new UdpSocketInternal("A");
		socketB = new UdpSocketInternal("B");
		// A single listener instance serves both sockets, so its didConnect flag covers A and B
		// together.
		InternalListenerImpl internalListener = new InternalListenerImpl();
		socketA.setListener(internalListener);
		socketB.setListener(internalListener);
	}

	@Override
	public final void registerListener(Socket.Listener arg) {
		listener = arg;
	}

	@Override
	public final boolean connect(String ip, int port, int priority) {
		Debug.debug5(8, "UDP[", id, "]: connect A socket to ", ip, ":", port);
		// a host name connect only uses the A socket
		socketAclosed = false;
		// B is marked closed without being started, so sendPacket never queues to it and a failure
		// on A alone already counts as both sockets closed.
		socketBclosed = true;
		useSocket = socketA;
		socketA.start(ip, port, priority);
		return true;
	}

	@Override
	public final boolean connect(int flags, byte[] ip, int port, int priority) {
		InetAddress ipAddr;
		try {
			// getByAddress accepts only 4 or 16 bytes; any other length throws, and both sockets
			// are marked closed without starting any thread.
			ipAddr = InetAddress.getByAddress(ip);
		} catch (UnknownHostException e) {
			Debug.debug3(1, "UDP[", id, "]: connect failed: ", e.toString());
			e.printStackTrace();
			socketAclosed = true;
			socketBclosed = true;
			return false;
		}
		// B stays closed unless flags is 0 and the network is not satellite.
		socketBclosed = true;
		if (flags == 0) {
			if (network.getNetworkType() != Network.NetworkType.SATELLITE) {
				// use "B" socket only if some non IPv6 on the
				// device
				socketBclosed = false;
				// B is given the fake-IPv6 flag, so its sender thread replaces this address before
				// connecting; A connects to it unchanged.
				socketB.start(true, ipAddr, port, priority);
			}
		}
		socketAclosed = false;
		socketA.start(ipAddr, port, priority);
		return true;
	}

	@Override
	public final void close() {
		synchronized (cleanupSync) {
			Debug.debug2(8, "UDP[", id, "]: close");
			// Clearing the listener first keeps disconnect callbacks caused by stopping the
			// sockets from reaching the outer listener.
			listener = null; // don't call us in close
			useSocket = null;
			socketAclosed = true;
			if (socketA != null) {
				socketA.stop();
			}
			socketBclosed = true;
			if (socketB != null) {
				socketB.stop();
			}
		}
	}

	@Override
	public final boolean sendPacket(Packet pkt) {
		// Fast path once a socket has been chosen and is still open: only that one gets the
		// packet.
		if (useSocket != null && !(useSocket == socketA ? socketAclosed : socketBclosed)) { // a bit optimization
			return useSocket.sendPacket(pkt);
		}
		// Until a socket is chosen, the packet is queued to every open socket, so the peer may get
		// it twice.
		boolean ret = false;
		if (!socketAclosed) {
			Debug.debug4(64, "UDP[", id, "]: Queue for send ", pkt.len, " byte packet on socket A");
			ret = socketA.sendPacket(pkt);
		}
		// add to B as well if open
		boolean retB = false;
		if (!socketBclosed) {
			Debug.debug4(64, "UDP[", id, "]: Queue for send ", pkt.len, " byte packet on socket B");
			retB = socketB.sendPacket(pkt);
		}
		// Each sender's queue call returns true, so the result is false only when both sockets are
		// closed, e.g. A open and B closed gives true.
		ret |= retB;
		return ret;
	}

	public final Network.IpAddress getLocalIpAddress() {
		synchronized (cleanupSync) {
			Network.IpAddress ipAddress = null;
			// A is preferred; B is asked only when A is not connected or has no local address.
			if (socketA != null && socketA.isConnected()) {
				ipAddress = socketA.getLocalIpAddress();
				if (ipAddress != null) {
					return ipAddress; // normal case, get it from A
				}
			}
			if (socketB != null && socketB.isConnected()) {
				ipAddress = socketB.getLocalIpAddress();
				if (ipAddress != null) {
					return ipAddress; // try B if A not available
				}
			}
			return null;
		}
	}

	@Override
	public final Network.IpAddress getRemoteIpAddress() {
		synchronized (cleanupSync) {
			Network.IpAddress ipAddress = null;
			if (socketA != null && socketA.isConnected()) {
				ipAddress = socketA.getRemoteIpAddress();
				if (ipAddress != null) {
					return ipAddress; // normal case, get it from A
				}
			}
			if (socketB != null && socketB.isConnected()) {
				ipAddress = socketB.getRemoteIpAddress();
				if (ipAddress != null) {
					return ipAddress; // try B if A not available
				}
			}
			return null;
		}
	}

	@Override
	public final int getLocalPort() {
		synchronized (cleanupSync) {
			if (socketA != null && socketA.isConnected()) {
				return socketA.getLocalPort();
			}
			if (socketB != null && socketB.isConnected()) {
				return socketB.getLocalPort();
			}
			// 0 means neither socket has completed DatagramSocket.connect.
			return 0;
		}
	}

	@Override
	public final int getRemotePort() {
		synchronized (cleanupSync) {
			if (socketA != null && socketA.isConnected()) {
				return socketA.getRemotePort();
			}
			if (socketB != null && socketB.isConnected()) {
				return socketB.getRemotePort();
			}
			return 0;
		}
	}

	@Override
	public final void setTos(int tos) {
		// The value is only stored; a sender applies it just before its socket connects, so a
		// later call does not change a socket that is already connected.
		socketA.setTos(tos);
		socketB.setTos(tos);
	}

	private final class InternalListenerImpl implements InternalListener {
		/**
		 * Set on the first connected callback from either socket, so socketConnectedInd fires at
		 * most once; also decides whether closing is reported as a bind failure.
		 */
		private boolean didConnect = false;
		@Override
		public final void connected(UdpSocketInternal socket) {
			Debug.debug4(8, "UDP[", id, "]: Socket ", socket == socketA ? "A" : "B", " Connected");
			if (listener != null && !didConnect) {
				listener.socketConnectedInd();
			}
			didConnect = true; // only report the first connect
		}
		@Override
		public final void packet(UdpSocketInternal socket, Packet pkt) {
			Debug.debug5(64, "UDP[", id, "]: Got ", pkt.len, " bytes on socket ", socket == socketA ? "A" : "B");
			// The first packet received picks the winning socket; flushing the other socket's
			// queue drops packets not yet sent there but leaves its threads running.
			if ((socket == socketA) && (useSocket == null)) {
				Debug.debug2(8, "UDP[", id, "]: Successful RX on socket A.");
				useSocket = socketA;
				// flush out B
				socketB.flushQueue();
			} else if ((socket == socketB) && (useSocket == null)) {
				Debug.debug2(8, "UDP[", id, "]: Successful RX on socket B.");
				useSocket = socketB;
				// flush out A
				socketA.flushQueue();
			}
			if (listener != null) {
				listener.packetInd(pkt);
			}
		}
		@Override
		public final void disconnected(UdpSocketInternal socket, String err) {
			synchronized (cleanupSync) {
				if (socket == socketA) {
					socketAclosed = true;
				} else if (socket == socketB) {
					socketBclosed = true;
				}
				// only notify listener if all open sockets have closed
				if (socketAclosed && socketBclosed) {
					Debug.debug2(2, "UDP[", id, "]: Both sockets closed");
					// Both sockets closed before either connected means setup failed, which is
					// reported to the network observer.
					if (!didConnect) {
						RealNetwork.Observer observer = network.getObserver();
						if (observer != null) {
							observer.error(RealNetwork.Error.UDP_BIND_FAILURE);
						}
					}
					if (listener != null) {
						listener.error(Socket.Listener.Error.ERROR_SOCKET_CLOSED, err);
					}
				}
			}
		}
		@Override
		public final void sendFailure(UdpSocketInternal socket, String err) {
			// Send and read failures take the same path as a disconnect, marking this socket
			// closed.
			disconnected(socket, err);
		}
		@Override
		public final void readFailure(UdpSocketInternal socket, String err) {
			disconnected(socket, err);
		}
	}

	private static interface InternalListener {
		void connected(UdpSocketInternal socket);
		void packet(UdpSocketInternal socket, Packet pkt);
		void disconnected(UdpSocketInternal socket, String err);
		void sendFailure(UdpSocketInternal socket, String err);
		void readFailure(UdpSocketInternal socket, String err);
	}

	private final class UdpSocketInternal {

		// sending and receiving on UDP is performed on separate threads,
		// allowing each to block without causing an issue with the other
		private final String AorB;
		/**
		 * Created and connected by the sender thread, then read by the receiver thread and the
		 * address getters.
		 */
		private DatagramSocket socket = null;
		private final Sender sender;
		private final Receiver receiver;
		private String host = null;
		private InetAddress to = null;
		private boolean forFakeIpV6 = false;
		private int port;
		private int priority;
		private int tos = 0;
		private InternalListener listener;

		UdpSocketInternal(String aOrB) {
			AorB = aOrB;
			sender = new Sender(aOrB);
			receiver = new Receiver(aOrB);
		}

		final void setListener(InternalListener l) {
			listener = l;
		}

		final void setTos(int tos) {
			this.tos = tos;
		}

		/**
		 * Each start variant starts the sender thread, which starts the receiver; a Thread can be
		 * started once, so a second start on the same socket throws IllegalThreadStateException.
		 */
		final void start(String ip, int pt, int pri) {
			Debug.debug7(8, "UDP[", id, "]: connect ", AorB, " socket to ", ip, ":", pt);
			host = ip;
			port = pt;
			priority = pri;
			sender.start();
		}

		final void start(InetAddress ip, int pt, int pri) {
			Debug.debug7(8, "UDP[", id, "]: connect ", AorB, " socket to ", ip, ":", pt);
			to = ip;
			port = pt;
			priority = pri;
			sender.start();
		}

		final void start(boolean fakeIpV6, InetAddress ip, int pt, int pri) {
			Debug.debug9(8, "UDP[", id, "]: connect ", AorB, " socket to ", ip, ":", pt, ", fakeIPv6=", fakeIpV6);
			forFakeIpV6 = fakeIpV6;
			to = ip;
			port = pt;
			priority = pri;
			sender.start(); // Sender starts Receiver
		}

		final void stop() {
			// Clearing the running flags before closing means a receiver blocked in receive()
			// fails on the closed socket and exits without a readFailure callback.
			receiver.stop();
			sender.stop();
			if (socket != null) {
				Debug.debug3(8, "UDP[", AorB, id, "]: Close socket");
				try {
					socket.close();
				} catch (Exception e) { // who knows what can happen here
				}
				socket = null;
			} else {
				Debug.debug3(8, "UDP[", AorB, id, "]: No socket to close");
			}
		}

		final boolean isConnected() {
			// True only after the sender thread's DatagramSocket.connect succeeded and before
			// stop() cleared the socket.
			return (socket != null && socket.isConnected());
		}

		final boolean isDisconnected() {
			return (socket == null || socket.isClosed());
		}

		final Network.IpAddress getLocalIpAddress() {
			if (isConnected()) {
				InetAddress addr = socket.getLocalAddress();
				if (addr != null) {
					Network.IpAddress ipAddress = new Network.IpAddress();
					// Type 1 marks an IPv6 address (16 bytes), 0 an IPv4 address (4 bytes).
					ipAddress.type = (addr instanceof Inet6Address) ? 1 : 0;
					ipAddress.address = addr.getAddress();
					return ipAddress;
				}
			}
			return null;
		}

		final int getLocalPort() {
			if (isConnected()) {
				return socket.getLocalPort();
			}
			return 0;
		}

		final Network.IpAddress getRemoteIpAddress() {
			if (isConnected()) {
				InetAddress addr = socket.getInetAddress();
				if (addr != null) {
					Network.IpAddress ipAddress = new Network.IpAddress();
					ipAddress.type = (addr instanceof Inet6Address) ? 1 : 0;
					ipAddress.address = addr.getAddress();
					return ipAddress;
				}
			}
			return null;
		}

		final int getRemotePort() {
			if (isConnected()) {
				return socket.getPort();
			}
			return 0;
		}

		final boolean sendPacket(Packet pkt) {
			return sender.sendPacket(pkt);
		}

		final void flushQueue() {
			sender.flushQueue();
		}

		private final class Sender implements Runnable {
			// use a queue to send packets to the thread doing the writing
			private static final int ON_THIN_ICE_MAX = 3;
			/**
			 * FIFO of datagrams handed from any caller thread to this sender thread; it is also
			 * the monitor for the sender's wait and notify calls.
			 */
			private final Vector<DatagramPacket> queue = new Vector<DatagramPacket>();
			private final Thread thread;
			private boolean running = true;
			/**
			 * Reset by each successful send; with ON_THIN_ICE_MAX 3, the fourth consecutive
			 * failure reports sendFailure and ends the send loop.
			 */
			private int onThinIce = 0; // consecutive send failures
			Sender(String aOrB) {
				thread = new Thread(this, new StringBuilder("UdpTx-").append(aOrB).append(id).toString());
			}
			final void start() {
				thread.setPriority(priority);
				thread.start();
			}
			final void stop() {
				Debug.debug3(8, "UDP[", AorB, id, "]: Sender.stop");
				running = false;
				synchronized (queue) {
					queue.notifyAll();
				}
			}
			final boolean sendPacket(Packet pkt) {
				DatagramPacket datagram;
				// The datagram carries no address because it is sent on a connected socket; only
				// the first pkt.len bytes of pkt.data are sent.
				datagram = new DatagramPacket(pkt.data, pkt.len);
				synchronized (queue) {
					queue.addElement(datagram);
					queue.notifyAll();
				}
				// Always true: it only queues and never reports whether the send later works.
				return true;
			}
			final void flushQueue() {
				Debug.debug5(64, "UDP[", AorB, id, "]: flush ", queue.size(), " packets");
				synchronized (queue) {
					queue.clear();
				}
			}
			@Override
			public final void run() {
				Debug.debug3(64, "UDP[", AorB, id, "]: enter run");
				// Host-name path: resolution runs here on the sender thread, so the caller of
				// connect never blocks on DNS.
				if (host != null) {
					try {
						to = InetAddress.getByName(host);
					} catch (Exception e) {
						Debug.debug4(2, "UDP[", AorB, id, "]: connect failed: ", e.toString());
						listener.disconnected(UdpSocketInternal.this, e.toString());
						return;
					}
				} else if (forFakeIpV6) {
					boolean gotIt = false;
					byte[] ipV6Addr = null;
					byte[] ipV4Addr = null;
					try {
						ipV4Addr = to.getAddress();
					} catch (Exception e) {
						Debug.debug4(2, "UDP[", AorB, id, "]: connect failed: ", e.toString());
						listener.disconnected(UdpSocketInternal.this, e.toString());
						return;
					}
					if (!gotIt) {
						try {
							// A cached name skips the reverse lookup; a lookup that throws is not
							// cached.
							String host = reverseDnsCache.get(to);
							if (host != null) {
								Debug.debug4(64, "UDP[", AorB, id, "]: cache hit on ", host);
							} else {
								host = to.getCanonicalHostName();
								reverseDnsCache.put(to, host);
							}
							Debug.debug4(8, "UDP[", AorB, id, "]: Dummy up IPv6 address to ", host);
							InetAddress ipAddr = InetAddress.getByName(host);
							// Only an IPv6 result is accepted; an IPv4 result leaves gotIt false
							// so the next way is tried.
							if (ipAddr instanceof Inet6Address) {
								Debug.debug6(64, "UDP[", AorB, id, "]: Resolve ", host, " = IPv6 ", ipAddr.getHostAddress());
								ipV6Addr = ipAddr.getAddress();
								gotIt = true;
							}
						} catch (Exception e) {
							// ignore
						}
					}
					if (!gotIt) {
						// try to use the network IPv6
						byte[] netnet = network.getTcpSocketHostIp();
						if (netnet != null) {
							Debug.debug6(64, "UDP[", AorB, id, "]: len=", netnet.length, ", val=", Helpers.toHexString(netnet));
							// Taken only when the network address is longer than 4 bytes and
							// begins with this fixed 4-byte prefix; the copy keeps every byte
							// except the last four.
							if (netnet.length > 4 && netnet[0] == 0x26 && netnet[1] == 0x04
									&& netnet[2] == (byte)0x55 && (netnet[3] & 0xff) == 0x80) {
								// Rogers? 2604:5580:xxxx:xxx:x:x:ipv4
								try {
									ipV6Addr = new byte[netnet.length];
									System.arraycopy(netnet, 0, ipV6Addr, 0, netnet.length);
									// now change the IPv4 in the network bytes to the
									// actual IPv4 address
									for (int i = ipV6Addr.length - 4, j = 0; i < ipV6Addr.length; ++i, ++j) {
										ipV6Addr[i] = ipV4Addr[j];
									}
									InetAddress ipAddr = InetAddress.getByAddress(ipV6Addr);
									Debug.debug3(8, "UDP[", id, "]: ROGERS: Try to construct IPv6 from network address: ", ipAddr.getHostAddress());
									gotIt = true;
								} catch (Exception e) {
									// ignore
								}
							}
						}
					}
					if (!gotIt) {
						// try to make our IPv6 address
						try {
							InetAddress ipAddr = InetAddress.getByName(String.format("64:ff9b::%02x%02x:%02x%02x",
									ipV4Addr[0], ipV4Addr[1], ipV4Addr[2], ipV4Addr[3]));
							Debug.debug3(64, "UDP[", id, "]: Try to construct own dummy IPv6: ", ipAddr.getHostAddress());
							ipV6Addr = ipAddr.getAddress();
						} catch (Exception e) {
							// ignore
						}
					}
					// All three ways failed, so this socket reports itself closed without opening
					// a DatagramSocket.
					if (ipV6Addr == null) {
						listener.disconnected(UdpSocketInternal.this, "null IPv6");
						return;
					}
					try { // override to the dummied up IPv6 address
						to = InetAddress.getByAddress(ipV6Addr);
					} catch (UnknownHostException e) {
						Debug.debug4(2, "UDP[", AorB, id, "]: connect failed: ", e.toString());
						e.printStackTrace();
						listener.disconnected(UdpSocketInternal.this, e.toString());
						return;
					}
				}
				try {
					Debug.debug3(8, "UDP[", AorB, id, "]: start DatagramSocket");
					// Bound to an ephemeral local port on the wildcard address.
					socket = new DatagramSocket();
				} catch (Exception e) {
					Debug.debug4(8, "UDP[", AorB, id, "]: Exception: ", e.toString());
					listener.disconnected(UdpSocketInternal.this, e.toString());
					return;
				}
				try {
					Debug.debug6(8, "UDP[", AorB, id, "]: Connect to ", to, ", port=", port);
					DatagramSocket sock = null;
					// stop() may run while this thread is setting up and find no socket to close,
					// so under cleanupSync the new socket is kept only if still running and is
					// otherwise closed here.
					synchronized (cleanupSync) { // keep from using socket after calling socket.close
						if (running && socket != null) {
							sock = socket;
						} else if (socket != null) {
							socket.close();
							socket = null;
						}
					}
					if (sock != null) {
						// Only values 1 to 255 are applied; the default 0 leaves the platform
						// traffic class.
						if ((tos > 0) & (tos < 256)) {
							Debug.debug4(8, "UDP[", AorB, id, "]: set TOS=", tos);
							sock.setTrafficClass(tos);
						}
						// Connecting fixes the destination for every queued datagram and limits
						// receive() to datagrams from that peer.
						sock.connect(to, port);
					}
				} catch (Exception e) {
					Debug.debug4(8, "UDP[", AorB, id, "]: Exception: ", e.toString());
					listener.disconnected(UdpSocketInternal.this, e.toString());
					return;
				}
				try {
					// startup receive thread
					if (running) {
						receiver.start();
						Debug.debug3(8, "UDP[", AorB, id, "]: wait for receiver thread to start");
						// Blocks until the receiver thread is alive; the receiver's run() notifies
						// on its own Thread object.
						synchronized (receiver.thread) {
							// wait until the receiver thread is running
							while (!receiver.thread.isAlive()) {
								try {
									receiver.thread.wait();
								} catch (InterruptedException e) {
								}
							}
						}
						Debug.debug3(8, "UDP[", AorB, id, "]: Post receiver start");
						// connected is reported only after the receiver runs, so replies that come
						// right after the first send can be read.
						listener.connected(UdpSocketInternal.this);
					}
					// watch queue for sending
					synchronized (queue) {
						// The queue lock is held while sending and released only inside wait(), so
						// sendPacket and flushQueue callers wait while a send is in progress.
						while (running) {
							while (queue.isEmpty() && running) {
								try {
									queue.wait();
								} catch (InterruptedException e) {
									Debug.exception(e);
									running = false;
								}
							}
							while (running && !queue.isEmpty()) {
								try {
									DatagramPacket pkt = queue.firstElement();
									// Takes from the head, keeping packets in the order they were
									// queued.
									queue.removeElement(pkt);
									if (socket != null) {
										Debug.debug5(8, "UDP[", AorB, id, "]: send ", pkt.getLength(), " byte packet");
										socket.send(pkt);
										onThinIce = 0;
									} else {
										Debug.debug3(2, "UDP[", AorB, id, "]: socket null in send");
									}
								} catch (Exception e) {
									Debug.debug4(2, "UDP[", AorB, id, "]: ERROR_WRITE_FAILED: ", e.toString());
									if (++onThinIce > ON_THIN_ICE_MAX) {
										// tell UdpSocket we have dropped, and stop processing loop
										listener.sendFailure(UdpSocketInternal.this, e.toString());
										running = false;
									}
								}
							}
						}
					}
					Debug.debug3(8, "UDP[", AorB, id, "]: Exiting UDP sender thread");
				} catch (Exception e) {
					Debug.exception(e);
					// An exception after stop() is not reported, so a deliberate close does not
					// mark this socket closed twice.
					if (running) {
						listener.disconnected(UdpSocketInternal.this, e.toString());
					}
				}
			}
		}

		private final class Receiver implements Runnable {
			private final Thread thread;
			private boolean running = true;

			Receiver(String aOrB) {
				thread = new Thread(this, new StringBuilder("UdpRx-").append(aOrB).append(id).toString());
			}

			final void start() {
				thread.setPriority(priority);
				thread.start();
			}

			final void stop() {
				Debug.debug3(8, "UDP[", AorB, id, "]: Receiver.stop");
				running = false;
			}

			@Override
			public final void run() {
				// Wakes the sender thread waiting in its isAlive loop.
				synchronized (thread) {
					thread.notifyAll();
				}
				while (running) {
					try {
						Packet pkt = new Packet();
						// Room for 1500 bytes; a longer datagram is cut to 1500 by receive().
						DatagramPacket datagram = new DatagramPacket(pkt.data, 1500);
						if (socket != null) {
							socket.receive(datagram);
							pkt.len = datagram.getLength();
							Debug.debug5(8, "UDP[", AorB, id, "]: Got ", pkt.len, " byte packet");
							listener.packet(UdpSocketInternal.this, pkt);
						}
					} catch (InterruptedIOException e) {
						Debug.debug3(8, "UDP[", AorB, id, "]: Timeout");
					} catch (Exception e) {
						Debug.debug3(2, "UDP[", AorB, id, "]: Socket Read Failure");
						// tell internal listener if still running
						if (running) {
							listener.readFailure(UdpSocketInternal.this, e.toString());
						}
						running = false;
					}
				}
				Debug.debug3(8, "UDP[", AorB, id, "]: Exiting UDP receiver thread");
			}
		}
	}

	/**
	 * Clears the shared cache, so the next B socket with the fake-IPv6 flag repeats its reverse
	 * DNS lookup.
	 */
	public static void flushReverseDnsCache() {
		reverseDnsCache.clear();
	}
}
